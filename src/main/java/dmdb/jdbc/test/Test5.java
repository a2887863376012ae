/*
 * main runs preparedUpdate, which inserts one row into list through a prepared statement with a
 * NULL first column and 王五 as the second, then commits and closes the static connection from the
 * constructor. updateRow prints column metadata through Test1.showData, as Test4 does, but main
 * does not call it.
 */
package dmdb.jdbc.test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class Test5 {
    String url="jdbc:dmdb://localhost:12345/";
    String user="SYSDBA";
    String passwd=user;
    static Connection con=null;
    
    Test5() {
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
	Test5 test=new Test5();
	test.preparedUpdate();
        try {
            // New JDBC connections start in auto-commit mode, so the insert has already committed
            // by this point; the commit covers anything still pending.
            con.setAutoCommit(false);
            con.commit();
            con.close();
        }
        catch(SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        }
    }

    void preparedUpdate() {
	PreparedStatement pstmt;
        int updateCount;
        try {
	    // Both placeholders must be bound before executeUpdate, otherwise the driver reports an
	    // SQLException.
	    pstmt=con.prepareStatement("insert into list values(?,?)");
	    // Parameter 1 is bound as SQL NULL with no specific type.
	    pstmt.setNull(1,Types.NULL);
            pstmt.setString(2,"王五");
	    // On success one row is inserted, so the count printed is 1.
	    updateCount=pstmt.executeUpdate();
	    System.out.println("updated: "+updateCount);
	}
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}
    }

    void updateRow() {
	DatabaseMetaData dbmd;
        try {
	    dbmd=con.getMetaData();
	    ResultSet rs=dbmd.getColumns(null, null, null, null);
	    Test1.showData(rs);
	}
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}
    } 
}
