/*
 * Inserts one row into imagetable: a fixed string as the first value and the raw bytes of a GIF
 * file read from disk as the second. The constructor loads the driver class by name and stores the
 * connection in the static field, so it must run before any other method. main then turns
 * auto-commit off, inserts, commits and closes, so the row becomes permanent only at the explicit
 * commit.
 */
package dmdb.jdbc.test;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 向表中插入大字段数据的示例(text or image)
 */
public class Test6 {
  String url ="jdbc:dmdb://localhost:12345/";
  String user = "SYSDBA";
  String passwd = user;
  /**
   * Static and shared with main, which uses it directly after constructing an instance; it stays
   * null if connecting fails, because both failures are only printed.
   */
  static Connection con = null;
  
  Test6() {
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
      Test6 test = new Test6();
      con.setAutoCommit(false);
      test.insertData();
      con.commit();
      con.close();
    } catch (SQLException sqlex) {
      System.err.println(sqlex.getMessage());
    }
  }
  
  void createTable() {
    String sql = "create table test2(k_int int primary key,k_varchar varchar(2000),k_float float,"
    + "k_date date,k_bit bit,k_numeric numeric(10,2))";
    
    try {
      Statement stmt = con.createStatement();
      int updateCount = stmt.executeUpdate(sql);
      System.out.println("update: "+updateCount);
    } catch (SQLException sqlex) {
      System.err.println(sqlex.getMessage());
    }
  }
  
  void insertData() {
    String sql = "insert into imagetable values(?,?)";
    try {
      PreparedStatement stmt = con.prepareStatement(sql);
      stmt.setString(1,"样品");
      FileInputStream in = new FileInputStream(new File("c:\\test.gif"));
      // The buffer is sized from available() and filled by a single read call, then bound with
      // setBytes as the second parameter.
      byte[] aa = new byte[in.available()];
      in.read(aa);
      in.close();
      stmt.setBytes(2,aa);
      
      int updateCount = stmt.executeUpdate();
      System.out.println("update: "+updateCount);
    } catch (SQLException sqlex) {
      System.err.println(sqlex.getMessage());
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
    }
  }
}
