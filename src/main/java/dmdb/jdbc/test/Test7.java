/*
 * Inserts one row into binarytable, binding the integer 23 and a text file's contents as a binary
 * stream, over a connection to a local server. The constructor loads the driver and fills the
 * static connection that main and the other methods share. main disables auto-commit, inserts,
 * commits and closes.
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
 * 向表中插入大字段数据的示例(binary)
 */
public class Test7 {
  String url ="jdbc:dmdb://localhost:12345/";
  String user = "SYSDBA";
  String passwd = user;
  static Connection con = null;
  
  Test7() {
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
      Test7 test = new Test7();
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
    String sql = "insert into binarytable values(?,?)";
    try {
      PreparedStatement stmt = con.prepareStatement(sql);
      stmt.setInt(1,23);
      FileInputStream in = new FileInputStream(new File("c:\\Test.txt"));
      // Instead of copying the file into an array, the open stream is passed with a length taken
      // from available(), so the driver reads the file itself during executeUpdate; that is why
      // the stream may be closed only afterwards.
      stmt.setBinaryStream(2,in,in.available());
      
      int updateCount;
      try {
        updateCount = stmt.executeUpdate();
      } finally {
        in.close();
      }
      System.out.println("update: "+updateCount);
    } catch (SQLException sqlex) {
      System.err.println(sqlex.getMessage());
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
    }
  }
}
