/*
 * Runs a fixed sequence through one static connection opened by the constructor. The steps are:
 * create a table, insert a row with a plain statement, insert one with bound parameters, then
 * query two tables and print them. showData prints a result set row by row, choosing a getter from
 * each column's JDBC type. It renders binary values as hex and saves LONGVARBINARY and LONGVARCHAR
 * values to files named by 1-based row and column. Each step catches and prints SQLException, so a
 * database error in one step does not stop the next.
 */
package dmdb.jdbc.test;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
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

public class testAll{
	String url="jdbc:dmdb://localhost:12345/";
		String user="SYSDBA";
		String passwd=user;
		/**
		 * The connection is static and shared by every method, and it stays null if loading the
		 * driver or connecting fails.
		 */
		static java.sql.Connection con=null;
	/**
	 * Driver loading and connecting sit in separate try blocks, so a connection is still attempted
	 * after a failed class lookup.
	 */
	public testAll(){
		try{
			// get the JDBC driver
			
			Class.forName("dmdb.jdbc.driver.DmdbDriver");
		}
		catch(java.lang.ClassNotFoundException cnfe){
			cnfe.printStackTrace();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	
		try{

			con = DriverManager.getConnection(url,user,passwd);
		}
		catch(SQLException sqlex){
			System.out.println(sqlex.getMessage());
		}
		catch(Exception ex){
			System.out.println(ex.getMessage());
		}
	
	
	}
public static void main(String[] args){
		
		
		testAll test=new testAll();
	
		test.createTable();
		test.insertData();
		test.preparedInsert();
	
		test.retrieveRow();
		
	}//end main


public static void createProcedure()
{
}


void retrieveRow()
	{
		String sql="select * from systables";
		try{
			
		java.sql.PreparedStatement pstmt=con.prepareStatement("select * from 厂商登记 where 厂商名=?");
		// A row matches if either bound value matches its column, so the result can hold rows
		// found by name, by code, or both.
		pstmt=con.prepareStatement("select * from 厂商登记 where 厂商名=? or 厂商编号=?");
		pstmt.setString(1,"小鸭洗衣机厂5");
		pstmt.setString(2,"B0A02");
		java.sql.ResultSet rs1=pstmt.executeQuery();
		showData(rs1);
		java.sql.Statement stmt=con.createStatement();
		// systables is read with a plain statement, and its rows go through the same type-based
		// printing.
		java.sql.ResultSet rs=stmt.executeQuery(sql);
		showData(rs);
		}
		catch(SQLException sqlex){
			System.err.println(sqlex.getMessage());
		}
		catch(Exception ioex){
			System.err.println(ioex.getMessage());
		}
		
	}

	void createTable(){
			
		// The check constraint limits the address column to the three listed values, so inserting
		// any other address is rejected with a SQLException.
		String sql="CREATE TABLE 厂商登记1(厂商编号 char(5) not null,厂商名 CHAR(20), 资产总值 numeric(10,2) default 10.00, 厂商地址 CHAR(10),check(厂商地址 in ('北京','上海','武汉')));";
		try{
			java.sql.Statement stmt=con.createStatement();
			// executeUpdate returns 0 for DDL such as CREATE TABLE.
			int updateCount=stmt.executeUpdate(sql);
			System.out.println("update: "+updateCount);
		}
		catch(SQLException sqlex){
			System.err.println(sqlex.getMessage());
		}
	}
	void insertData(){
			
		String sql="insert into 厂商登记 values('B0A09','华乐电视机3厂',50.78906,'北京')";
		try{
			java.sql.Statement stmt=con.createStatement();
			int updateCount=stmt.executeUpdate(sql);
			System.out.println("update: "+updateCount);
		}
		catch(SQLException sqlex){
			System.err.println(sqlex.getMessage());
		}
	}

void preparedInsert(){
		
		String sql="insert into 厂商登记1 values(?,?,?,?)";
		
		
		try{
			java.sql.PreparedStatement pstmt=con.prepareStatement(sql);
			pstmt.setString(1,"B0A11");
			pstmt.setString(2,"日东冰箱4厂");
			// BigDecimal passes 81.789 to the driver without float rounding; the target column
			// created above has scale 2.
			pstmt.setBigDecimal(3,new java.math.BigDecimal("81.789"));
			pstmt.setString(4,"北京");
			
			
			
			int updateCount=pstmt.executeUpdate();
			System.out.println("update: "+updateCount);
			con.commit();
		}
		catch(java.sql.SQLException sqlex){
			System.err.println(sqlex.getMessage());
		}
	}
	/**
	 * First prints the table and schema names of column 1, which assumes at least one column. Then
	 * it prints a header of label and type-name pairs, and each row as a numbered line followed by
	 * its values.
	 */
	static void showData(java.sql.ResultSet results)
	{
		
		try
		{
			System.out.println("get data from ResultSet...");
			java.sql.ResultSetMetaData rsmd = results.getMetaData();
			System.out.println("These columns come from the table:"+rsmd.getTableName(1));
			System.out.println("The schema of the columns' table is:"+rsmd.getSchemaName(1));
			
			int colscount=rsmd.getColumnCount();
			System.out.println("\nColnum="+rsmd.getColumnCount());
			int rowscount=0;
			String s;
			for (int i=0;i<colscount;i++){
				System.out.print(rsmd.getColumnLabel(i+1)+"\t");
				System.out.print(rsmd.getColumnTypeName(i+1)+"\t");
			}
			
			System.out.print("\n================================================================================================================================\n");
			while (results.next()){	
				System.out.println("第"+(rowscount+1)+"行");		
				
				s="";
				for (int i=0;i<colscount;i++){
					
					
					long l;
					
					int n;
					switch(rsmd.getColumnType(i+1)) {
						
						case Types.VARCHAR:
						case Types.CHAR:
						s=s+results.getString(i+1)+"\t";
						break;
						
						// Binary values print as 0x followed by two uppercase hex digits per byte;
						// NULL prints as an empty string.
						case Types.VARBINARY:
						case Types.BINARY:
							byte[] binary=results.getBytes(i+1);
							s=s+"\t"+toHexString(binary);
							break;
						case Types.DATE:	
						s=s+results.getDate(i+1);
						break;
						case Types.TIMESTAMP:	
						s=s+results.getTimestamp(i+1);
						break;
						case Types.BIT:
							s=s+results.getBoolean(i+1)+"\t";
							break;
						case Types.INTEGER:
							// getInt returns 0 for SQL NULL, so wasNull separates NULL from 0; the
							// int is widened into the long l.
							l=results.getInt(i+1);
							if (!results.wasNull()) 
								s=s+l;
							else 
								s=s+"NULL\t\t";
							break;
						case Types.SMALLINT:
							n=results.getShort(i+1);
							if (!results.wasNull()) 
								s=s+n;
							else 
								s=s+"NULL\t\t";
							break;
						
							case Types.BIGINT:
							l=results.getLong(i+1);
							if (!results.wasNull()) 
								s=s+l;
							else 
								s=s+"NULL\t\t";
						break;
						case Types.REAL:	
						s=s+results.getFloat(i+1)+"\t";
						break;
						
						case Types.DECIMAL:	
						case Types.NUMERIC:	
						// getBigDecimal keeps the column's scale, so a numeric(10,2) value of 10
						// prints as 10.00.
						s=s+results.getBigDecimal(i+1)+"\t\t";
						break;
						
						case Types.DOUBLE:
						
						case Types.FLOAT:
						s=s+results.getDouble(i+1)+"\t";
						break;
						
						case Types.LONGVARBINARY:
							//-- get picture
						
						
						java.io.InputStream in = results.getBinaryStream(i+1);
						java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
						byte buf[] = new byte[4096];
						for (int len;(len=in.read(buf))!=-1;)
							bytes.write(buf,0,len);
						byte img[] = bytes.toByteArray();
						
						java.io.File file = new java.io.File("c:\\商品照片"+(rowscount+1)+"-"+(i+1)+".jpg");
						java.io.FileOutputStream out = new java.io.FileOutputStream(file);
						out.write(img);
						out.close();
						s=s +"商品照片"+(rowscount+1)+"-"+(i+1);
						break;
					
				

					  case Types.BLOB:{
							java.sql.Blob blob=results.getBlob(i+1);
							int len=(int)blob.length();
							// getBytes takes a 1-based start, so (1, len) reads the whole blob,
							// which new String then decodes with the default charset.
							byte[] bs=blob.getBytes(1,len);	
						s=s+"\t"+new String(bs);
							break;
					  	 }
						case Types.LONGVARCHAR:
						//-- get memo
						
						java.io.InputStream tReader=results.getAsciiStream(i+1);
						// The stream is read to its end, 50 bytes at a time, and written to the file.
						byte chtext[]=new byte[50];
						java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
                       for (int len;(len=tReader.read(chtext))!=-1;)
							text.write(chtext,0,len);
						
						java.io.PrintWriter out1;
						out1=new java.io.PrintWriter(new java.io.BufferedWriter(new java.io.FileWriter("c:\\文本"+(rowscount+1)+"-"+(i+1)+".txt")));
						
						out1.write(new String(text.toByteArray()));
						out1.close();
						
						
						
						s=s+"c:\\文本"+(rowscount+1)+"-"+(i+1)+".txt"+"\t"; 
						break;
					
				
				case Types.CLOB: {
								java.sql.Clob clob=results.getClob(i+1);
								int len=(int)(clob.length());
								// getSubString is 1-based, so (1, len) returns the whole CLOB
								// text.
								String str=clob.getSubString(1,len);
								s=s+"\t"+str;
								break;
							}



						default:s=s+results.getString(i+1)+"\t\t";
					
					
					}
				}
				System.out.println(s);
				rowscount++;
			}
			
			System.out.println("\nRownum="+rowscount);
			}
		catch (java.sql.SQLException e){
			
			System.out.println("SQLExcption"+e.getMessage());
			
		}
		
		catch (Exception e){
			System.out.println("Exception:"+e.toString());
		}
		
	}



	/**
	 * Splits each byte into its high and low nibble, and masking with 0xf drops the sign extension
	 * of negative bytes. For example, byte -1 gives FF, so {0x0A, -1} becomes 0x0AFF. An empty
	 * array returns just 0x.
	 */
	private static String toHexString(byte[] bs){
		if(bs==null){
			return "";
		}
		String hexDigits="0123456789ABCDEF";
		int high;
		int low;
		String ret="0x";
		for(int i=0;i<bs.length;i++){
			high=0xf&(bs[i]>>4);
			low=0xf&bs[i];
			ret+=hexDigits.charAt(high);
			ret+=hexDigits.charAt(low);
		}
		return ret;
	}
}
