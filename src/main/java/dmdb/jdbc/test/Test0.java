/*
 * main opens one connection and stores it in the static field con. The constructor then uses it to
 * insert a 19000-byte value into clob_abc, and main closes it afterwards. showData prints any
 * result set column by column, choosing a getter by JDBC type. It writes long binary and long text
 * values to files under c:\ and uses toHex for byte arrays. Each step catches and prints its own
 * exceptions, so a failed connection leaves con null and the later steps print the messages of the
 * resulting NullPointerException.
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
import java.sql.Types;

/**
 * JDBC接口测试程序
 */
public class Test0
{
    /**
     * main sets this before the constructor runs, and the constructor reads it without a null
     * check.
     */
    static Connection con = null;

    /**
     * Test0
     */
    public Test0()
    {
        byte[] buf1 = new byte[19000];
        for (int i = 0; i < buf1.length; i++)
            buf1[i] = ('T');
        // Each of the 19000 bytes is the character code of 'T', so the inserted value is 19000 T
        // characters.
        byte[] buf2 = new byte[19000];
        for (int i = 0; i < buf2.length; i++)
            buf2[i] = ('T');
        try
        {
            PreparedStatement pstmt = null;
            int updateCount;
            // clob_abc must exist with an integer-compatible first column and a second column that
            // accepts bytes; the row gets id 2.
            pstmt = con.prepareStatement("insert into clob_abc values(?,?)");
            System.out.println("First:setString(1,\"Hello\") to clob");
            pstmt.setInt(1, 2);
            pstmt.setBytes(2, buf2);
            // executeUpdate returns the affected row count, which is 1 for this single-row insert.
            updateCount = pstmt.executeUpdate();
            System.out.println("updateCount=" + updateCount);
        }
        catch (SQLException sqlex)
        {
            System.out.println(sqlex.getMessage());
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }

    }

    /**
     * 主函数
     * @param args String[]
     */
    public static void main(String args[])
    {
        //设置用户名和密码
        String url = null;
        String user = null;
        String passwd = null;
        
        url = "jdbc:dmdb://203.0.113.16:12345";
        user = "SYSDBA";//用户名
        // The password is the same string as the user name.
        passwd = user;//密码
        try
        {
            Class.forName("dmdb.jdbc.driver.DmdbDriver");
        }
        catch (ClassNotFoundException cnfe)
        {
            cnfe.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // On failure con stays null, and the code still goes on to the constructor and close.
            con = DriverManager.getConnection(url, user, passwd);
        }
        catch (SQLException sqlex)
        {
            System.out.println(sqlex.getMessage());
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }

        // This must run after con is set above, since the constructor inserts through it.
        new Test0();

        try
        {
            con.close();
        }
        catch (SQLException sqlex)
        {
            System.out.println(sqlex.getMessage());
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }

    }

    /**
     * showData
     * @param results ResultSet
     */
    static void showData(ResultSet results)
    {
                // Any exception ends the listing at the current row and is printed; rows already
                // printed stay on the console.
                try
                {
                    System.out.println("get data from ResultSet...");
                    ///得到ResultSet的相关信息，获得列和行
                    ResultSetMetaData rsmd = results.getMetaData();
                    //获取列来自的表
                    System.out.println("These columns come from the table:" +rsmd.getTableName(1));
                    //获取列来自的内模式
                    System.out.println("The schema of the columns' table is:" +rsmd.getSchemaName(1));
                    // JDBC column indexes start at 1, so loop index i maps to column i + 1
                    // throughout.
                    int colscount = rsmd.getColumnCount();
                    System.out.println("\nColnum=" + rsmd.getColumnCount());
                    int rowscount = 0;
                    for (int i = 0; i < colscount; i++)
                    {
                        System.out.print(rsmd.getColumnLabel(i + 1) + "\t");
                        System.out.print(rsmd.getColumnTypeName(i + 1) + "\t");
                    }

                    System.out.print(
                        "\n================================================================================================================================\n");
                    String s;
                    while (results.next())
                    {
                        // rowscount counts the rows already printed, so the header shows the
                        // 1-based number of the current row.
                        System.out.println("第" + (rowscount + 1) + "行");
                        s = "";
                        for (int i = 0; i < colscount; i++)
                        {
                            // BINARY falls through to VARBINARY.
                            switch (rsmd.getColumnType(i + 1))
                            {
                                case Types.BINARY:

                                case Types.VARBINARY:
                                    // Binary values print as hex through toHex, so bytes {0x01,
                                    // 0xAB} become 0x01AB. A SQL NULL gives null, which toHex
                                    // turns into an empty string.
                                    byte[] binary = results.getBytes(i + 1);
                                    s += "\t" + toHex(binary);
                                    break;
                                case Types.LONGVARBINARY:
                                    // getBinaryStream returns null for SQL NULL; the read below
                                    // then throws, and the outer catch ends the listing.
                                    InputStream in = results.getBinaryStream(i + 1);
                                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                                    byte[] buf = new byte[4096];
                                    // The whole value is copied in chunks of up to 4096 bytes
                                    // until read returns -1, then written as one file.
                                    for (int cnt; (cnt = in.read(buf)) != -1; )
                                        bout.write(buf, 0, cnt);
                                    byte[] img = bout.toByteArray();
                                    // The file name combines the 1-based row and column, so row 2,
                                    // column 3 gives c:\商品照片2-3.jpg. An existing file with that
                                    // name is overwritten.
                                    File file = new File("c:\\商品照片" + (rowscount + 1) + "-" +
                                                         (i + 1) + ".jpg");
                                    FileOutputStream out = new FileOutputStream(file);
                                    out.write(img);
                                    out.close();
                                    // Only the file's base name goes into the row text, with no
                                    // separating tab.
                                    s += "商品照片" + (rowscount + 1) + "-" + (i + 1);
                                    break;
                                case Types.LONGVARCHAR:
                                    // The text is fetched as bytes and turned back into a String
                                    // with the platform default charset. FileWriter also uses that
                                    // charset when writing it.
                                    byte[] chtext = results.getBytes(i + 1);
                                    PrintWriter out1 = new PrintWriter(new BufferedWriter(new FileWriter(
                                        "c:\\文本" + (rowscount + 1) + "-" + (i + 1) + ".txt")));
                                    // A SQL NULL produces an empty file.
                                    if(chtext == null)
                                        out1.write("");
                                    else
                                        out1.write(new String(chtext));
                                    out1.close();
                                    s += "c:\\文本" + (rowscount + 1) + "-" + (i + 1) + ".txt" + "\t";
                                    break;
                                case Types.NUMERIC:
                                 case Types.DECIMAL:
                                    // For SQL NULL, getBigDecimal returns null, and string
                                    // concatenation appends the text null.
                                    s += results.getBigDecimal(i + 1) + "\t\t";
                                    break;
                                case Types.BIGINT:
                                    long l = results.getLong(i + 1);
                                    // getLong returns 0 for SQL NULL, so wasNull tells a stored 0
                                    // from NULL. Non-null values are appended without a tab.
                                    if (results.wasNull())
                                        s += "NULL" + "\t\t";
                                    else
                                        s += l;
                                    break;
                                case Types.BIT:
                                    s += results.getBoolean(i + 1) + "\t";
                                    break;
                                case Types.SMALLINT:
                                    // The short is widened to int, and the same wasNull check as
                                    // for BIGINT applies.
                                    int n = results.getShort(i+1);
                                    if (results.wasNull())
                                        s += "NULL" + "\t\t";
                                    else
                                        s += n;
                                    break;
                                case Types.INTEGER:
                                    // This assigns the long l declared in the BIGINT case, because
                                    // all cases of a switch share one block scope.
                                    l = results.getInt(i + 1);
                                    if(results.wasNull())
                                        s += "NULL"+"\t\t";
                                    else
                                        s += l;
                                break;
                                case Types.CHAR:
                                case Types.VARCHAR:
                                    s += results.getString(i + 1) + "\t";
                                    break;
                                case Types.CLOB:
                                    Clob clob = results.getClob(i + 1);
                                    if (clob == null)
                                    {
                                        s += "\t" + "NULL";
                                        break;
                                    }
                                    // Lengths above Integer.MAX_VALUE overflow this cast.
                                    // Positions start at 1, so getSubString(1, 5) returns all of a
                                    // 5-character CLOB.
                                    int len1 = (int) clob.length();
                                    String str = clob.getSubString(1, len1);
                                    s += "\t" + str;
                                    break;
                                case Types.BLOB:
                                    Blob blob = results.getBlob(i + 1);
                                    if (blob == null)
                                    {
                                        s += "\t" + "NULL";
                                        break;
                                    }
                                    int len = (int) blob.length();
                                    byte[] bs = blob.getBytes(1, len);
                                    // The suffix shows the reported length and the number of bytes
                                    // returned, so a 3-byte BLOB ends with [长度3(3)]. The bytes are
                                    // decoded with the platform default charset.
                                    s += "\t" + new String(bs) + "[长度" + len + "(" + bs.length + ")]";
                                    break;
                                case Types.FLOAT:
                               // FLOAT and DOUBLE both read through getDouble, while REAL below
                               // uses getFloat.
                               case Types.DOUBLE:
                                    s += results.getDouble(i + 1) + "\t";
                                    break;
                               case Types.REAL:
                                   s += results.getFloat(i + 1) + "\t";
                                   break;
                                case Types.DATE:
                                    // Dates and timestamps append their toString form with no tab,
                                    // or null for SQL NULL.
                                    s += results.getDate(i + 1);
                                    break;
                               case Types.TIMESTAMP:
                                   s += results.getTimestamp(i + 1);
                                    break;
                                default:
                                // Any other type is read as a string and followed by two tabs.
                                s += (results.getString(i + 1)+"\t\t");
                                break;
                            }
                        }
                        System.out.println(s);
                        // The count is incremented after the row is printed, which is why the
                        // header and the file names add 1.
                        rowscount++;
                    }
                    System.out.println("\nRownum=" + rowscount );
                }
                catch (SQLException e)
                {
                    System.out.println("SQLExcption"+e.getMessage());
                }
                catch (Exception e)
                {
                    System.out.println("Exception:"+e.toString());
                }
    }

    /**
     * toHex
     * @param bs byte[]
     * @return String
     */
    private static String toHex(byte[] bs)
    {
        // A null array returns an empty string rather than "0x".
        if(bs == null)
            return "";
        String hexDigits = "0123456789ABCDEF";
        String ret = "0x";
        for(int i = 0; i < bs.length; i++)
        {
            // >> binds tighter than &, so this is (bs[i] >> 4) & 0xf. The mask drops the sign bits
            // of negative bytes, so byte -1 (0xFF) gives 15, printed as F.
            int high = 0xf & bs[i] >> 4;
            // This takes the low nibble: 0x5A gives 10, printed as A, so that byte becomes 5A.
            int low = 0xf & bs[i];
            ret += hexDigits.charAt(high);
            ret += hexDigits.charAt(low);
        }
        return ret;
    }
}
