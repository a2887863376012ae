/*
 * Times 1000 customer-name lookups done with a PreparedStatement against the same lookups done by
 * appending the id to a plain Statement, over an ODBC bridge connection, and prints both elapsed
 * times in milliseconds. main opens the static connection, runs testPstmt and then testStmt, and
 * closes the connection. showData is a separate printer. It lists column labels and type names,
 * then formats each row by its JDBC type and writes long binary and long text columns out to
 * files.
 */
package dmdb.jdbc.test;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 比较 PreparedStatement 与 Statement 的查询耗时
 */
public class TestBigDecimal {
  /**
   * Set only in main, and read by both timing methods.
   */
  static Connection con = null;
  /**
   * The number of queries each timing method runs, using ids 0 through count-1.
   */
  int count = 1000;
  void testPstmt() {
    String sql = "SELECT c_uname FROM customer WHERE c_id = ?;";
    try {
      for (int i = 0; i < count; i++) {
        // A new statement is prepared and closed on every pass, so the timing includes preparation
        // as well as execution for each id.
        PreparedStatement pstmt = con.prepareStatement(sql);
        pstmt.setInt(1, i);
        ResultSet rs = pstmt.executeQuery();
        while (rs.next()) {
          // The value is fetched and then discarded; only the time the round trip takes matters
          // here.
          rs.getString(1);
        }
        pstmt.close();
      }
    } catch (SQLException sqlex) {
      System.out.println(sqlex.getMessage());
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
  }
  
  void testStmt() {
    String sql = "SELECT c_uname FROM customer WHERE c_id = ";
    try {
      for (int i = 0; i < count; i++) {
        Statement stmt = con.createStatement();
        // The id is appended to the SQL text, so with i = 7 the server receives a query ending in
        // c_id = 7 and gets different statement text on each pass.
        ResultSet rs = stmt.executeQuery(sql + i);
        while (rs.next()) {
          rs.getString(1);
        }
        stmt.close();
      }
    } catch (SQLException sqlex) {
      System.out.println(sqlex.getMessage());
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
  }
  
  public static void main(String [] args) {
    String url ="jdbc:odbc:dm4odbc";
    String user = "SYSDBA";
    String passwd = user;
    try {
      Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
    } catch (ClassNotFoundException cnfe) {
      cnfe.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    try {
      con = DriverManager.getConnection(url,user,passwd);
    } catch (SQLException sqlex) {
      System.out.println(sqlex.getMessage());
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
    TestBigDecimal test = new TestBigDecimal();
    // Each pair of timestamps brackets exactly one method, so each printed difference is the
    // wall-clock time of its 1000 queries.
    long date0 = System.currentTimeMillis();
    test.testPstmt();
    long date1 = System.currentTimeMillis();
    System.out.println("Using PreparedStatement : "+(date1-date0));
    long date2 = System.currentTimeMillis();
    test.testStmt();
    long date3 = System.currentTimeMillis();
    System.out.println("Using Statement : "+(date3-date2));
 
    try {
      con.close();
    } catch (SQLException sqlex) {
      System.out.println(sqlex.getMessage());
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
  }
  
  static void showData(ResultSet results) {
      try {
        System.out.println("get data from ResultSet...");
        ResultSetMetaData rsmd = results.getMetaData();
        // The table and schema names are read for column 1 only, so they describe the first
        // column's table.
        System.out.println("These columns come from the table:"+rsmd.getTableName(1));
        System.out.println("The schema of the columns' table is:"+rsmd.getSchemaName(1));
        int colscount = rsmd.getColumnCount();
        System.out.println("\nColnum="+rsmd.getColumnCount());
        int rowscount = 0;
        for(int i=0;i<colscount;i++) {
          System.out.print(rsmd.getColumnLabel(i+1)+"\t");
          System.out.print(rsmd.getColumnTypeName(i+1)+"\t");
        }
        System.out.print("\n================================================================================================================================\n");
        // Displayed row numbers start at 1, and rowscount is incremented only after the row string
        // is printed, so the file names built inside the loop use the current row.
        while(results.next()) {
          System.out.println("第"+(rowscount+1)+"行");
          String s = "";
          for(int i=0;i<colscount;i++) {
            switch(rsmd.getColumnType(i+1)) {
              case java.sql.Types.VARCHAR:
              case java.sql.Types.CHAR:
                s = s + results.getString(i+1) + "\t";
                break;
              case java.sql.Types.INTEGER:
                // The int is widened to long, and wasNull is checked right after the get because a
                // NULL comes back as 0; NULL is padded with two tabs while a number gets no
                // separator.
                long l = results.getInt(i+1);
                if(results.wasNull()) {
                  s = s + "NULL"+"\t\t";
                }
                else {
                  s = s + l;
                }
                break;
              case java.sql.Types.SMALLINT:
                int n = results.getShort(i+1);
                if(results.wasNull()) {
                  s = s + "NULL"+"\t\t";
                }
                else {
                  s = s + n;
                }
                break;
              case java.sql.Types.DECIMAL:
              case java.sql.Types.NUMERIC:
                s = s + results.getBigDecimal(i+1) + "\t\t";
                break;
              case java.sql.Types.BIGINT:
                long ll = results.getLong(i+1);
                if(results.wasNull()) {
                  s = s + "NULL"+"\t\t";
                }
                else {
                  s = s + ll;
                }
                break;
              case java.sql.Types.BIT:
                s = s + results.getBoolean(i+1)+"\t";
                break;
              case java.sql.Types.BLOB:
                  Blob blob = results.getBlob(i+1);
                  
                  // The length is cast to int, and getBytes starts at position 1 because Blob
                  // positions are 1-based; the output shows this length next to the returned
                  // array's length.
                  int len = (int)blob.length();
                  byte [] bs = blob.getBytes(1,len);
                  s = s + "\t"+new String(bs)+"[长度"+len+"("+bs.length+")]";
                  break;
              case java.sql.Types.LONGVARBINARY:
                InputStream in = results.getBinaryStream(i+1);
                // The stream is read to its end. The name uses the
                // row number and the 1-based column index. For example, row 2, column 3 writes
                // 商品照片2-3.jpg.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte [] buf = new byte[4096];
                // Each chunk writes only the cnt bytes actually read, since the last read usually
                // fills less than the 4096-byte buffer.
                for(int cnt; (cnt = in.read(buf)) != -1; )
                  bout.write(buf, 0, cnt);
                byte [] img = bout.toByteArray();
                File file = new File("c:\\商品照片"+(rowscount+1)+"-"+(i+1)+".jpg");
                FileOutputStream out = new FileOutputStream(file);
                out.write(img);
                out.close();
                s = s + "商品照片"+(rowscount+1)+"-"+(i+1);
                break;
              case java.sql.Types.LONGVARCHAR:
                byte [] chtext = results.getBytes(i+1);
                PrintWriter out1 = new PrintWriter(new BufferedWriter(new FileWriter("c:\\文本"+(rowscount+1)+"-"+(i+1)+".txt")));
                // A NULL column still creates its file, which is left empty.
                if(chtext == null) {
                  out1.write("");
                }
                else {
                  out1.write(new String(chtext));
                }
                out1.close();
                s = s + "c:\\文本"+(rowscount+1)+"-"+(i+1)+".txt\t";
                break;
              case java.sql.Types.CLOB:
                Clob ll_clob = results.getClob(i+1);
                int hh = (int)ll_clob.length();
                // The whole CLOB is fetched with getSubString, starting at position 1, for its
                // full length.
                String strcl = ll_clob.getSubString(1,hh);
                s = s + "\t"+strcl;
                break;
              case java.sql.Types.BINARY:
              case java.sql.Types.VARBINARY:
                  byte [] binary = results.getBytes(i+1);
                  s = s + "\t"+bytesToHex(binary);
                  break;
              case java.sql.Types.DATE:
                 s = s + results.getDate(i+1);
                 break;
              case java.sql.Types.TIMESTAMP:
                s = s + results.getTimestamp(i+1);
                break;
              case java.sql.Types.DOUBLE:
              case java.sql.Types.FLOAT:
                s = s + results.getDouble(i+1)+"\t";
                break;
              case java.sql.Types.REAL:
                  s = s + results.getFloat(i+1)+"\t";
                  break;
              // Any type not listed above, such as TIME, is shown through getString.
              default: 
                s = s + results.getString(i+1) + "\t\t";
            }
          }
          System.out.println(s);
          rowscount++;
        }
        System.out.println("\nRownum="+rowscount);
      } catch (SQLException e) {
        System.out.println("SQLExcption" + e.getMessage());
      } catch (Exception e) {
        System.out.println("Exception:" + e.toString());
      }
    }
  
  /**
   * Renders the bytes as 0x followed by two uppercase hex digits per byte; null gives an empty
   * string, and an empty array gives just 0x.
   */
  private static String bytesToHex(byte[] bs) {
	    if (bs == null) {
	        return "";
	    }
	    String hexDigits = "0123456789ABCDEF";

	    String ret = "0x";

	    int high, low;

	    for (int i = 0; i < bs.length; i++) {

	        // Masking with 0x0f after the shift drops the sign extension of negative bytes, so -1
	        // gives high 15 and low 15, printed as FF.
	        high = (bs[i] >> 4) & 0x0f;

	        low = bs[i] & 0x0f;

	        ret += hexDigits.charAt(high);

	        ret += hexDigits.charAt(low);
	    }

	    return ret;
	}
}
