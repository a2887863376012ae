/*
 * Exercises calls that belong to the driver's DmdbConnection rather than plain JDBC: a failed
 * setCatalog, values taken from the login, the explain call, the idle-disconnect timer, and the
 * timer thread after a failed login. Several tests cast the connection to DmdbConnection and read
 * or change its fields directly (lastRecvMsgTime, disconnectMaxTime, connTimed), so they rely on
 * those fields being reachable from this package.
 */
package dmdb.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import dmdb.jdbc.dbaccess.ConnectTimed;
import dmdb.jdbc.driver.DmdbConnection;

class ConnectionCallsTest extends ServerTestBase {

    @Test
    void setCatalogToAnUnknownDatabaseKeepsTheCurrentOne() throws Exception {
        try (Connection conn = connect()) {
            // An unknown name must fail with -1011 without disturbing the session, so the catalog
            // is read again right after.
            assertEquals(-1011, code(() -> conn.setCatalog("tx_no_such_database")));
            assertEquals(DATABASE, conn.getCatalog());
        }
    }

    @Test
    void serverVersionAndBlockSizeFromTheLogin() throws Exception {
        try (Connection conn = connect()) {
            DmdbConnection c = (DmdbConnection) conn;
            // Block size and version are compared with what the server itself reports through
            // current_setting, so no fixed values are assumed.
            assertEquals(column(conn, "select current_setting('block_size')"), String.valueOf(c.getBlockSize()));
            int num = Integer.parseInt(column(conn, "select current_setting('server_version_num')"));
            // Example: a server_version_num of 120005 gives 120005 / 10000 = 12 and 120005 % 10000
            // = 5, so the expected string is "12.5", with no zero padding.
            assertEquals(num / 10000 + "." + num % 10000, c.getDmServerVersion());
        }
    }

    @Test
    void explainInfoIsTheServersPlan() throws Exception {
        try (Connection conn = connect()) {
            DmdbConnection c = (DmdbConnection) conn;
            String plan = new String(c.getExplainInfo("select 1"));
            // The plan must be a single line: "Result", two spaces, then a cost, rows=1 and
            // width=4.
            assertTrue(plan.matches("Result {2}\\(cost=\\S+ rows=1 width=4\\)"), plan);
            assertEquals(6003, code(() -> c.getExplainInfo(" ")));
            assertTrue(code(() -> c.getExplainInfo("select * from tx_missing")) < 0);
            assertEquals("1", column(conn, "select 1"));
        }
    }

    @Test
    void idleConnectionIsClosedPastTheDisconnectTime() throws Exception {
        try (Connection conn = connect()) {
            DmdbConnection c = (DmdbConnection) conn;
            // Backdating the last receive time by 60000 ms makes the connection look idle for a
            // minute without waiting.
            c.lastRecvMsgTime -= 60 * 1000;   // a minute without a message
            assertFalse(conn.isClosed());
            assertEquals(1, c.SetDisconnectTime(40000));
            // The argument counts minutes: 40000 × 60 × 1000 gives the stored limit in
            // milliseconds.
            assertEquals(40000L * 60 * 1000, c.disconnectMaxTime);
            assertTrue(c.connTimed.isDaemon());   // an unclosed connection does not keep the JVM alive
            // A limit of one minute now equals the faked minute of silence, so the timer thread
            // should close the connection and end; join waits at most 5 s for that.
            assertEquals(1, c.SetDisconnectTime(1));
            c.connTimed.join(5000);
            assertTrue(conn.isClosed());
        }
    }

    @Test
    void failedLoginLeavesNoTimerThread() throws Exception {
        // The thread snapshot taken before the login limits the check to ConnectTimed threads
        // started by this failed attempt.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url(), USER, "wrong"));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ConnectTimed && !before.contains(t)) {
                // Each new timer thread gets up to 5 s to finish; one still alive after that fails
                // the test.
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }
}
