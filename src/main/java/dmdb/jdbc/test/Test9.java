/*
 * Inserts a row into test2 whose third column holds the bytes of a Word file read from disk, over
 * a connection the constructor opens and stores in a static field. main returns if that connection
 * is null; otherwise it disables auto-commit, inserts, commits and closes. retrieveRow runs a
 * tabledef query against sysdatabases and prints the result through Test1.showData.
 */
package dmdb.jdbc.test;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Test9 {
  String url ="jdbc:dmdb://localhost:12345/";
  String user = "SYSDBA";
  String passwd = user;
  static Connection con = null;
  
  Test9() {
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
      Test9 test = new Test9();
      if (con == null) return;
      con.setAutoCommit(false);
      test.insertData();
      con.commit();
      con.close();
    } catch (SQLException sqlex) {
      System.err.println(sqlex.getMessage());
    }
  }
  
  void insertData() {
    String sql = "insert into contentpublic values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
     // This second assignment replaces the first, so only the three-parameter insert into test2 is
     // prepared.
     sql = "insert into test2 values(?,?,?)";
    try {
      PreparedStatement stmt = con.prepareStatement(sql);
      stmt.setInt(1,1);
      
      // Column two gets a zero-length byte array, which is an empty value rather than SQL NULL.
      stmt.setBytes(2,new byte[0]);
      
      File f = new File("c:\\1_13.doc");
      FileInputStream fis = new FileInputStream(f);
      // The buffer length comes from available(), and the buffer is filled by one read call before
      // the stream is closed.
      byte [] bx = new byte[fis.available()];
      fis.read(bx);
      fis.close();
      
    	stmt.setBytes(3,bx);//binary
      int updateCount = stmt.executeUpdate();
      stmt.close();
      System.out.println("update: "+updateCount);
    } catch (SQLException sqlex) {
      System.err.println(sqlex.getMessage());
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
    }
  }
  
  void retrieveRow() {
    String sql = "select tabledef('system','sysdba','systables') from sysdatabases;";
    
    try {
      Statement stmt = con.createStatement();
      ResultSet rs = stmt.executeQuery(sql);
      Test1.showData(rs);
    } catch (SQLException sqlex) {
      System.err.println(sqlex.getMessage());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
}
