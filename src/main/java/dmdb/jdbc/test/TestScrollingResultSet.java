/*
 * Runs a driver test against a DMDB server. The constructor loads the driver, connects, and opens
 * a scroll-insensitive read-only statement over table pet. It then moves the cursor through fixed
 * positions, rewinds, and prints every row. printResultSet builds one tab-separated line per row,
 * choosing a getter from each column's JDBC type, and writes LONGVARBINARY and LONGVARCHAR values
 * to files named by 1-based row and column. testBatch takes an open connection, queues table
 * creation and two inserts as one batch, and reads the table back. Each method catches and prints
 * its own exceptions instead of throwing them.
 */
package dmdb.jdbc.test;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

public class TestScrollingResultSet{
	/**
	 * Entry point; all the work runs in the constructor.
	 */
	public static void main(String[] args){
		new TestScrollingResultSet();
	}
	
	
	/**
	 * Connection settings are fixed in code, and any exception stops the sequence at the failing
	 * step and prints its message.
	 */
	TestScrollingResultSet(){
		String url="jdbc:dmdb://dbhost.example:12345/";
		String userName="SYSDBA";
		String password="SYSDBA";
		String SQLOne="select * from pet;";
		Connection con = null;
		try{
			System.out.println("Loading Jdbc Driver...");
			Class.forName("dmdb.jdbc.driver.DmdbDriver");
			
			System.out.println("Connecting Database...");			
			con = DriverManager.getConnection(url,userName,password);
			// getLoginTimeout reads the DriverManager-wide limit in seconds, not a setting of this
			// connection.
			int defaultLoginTimeout=DriverManager.getLoginTimeout();
			System.out.println("Database default Login timeout is:"+defaultLoginTimeout);
			System.out.println("Creating Statement...");
			// A scrollable type is required for beforeFirst, afterLast, absolute, relative and
			// previous in testCursorMovement; on a forward-only result set those calls throw
			// SQLException.
			Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			System.out.println("Querying Table...");
			ResultSet rs = stmt.executeQuery(SQLOne);
			System.out.println("Showing Data...");
			
			// printResultSet advances with next() from the current position, so the cursor that
			// testCursorMovement left on row 1 is put back before the first row.
			testCursorMovement(rs);
			rs.beforeFirst();
			printResultSet(rs);
			System.out.println("testing methods of the ResultSet...");
			rs.close();
			stmt.close();
		}
		catch(SQLException e){
			System.out.println("SQLException :"+e.getMessage());
		}
		catch(Exception e){
			System.out.println("Exception"+e.getMessage());
		}	
		finally{
			// Closing the connection also closes its statement and result set after an exception.
			try{
				if(con != null)
					con.close();
			}
			catch(SQLException e){
				System.out.println("SQLException :"+e.getMessage());
			}
		}
	}
	
	/**
	 * Reads with next() from wherever the cursor stands to the end, so rows already passed are not
	 * printed. rowscount counts printed rows and also feeds the file names.
	 */
	private void printResultSet( ResultSet results){
		try	{
			System.out.println("get data from ResultSet...");
			ResultSetMetaData rsmd = results.getMetaData();
			int colscount=rsmd.getColumnCount();
			System.out.println("\nColnum="+rsmd.getColumnCount());
			int rowscount=0;
			// JDBC columns are 1-based, hence i+1 throughout.
			for (int i=0;i<colscount;i++)
				System.out.print(rsmd.getColumnLabel(i+1)+"\t");
			System.out.print("\n================================================================================================================================\n");
			String s="";
			while (results.next()){			
				// The line is rebuilt for each row, and each column appends its value.
				s="";
				for (int i=0;i<colscount;i++){
					
					int n;
					switch(rsmd.getColumnType(i+1)) {
						
						case Types.VARCHAR:
						case Types.CHAR:
						s=s+results.getString(i+1)+"\t";
						break;
						
						case Types.DATE:	
						s=s+results.getDate(i+1)+"\t";
						break;
						
						case Types.SMALLINT:
							// getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0
							// apart from a missing value.
							n=results.getInt(i+1);
							if (!results.wasNull()) 
								s=s+n;
							else 
								s=s+"NULL\t";
						break;
						
						case Types.NUMERIC:	
						// NUMERIC is read as a float, so a stored 12.30 prints as 12.3.
						s=s+results.getFloat(i+1)+"\t";
						break;
						
						// A NULL picture appends placeholder text and writes no file. Otherwise
						// the whole value is fetched as bytes and saved, and the line shows the
						// file name without path or extension.
						case Types.LONGVARBINARY:
							//-- get picture
						if (results.getObject(i+1)==null){
							s=s+"没有照片"+"\t";
							break;
						}	
						byte img[] = null;
						
						img = results.getBytes(i+1);
						
						// The name uses the 1-based row counter and column index. For example, the
						// 3rd row's 4th column gives "...3-4.bmp".
						File file = new File("c:\\商品照片"+(rowscount+1)+"-"+(i+1)+".bmp");
						// An existing file with the same name is truncated and overwritten.
						FileOutputStream out = new FileOutputStream(file);
						out.write(img);
						out.close();
						s=s +"商品照片"+(rowscount+1)+"-"+(i+1)+'\t';
						break;
					
				

					
						// NULL text gets the same placeholder handling as pictures. Non-null text
						// is read in full through a character stream, saved to a text file, and
						// also appended to the line itself.
						case Types.LONGVARCHAR:
						//-- get memo
						
						if (results.getObject(i+1)==null){
							s=s+"没有备注"+"\t\t";
							break;
						}
				
						
						
						Reader tReader = results.getCharacterStream(i+1);
						// Reads to the end of the stream, 300 chars at a time.
						char chtext[]=new char[300];
						StringBuilder sb=new StringBuilder();
						for (int len;(len=tReader.read(chtext))!=-1;)
							sb.append(chtext,0,len);
						
						PrintWriter out1;
						// FileWriter encodes with the default charset, so the saved bytes depend
						// on the running JVM.
						out1=new PrintWriter(new BufferedWriter(new FileWriter("c:\\文本"+(rowscount+1)+"-"+(i+1)+".txt")));
						
						out1.write(sb.toString());
						out1.close();
						
						String sTemp =sb.toString();
						
						s=s+sTemp+"\t"; 
						break;
					
				



						// Other types, such as INTEGER, fall back to getString, and a SQL NULL
						// then prints as the word null.
						default:
							s=s+results.getString(i+1)+"\t";
					
					
					}
				}
				System.out.println(s);
				// This is incremented only after the line is printed, which is why names built
				// inside the row use rowscount+1.
				rowscount++;
			}
			
			System.out.println("\nRownum="+rowscount);
			}
		catch (SQLException e){
			
			System.out.println("SQLExcption");
			
		}
		catch (IOException e){
			
			System.out.println("IOException");
			
		}
		catch (Exception e){
			System.out.println("Exception");
		}
		
	}

	/**************************************************************************************************************
	*moves the cursor of a scrollable result set to different positions and prints where it ends up*
	*************************************************************************************************************/
	
	private void testCursorMovement(ResultSet results){
		System.out.println("Testing ResultSet...");	
		try{
			System.out.println("Moving cursor to before first...");
			// On an empty result set, isBeforeFirst and isAfterLast report false even right after
			// these moves, and first and last return false.
			results.beforeFirst();
			boolean isBefore=results.isBeforeFirst();
			System.out.println("The Cursor is before first? Anster is:"+isBefore);
			
			System.out.println("Moving cursor to after Last...");
			results.afterLast();
			isBefore=results.isAfterLast();
			System.out.println("The Cursor is after Last? Anster is:"+isBefore);
			
			System.out.println("Moving cursor to first row...");
			results.first();
			isBefore=results.isFirst();
			System.out.println("The Cursor is first? Anster is:"+isBefore);
			
			System.out.println("Moving cursor to last row...");
			results.last();
			isBefore=results.isLast();
			System.out.println("The Cursor is last? Anster is:"+isBefore);
			
			System.out.println("Moving cursor to 3th row...");
			// absolute(3) returns false and leaves the cursor after the last row when fewer than 3
			// rows exist. With 5 rows it lands on row 3, and getRow gives 3.
			isBefore=results.absolute(3);
			System.out.println("The Cursor is 3th? Anster is:"+isBefore);
			int currentRowNumber=results.getRow();
			System.out.println("The current Row is:"+currentRowNumber);
			
			System.out.println("Moving cursor to 2th row...");
			// With 5 rows this moves from row 3 to row 2. getRow returns 0 whenever there is no
			// current row.
			results.relative(-1);//move to previous row
			currentRowNumber=results.getRow();
			System.out.println("The current Row is:"+currentRowNumber);
			
			System.out.println("Moving cursor to first row...");
			// previous() steps back one row, here from 2 to 1. From row 1 it would move before the
			// first row and return false.
			results.previous();
			currentRowNumber=results.getRow();
			System.out.println("The current Row is:"+currentRowNumber);
			
			//Test Updating, Deleting,Inserting Methods
			boolean isExecuted=results.rowUpdated();
			// These checks ask about the current row, and the answer depends on whether the driver
			// can detect such changes on this cursor.
			System.out.println("The current row updated? Answer:"+isExecuted);
			
			isExecuted=results.rowDeleted();
			System.out.println("The current row updated? Answer:"+isExecuted);
			
			isExecuted=results.rowInserted();
			System.out.println("The current row updated? Answer:"+isExecuted);

		}//end try 
		catch (SQLException e){
			System.out.println("SQLExcepion");			
		}
		catch(Exception e){
			System.out.println("Exception");
		}
	}//end function testCursorMovement
	
	/**
	 * Queues a CREATE TABLE and the same INSERT twice, then runs them as one batch. The returned
	 * array has one entry per queued command, so a successful run reports 3 executed.
	 */
	private void testBatch(Connection connection){
		
		String strCreate="create table test(showTime1 char(30),showTime2 varchar(30),showTime3 integer);";
		
		String SQLInsert="insert into test values('1997-07-13 10:59:01','1998-10-30 23:00:59',199810);";
		String strSelect="select * from test;";
		
		// Parses the same literal inserted into showTime1 to show how Timestamp renders it:
		// 1997-07-13 10:59:01.0, with a .0 fraction added.
		java.sql.Timestamp t=java.sql.Timestamp.valueOf("1997-07-13 10:59:01");
		System.out.println(t);
		try{
			Statement stmt=connection.createStatement();

			// Clearing first ensures only the three commands below are sent.
			stmt.clearBatch();
			stmt.addBatch(strCreate);
			stmt.addBatch(SQLInsert);
			stmt.addBatch(SQLInsert);
			
			int commandCount[]=stmt.executeBatch();
			
			int updateCount=stmt.getUpdateCount();
			System.out.println("GetUpdateCount1() return :"+updateCount);
			System.out.println("Batch Executed :"+commandCount.length);
			
			stmt.clearBatch();//clear the batch
			
			commandCount=stmt.executeBatch();
			
			System.out.println("GetUpdateCount2() return :"+updateCount);
			
			// execute returns true only when the first result is a result set, which getResultSet
			// then hands back.
			boolean returnB=stmt.execute(strSelect);
			if (returnB==false) 
				System.out.println(returnB);
			
			
			ResultSet rs=stmt.getResultSet();
			
			ResultSetMetaData rsmd = rs.getMetaData();
			int colscount=rsmd.getColumnCount();
			System.out.println("\nColnum="+rsmd.getColumnCount());
			for (int i=0;i<colscount;i++)
				System.out.print("\t"+rsmd.getColumnLabel(i+1)+"\t\t");
			System.out.print("\n===========================================================================================================\n");
			String s;
			while (rs.next()){
				s="\t";
				for (int i=0;i<colscount;i++){
					System.out.println(s);
					// Every column, including the char, varchar and integer ones, is read with
					// getTimestamp, so the driver has to convert each stored value.
					s=s+rs.getTimestamp(i+1)+"\t\t"; 
				}
				System.out.println(s);
			}
			// getMoreResults closes rs, and it returns false when no further result set follows.
			returnB=stmt.getMoreResults();
			System.out.println(returnB);
		}
		catch(SQLException e){
			System.out.println(e.getSQLState()+e.getMessage());
		}
		catch(Exception e){
			System.out.println(e.getMessage());
			
		}
				
	}
	
}
