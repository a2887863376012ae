package dmdb.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;

import dmdb.jdbc.pool.DmdbConnectionCache;
import dmdb.jdbc.pool.DmdbConnectionPoolDataSource;
import dmdb.jdbc.pool.DmdbDataSource;
import dmdb.jdbc.pool.DmdbDataSourceFactory;

class PoolTest extends ServerTestBase {

    private static <T extends DmdbDataSource> T place(T ds) throws Exception {
        ds.setPort(port());
        ds.setDatabase(OTHER_DATABASE);
        ds.setUser(USER);
        ds.setPassword(PASSWORD);
        return ds;
    }

    private static String one(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getString(1).trim();
        }
    }

    /** Records the events a pooled connection sends: "closed" or "error:" + message. */
    static class Events implements ConnectionEventListener {
        final List<String> seen = new ArrayList<>();

        public void connectionClosed(ConnectionEvent event) {
            seen.add("closed");
        }

        public void connectionErrorOccurred(ConnectionEvent event) {
            seen.add("error:" + event.getSQLException().getMessage());
        }
    }

    @Test
    void dataSourceConnects() throws Exception {
        DmdbDataSource ds = place(new DmdbDataSource());
        try (Connection conn = ds.getConnection()) {
            assertEquals(OTHER_DATABASE, conn.getCatalog());
        }
        try (Connection conn = ds.getConnection(USER, PASSWORD)) {
            assertEquals("2", one(conn, "select 1 + 1"));
        }
        // An explicit URL wins over host, port and database; a user alone still sends the default password.
        DmdbDataSource byUrl = new DmdbDataSource();
        byUrl.setPort(1);
        byUrl.setURL(url());
        byUrl.setUser(USER);
        try (Connection conn = byUrl.getConnection()) {
            assertEquals(DATABASE, conn.getCatalog());
        }
        SQLException e = assertThrows(SQLException.class, () -> ds.getConnection(USER, "wrong"));
        assertEquals(-1035, e.getErrorCode());
    }

    /** A cache that keeps the physical connections it opens. */
    static class Recorded extends DmdbConnectionCache {
        final List<Connection> physical = new ArrayList<>();

        Recorded() throws Exception {
            place(this);
        }

        @Override
        protected Connection getPhysicalConnection(String url, String user, String password) throws SQLException {
            Connection conn = super.getPhysicalConnection(url, user, password);
            physical.add(conn);
            return conn;
        }
    }

    @Test
    void pooledConnectionHandsOutLogicalConnections() throws Exception {
        Recorded ds = new Recorded();
        PooledConnection pc = ds.getPooledConnection();
        Connection physical = ds.physical.get(0);
        Events events = new Events();
        pc.addConnectionEventListener(events);
        Connection first = pc.getConnection();
        assertEquals(OTHER_DATABASE, first.getCatalog());
        Connection second = pc.getConnection();
        assertTrue(first.isClosed());
        assertEquals(Arrays.asList("closed"), events.seen);
        assertEquals("3", one(second, "select 1 + 2"));
        second.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, physical.getTransactionIsolation());
        assertEquals("read committed", one(physical, "show transaction_isolation"));
        second.close();
        second.close();
        assertTrue(second.isClosed());
        assertFalse(physical.isClosed());
        assertEquals(Arrays.asList("closed", "closed"), events.seen);
        pc.close();
        assertTrue(physical.isClosed());
        assertNull(pc.getConnection());
        assertEquals(Arrays.asList("closed", "closed", "closed", "error:Physical Connection doesn't exis"), events.seen);
    }

    @Test
    void cacheReusesPooledConnections() throws Exception {
        Recorded cache = new Recorded();
        Connection a = cache.getConnection();
        Connection b = cache.getConnection();
        assertEquals(2, cache.physical.size());
        a.close();
        Connection c = cache.getConnection();
        assertEquals(2, cache.physical.size());
        assertFalse(b.isClosed());
        assertEquals("1", one(c, "select 1"));
        c.close();
        // The physical connection under a free pooled connection goes away: the error event drops it.
        cache.physical.get(0).close();
        assertNull(cache.getConnection());
        Connection d = cache.getConnection();
        assertEquals(3, cache.physical.size());
        assertEquals("1", one(d, "select 1"));
        b.close();
        assertEquals("1", one(cache.getConnection(), "select 1"));
        assertEquals(3, cache.physical.size());
    }

    @Test
    void jndiRoundTrip() throws Exception {
        DmdbDataSource ds = place(new DmdbDataSource());
        Object back = new DmdbDataSourceFactory().getObjectInstance(ds.getReference(), null, null, null);
        try (Connection conn = ((DmdbDataSource) back).getConnection()) {
            assertEquals(OTHER_DATABASE, conn.getCatalog());
        }
    }

    @Test
    void referenceRules() throws Exception {
        // No database: the server's default one, also after a round trip (the stored URL ends at the port).
        DmdbConnectionPoolDataSource pool = new DmdbConnectionPoolDataSource();
        pool.setPort(port());
        DmdbDataSourceFactory factory = new DmdbDataSourceFactory();
        Object back = factory.getObjectInstance(pool.getReference(), null, null, null);
        assertTrue(back instanceof DmdbConnectionPoolDataSource);
        PooledConnection pc = ((DmdbConnectionPoolDataSource) back).getPooledConnection();
        assertEquals(DATABASE, pc.getConnection().getCatalog());
        pc.close();
        assertNull(factory.getObjectInstance(new Reference("java.lang.String"), null, null, null));
    }

    @Test
    void logicalConnectionRules() throws Exception {
        Recorded ds = new Recorded();
        PooledConnection pc = ds.getPooledConnection();
        Connection conn = pc.getConnection();
        assertTrue(conn.getAutoCommit());
        assertEquals(6042, assertThrows(SQLException.class, conn::commit).getErrorCode());
        conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        // A rejected level leaves the handle and its physical connection at the previous one.
        assertEquals(6038, assertThrows(SQLException.class, () -> conn.setTransactionIsolation(3)).getErrorCode());
        assertEquals(Connection.TRANSACTION_REPEATABLE_READ, ds.physical.get(0).getTransactionIsolation());
        assertEquals("repeatable read", one(conn, "show transaction_isolation"));
        conn.close();
        assertEquals(6060, assertThrows(SQLException.class, conn::createStatement).getErrorCode());
        pc.close();
    }
}
