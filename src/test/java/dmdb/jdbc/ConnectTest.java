/*
 * Checks the basics of a connection against a running server: a login followed by a one-row query,
 * the error code and SQL state a bad password yields, how the catalog follows the database in the
 * URL and setCatalog, and what a closed connection refuses. Each test opens its own connections
 * through the ServerTestBase helpers and closes them before it ends.
 */
package dmdb.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class ConnectTest extends ServerTestBase {

    @Test
    void loginAndSimpleQuery() throws Exception {
        // Both resources close in reverse order when the block ends, so the statement closes
        // before the connection.
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            assertFalse(conn.isClosed());
            ResultSet rs = stmt.executeQuery("select 1 + 1, 'abc'");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals("abc", rs.getString(2));
            // A second next() returning false proves the query produced exactly one row.
            assertFalse(rs.next());
            rs.close();
        }
    }

    @Test
    void wrongPasswordRaisesTheServersCode() throws Exception {
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url(), USER, "wrong"));
        // -1035: invalid authorization specification
        assertEquals(-1035, e.getErrorCode());
        assertEquals("28000", e.getSQLState());
    }

    @Test
    void catalogIsTheDatabaseOfTheUrl() throws Exception {
        try (Connection conn = DriverManager.getConnection(url(OTHER_DATABASE), USER, PASSWORD)) {
            assertEquals(OTHER_DATABASE, conn.getCatalog());
            conn.setCatalog(DATABASE);
            assertEquals(DATABASE, conn.getCatalog());
        }
        // With url(null) the catalog is expected to be DATABASE, so a URL without a database falls
        // back to it.
        try (Connection conn = DriverManager.getConnection(url(null), USER, PASSWORD)) {
            assertEquals(DATABASE, conn.getCatalog());
        }
        // -1011: invalid catalog name
        assertEquals(-1011, code(() -> DriverManager.getConnection(url("no_such_database"), USER, PASSWORD)));
    }

    @Test
    void closedConnection() throws Exception {
        Connection conn = connect();
        conn.close();
        conn.close();   // harmless
        assertTrue(conn.isClosed());
        // Once closed, createStatement must fail, and code() is expected to report 6060 for that
        // failure.
        assertEquals(6060, code(conn::createStatement));
    }
}
