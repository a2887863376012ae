/*
 * Writes the bytes of a local file into one column of table list, then selects every row of that
 * table and prints it column by column. The constructor must run first, since it loads the driver
 * and stores the connections in static fields that the update and the query read. showData picks a
 * JDBC getter for each column from its type code and builds one output line per row. Long binary
 * and long text columns are not printed: their streams are copied into numbered files on drive C,
 * and only a label or the file path goes into the printed row.
 */
package dmdb.jdbc.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class testStream
{
    String url = "jdbc:dmdb://203.0.113.30:12345/";

    String user = "SYSDBA";

    String passwd = user;

    /**
     * Static, so every new testStream replaces the connections for all instances; if opening fails
     * it stays null.
     */
    static Connection con = null;

    static Connection con1 = null;

    /**
     * Field initializers run before this body, so url, user and passwd are already set when
     * getConnection is called.
     */
    testStream()
    {
        try
        {
            // Loading the driver class lets it register with DriverManager; a failure here is only
            // printed, so the getConnection calls below still run and fail with their own message.
            Class.forName("dmdb.jdbc.driver.DmdbDriver");
        } catch (ClassNotFoundException cnfe)
        {
            cnfe.printStackTrace();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // If the first connection throws, the second is never attempted and both fields keep
            // their previous values.
            con = DriverManager.getConnection(url, user, passwd);
            con1 = DriverManager.getConnection(url, user, passwd);
        } catch (SQLException sqlex)
        {
            System.out.println(sqlex.getMessage());
        } catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Binds a file's bytes to the single parameter as a binary stream and updates the rows where
     * col is 1, then prints how many rows changed.
     */
    public void testSetCharacterStream()
    {
        String sql = "update list set col2 = ? where col = 1;";

        try
        {
            PreparedStatement preparedstatement = con.prepareStatement(sql);

            File f = new File("c:\\lover.mp3");
            FileInputStream reader = new FileInputStream(f);
            // available() is passed as the stream length; for a freshly opened FileInputStream it
            // reports the bytes left to read.
            preparedstatement.setBinaryStream(1, reader, reader.available());

            int count = preparedstatement.executeUpdate();
            System.out.println(count);
        } catch (IOException ioex)
        {
            ioex.printStackTrace();
        } catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The order matters: construct to connect, write the column, then read the table back to show
     * the result.
     */
    public static void main(String[] args)
    {
        testStream test = new testStream();
        test.testSetCharacterStream();

        test.retrieveRow();
    }

    /**
     * Sends the query over the shared con and hands the open result set to showData; SQL errors
     * are printed to standard error.
     */
    void retrieveRow()
    {
        String sql = "select * from list";

        try
        {
            Statement pstmt = con.createStatement();
            ResultSet rs = pstmt.executeQuery(sql);

            showData(rs);
        } catch (SQLException sqlex)
        {
            System.err.println(sqlex.getMessage());
        } catch (Exception ioex)
        {
            System.err.println(ioex.getMessage());
        }
    }

    /**
     * Prints the table and schema of the first column, a header of each column's label and type
     * name, then one line per row, and finally the row count.
     */
    static void showData(ResultSet results)
    {
        try
        {
            System.out.println("get data from ResultSet...");

            ResultSetMetaData rsmd = results.getMetaData();
            // Metadata uses 1-based column indexes, so this reads the first column; the same
            // offset explains every i + 1 below.
            System.out.println("These columns come from the table:" + rsmd.getTableName(1));
            System.out.println("The schema of the columns\' table is:" + rsmd.getSchemaName(1));

            int colscount = rsmd.getColumnCount();
            System.out.println("\nColnum=" + rsmd.getColumnCount());

            int rowscount = 0;
            for (int i = 0; i < colscount; i++)
            {
                System.out.print(rsmd.getColumnLabel(i + 1) + "\t");
                System.out.print(rsmd.getColumnTypeName(i + 1) + "\t");
            }
            System.out
                    .print("\n================================================================================================================================\n");

            // rowscount is incremented only after a row is printed, so rowscount + 1 is that row's
            // 1-based number.
            while (results.next())
            {
                System.out.println("第" + (rowscount + 1) + "行");

                String s = "";
                for (int i = 0; i < colscount; i++)
                {
                    long l;
                    int length;
                    // Dispatches on the java.sql.Types code; every type not listed falls through
                    // to getString in the default branch.
                    switch (rsmd.getColumnType(i + 1))
                    {
                    case Types.BIT:
                    case Types.BOOLEAN:
                        s += results.getBoolean(i + 1) + "\t";
                        break;
                    case Types.VARCHAR:
                    case Types.CHAR:
                        s += results.getString(i + 1) + "\t";
                        break;
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                        s += results.getBigDecimal(i + 1) + "\t\t";
                        break;
                    case Types.SMALLINT:
                        // getShort returns 0 for SQL NULL, so wasNull tells a real 0 from NULL.
                        // NULL adds NULL and two tabs; a value is appended with no separator.
                        int n = results.getShort(i + 1);
                        if (results.wasNull())
                        {
                            s += "NULL\t\t";
                        } else
                        {
                            s += n;
                        }
                        break;
                    case Types.INTEGER:
                        // l is a long, so the int from getInt is widened; the same wasNull check
                        // follows.
                        l = results.getInt(i + 1);
                        if (results.wasNull())
                        {
                            s += "NULL\t\t";
                        } else
                        {
                            s += l;
                        }
                        break;
                    case Types.BIGINT:
                        l = results.getLong(i + 1);
                        if (results.wasNull())
                        {
                            s += "NULL\t\t";
                        } else
                        {
                            s += l;
                        }
                        break;
                    case Types.REAL:
                        s += results.getFloat(i + 1) + "\t";
                        break;
                    case Types.DOUBLE:
                    case Types.FLOAT:
                        s += results.getDouble(i + 1) + "\t";
                        break;
                    case Types.DATE:
                        // getDate returns null for SQL NULL, which is printed as null.
                        s += results.getDate(i + 1);
                        break;
                    case Types.TIMESTAMP:
                        s += results.getTimestamp(i + 1);
                        break;
                    case Types.VARBINARY:
                    case Types.BINARY:
                    {
                        byte[] binary = results.getBytes(i + 1);
                        // toHex turns a null array (SQL NULL) into an empty string, so only the
                        // tab is added.
                        s += "\t" + toHex(binary);
                    }
                        break;
                    case Types.BLOB:
                    {
                        Blob blob = results.getBlob(i + 1);
                        // Blob positions start at 1, and the long length is cast to int to fit
                        // getBytes. The bytes are decoded with the platform default charset, and
                        // the label shows the reported length and the array length.
                        int len = (int) blob.length();
                        byte[] bs = blob.getBytes(1l, len);
                        s += "\t" + (new String(bs)) + "[长度" + len + "(" + bs.length + ")]";
                    }
                        break;
                    case Types.CLOB:
                    {
                        Clob clob = results.getClob(i + 1);
                        // Like the blob case, reading starts at position 1 and covers the whole
                        // reported length.
                        int len = (int) clob.length();
                        String str = clob.getSubString(1l, len);
                        s += "\t" + str;
                    }
                        break;
                    case Types.LONGVARBINARY:
                    {
                        InputStream in = results.getBinaryStream(i + 1);
                        // The name uses the row number and the 1-based column index. Row 2,
                        // column 3 gives c:\lover2-3.mp3.
                        File file = new File("c:\\lover" + (rowscount + 1) + "-" + (i + 1) + ".mp3");
                        FileOutputStream out = new FileOutputStream(file);
                        byte bulks[] = new byte[1024 * 4];
                        if (in != null)
                        {
                            // The loop copies in 4096-byte chunks and writes only the count read
                            // each time; read returns -1 at end of stream.
                            length = in.read(bulks);
                            while (length != -1)
                            {
                                out.write(bulks, 0, length);
                                length = in.read(bulks);
                            }
                        } else
                        {
                            // A null stream (SQL NULL) still produces a file, with no bytes.
                            out.write(new byte[0]);
                        }
                        out.close();
                        // Only a label with the row and column numbers goes into the printed row,
                        // not the data.
                        s += "商品照片" + (rowscount + 1) + "-" + (i + 1);
                    }
                        break;
                    case Types.LONGVARCHAR:
                    {
                        // The ASCII stream is copied to a text file named by row and column in the
                        // same chunked way as the binary case, and the file path is printed in
                        // place of the text.
                        InputStream chtext = results.getAsciiStream(i + 1);
                        FileOutputStream out = new FileOutputStream(new File("c:\\文本" + (rowscount + 1) + "-"
                                + (i + 1) + ".txt"));
                        length = 0;
                        byte bulk[] = new byte[1024 * 4];
                        if (chtext != null)
                        {
                            length = chtext.read(bulk);
                            while (length != -1)
                            {
                                out.write(bulk, 0, length);
                                length = chtext.read(bulk);
                            }
                        } else
                        {
                            out.write(new byte[0]);
                        }

                        out.close();
                        s += "c:\\文本" + (rowscount + 1) + "-" + (i + 1) + ".txt" + "\t";
                    }
                        break;
                    default:
                        s += results.getString(i + 1) + "\t\t";
                    }
                }

                System.out.println(s);
                rowscount++;
            }
            System.out.println("\nRownum=" + rowscount);
        } catch (SQLException e)
        {
            // Any failure ends the listing; rows already printed stay on screen and the final row
            // count is skipped.
            System.out.println("SQLExcption" + e.getMessage());
        } catch (Exception e)
        {
            System.out.println("Exception:" + e.toString());
        }
    }

    /**
     * Returns 0x followed by two uppercase hex digits per byte; a null array gives an empty string
     * and an empty array gives just 0x.
     */
    private static String toHex(byte[] bs)
    {
        if(bs==null)
            return "";
        final String hexDigits="0123456789ABCDEF";
        
        int high, low;
        String ret = "0x";
        for (int i = 0; i < bs.length; i++)
        {
            // A byte is signed and >> keeps the sign, so the mask keeps only four bits. For byte
            // -1 (0xFF), -1 >> 4 is -1, and -1 & 0x0f is 15, giving F; the whole byte gives FF.
            high = (0x0f) & (bs[i] >> 4);
            low = (0x0f) & (bs[i]);
            ret += hexDigits.charAt(high);
            ret += hexDigits.charAt(low);
        }
        return ret;
    }
}
