/*
 * Starts ten threads that each open their own connection and insert 100 rows into list through one
 * prepared statement. A static initializer loads the driver once, and the constructor numbers each
 * thread from a shared static counter. main returns after starting the threads without waiting for
 * them.
 */
package dmdb.jdbc.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class testManyThreads extends Thread {
    private int threadNumber = 0;
    static private int threadCount = 0;

    static {
        try {
            Class.forName("dmdb.jdbc.driver.DmdbDriver");
        }
        catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    
    public testManyThreads() {
        // Only main's thread constructs instances, so the numbers run 1 to 10 in creation order.
        threadNumber = ++threadCount;
        System.out.println("Making " + threadNumber + " thread");
    }

    public void run() {
        Connection con = null;
        try {
            System.out.println("Thread " + threadNumber);
            con = DriverManager.getConnection("jdbc:dmdb://localhost","SYSDBA","SYSDBA");
            PreparedStatement pstmt = con.prepareStatement("insert into list values(?,?)");
            // Every thread inserts the same pairs (0,"str0") to (99,"str99"), so ten successful
            // threads add 1000 rows, each pair ten times.
            for (int i = 0; i < 100; i++) {
                pstmt.setInt(1,i);
                pstmt.setString(2,"str" + i);
                pstmt.execute();
                System.out.println("Thread " + threadNumber + "(" + i + ")");
            }
            System.out.println("Thread " + threadNumber);
        }
        catch (SQLException sqlex) {
            System.out.println(sqlex.getMessage());
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
    
    public static void main(String[] args) {
        for (int i = 0; i < 10; i++)
            (new testManyThreads()).start();
        System.out.println("All threads Started.");
    }
}
