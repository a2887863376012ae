/*
 * Opens one static connection, inserts a row into table aa, reads back a rowid, then fetches the
 * imported-key metadata of table BB and prints it with showData. main commits and closes the
 * shared connection after retrieveRow returns, so retrieveRow must run before that. Driver or
 * connection failures are printed and leave con null.
 */
package dmdb.jdbc.test;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class TestMetaData {
	String url = "jdbc:dmdb://203.0.113.25/system";
	String user = "SYSDBA";
	String passwd = "<password>";
	/**
	 * Static so main can commit and close the connection the constructor opened.
	 */
	static Connection con = null;

	TestMetaData() {
		try {
                    Class.forName("dmdb.jdbc.driver.DmdbDriver");
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			con = DriverManager.getConnection(url, user, passwd);
		} catch (SQLException sqlex) {
			System.out.println(sqlex.getMessage());
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	public static void main(String[] args) {
                TestMetaData test = new TestMetaData();
		test.retrieveRow();
                try{
                    // Connection.commit throws SQLException while auto-commit is on, so
                    // auto-commit is turned off first.
                    con.setAutoCommit(false);
                    con.commit();
                    con.close();
             
                }catch(SQLException sqlex){
                 System.err.println(sqlex.getMessage());

                }
	
	}

	void retrieveRow() {

		String sql = "";
		try {
			Statement stmt = con.createStatement();

			stmt.execute("insert into aa values(2)");
                        stmt.getGeneratedKeys();
			ResultSet rs1 = stmt.executeQuery("select rowid from aa");
                        rs1.next();
                        rs1.getBytes(1);

			String[] s = { "SYSTEM TABLE" };
                         // Arguments are catalog, schema and table: one row per primary-key column
                         // referenced by a foreign key of BB in schema SYSDBA.
                         ResultSet rs = con.getMetaData().getImportedKeys("SYSTEM", "SYSDBA", "BB");
                       con.getMetaData();
                       showData(rs);

		} catch (SQLException sqlex) {
			// Only SQLException is caught here; the message goes to standard error.
			System.err.println(sqlex.getMessage());
		
		}

	}

	/**
	 * Prints the table and schema of the first column, the label and type of each column, then one
	 * line per row built by a getter chosen from the column's JDBC type. Any exception stops the
	 * listing and is printed.
	 */
	static void showData(ResultSet results) {
		try {
			System.out.println("get data from ResultSet...");
			ResultSetMetaData rsmd = results.getMetaData();
			System.out.println("These columns come from the table:"
					+ rsmd.getTableName(1));
			System.out.println("The schema of the columns' table is:"
					+ rsmd.getSchemaName(1));
			int colscount = rsmd.getColumnCount();
			System.out.println("\nColnum=" + rsmd.getColumnCount());
			int rowscount = 0;
			for (int i = 0; i < colscount; i++) {
				System.out.print(rsmd.getColumnLabel(i + 1) + "\t");
				System.out.print(rsmd.getColumnTypeName(i + 1) + "\t");

			}
			System.out
					.print("\n================================================================================================================================\n");
			while (results.next()) {
				System.out.println("第" + (rowscount + 1) + "行");
				String s = "";
				for (int i = 0; i < colscount; i++) {

					switch (rsmd.getColumnType(i + 1)) {
					case Types.LONGVARBINARY:
                    case Types.BLOB:
						byte[] img = results.getBytes(i + 1);
						s = s + "\t" + new String(img);
						break;
					case Types.INTEGER:
						long l = results.getInt(i + 1);

						// getInt returns 0 for SQL NULL, so wasNull, checked right after the read,
						// is what tells a NULL from a real 0.
						if (results.wasNull())
							s = s + "NULL" + "\t\t";
						else
							s = s + l;

						break;
					case Types.BIT:
						s = s + results.getByte(i + 1) + "\t\t";
						break;
					case Types.BIGINT:
						s = s + results.getLong(i + 1) + "\t\t";
						break;
					case Types.SMALLINT:
						int n = results.getShort(i + 1);
						if (results.wasNull()) {
							s = s + "NULL" + "\t\t";
						} else
							s = s + n;
						break;
					case Types.FLOAT:
						// FLOAT columns are read with getDouble.
						s = s + results.getDouble(i + 1) + "\t";
						break;
					case Types.DECIMAL:
					case Types.NUMERIC:
						s = s + results.getBigDecimal(i + 1) + "\t\t";
						break;
					case Types.CHAR:
                    case Types.VARCHAR:
						s = s + results.getString(i + 1) + "\t";
						break;
					case Types.DATE:
						s = s + results.getDate(i + 1);
						break;
					case Types.TIMESTAMP:
						s = s + results.getTimestamp(i + 1);
						break;
                    case Types.LONGVARCHAR: {
						Reader tReader = results.getCharacterStream(i + 1);

						// Reads to the end of the stream, 1000 chars at a time.
						char[] chtext = new char[1000];
						StringBuilder sb = new StringBuilder();
						for (int len; (len = tReader.read(chtext)) != -1;)
							sb.append(chtext, 0, len);
						// The text is also saved to a file named by 1-based row and column, so row
						// 1, column 4 ends in "1-4.txt" at the root of drive c, overwriting any
						// file of that name.
						PrintWriter out1 = new PrintWriter(new BufferedWriter(
								new FileWriter("c:\\文本" + (rowscount + 1)
										+ "-" + (i + 1) + ".txt")));
						out1.write(sb.toString());
						out1.close();
						String sTemp = sb.toString();
						s = s + sTemp + "\t";
						break;
					}

					default:
						s = s + results.getString(i + 1) + "\t\t";
						break;
					}

				}
				System.out.println(s);
				rowscount++;
			}
			// rowscount counts only rows whose line was printed, so it is 0 for an empty result.
			System.out.println("\nRownum=" + rowscount);
		} catch (SQLException e) {
			System.out.println("SQLExcption" + e.getMessage());
		} catch (Exception e) {
			System.out.println("Exception:" + e.toString());
		}
	}
}
