/*
 * Connects through DriverManager and creates table p_datedt with eight interval columns of
 * different qualifiers. It inserts one row whose values are passed as interval literal strings,
 * passes the query result to Test1.showData, then drops the table and exits. The table must not
 * exist beforehand, since a failed create goes straight to the catch.
 */
package dmdb.jdbc.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * JDBC接口测试程序
 */
public class IntervalTest
{

    /**
     * 主函数
     * @param args String[]
     */
    public static void main(String args[])
    {
        System.out.println("----------Begin Test------------");

        //设置用户名和密码
        String dbDriver = null;
        String dbPassword = null;
        String dbUser =  null;
        String dbName = null;
        
		dbName = "jdbc:dmdb://dbhost.example:12345/";//jdbc:dmdb://ip:port/数据库名
        dbUser = "SYSDBA";//用户名
        dbPassword = "SYSDBA";//密码
        dbDriver = "dmdb.jdbc.driver.DmdbDriver";

        try {
            // The driver class is loaded by name before getConnection so DriverManager can match
            // the URL to it.
            Class.forName(dbDriver);
            Connection conn = DriverManager.getConnection(dbName, dbUser, dbPassword);
            Statement stmt = conn.createStatement();
            //创建一个带有各种时间间隔类型的表
            stmt.execute("create table p_datedt"
                             + " (p1 interval day, p2 interval hour to minute, p3 interval minute, p4 interval minute to second, p5 interval second, p6 interval hour,p7 interval day to hour, p8 interval hour to second)");
            //插入数据
            PreparedStatement cstmt = conn.prepareStatement(
                    "insert into p_datedt values(?,?,?,?,?,?,?,?)");
            // Each string's qualifier matches its column's declared type in order; for example,
            // parameter 2 carries hour to minute for p2 and parameter 8 carries hour to second for
            // p8.
            cstmt.setString(1, "interval '1' day");
            cstmt.setString(2, "interval '08:23' hour to minute");
            cstmt.setString(3, "interval '23' minute");
            cstmt.setString(4, "interval '23:18' minute to second");
            cstmt.setString(5, "interval '21.123456' second");
            cstmt.setString(6, "interval '15' hour");
            cstmt.setString(7, "interval '10 22' day to hour");
            cstmt.setString(8, "interval '19:22:10.876543' hour to second");
            cstmt.execute();
            //读数据
            ResultSet rs = stmt.executeQuery("select * from p_datedt");
            Test1.showData(rs);
            rs.close();
            // The drop runs only when every earlier step succeeded.
            stmt.execute("drop table p_datedt");
            conn.close();
        } catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
        System.out.println("-----------END TEST-----------");
        // Exit status is 0 whether or not an exception was caught.
        System.exit(0);
    }
}
