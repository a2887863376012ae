/*
 * Inserts one value into the single-column CLOB table b and reads it back through java.sql.Clob.
 * main creates b, or empties it if the create fails, then binds and inserts one row and queries
 * it. It takes the Clob and its length from the first row, queries again, and truncates that first
 * Clob to 500 characters. Any exception is printed and the connection is closed in finally.
 * showData prints a ResultSet by JDBC type and saves long text columns to files.
 */
package dmdb.jdbc.test;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class testBlob {

    public static void main(String[] args) throws Exception {
        testBlob test = new testBlob();
        String url = "jdbc:dmdb://203.0.113.25:12345";
        String user = "SYSDBA";
        String passwd = user;
        Class.forName("dmdb.jdbc.driver.DmdbDriver");
        Connection conn = DriverManager.getConnection(url, user, passwd);
        String sql = "select * from aa";

        try {
            PreparedStatement pstmt = null;
            try {
                // Any exception from the create, not only an existing table, sends control to the
                // delete, so b is empty on either path if that succeeds.
                sql = "create table b(b clob)";
                pstmt = conn.prepareStatement(sql);
                pstmt.execute(sql);
            } catch (Exception e) {
                pstmt = conn.prepareStatement("delete from b");
                pstmt.execute();
            }

            sql = "insert into b values(?)";
            byte[] x = new byte[3000];
            sql = "insert into b values(?)";
            byte[] ty = new byte[5000];
            pstmt = conn.prepareStatement(sql);
            String s = "1甲2乙3丙4丁5戊6己";
            // The 12-character seed doubles 13 times, so l becomes 12 × 8192 = 98304 characters.
            for (int i = 0; i < 13; i++) s = s + s;
            int l = s.length();

            pstmt.setString(1, s);
            // Setting index 1 again replaces the string bound just before it, so the inserted
            // value is the 5000 zero bytes in ty, not s.
            pstmt.setBytes(1, ty);
            pstmt.executeUpdate();

            sql = "select * from b";
            pstmt = conn.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery(sql);
            // The cast wraps, e.g. i = 200 gives -56 and i = 256 gives 0.
            for (int i = 0; i < 5000; i++)
               ty[i] = (byte)i;
            rs.next();
            Clob b = rs.getClob(1);
            // Clob length counts characters and is cast to int.
            l = (int)b.length();
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery(sql);
            rs.next();

            // Truncates the Clob from the first result set, not one from the second query, to its
            // first 500 characters.
            b.truncate(500);
            System.out.println("execute successfully.");

        } catch (Exception ex) {
        	ex.printStackTrace();
        } finally {
            conn.close();
        }
    }

    /**
     * Works like the listing in the batch test, with different handling per type. BIT is read via
     * getByte, BIGINT has no NULL check, LONGVARBINARY and BLOB are decoded to text, and
     * LONGVARCHAR is read fully through a Reader.
     */
    static void showData(ResultSet results){
        try{
            System.out.println("get data from ResultSet...");
            ResultSetMetaData rsmd = results.getMetaData();
            System.out.println("These columns come from the table:"
                               + rsmd.getTableName(1));
            System.out.println("The schema of the columns\' table is:"
                               + rsmd.getSchemaName(1));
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
                System.out.println("第" + (rowscount + 1) + "行");
                String s = "";
                for (int i = 0; i < colscount; i++) {
                    switch (rsmd.getColumnType(i + 1)) {
                    case Types.BIT:
                        s += results.getByte(i + 1) + "\t";
                        break;
                    case Types.BIGINT:
                        s += results.getLong(i + 1) + "\t\t";
                        break;
                     case Types.LONGVARBINARY:
                     case Types.BLOB:
                             // A NULL value gives a null array, and new String then throws
                             // NullPointerException, which the outer catch prints, ending the
                             // listing.
                             byte[] img = results.getBytes(i + 1);
                             s += "\t" + new String(img);
                            break;
                     case Types.LONGVARCHAR:
                             Reader tReader = results.getCharacterStream(i + 1);
                            char[] chtext = new char[10000];
                            StringBuilder sb = new StringBuilder();
                            // Reads in 10000-char chunks until -1, so values longer than the
                            // buffer are kept whole. The text goes both into the c:\文本 file for
                            // this row and column and into the row line.
                            for (int len; (len = tReader.read(chtext)) != -1; )
                                sb.append(chtext, 0, len);
                            PrintWriter out1 = new PrintWriter(
                                    new BufferedWriter(new FileWriter("c:\\"
                                            + "文本" + (rowscount + 1) + "-"
                                            + (i +1)+ ".txt")));
                            out1.write(sb.toString());
                            out1.close();
                            String sTemp = sb.toString();
                            s += sTemp + "\t";
                            break;
                     case Types.CHAR:
                     case Types.VARCHAR:
                         s += results.getString(i + 1) + "\t";
                         break;
                     case Types.NUMERIC:
                     case Types.DECIMAL:
                         s += results.getBigDecimal(i + 1) + "\t\t";
                         break;
                     case Types.INTEGER:
                         // getInt is widened to long, and wasNull separates SQL NULL from 0.
                         long l = results.getInt(i + 1);
                         if (results.wasNull())
                            s += "NULL\t\t";
                         else
                            s += l;
                         break;
                     case Types.SMALLINT:
                         int n = results.getShort(i + 1);
                         if (results.wasNull())
                            s += "NULL\t\t";
                         else
                            s += n;
                         break;
                     case Types.FLOAT:
                         s += results.getFloat(i + 1) + "\t";
                         break;
                     case Types.DATE:
                         s +=  results.getDate(i + 1);
                         break;
                     case Types.TIMESTAMP:
                         s +=  results.getTimestamp(i + 1);
                         break;

                        default:
                                s +=  results.getString(i + 1)+"\t\t";
                                break;
                        }
                    }
                    System.out.println(s);
                    rowscount++;
                }

                System.out.println("\nRownum=" + rowscount);
        }
        catch(SQLException e) {
                System.out.println("SQLExcption" + e.getMessage());
        }
        catch(Exception e) {
            System.out.println("Exception:" + e.toString());
        }
    }
}
