/*
 * Runs JDBC checks against a database through one static connection, con, which the constructor
 * opens, and prints query results through the static showData, which the other test classes also
 * call. main builds an instance, runs testSetEscapeProcessing, then commits and closes con; main
 * calls none of the other instance methods. showData reads the result set metadata to pick a
 * getter for each column type. It writes long binary and long text values to files on a c: drive
 * and turns short binary values into hex through toHex.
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
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class Test1{
    String url="jdbc:dmdb://203.0.113.16:12345/";
    String user="SYSDBA";
    String passwd=user;
    /**
     * Static, so instances and main share it; it is set only by the constructor and stays null if
     * the connection attempt fails, so an instance must be built before any method uses it.
     */
    static Connection con=null;
    static Connection con1=null;

    Test1() {
        try {
	    // Loading the driver class lets it register with DriverManager before getConnection looks
	    // for a driver that accepts url; the catches only print, so construction goes on either
	    // way.
	    Class.forName("dmdb.jdbc.driver.DmdbDriver");
	}
        catch(ClassNotFoundException cnfe) {
	    cnfe.printStackTrace();
	}
        catch(Exception ex) {
	    ex.printStackTrace();
	}
        try {
            // Two separate sessions to the same url are opened; if the first throws, the second is
            // never attempted.
            con=DriverManager.getConnection(url, user, passwd);
            con1=DriverManager.getConnection(url, user, passwd);
        }
        catch(SQLException sqlex) {
	    System.out.println(sqlex.getMessage());
        }
        catch(Exception ex) {
	    System.out.println(ex.getMessage());
	}
    }


    /**
     * 测试事务隔离级别与转义语句序列的处理
     * JDBC化转义符 以{}括住 括号间的部分为转义符序列
     */
    public void testSetEscapeProcessing() {
        try {
//set_transaction_isolation
con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
int t = con.getTransactionIsolation();
con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
t = con.getTransactionIsolation();
con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
t = con.getTransactionIsolation();
con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
t = con.getTransactionIsolation();
// With the bound value 1.3903, a row matches only when REALCOL lies strictly between 1.3903 and
// 1.5.
PreparedStatement preparedstatement = con.prepareStatement("SELECT INTEGERCOL FROM JDBCTEST WHERE REALCOL>? AND REALCOL<1.5");
preparedstatement.setFloat(1, 1.3903F);
ResultSet resultset = preparedstatement.executeQuery();
Test1.showData(resultset);
// showData reads the first result set to its end, so the query runs again for a fresh cursor; if
// no row matches, next() returns false and getInt throws, which jumps to the catch and skips the
// procedure calls.
resultset = preparedstatement.executeQuery();
resultset.next();
int i=resultset.getInt(1);
System.out.println(i);

preparedstatement = con.prepareStatement("SELECT TSCOL FROM JDBCTEST WHERE INTEGERCOL=2");
resultset = preparedstatement.executeQuery();
resultset.next();
Timestamp timestamp = resultset.getTimestamp(1);
// The timestamp is read before close, since closing a statement also closes its result set.
preparedstatement.close();

// The {call ...} escape names a stored procedure; parameter 2 must be registered as an INTEGER OUT
// before execute so getInt(2) can read it, and here that value is discarded.
CallableStatement callablestatement = con.prepareCall("{call JDBC_SET_TIMESTAMP(?,?)}");
callablestatement.setTimestamp(1, timestamp);
callablestatement.registerOutParameter(2, Types.INTEGER);
callablestatement.execute();
callablestatement.getInt(2);
callablestatement = con.prepareCall("{call JDBC_SET_TIME(?,?)}");
// Time.valueOf parses hh:mm:ss, giving 2 hours, 1 minute, 2 seconds.
Time time = Time.valueOf("02:01:02");
callablestatement.setTime(1, time);
callablestatement.registerOutParameter(2, Types.INTEGER);
callablestatement.execute();
i = callablestatement.getInt(2);
System.out.println(i);
        }catch(SQLException ex){
            ex.printStackTrace();
        }



//set_escape_processing
	String sql_create="create table escppr(adate date)";
	// {d '1993-04-24'} is a JDBC date escape and is translated only while escape processing is on.
	// sql_insert1 and sql_insert2 use plain string literals instead.
	String sql_insert="insert into escppr values({d '1993-04-24'})";
	String sql_insert1="insert into escppr values('1993-04-24')";
	String sql_insert2="insert into escppr values('1993-05-24')";
	String sql_create2="create table escppr(atimestamp timestamp)";
	String sql_select="select * from escppr";
	String sql_drop="drop table escppr";
        // This block has its own try, so it runs even when the isolation and procedure steps above
        // failed.
        try {
	ResultSet rs;
	Statement stmt,stmt2;
            stmt = con.createStatement();
            stmt2 = con.createStatement();
            con.setAutoCommit(true);
	// Create errors, such as an existing table, are dropped silently, so the test goes on with
	// whatever escppr already holds.
	try{stmt.execute(sql_create);}catch(SQLException sex){};
	// Only the last call counts, so the date-escape insert below runs with escape processing on.
	stmt.setEscapeProcessing(false);
	stmt.setEscapeProcessing(true);
	Statement stmt1=con.createStatement();	
	stmt.executeUpdate(sql_insert);
        // With auto-commit on, each insert commits by itself; stmt2 is a second statement on the
        // same connection and sees the same table.
        stmt.executeUpdate(sql_insert1);
	stmt.execute(sql_select);
        stmt2.executeUpdate(sql_insert2);
	// The select shows the three new rows plus any left in a table that already existed.
	rs=stmt.executeQuery("select * from escppr");
        Test1.showData(rs);
	// The table is dropped, re-created with a timestamp column and dropped again; an exception
	// before the first drop leaves escppr in place for the next run.
	stmt.execute(sql_drop);
	stmt.execute(sql_create2);
	stmt.execute(sql_drop);
	stmt.setEscapeProcessing(true);
        }catch(SQLException ex){
            ex.printStackTrace();
        }
    }


    /**
     * Runs the same query twice, once for showData, which uses up the cursor, and once to read
     * column 5 of the first row as bytes; any SQLException is swallowed.
     */
    void testGetBytes() {
	
 String sql="select * from ResultSetGet";
       Statement stmt;
 try {
   stmt=con.createStatement();

   ResultSet rs;
   rs=stmt.executeQuery(sql);
   Test1.showData(rs);
   rs=stmt.executeQuery(sql);
   rs.next();
   byte bs[]=rs.getBytes(5);
   System.out.println("================");
   System.out.println(bs.length);
 } catch(SQLException ex) {}
    } 


    public static void main(String[] args) {
	Test1 test=new Test1();
	test.testSetEscapeProcessing();
	
        try {
            // Turning auto-commit off and then committing ends any pending work on con before
            // close.
            con.setAutoCommit(false);
            con.commit();
            con.close();
        }
        catch(SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        }
    }

    void createTable() {
        // The check constraint admits only the three listed values for 厂商地址, and 资产总值 defaults to
        // 10.00 when an insert leaves it out.
        String sql="CREATE TABLE 厂商登记1(厂商编号 char(5) not null,厂商名 CHAR(20), 资产总值 numeric(10,2) default 10.00, 厂商地址 CHAR(10),check(厂商地址 in ('北京','上海','武汉')));";
        int updateCount;
	Statement stmt;
        try {
            stmt=con.createStatement();
            updateCount=stmt.executeUpdate(sql);
	    System.out.println("update: "+updateCount);
	}
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}
    }

    void insertData() {
        String sql="insert into 厂商登记1 values('B0A09','华乐电视机3厂',50.78906,'北京')";
        String sql2="insert into 厂商登记1 values('B0A09','华乐电视机3厂',50.78906,'北京')";
        String sql3="drop table 厂商登记1";
        int updateCount;
	Statement stmt;
	Statement stmt1;
        try {
            stmt=con.createStatement();
		stmt1=con.createStatement();
            // The same row is inserted twice, once through executeUpdate and once through execute,
            // and then the table is dropped through a second statement; the printed count is the
            // first insert's, shown only if all three succeed.
            updateCount=stmt.executeUpdate(sql);
		stmt.execute(sql2);
		stmt1.execute(sql3);
            System.out.println("update: "+updateCount);
	}
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}
    }

    void preparedInsert() {
        String sql="insert into 厂商登记1 values(?,?,?,?)";
	// The insert text is overwritten, so the prepared statement is the select, and its one
	// parameter is the value compared with 资产总值.
	sql="select * from 厂商登记1 where 资产总值 = ?";
	PreparedStatement pstmt;
        CallableStatement cstmt;
        try {
            pstmt=con.prepareStatement(sql);
            cstmt=con.prepareCall(sql);
            pstmt.setDouble(1,9.4746);
	    ResultSet rs=pstmt.executeQuery();
            Test1.showData(rs);
	}
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}
    }

    void retrieveRow() {     

  String sql="select * from systables";

	PreparedStatement pstmt;
        try {
	    // Fetches the DATA column of the row with ID 1018 and prints it; the second catch reports
	    // any non-SQL exception.
	    pstmt=con.prepareStatement("SELECT DATA FROM MAILDAT WHERE ID = ?");
	    pstmt.setInt(1, 1018);
            ResultSet rs=pstmt.executeQuery();
            Test1.showData(rs);
	}
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}

		catch(Exception ioex) {
	    System.err.println(ioex.getMessage());
	}
    }

    /**
     * 以字符串格式显示结果集
     * @param rs 结果集
     */
static void showData(ResultSet rs) {
       // Prints a header of column labels and type names, then one line per row built in s,
       // followed by the row count. Each column is read with a getter chosen from its
       // java.sql.Types code.
       try {  	      	
        System.out.println("get data from ResultSet...");
	    ResultSetMetaData rsmd=rs.getMetaData();
	    // The table and schema names come from column 1 only, so a result built from several
	    // tables reports only the first column's table.
	    System.out.println("These columns come from the table:"+rsmd.getTableName(1));
	    System.out.println("The schema of the columns' table is:"+rsmd.getSchemaName(1));
	    
            int colscount = rsmd.getColumnCount();
	    System.out.println("\nColnum="+rsmd.getColumnCount());
            int rowscount = 0;
            String s;
	    
            for(int i=0;i<colscount;i++) {
		// JDBC column indexes are 1-based, hence i+1 throughout.
		System.out.print(rsmd.getColumnLabel(i+1)+"\t");
                
                // 输出字段类型
                System.out.print(rsmd.getColumnTypeName(i+1)+"\t");
            }
            System.out.print("\n================================================================================================================================\n");

            // rowscount numbers the printed rows and also forms the names of files written below.
            while(rs.next()) {	    
                System.out.println("第"+(rowscount+1)+"行");
                s="";
                for(int i=0; i<colscount; i++) {
                    // Types not listed fall to the default case and are read as strings.
                    switch(rsmd.getColumnType(i+1)) {
		    case Types.BIT:
		    	case Types.BOOLEAN:
		    	// getBoolean returns false for SQL NULL, so NULL and false print alike.
		    	s=s+rs.getBoolean(i+1)+"\t";
			break;
               case Types.BIGINT:
			{
			    // getLong returns 0 for NULL, so wasNull tells them apart; non-null values get no
			    // trailing tab and run into the next column.
			    long l=rs.getLong(i+1);
                            if(rs.wasNull())
                                s=s+"NULL\t\t";
                            else
                                s=s+l;
			}
			break;
		    case Types.INTEGER:
                    {
                        long l=rs.getInt(i+1);
                        if(rs.wasNull())
                            s=s+"NULL\t\t";
                        else
                            s=s+l;
                    }
                    break; 
		    case Types.LONGVARBINARY:
                    {
                        // 将二进制流写入图片文件
                        InputStream in=rs.getBinaryStream(i+1);
                        // The stream is read to its end, since available() and a single read()
                        // may return only part of the value.
                        ByteArrayOutputStream bout=new ByteArrayOutputStream();
                        // The value is copied in 4096-byte chunks until read returns -1.
                        byte[] buf=new byte[4096];
                        for(int n; (n=in.read(buf))!=-1; )
                            bout.write(buf, 0, n);
                        byte[] img=bout.toByteArray();
                        // The name uses the row number and the 1-based column index. For example,
                        // row 1, column 3 writes c:\商品照片1-3.jpg.
                        File file=new File("c:\\商品照片"+(rowscount+1)+"-"+(i+1)+".jpg");
                        // A file left by an earlier run with the same name is overwritten.
                        FileOutputStream out=new FileOutputStream(file);
                        out.write(img);
                        out.close();
                        // The row text gets only the base name, without the c: path or .jpg.
                        s=s+"商品照片"+(rowscount+1)+"-"+(i+1);
                    }
                    break;
		    case Types.VARBINARY:
		    case Types.BINARY:
			    byte[] binary=rs.getBytes(i+1);
			    
                            // A null value gives an empty string from toHex; bytes 0x1F and 0xA0
                            // give a tab then 0x1FA0.
                            s=s+"\t"+toHex(binary);
		    break;
		    case Types.NUMERIC:
		    case Types.DECIMAL:
			// getBigDecimal returns null for SQL NULL, which concatenates as "null".
			s=s+rs.getBigDecimal(i+1)+"\t\t";
			break;
                    case Types.SMALLINT:
                    {
                        int n=rs.getShort(i+1);
                        if(rs.wasNull())
                            s=s+"NULL\t\t";
                        else
                            s=s+n;
                    }
                    break;
		    case Types.FLOAT:
                    case Types.DOUBLE:
			// getDouble returns 0.0 for SQL NULL and nothing checks wasNull, so NULL prints as
			// 0.0.
			s=s+rs.getDouble(i+1)+"\t";
			break;
		    case Types.REAL:
			s=s+rs.getFloat(i+1)+"\t";
			break;
		    case Types.CHAR:
                    case Types.VARCHAR:
			s=s+rs.getString(i+1)+"\t";
			break;
		    case Types.DATE:
			// A NULL date concatenates as "null"; dates and timestamps get no trailing tab.
			s=s+rs.getDate(i+1);
			break;
		    case Types.TIMESTAMP:
			s=s+rs.getTimestamp(i+1);
			break;
		    	case Types.LONGVARCHAR:{
		                // 将文本内容写入文件
		                byte chtext[] = rs.getBytes(i+1);
		                // The bytes become text through new String(byte[]), which uses the
		                // platform default charset; a NULL value leaves an empty file.
		                PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter("c:\\文本"+(rowscount+1)+"-"+(i+1)+".txt")));
		                if(chtext == null)
		                    out.write("");
		                else
		                    out.write(new String(chtext));
		                out.close();
		                // Unlike images, the row text gets the full path of the text file.
		                s=s+"c:\\文本"+(rowscount+1)+"-"+(i+1)+".txt"+"\t";
		                }
                    break;
                    case Types.BLOB:
                    {
                        Blob blob=rs.getBlob(i+1);
                        // The length is cast to int, so a BLOB over Integer.MAX_VALUE bytes wraps;
                        // getBytes starts at position 1, the first byte.
                        int len=(int)blob.length();
                        byte[] bs=blob.getBytes(1L, len);
                        // The text shows both the reported length and the array length, for
                        // example [长度10(10)] for a 10-byte value.
                        s=s+"\t"+new String(bs)+"[长度"+len+"("+bs.length+")]";
                    }
                    break;
                    case Types.CLOB:
                    {
                        Clob clob=rs.getClob(i+1);
                        int len=(int)clob.length();
                        // getSubString positions are 1-based, so (1, len) takes the whole CLOB.
                        String str2=clob.getSubString(1L,len);
                        s=s+"\t"+str2;
                    }
                    break;
                    default:
                        s=s+rs.getString(i+1)+"\t\t";
                        break;
                    }
                }
                System.out.println(s);
                ++rowscount;
            }
	    
	    System.out.println("\nRownum="+rowscount);
        }
        catch(SQLException e)
        {
            // Lines for rows read before the failure are already printed; Rownum is not.
            System.out.println("SQLExcption"+e.getMessage());      //捕捉异常情况处理
        }
	   
        catch(Exception e)
        {
            // Covers other failures, such as IOException from the file writes.
            System.out.println("Exception:"+e.toString());
        }
    }


	/**
	 * Returns 0x followed by two uppercase digits per byte, "" for null and "0x" for an empty
	 * array.
	 */
	private static String toHex(byte[] bs){
	    if(bs==null){
		return "";
	    }
	    char hexDigits[] = { '0', '1', '2', '3', '4', '5',
			     '6', '7', '8', '9', 'A', 'B','C', 'D', 'E', 'F' };

	    String ret="0x";
	    int high, low;
	    for(int i=0; i<bs.length; i++){
		// The mask is needed because >> sign-extends: byte -96 shifted gives -6, and -6 & 0xF is
		// 10, so A; its low nibble 0 makes 0xA0.
		high = 0xF&(bs[i]>>4);
		low = 0xF&bs[i];
		ret+=hexDigits[high];
		ret+=hexDigits[low];
	    }
	    return ret;
	}

}
