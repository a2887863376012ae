/*
 * Runs stored-procedure calls through JDBC callable statements over one connection that the
 * constructor opens and keeps in conn, which every other instance method uses. main runs call()
 * and then execute(CMD_INOUT), in that order. If loading the driver or connecting fails, the
 * exception is only printed and conn stays null. showData is a standalone helper that prints any
 * ResultSet row by row, picking a getter from each column's JDBC type.
 */
package dmdb.jdbc.test;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class TestCallStatement{
	Connection conn;
	DriverManager ds;
	/**
	 * Selectors for execute(int), one per switch branch there: parameters only set, an IN
	 * parameter, an OUT parameter, or one parameter both bound and registered for output.
	 */
	static final int CMD_SET = 0;
	static final int CMD_IN = 1;
	static final int CMD_OUT = 2;
	static final int CMD_INOUT = 3;	
	

	public TestCallStatement(){
		try{
                    // Loading the class by name lets the driver register with DriverManager before
                    // getConnection looks for a driver that accepts the jdbc:dmdb URL.
                    Class.forName("dmdb.jdbc.driver.DmdbDriver");
		}
		catch(ClassNotFoundException ex){
			ex.printStackTrace();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		try{
			// On failure conn is left null; nothing here retries or rethrows.
			conn = DriverManager.getConnection("jdbc:dmdb://203.0.113.25:12345/jdbctest","test_user","<password>");
		}
		catch(SQLException ex){
			ex.printStackTrace();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

    /**
     * Prints the table and schema of the first column, a header of label and type pairs, then each
     * row as one line. Errors end the listing early and are printed instead of propagating.
     */
    static void showData(ResultSet results)
    {
      try {
        System.out.println("get data from ResultSet...");
        ResultSetMetaData rsmd = results.getMetaData();
        System.out.println("These columns come from the table:" +
                           rsmd.getTableName(1));
        System.out.println("The schema of the columns' table is:" +
                           rsmd.getSchemaName(1));
        int colscount = rsmd.getColumnCount();
        System.out.println("\nColnum=" + rsmd.getColumnCount());
        int rowscount = 0;
        for (int i = 0; i < colscount; i++) {
          System.out.print(rsmd.getColumnLabel(i + 1) + "\t");
          System.out.print(rsmd.getColumnTypeName(i + 1) + "\t");

        }
        System.out.print(
            "\n================================================================================================================================\n");
        while (results.next()) {
          // The printed row number is 1-based; rowscount grows only after a row's line is printed,
          // so after the loop it equals the number of rows read.
          System.out.println("第" + (rowscount + 1) + "行");
          String s = "";
          for (int i = 0; i < colscount; i++) {

            switch (rsmd.getColumnType(i + 1)) {
              case Types.BIT:
                s = s + results.getByte(i + 1) + "\t";
                break;
              case Types.BIGINT:
                s = s + results.getLong(i + 1) + "\t\t";
                break;
              case Types.INTEGER:
                // wasNull must be checked right after the getter: getInt returns 0 for SQL NULL,
                // so without the check a NULL would print as 0.
                long l = results.getInt(i + 1);

                if (results.wasNull()) {
                  s = s + "NULL" + "\t\t";
                }
                else
                  s = s + l ;

                break;

              case Types.LONGVARBINARY:
              case Types.BLOB:
                byte[] img = results.getBytes(i + 1);
                // new String(byte[]) decodes with the platform default charset.
                s = s + "\t" + new String(img);
                break;
              case Types.DECIMAL:
              case Types.NUMERIC:
                s = s + results.getBigDecimal(i + 1) + "\t\t";
                break;
              case Types.FLOAT:
                s = s + results.getFloat(i + 1) + "\t";
                break;
              case Types.CHAR:
              case Types.VARCHAR:
            	  s = s + results.getString(i + 1) + "\t";
            	  break;
              case Types.DATE:
            	  s = s + results.getDate(i + 1) ;
            	  break;
              case Types.TIMESTAMP:
                s = s + results.getTimestamp(i + 1) ;
                break;
              case Types.SMALLINT:
           
                int n = results.getShort(i + 1);
                if (results.wasNull()) {
                  s = s + "NULL" + "\t\t";
                }
                else
                s = s + n ;
                break;
              case Types.LONGVARCHAR: {

                // Besides printing, each such value is written to its own file named by 1-based
                // row and column, so row 2, column 3 ends in "2-3.txt" at the root of drive c; an
                // existing file of that name is overwritten.
                Reader tReader = results.getCharacterStream(i + 1);
                // Reads to the end of the stream, 10000 chars at a time.
                char[] chtext = new char[10000];
                StringBuilder sb = new StringBuilder();
                for (int len; (len = tReader.read(chtext)) != -1; )
                  sb.append(chtext, 0, len);
                PrintWriter out1 = new PrintWriter(new BufferedWriter(new
                    FileWriter("c:\\文本" + (rowscount + 1) + "-" + (i + 1) +
                               ".txt")));
                out1.write(sb.toString());
                out1.close();
                String sTemp = sb.toString();
                s = s + sTemp + "\t";
                break;
              }

              default:
                // Every other type is printed through getString.
                s = s + results.getString(i + 1) + "\t\t";
                break;
            }

          }
          System.out.println(s);
          rowscount++;
        }
        System.out.println("\nRownum=" + rowscount);
      }
      catch (SQLException e) {
        System.out.println("SQLExcption" + e.getMessage());
      }
      catch (Exception e) {
        System.out.println("Exception:" + e.toString() );
      }
    }

    /**
     * Replaces procedure p1, which takes one IN OUT int and only prints; execute(CMD_IN) and
     * execute(CMD_INOUT) call p1 with a single argument.
     */
    void create(){
		String sql = "create or replace procedure p1(a in out int ) as begin print 'abc'; end;";
		try{
                    PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
			System.out.println("ok");
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	void call(){
		String sql = "call p3(2)";
		String sql2 = "commit";
                // This reassignment replaces the p3 call, so each prepareCall(sql) below targets
                // DECIMAL_IN_NULL.
                sql = "call DECIMAL_IN_NULL(?)";
		try{
			CallableStatement stmt = conn.prepareCall(sql);
			String ss="1.00000001";
            // Built from a string so all eight fractional digits are kept exactly; a double cannot
            // represent 1.00000001 exactly.
            BigDecimal minBigDecimal = new BigDecimal(ss);
            stmt.setObject(1,minBigDecimal);
			stmt.executeUpdate();
			CallableStatement cst = conn.prepareCall("call JDBC_IO_FLOAT(?)");
			cst.setFloat(1,(float)9.424712);
			// The same parameter is bound and registered for output, so it acts as IN OUT and
			// getFloat reads the value the procedure leaves in it.
			cst.registerOutParameter(1, java.sql.Types.FLOAT);
			cst.executeUpdate();
			float m;
			m = cst.getFloat(1);
			System.out.println(m);
			PreparedStatement st = conn.prepareStatement("insert into ddd values('难道')");
			st.execute();

			String sql_ex = "select * from clob_abc";
			PreparedStatement ps = conn.prepareStatement(sql_ex);
			byte[] x = new byte[1900];
			for(int u=0;u<1900;u++){
				x[u] = 90;
			}
			ResultSet rsm = ps.executeQuery();
			// Only the first row is read. getSubString takes 1-based positions and an int length,
			// hence the cast of the long length.
			rsm.next();
			Clob c = rsm.getClob(1);
			String s = c.getSubString(1,(int)c.length());
			byte[] rsa = rsm.getBytes(1);
			String s_rsabc = new String(s);
			System.out.println(s_rsabc);
			
			// stmt is executed again with its first parameter now also registered as CHAR output;
			// the output is read back as raw bytes and decoded with the default charset.
			stmt.registerOutParameter(1, java.sql.Types.CHAR);

	        stmt.execute();
	         
			byte[] b = stmt.getBytes(1);
			String stm = new String(b);
			System.out.println(stm);
	         
			// A new callable statement on the same SQL, this time binding a boolean.
			stmt = conn.prepareCall(sql);
			stmt.setBoolean(1,true);
			stmt.execute();
			// Commits through a statement prepared from the plain "commit" text.
			stmt = conn.prepareCall(sql2);
			stmt.execute();
			System.out.println("call ok");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	

	public static void main(String[] args){
                TestCallStatement test = new TestCallStatement();
                test.call();
                test.execute(CMD_INOUT);
                
	}


	/**
	 * Runs the branch for cmd and then always tries a commit; an unknown cmd runs no branch but
	 * still commits. Any SQLException from the commit is discarded.
	 */
	void execute(int cmd){
		CallableStatement stmt = null;
		switch(cmd){
			case CMD_SET:
				try{
					// The escape has a literal between two markers, so the markers are parameters
					// 1 and 2 and receive First and Third.
					stmt = conn.prepareCall("{call ptest1(?,\"Literal_Value\",?)}");
					stmt.setString(1, "First");
			        stmt.setString(2, "Third");
			        stmt.execute();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			case CMD_IN:
				try{
					stmt = conn.prepareCall("{CALL p1(?)}");
					stmt.setInt(1, 100);
			        stmt.execute();
                    System.out.println("CMD_IN ok");
				}catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			case CMD_OUT:
				try{
					stmt = conn.prepareCall("{CALL pIF1(?)}");
					stmt.registerOutParameter(1, java.sql.Types.INTEGER);
					stmt.execute();
					int name = stmt.getInt(1);
                    System.out.println(name);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			case CMD_INOUT:
				try{
					stmt = conn.prepareCall("CALL p1(?)");
					stmt.setInt(1, 1234);
					stmt.registerOutParameter(1, java.sql.Types.INTEGER);
					stmt.execute();
					// println of a byte array prints its type and identity hash, not its bytes.
					byte[] f = stmt.getBytes(1);
                    System.out.println(f);
					}catch(Exception ex){
					ex.printStackTrace();
				}
				break;
		}
		try{
			stmt = conn.prepareCall("commit");
			stmt.execute();
		}catch(SQLException ex){
		}

	}


}
