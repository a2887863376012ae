/*
 * Tests the pooling and data-source classes against a running server: plain data sources that
 * connect by port and database or by URL, pooled connections that hand out logical handles over
 * one physical connection, a cache that reuses pooled connections, and references rebuilt into
 * data sources by the factory. place gives each data source under test the same port, database and
 * credentials. Events and Recorded are probes: one logs the events a pooled connection fires, the
 * other keeps every physical connection a cache opens, so tests can count them and close them
 * behind the pool's back.
 */
package dmdb.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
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

    /**
     * Generic so it hands back the concrete subtype it was given, which lets callers wrap a
     * constructor in it and lets Recorded call it on itself without casts.
     */
    private static <T extends DmdbDataSource> T place(T ds) throws Exception {
        ds.setPort(port());
        ds.setDatabase(OTHER_DATABASE);
        ds.setUser(USER);
        ds.setPassword(PASSWORD);
        return ds;
    }

    /** Records the events a pooled connection sends: "closed" or "error:" + message. */
    static class Events implements ConnectionEventListener {
        /**
         * Entries stay in arrival order, and tests compare the whole list, so one extra or missing
         * event fails them.
         */
        final List<String> seen = new ArrayList<>();

        public void connectionClosed(ConnectionEvent event) {
            seen.add("closed");
        }

        public void connectionErrorOccurred(ConnectionEvent event) {
            // The message is kept so a test can tell which failure the pooled connection reported.
            seen.add("error:" + event.getSQLException().getMessage());
        }
    }

    @Test
    void dataSourceConnects() throws Exception {
        DmdbDataSource ds = place(new DmdbDataSource());
        try (Connection conn = ds.getConnection()) {
            assertEquals(OTHER_DATABASE, conn.getCatalog());
        }
        // An explicit URL wins over host, port and database; a user alone sends no built-in password.
        DmdbDataSource byUrl = new DmdbDataSource();
        // Port 1 is a decoy: the later successful connect shows that the port and database come
        // from url() and not from this setter.
        byUrl.setPort(1);
        byUrl.setURL(url());
        byUrl.setUser(USER);
        // With a user but no password, the connect fails with a negative code.
        assertTrue(code(byUrl::getConnection) < 0);
        byUrl.setPassword(PASSWORD);
        try (Connection conn = byUrl.getConnection()) {
            // The catalog is DATABASE, the one url() names, not OTHER_DATABASE, because
            // setDatabase was never called.
            assertEquals(DATABASE, conn.getCatalog());
        }
        // The two-argument form supplies the credentials for this one call.
        try (Connection conn = ds.getConnection(USER, PASSWORD)) {
            assertFalse(conn.isClosed());
        }
        assertTrue(code(() -> ds.getConnection(USER, "wrong")) < 0);   // the server's code
    }

    /** A cache that keeps the physical connections it opens. */
    static class Recorded extends DmdbConnectionCache {
        final List<Connection> physical = new ArrayList<>();

        /**
         * Every cache starts with the test settings; the value place returns is this and is
         * dropped.
         */
        Recorded() throws Exception {
            place(this);
        }

        @Override
        protected Connection getPhysicalConnection(String url, String user, String password) throws SQLException {
            // Each physical connection passes through this hook, so physical.size() counts them
            // and index 0 is the first one opened.
            Connection conn = super.getPhysicalConnection(url, user, password);
            physical.add(conn);
            return conn;
        }
    }

    @Test
    void pooledConnectionHandsOutLogicalConnections() throws Exception {
        Recorded ds = new Recorded();
        PooledConnection pc = ds.getPooledConnection();
        // getPooledConnection has opened exactly one physical connection by now, so it sits at
        // index 0.
        Connection physical = ds.physical.get(0);
        Events events = new Events();
        pc.addConnectionEventListener(events);
        Connection first = pc.getConnection();
        assertEquals(OTHER_DATABASE, first.getCatalog());
        // A second handle from the same pooled connection closes the first and fires one closed
        // event, leaving a single live handle.
        Connection second = pc.getConnection();
        assertTrue(first.isClosed());
        assertEquals(Arrays.asList("closed"), events.seen);
        assertEquals("3", column(second, "select 1 + 2"));
        second.close();
        // Closing twice sends only one event, as the two-entry list below shows.
        second.close();
        assertTrue(second.isClosed());
        // Closing a handle leaves the physical connection open for the next handle.
        assertFalse(physical.isClosed());
        assertEquals(Arrays.asList("closed", "closed"), events.seen);
        pc.close();
        assertTrue(physical.isClosed());
        // After close, getConnection returns null instead of throwing; together the close and this
        // call add one closed event and then one error event, in that order.
        assertNull(pc.getConnection());
        assertEquals(Arrays.asList("closed", "closed", "closed", "error:Physical Connection doesn't exis"), events.seen);
    }

    @Test
    void cacheReusesPooledConnections() throws Exception {
        Recorded cache = new Recorded();
        Connection a = cache.getConnection();
        Connection b = cache.getConnection();
        // Two handles open at once need two physical connections.
        assertEquals(2, cache.physical.size());
        a.close();
        // a's pooled connection went back to the cache on close, so c reuses it and the count
        // stays at 2.
        Connection c = cache.getConnection();
        assertEquals(2, cache.physical.size());
        assertFalse(b.isClosed());
        assertEquals("1", column(c, "select 1"));
        c.close();
        // The physical connection under a free pooled connection goes away: the error event drops it.
        cache.physical.get(0).close();
        // The first request after the physical connection was closed returns null.
        assertNull(cache.getConnection());
        Connection d = cache.getConnection();
        // The dropped entry is replaced by a newly opened physical connection, the third.
        assertEquals(3, cache.physical.size());
        assertEquals("1", column(d, "select 1"));
        b.close();
        // Closing b frees its pooled connection, which the cache hands out again, so no fourth
        // physical connection opens.
        assertEquals("1", column(cache.getConnection(), "select 1"));
        assertEquals(3, cache.physical.size());
    }

    @Test
    void jndiRoundTrip() throws Exception {
        DmdbDataSource ds = place(new DmdbDataSource());
        // The reference keeps port, database and credentials: the rebuilt data source reaches
        // OTHER_DATABASE without further setup.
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
        pool.setUser(USER);
        pool.setPassword(PASSWORD);
        DmdbDataSourceFactory factory = new DmdbDataSourceFactory();
        Object back = factory.getObjectInstance(pool.getReference(), null, null, null);
        // The factory rebuilds the same class the reference came from.
        assertTrue(back instanceof DmdbConnectionPoolDataSource);
        PooledConnection pc = ((DmdbConnectionPoolDataSource) back).getPooledConnection();
        assertEquals(DATABASE, pc.getConnection().getCatalog());
        pc.close();
        // A reference to a class the factory does not handle yields null, not an exception.
        assertNull(factory.getObjectInstance(new Reference("java.lang.String"), null, null, null));
    }

    @Test
    void logicalConnectionRules() throws Exception {
        Recorded ds = new Recorded();
        PooledConnection pc = ds.getPooledConnection();
        Connection conn = pc.getConnection();
        // The handle's level goes to its physical connection; a rejected level leaves both at the previous one.
        conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        // 3 matches none of the Connection isolation constants, so the server rejects it with
        // 6038.
        assertEquals(6038, code(() -> conn.setTransactionIsolation(3)));
        assertEquals(Connection.TRANSACTION_REPEATABLE_READ, ds.physical.get(0).getTransactionIsolation());
        // The server session itself reports repeatable read, so the handle's setter reached it.
        assertEquals("repeatable read", column(conn, "show transaction_isolation"));
        // The next handle reports what its session runs, and its setters reach the session.
        conn.setReadOnly(true);
        conn.close();
        Connection next = pc.getConnection();
        assertTrue(next.isReadOnly());
        // Read-only and isolation on the new handle come from the session the previous handle
        // left, not from defaults.
        assertEquals(Connection.TRANSACTION_REPEATABLE_READ, next.getTransactionIsolation());
        next.setReadOnly(false);
        // The server reports off, so setReadOnly(false) on the new handle reached the session.
        assertEquals("off", column(next, "show transaction_read_only"));
        pc.close();
    }
}
