/*
 * Prints column metadata: retrieveRow calls DatabaseMetaData.getColumns and passes the result to
 * Test1.showData, then main commits and closes the static connection opened in the constructor.
 */
package dmdb.jdbc.test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Test4 {
    String url="jdbc:dmdb://localhost:12345/";
    String user="SYSDBA";
    String passwd=user;
    static Connection con=null;
    
    Test4() {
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
	Test4 test=new Test4();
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

    void retrieveRow() {
	DatabaseMetaData dbmd;
        try {
	    dbmd=con.getMetaData();
	    // No catalog, schema, table or column filter is given; each row returned describes one
	    // column, with fields such as TABLE_NAME, COLUMN_NAME and TYPE_NAME.
	    ResultSet rs=dbmd.getColumns(null, null, null, null);
 	    Test1.showData(rs);
	}
        catch(SQLException sqlex) {
	    System.err.println(sqlex.getMessage());
	}
    } 

}
