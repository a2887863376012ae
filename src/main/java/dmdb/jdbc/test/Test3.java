/*
 * main opens the static connection, turns auto-commit off, runs insertData and then commits and
 * closes. insertData only reads: it takes the CLOB in column 2 of the first row of clobtable and
 * prints its length and first 13 characters. The other methods create a table, insert two strings
 * through one prepared statement, and print a query through Test1.showData, and main calls none of
 * them.
 */
package dmdb.jdbc.test;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Test3{
    String url="jdbc:dmdb://localhost:12345/";
    String user="SYSDBA";
    String passwd=user;
    static Connection con=null;
    
    Test3() {
	try {
	    Class.forName("dmdb.jdbc.driver.DmdbDriver");
	}
	catch(ClassNotFoundException cnfe) {
	    cnfe.printStackTrace();
	}
	catch(Exception ex) {
	    ex.printStackTrace();
	}
        try {
            con=DriverManager.getConnection(url, user, passwd);
        }
        catch(SQLException sqlex) {
	    System.out.println(sqlex.getMessage());
        }
        catch(Exception ex) {
	    System.out.println(ex.getMessage());
	}
    }

    public static void main(String[] args) {
	try{
	Test3 test=new Test3();
        // With auto-commit off, everything up to the commit below forms one transaction.
        con.setAutoCommit(false);
	test.insertData();
        
            con.commit();
            con.close();
        }
       catch(SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        }
    }

    void createTable() {
        // k_int is the primary key, so a second row with the same k_int is rejected.
        String sql="create table test(k_int int primary key,k_double double,k_float float,k_timestamp timestamp)";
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
        String sql="select * from clobtable";
	Statement stmt;
        try {
	    stmt=con.createStatement();
	    ResultSet rs=stmt.executeQuery(sql);
	    // The result of next() is not checked; with no rows, getClob throws an SQLException that
	    // the catch prints.
	    rs.next();
	    Clob clob = rs.getClob(2) ;
	    long length =clob.length();
  System.out.println("clob's length is " + length) ;
  // Positions are 1-based, so (1, 13) asks for characters 1 through 13.
  String str=clob.getSubString(1,13);
  System.out.println("clob's substring is "+str);
	}
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}
    }

    void preparedInsert() {
        String sql="insert into chartable values(?)";
 
	PreparedStatement pstmt;
        int updateCount;
	String str;
        try {
            pstmt=con.prepareStatement(sql);
	    str="China";
            pstmt.setString(1, str);
            updateCount=pstmt.executeUpdate();
	    System.out.println("update: "+updateCount);

	    str="中国";
            // The same prepared statement is reused by binding parameter 1 again; each
            // executeUpdate inserts one row, first ASCII text, then Chinese text.
            pstmt.setString(1, str);
            updateCount=pstmt.executeUpdate();
	    System.out.println("update: "+updateCount);
	}
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}
    }

    void retrieveRow() {
	// The leading space and the trailing semicolon are passed to the driver as part of the SQL
	// text.
	String sql = " select * from JXJGGXKP_DJFDG0 where zzzd=18;";
	Statement stmt;

        try {
            stmt=con.createStatement();
            ResultSet rs=stmt.executeQuery(sql);
            Test1.showData(rs);
        }
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}
	catch(Exception ex) {
	    ex.printStackTrace();
	}
    }
}
