/*
 * Connects with URL properties that set prepared-statement caching, prints the three settings
 * through driver-specific getters, and then times 3000 rounds of prepare, bind, execute, read,
 * close result set and close statement. Each phase adds its elapsed milliseconds to its own sum,
 * and all six sums are printed at the end. The SQL text gains a new literal every 50 rounds, so
 * only a few statement texts repeat. writeObject and readObject only call the default
 * serialization.
 */
package dmdb.jdbc.test;

import dmdb.jdbc.driver.DmdbConnection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class testVersion implements Serializable
{

    public static void main(String[] args)
    {
        System.out.println("begin");
        try
        {
            String jdbcString = "dmdb.jdbc.driver.DmdbDriver";
            Class.forName(jdbcString);
            Connection con = DriverManager.getConnection(
                    "jdbc:dmdb://localhost?maxCachedPstmtSize=0&maxCachedPstmtLogicalClose=60&cacheQueryPstmtOnly=true", "SYSDBA", "SYSDBA");
            // The cast needs the driver's own connection class; any other class throws
            // ClassCastException, which the catch below prints.
            System.out.println("maxCachedPstmtSize=" + ((DmdbConnection) con).getMaxCachedPstmtSize());
            System.out.println("maxCachedPstmtLogicalClose=" + ((DmdbConnection) con).getMaxCachedPstmtLogicalClose());
            System.out.println("cacheQueryPstmtOnly=" + ((DmdbConnection) con).getCacheQueryPstmtOnly());
            PreparedStatement pstmt;
            ResultSet rs;
            int sum1 = 0, sum2 = 0, sum3 = 0, sum4 = 0, sum5 = 0, sum6 = 0;
            int j = 0;
            for (int i = 0; i < 3000; i++)
            {
                // j is bumped before use in each block: rounds 0 to 49 use 1, rounds 50 to 99 use
                // 2, and round 2950 brings it to 60, so 60 distinct SQL texts are prepared.
                if (i % 50 == 0)
                {
                    j++;
                    System.out.println("i=" + i + ",j=" + j);
                }
                // currentTimeMillis has whole-millisecond steps, so short phases often add 0 and
                // each sum is only a rough total.
                long t = System.currentTimeMillis();
                pstmt = con.prepareStatement("select top 50 * from syscolumns where name<>? and name<>'" + j + "'");
                t = System.currentTimeMillis() - t;
                sum1 += t;
                t = System.currentTimeMillis();
                pstmt.setString(1, "T1");
                t = System.currentTimeMillis() - t;
                sum2 += t;
                t = System.currentTimeMillis();
                rs = pstmt.executeQuery();
                t = System.currentTimeMillis() - t;
                sum3 += t;
                // sum4 times only the getString calls, one per fetched row; top 50 gives at most
                // 50 rows per round.
                while (rs.next())
                {
                    t = System.currentTimeMillis();
                    rs.getString(1);
                    t = System.currentTimeMillis() - t;
                    sum4 += t;
                }
                t = System.currentTimeMillis();
                rs.close();
                t = System.currentTimeMillis() - t;
                sum5 += t;
                t = System.currentTimeMillis();
                pstmt.close();
                t = System.currentTimeMillis() - t;
                sum6 += t;
            }
            System.out.print("sum1=" + sum1 + ",sum2=" + sum2 + ",sum3=" + sum3 + ",sum4=" + sum4 + ",sum5=" + sum5 + ",sum6=" + sum6);
            con.close();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the default serialized form; the class declares no instance fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException,
            IOException
    {
        in.defaultReadObject();
    }
}
