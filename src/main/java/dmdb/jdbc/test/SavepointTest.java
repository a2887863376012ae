/*
 * Loads the driver in its constructor; main then opens a connection with auto-commit off and runs
 * demoSavepoints. That method inserts rows into sptable and sets named and unnamed savepoints. It
 * then releases one savepoint and rolls back to another before committing. Table sptable must
 * exist with one column that accepts a string.
 */
package dmdb.jdbc.test;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

/**
 * Java Savepoint测试程序
 */
public class SavepointTest
{

    /**
     * SavepointTest
     */
    public SavepointTest()
    {
        // The driver class is loaded here, before main calls DriverManager.getConnection. A
        // missing class only prints its message.
        try
        {
            Driver d = null;

            //加载数据库驱动
            d = (Driver) Class.forName("dmdb.jdbc.driver.DmdbDriver").newInstance();
        }
        catch (java.lang.ClassNotFoundException CE)
        {
            System.out.println(CE.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 主函数
     * @param args String[]
     */
    public static void main(String args[])
    {
        new SavepointTest();
        String url = null;
        String user = null;
        String passwd = null;
        
		url = "jdbc:dmdb://dbhost.example:12345/";//jdbc:dmdb://ip:port/数据库名
        user = "SYSDBA";//用户名
        passwd = "SYSDBA";//密码

        //获取数据库连接
        try (Connection conn = DriverManager.getConnection(url, user, passwd))
        {
			// Savepoints need auto-commit off, because JDBC's setSavepoint throws SQLException in
			// auto-commit mode.
			conn.setAutoCommit(false);
			// The try-with-resources closes the connection once this call returns or throws.
			demoSavepoints(conn);
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }

    }

    /**
     * Uses the same insert and rollback pattern as demoSavepoints, but with no unnamed savepoint
     * and no release.
     */
    private static void demoCommit(Connection conn)
    throws SQLException
    {
        Statement stmt;// 用于插入新语句的 Statement 对象
        stmt = conn.createStatement();
        stmt.executeUpdate("insert into sptable values('first')");
        // 声明 sp1，这时表中有一行
        Savepoint sp1 = conn.setSavepoint("sp1");

        stmt.executeUpdate("insert into sptable values('second')");
        // 声明 sp2，这时表中有两行
        Savepoint sp2 = conn.setSavepoint("sp2");

        stmt.executeUpdate("insert into sptable values('third')");
        // 回滚到 sp1，撤销第二、三行的插入
        conn.rollback(sp1);
        // 这时只有一行：'first'
        // 提交 first
        conn.commit();
    }
    private static void demoSavepoints(Connection conn)
    throws SQLException
    {
        Statement stmt;// 用于插入新语句的 Statement 对象
        stmt = conn.createStatement();
        stmt.executeUpdate("insert into sptable values('first')");
        // 声明 sp1，这时表中有一行
        Savepoint sp1 = conn.setSavepoint("sp1");
        System.out.println("sp1 name :"+sp1.getSavepointName());
        stmt.executeUpdate("insert into sptable values('second')");
        // 声明 sp2，这时表中有两行
        Savepoint sp2 = conn.setSavepoint("sp2");
        System.out.println("sp2 name :"+sp2.getSavepointName());

        stmt.executeUpdate("insert into sptable values('third')");
        // 声明 sp3，这时表中有第三行，取ID
        Savepoint sp3 = conn.setSavepoint();
        // sp3 is unnamed, so it reports an ID. getSavepointName would throw for it, just as
        // getSavepointId throws for the named sp1 and sp2.
        System.out.println("sp3 ID :"+sp3.getSavepointId());

        // After this insert the table holds first through fourth. Releasing sp2 removes only that
        // marker, and the rollback to sp1 is what undoes second, third and fourth.
        stmt.executeUpdate("insert into sptable values('fourth')");
        // 释放 sp2
        conn.releaseSavepoint( sp2 );
        // 回滚到 sp1
        conn.rollback(sp1);
        // 这时有一行：'first'
        // 提交 first
        conn.commit();
    }

}
