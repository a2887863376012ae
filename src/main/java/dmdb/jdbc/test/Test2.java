/*
 * Opens a static connection in the constructor; main continues only if that worked, runs
 * retrieveRow to print every row of test2 through Test1.showData, then commits and closes. The
 * other methods each run one fixed statement and print the update count or the error message, and
 * main calls none of them.
 */
package dmdb.jdbc.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class Test2 {
    String url="jdbc:dmdb://localhost:12345/";
    String user="SYSDBA";
    String passwd=user;
    static Connection con=null;
    
    Test2() {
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
	Test2 test=new Test2();
	// The constructor only prints on failure, so a null con is the sign that no connection was
	// made.
	if(con==null) return;
	test.retrieveRow();	
        try {
            con.setAutoCommit(false);
            con.commit();
            con.close();
        }
        catch(SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        }
    }

    void createTable() {
        String sql="create table list(name char(10),salary numeric(10,2))";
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
        // Inserts into tt, not the list table that createTable creates; the two values fill a
        // character column and a numeric column.
        String sql="insert into tt values('张三',563.50)";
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

    void preparedInsert() {
        String sql="insert into dtts values(?)";

	PreparedStatement pstmt;
        int updateCount;
        try {
            pstmt=con.prepareStatement(sql);
            // The fraction .12045 gives 120450000 nanoseconds, since Timestamp.valueOf reads the
            // digits as the leading digits of a 9-digit nanosecond field.
            pstmt.setTimestamp(1, Timestamp.valueOf("2000-12-30 17:6:17.12045"));

	    updateCount=pstmt.executeUpdate();
	    System.out.println("update: "+updateCount);
	}
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}
    }

    void retrieveRow() {
	String sql = "select * from test2";
	Statement stmt;

        try {
            stmt=con.createStatement();
            ResultSet rs=stmt.executeQuery(sql);
            Test1.showData(rs);
        }
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}
    }

}
