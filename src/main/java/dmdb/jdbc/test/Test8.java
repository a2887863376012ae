/*
 * Prints the data types the connected server reports, using DatabaseMetaData.getTypeInfo and the
 * result-set printer in Test1. The constructor loads the driver and stores the connection in a
 * static field. main returns early if that failed; otherwise it turns off auto-commit, runs
 * showTable, commits and closes.
 */
package dmdb.jdbc.test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 显示所有类型名称(DatabaseMetaData)
 */
public class Test8 {
  String url ="jdbc:dmdb://localhost:12345/";
  String user = "SYSDBA";
  String passwd = user;
  static Connection con = null;
  
  Test8() {
    try {
      Class.forName("dmdb.jdbc.driver.DmdbDriver");
    } catch (ClassNotFoundException cnfe) {
      cnfe.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    try {
      con = DriverManager.getConnection(url,user,passwd);
    } catch (SQLException sqlex) {
      System.out.println(sqlex.getMessage());
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
    }
  }
  
  public static void main(String [] args) {
    try {
      Test8 test = new Test8();
      // The constructor only prints connection errors, so a null connection here means connecting
      // failed and nothing else can run.
      if (con == null) return;
      con.setAutoCommit(false);
      test.showTable();
      con.commit();
      con.close();
    } catch (SQLException sqlex) {
      System.err.println(sqlex.getMessage());
    }
  }
  
  void showTable() {
    String sql = "select * from datetable;";
    
    try {
      DatabaseMetaData dmdb = con.getMetaData();
      // getTypeInfo returns one row per supported type, and the whole result set is handed to
      // Test1.showData for printing.
      ResultSet rs = dmdb.getTypeInfo();
      Test1.showData(rs);
    } catch (SQLException sqlex) {
      System.err.println(sqlex.getMessage());
    }
  }
  
  void insertData() {
    String sql = "insert into list values('天堂地狱',?)";
    try {
      PreparedStatement stmt = con.prepareStatement(sql);
      // The date-time text is bound with target type DATE, which leaves the conversion of the
      // string to the driver.
      stmt.setObject(1,"2003-10-12 19:39:05",java.sql.Types.DATE);
      
      int up = stmt.executeUpdate();
      System.out.println("Updated: "+up);
    } catch (SQLException sqlex) {
      System.err.println(sqlex.getMessage());
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
    }
  }
}
