/*
 * Drives a dmdb JDBC driver against a database server. It loads the driver class, opens
 * connections into the static fields con and con1, and runs statements through con. main connects,
 * then builds an instance whose constructor reopens both static connections, runs testGetObject
 * and closes con. showData prints any ResultSet by JDBC type, and toHex formats its binary cells.
 */
package dmdb.jdbc.test;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

public class testBatch {
     String   url    =  "jdbc:dmdb://localhost:12345/system";
     String   user   =  "SYSDBA";
     String   passwd =   user;

    /**
     * Both are static, so main, every instance and the static methods share one connection pair,
     * and each new instance reassigns both.
     */
    static Connection con = null;
    static Connection con1 = null;

    /**
     * Failures are printed rather than thrown, so a caller gets an instance even when the server
     * is down. A failed getConnection leaves con with whatever it held before, such as the
     * connection main opened.
     */
    public testBatch() {
        try {
            // Loading the class lets the driver register itself with DriverManager before the
            // getConnection calls below run.
            Class.forName("dmdb.jdbc.driver.DmdbDriver");
        }
        catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }

        try {
            con = DriverManager.getConnection(url, user, passwd);
            con1 = DriverManager.getConnection(url, user, passwd);
        }
        catch (SQLException sqlex) {
            System.out.println(sqlex.getMessage());
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Order matters here. The driver is loaded and con is opened in main, then the constructor
     * replaces con with its own connection, so the close at the end acts on the constructor's
     * connection.
     */
    public static void main(String args[]) {
        String   url    =  "jdbc:dmdb://localhost:12345/system";
        String   user   =  "SYSDBA";
        String   passwd =   user;

        try {
            Class.forName("dmdb.jdbc.driver.DmdbDriver");
        }
        catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }

        try {
            con = DriverManager.getConnection(url, user, passwd);
        }
        catch (SQLException sqlex) {
            System.out.println(sqlex.getMessage());
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        testBatch test01 = new testBatch();
        test01.testGetObject();
        try{
            con.close();
        }
        catch (SQLException sqlex) {
            System.out.println(sqlex.getMessage());
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Runs an update, a query on aaa, then a batch of three procedure calls. Any SQLException ends
     * the method and prints its message.
     */
    void testGetObject(){
        try{
        	//测试更新语句是否有游标
        	String sql = "update list set name = name + '1' where age = '1'";
            Statement s = con.createStatement();
        	// Using execute rather than executeUpdate returns a flag telling whether a ResultSet
        	// came back instead of a row count. The flag is dropped here.
        	s.execute(sql);

        	Statement s1 = con.createStatement();

        	PreparedStatement pstmt = con.prepareStatement("select * from aaa");
        	// next is not checked. If aaa is empty, getInt throws SQLException and the catch ends
        	// the method before the batch runs.
        	ResultSet bbb = pstmt.executeQuery();
        	bbb.next();
        	int i = 0;
        	i = bbb.getInt("ii");

        	ArrayList abc = new ArrayList();
        	String str = "abc";
        	abc.add(str);
        	str = "bcd";
        	abc.add(str);

            CallableStatement cstmt = null;
            // This is JDBC escape syntax for a stored-procedure call. Each setInt plus addBatch
            // queues one call, so the batch holds calls with 2, 3 and 4 in that order.
            cstmt = con.prepareCall("{call UpdCoffee_Proc(?)}");
            cstmt.setInt(1, 2);
            cstmt.addBatch();
            cstmt.setInt(1, 3);
            cstmt.addBatch();
            cstmt.setInt(1, 4);
            cstmt.addBatch();

            // rowCounts has one entry per queued call in queue order, so rowCounts[0] belongs to
            // the call with argument 2. A failing call raises a BatchUpdateException, which the
            // SQLException catch handles.
            int[] rowCounts = cstmt.executeBatch();

            // Re-executing pstmt closes its earlier ResultSet bbb under JDBC rules, because a
            // statement keeps at most one open result.
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            i = rs.getInt(1);
            if (i == 1)
            	i = 1;
        }
        catch (SQLException ex) {
            System.out.println(ex.getMessage());
            }
}

    /**
     * Fills a 24-byte array, inserts a row of NULLs, stores the array with an update and reads the
     * column back through a Reader. The empty catch at the end swallows every exception.
     */
    private void testBinary() {
        String tableName = "Binary_Tab";
        String sql_delete = "delete from " + tableName;
        String sql_insert = "insert into " + tableName + " values(null,null)";
        String sql_select = "Select BINARY_VAL from " + tableName;

        String sql_update = "update "+ tableName +" set BINARY_VAL=?";
        int num = 0;


        // This runs first in its own try, so a failure only prints a stack trace and the insert,
        // update and reads still run.
        String sql_wq = "SELECT DISTINCT EISS_TAB_USER.U_FULLNAME UFILLNAME, A.I_DATE IDATE, D.I_TYPE ITYPE, D.YELLOWLIGHT YELLOWLIGHT, D.REDLIGHT REDLIGHT, C.I_DATE SDATE, C.I_PERSON IPERSON, C.I_FPERSON IFPERSON, A.I_AUTHOR IAUTHOR, A.I_GWTYPE IGWTYPE, A.I_INUSE IINUSE, D.I_NO INO, D.I_NAME INAME, B.I_VALUE IVALUE, A.I_GWID IGWID, A.I_INDEX IINDEX, EMBA_GW_TABLE.GWFILENAME GWFILENAME FROM EMBA_GW_DOCUMENT A,EMBA_GW_CONTENT B,EMBA_GW_RECORD C,EMBA_GW_TACHE D,EISS_TAB_USER,EMBA_GW_TABLE WHERE  A.I_GWID = B.I_GWID AND A.I_GWID = C.I_GWID AND A.I_INDEX = C.I_INDEX AND A.I_AUTHOR = EISS_TAB_USER.U_USERID AND C.I_TACHE = D.I_ID AND A.I_GWTYPE = EMBA_GW_TABLE.GWFILEID AND A.I_GWTYPE = 'gxshq' AND ((B.I_PROPID = 'gw_biaoti') AND (A.I_INUSE = '1') AND (A.I_FINISH = '0')) ORDER BY D.I_NO,A.I_DATE DESC;";
        PreparedStatement pstmt = null;

        int bytearrsize = 24;
        byte[] bytearr = new byte[bytearrsize];
        String sbyteval = null;
        // count % 255 is parsed as a decimal byte. With 24 slots the values are 0 to 23, e.g.
        // count 5 gives "5" and then byte 5. A size above 128 would make parseByte throw at count
        // 128.
        for (int count = 0; count < bytearrsize; count++)
        {
            sbyteval = Integer.toString(count % 255);
            bytearr[count] = Byte.parseByte(sbyteval);
        }
        try
        {
            Statement stmt = con.createStatement();
            try{
            pstmt = con.prepareStatement(sql_wq);
            pstmt.execute();
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            // The update below has no WHERE clause, so it sets BINARY_VAL on every row of the
            // table, this new NULL row included, and num receives that row count.
            stmt.execute(sql_insert);

            pstmt = con.prepareStatement(sql_update);
            pstmt.setBytes(1,bytearr);
            num = pstmt.executeUpdate();

            pstmt = con.prepareStatement(sql_select);
            ResultSet rs1 = pstmt.executeQuery();
            rs1.next();

            // Running the same select again closes rs1, so only rs is read from.
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            // A binary column is fetched as characters, so the driver decides how bytes become
            // chars. A NULL column gives a null Reader, which fails the instanceof test and skips
            // the block.
            Reader rIsVal = rs.getCharacterStream(1);

            if (rIsVal instanceof java.io.Reader)
            {
                char[] mm = new char[bytearr.length];
                rIsVal.read(mm);
                String mmstr = new String(mm);
                String bytestr = new String(bytearr);

                if (mmstr == "")
                    num = 1;
                else
                	num = 2;
            }

        }
        catch (Exception ex)
        {;
        }

    }


    /**
     * Prints the table and schema of column 1 and a header of labels and type names. It then walks
     * the cursor to its end, building one line per row from a switch on each column's JDBC type.
     * The ResultSet is consumed, and errors are printed, not thrown.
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
                        s += results.getBoolean(i + 1) + "\t";
                        break;
                    case Types.BIGINT:
                         // getLong returns 0 for SQL NULL, so wasNull tells the two apart. A
                         // non-null value is appended without a trailing tab.
                         long l = results.getLong(i + 1);
                         if (results.wasNull())
                            s += "NULL\t\t";
                         else
                            s += l;
                         break;
                    case Types.LONGVARBINARY:
                         // long binary values are saved as image files
                         InputStream in = results.getBinaryStream(i + 1);
                         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                         byte[] buf = new byte[4096];
                         for (int n; (n = in.read(buf)) != -1; )
                             bytes.write(buf, 0, n);
                         byte[] img = bytes.toByteArray();
                         File file = new File("c:\\商品照片" + (rowscount + 1) + "-" + (i + 1) + ".jpg");
                         FileOutputStream out = new FileOutputStream(file);
                         out.write(img);
                         out.close();
                         s += "商品照片" + (rowscount+1) + "-" + (i+1);
                         break;
                    case Types.VARBINARY:
                    case Types.BINARY:
                         byte[] binary = results.getBytes(i + 1);
                         s += "\t" + toHex(binary);
                         break;
                    case Types.LONGVARCHAR:
                         // long text values are saved as text files
                         byte[] chtext = results.getBytes(i + 1);
                         PrintWriter out1 = new PrintWriter(
                                 new BufferedWriter(new FileWriter("c:\\"
                                         + "文本" + (rowscount + 1) + "-"+ (i+1)
                                         + ".txt")));
                         if (chtext == null)
                             out1.write("");
                         else
                             out1.write(new String(chtext));
                         out1.close();
                         s += "c:\\" + "文本" + (rowscount + 1) + "-"
                                 + (i + 1) + ".txt" + "\t";
                         break;
                     case Types.CHAR:
                     case Types.VARCHAR:
                         s += results.getString(i + 1) + "\t";
                         break;
                     case Types.NUMERIC:
                     case Types.DECIMAL:
                         s += results.getBigDecimal(i + 1)+"\t\t";
                         break;
                     case Types.INTEGER:
                         // l is the long declared in the BIGINT case. All cases share one switch
                         // block, so the name is in scope here and is assigned before it is read.
                         l = results.getInt(i + 1);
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
                     case Types.DOUBLE:
                         s += results.getDouble(i + 1) + "\t";
                         break;
                     case Types.REAL:
                         s += results.getFloat(i + 1) + "\t";
                         break;
                     case Types.DATE:
                         s +=  results.getDate(i + 1);
                         break;
                     case Types.TIMESTAMP:
                         s +=  results.getTimestamp(i + 1);
                         break;
                     case Types.BLOB:
                         Blob blob = results.getBlob(i + 1);
                         // The length is cast to int and getBytes starts at position 1, so the
                         // whole value is read. The row shows both the reported length and the
                         // array length.
                         int len = (int)blob.length();
                         byte[] bs = blob.getBytes(1,len);
                         s += "\t" + new String(bs) + "[长度" + len +
                         "(" + bs.length + ")" + "]";
                           break;
                    case Types.CLOB:

                         Clob clob = results.getClob(i + 1);
                         len = (int)clob.length();

                         String str = clob.getSubString( 1,len);
                         s +=  "\t" + str ;

                         break;
                     default:
                     s += results.getString(i + 1)+"\t\t";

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
            System.out.println("Exception:" + e.toString());
        }
    }

    /**
     * Each byte becomes two uppercase hex digits after a 0x prefix. null gives an empty string and
     * an empty array gives just 0x.
     */
    private static String toHex(byte[] bs){
        if (bs == null)
            return "";
        String hexDigits = "0123456789ABCDEF";
        String ret = "0x";
        for (int i = 0; i < bs.length; i++) {
            // The shift sign-extends negative bytes, so the mask keeps only the top nibble. Byte
            // -1 shifts to -1, masks to 15 and gives F, so the whole byte prints as 0xFF.
            int high = 0x0f & (bs[i] >> 4);
            int low  = 0x0f & bs[i];
            ret += (hexDigits.charAt(high));
            ret += (hexDigits.charAt(low));
        }
        return ret;
    }
}
