/*
 * Checks the transaction controls of a dmdb connection against a live server: commit and rollback,
 * the autocommit rules, savepoints, isolation levels, read-only mode, holdability and the DDL
 * auto-commit setting. Most tests run through withTable, which creates a table on one connection
 * and passes a second connection for looking from outside. Afterwards it rolls back when needed,
 * closes the first connection and drops the table from the second. Counting rows from the other
 * connection is how the tests tell uncommitted work from committed work.
 */
package dmdb.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import dmdb.jdbc.driver.DmdbSavepoint;

class TransactionTest extends ServerTestBase {

    /**
     * Reads count(*) through column(), which returns the single value as text for parseInt.
     */
    private static int count(Connection conn, String table) throws SQLException {
        return Integer.parseInt(column(conn, "select count(*) from " + table));
    }

    /**
     * The test body that withTable runs; it receives the working connection, the observing
     * connection and a statement on the first.
     */
    private interface Body {
        void run(Connection conn, Connection other, Statement st) throws Exception;
    }

    /** Runs body on a fresh table (id int), with a second connection to look from. */
    private static void withTable(String table, Body body) throws Exception {
        try (Connection conn = connect(); Connection other = connect(); Statement st = conn.createStatement()) {
            // There is no drop first, so a table left behind by an earlier failed run makes this
            // create fail.
            st.executeUpdate("create table " + table + " (id int)");
            try {
                body.run(conn, other, st);
            } finally {
                // Rollback is done only with autocommit off, since in autocommit it fails with
                // 6043, as autocommitRules shows.
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
                conn.close();   // its locks go before the table
                try (Statement drop = other.createStatement()) {
                    drop.executeUpdate("drop table if exists " + table);
                }
            }
        }
    }

    @Test
    void commitAndRollback() throws Exception {
        withTable("tx_commit", (conn, other, st) -> {
            conn.setAutoCommit(false);
            st.executeUpdate("insert into tx_commit values (1)");
            // The other connection sees nothing while the insert is uncommitted.
            assertEquals(0, count(other, "tx_commit"));
            conn.rollback();
            // After the rollback, not even conn itself sees row 1.
            assertEquals(0, count(conn, "tx_commit"));
            st.executeUpdate("insert into tx_commit values (2)");
            conn.commit();
            // Only row 2 was committed, so the count from outside is 1.
            assertEquals(1, count(other, "tx_commit"));
        });
    }

    @Test
    void autocommitRules() throws Exception {
        withTable("tx_auto", (conn, other, st) -> {
            st.executeUpdate("insert into tx_auto values (1)");
            // In autocommit an executeUpdate is committed at once and is visible from the other
            // connection.
            assertEquals(1, count(other, "tx_auto"));
            // In autocommit, commit, rollback and both setSavepoint forms each fail with a code of
            // their own; a DmdbSavepoint built directly serves for the rollback and release
            // checks.
            assertEquals(6042, code(conn::commit));
            assertEquals(6043, code(conn::rollback));
            assertEquals(6039, code(conn::setSavepoint));
            assertEquals(6039, code(() -> conn.setSavepoint("a")));
            Savepoint sp = new DmdbSavepoint();
            assertEquals(6040, code(() -> conn.rollback(sp)));
            assertEquals(6041, code(() -> conn.releaseSavepoint(sp)));
            // a statement answering rows is not committed after it runs: turning autocommit off
            // commits it, and so does closing a connection in autocommit
            assertTrue(st.execute("insert into tx_auto values (2) returning id"));
            // Row 2 is not yet visible from outside, so the count is still 1.
            assertEquals(1, count(other, "tx_auto"));
            conn.setAutoCommit(false);
            // Switching autocommit off committed row 2.
            assertEquals(2, count(other, "tx_auto"));
            try (Connection c = connect(); Statement s = c.createStatement()) {
                assertTrue(s.execute("insert into tx_auto values (3) returning id"));
            }
            // Closing the autocommit connection committed row 3, so the count reaches 3.
            assertEquals(3, count(other, "tx_auto"));
            // turning it on again commits too
            st.executeUpdate("insert into tx_auto values (4)");
            conn.setAutoCommit(true);
            // Row 4 was inserted with autocommit off, and setAutoCommit(true) commits it.
            assertEquals(4, count(other, "tx_auto"));
        });
    }

    @Test
    void savepoints() throws Exception {
        withTable("tx_svpt", (conn, other, st) -> {
            conn.setAutoCommit(false);
            st.executeUpdate("insert into tx_svpt values (1)");
            // The savepoints bracket rows 2 and 3: rolling back to named drops row 3, and rolling
            // back to unnamed drops row 2 as well.
            Savepoint unnamed = conn.setSavepoint();
            st.executeUpdate("insert into tx_svpt values (2)");
            Savepoint named = conn.setSavepoint("tx_sp");
            st.executeUpdate("insert into tx_svpt values (3)");
            conn.rollback(named);
            assertEquals(2, count(conn, "tx_svpt"));
            conn.rollback(unnamed);
            assertEquals(1, count(conn, "tx_svpt"));
            // the server no longer has the later one: an error without a code of its own
            assertEquals("General error", assertThrows(SQLException.class, () -> conn.rollback(named)).getMessage());
            // Once released, rolling back to the unnamed savepoint gives code 6053, unlike the
            // named one above.
            conn.releaseSavepoint(unnamed);
            assertEquals(6053, code(() -> conn.rollback(unnamed)));
            // A name made only of blanks is rejected with 6051.
            assertEquals(6051, code(() -> conn.setSavepoint(" ")));
            // A named savepoint has no id and an unnamed one has no name, so asking for either
            // fails.
            assertEquals(6046, code(named::getSavepointId));
            assertEquals(6047, code(unnamed::getSavepointName));
            conn.commit();
            // Only row 1 survives both rollbacks and is committed.
            assertEquals(1, count(other, "tx_svpt"));
        });
    }

    @Test
    void isolationLevels() throws Exception {
        try (Connection conn = connect()) {
            // A new connection starts at SERIALIZABLE.
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
            // names is indexed by level - 1, so the JDBC constants 1, 2, 4 and 8 map to the
            // server's setting names; for example, level 4 reads names[3], "repeatable read". The
            // null slots are never read.
            String[] names = {"read uncommitted", "read committed", null, "repeatable read", null, null, null, "serializable"};
            // level doubles on each turn, visiting 1, 2, 4 and 8.
            for (int level = 1; level <= 8; level *= 2) {
                conn.setTransactionIsolation(level);
                assertEquals(level, conn.getTransactionIsolation());
                assertEquals(names[level - 1], column(conn, "select current_setting('transaction_isolation')"));
            }
            // set inside a transaction, the level outlasts its rollback
            conn.setAutoCommit(false);
            // The query opens a transaction, so the level change below happens inside it.
            column(conn, "select 1");
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            conn.rollback();
            assertEquals("read committed", column(conn, "select current_setting('transaction_isolation')"));
            // TRANSACTION_NONE is accepted, and 3, which matches no JDBC constant, fails with 6038
            // and leaves the level at NONE.
            conn.setTransactionIsolation(Connection.TRANSACTION_NONE);
            assertEquals(6038, code(() -> conn.setTransactionIsolation(3)));
            assertEquals(Connection.TRANSACTION_NONE, conn.getTransactionIsolation());
        }
    }

    @Test
    void readOnly() throws Exception {
        withTable("tx_ro", (conn, other, st) -> {
            conn.setReadOnly(true);
            assertTrue(conn.isReadOnly());
            // executeUpdate on a read-only connection fails with the driver's positive code 6008.
            assertEquals(6008, code(() -> st.executeUpdate("insert into tx_ro values (1)")));
            // execute leaves it to the server, which refuses the write (25006)
            assertTrue(code(() -> st.execute("insert into tx_ro values (1)")) < 0);
            conn.setReadOnly(false);
            assertFalse(conn.isReadOnly());
            st.executeUpdate("insert into tx_ro values (1)");
            // With read-only off the insert succeeds and, in autocommit, is visible at once.
            assertEquals(1, count(other, "tx_ro"));
            // without autocommit, from a commit on, and past a rollback
            conn.setAutoCommit(false);
            conn.commit();
            conn.setReadOnly(true);
            // Read-only set after a commit with autocommit off makes writes fail with -3027, and
            // the rollback below does not lift it.
            assertEquals(-3027, code(() -> st.execute("insert into tx_ro values (2)")));
            conn.rollback();
            assertEquals(-3027, code(() -> st.execute("insert into tx_ro values (2)")));
        });
    }

    @Test
    void holdability() throws Exception {
        withTable("tx_hold", (conn, other, st) -> {
            st.executeUpdate("insert into tx_hold values (1)");
            // Cursors are held over commit by default, and a value matching no holdability
            // constant fails with 6055.
            assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, conn.getHoldability());
            assertEquals(6055, code(() -> conn.setHoldability(99)));
            conn.setAutoCommit(false);
            ResultSet rs = conn.createStatement().executeQuery("select id from tx_hold");
            conn.commit();
            // The result set opened before the commit is still readable after it.
            assertTrue(rs.next());
            conn.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
            assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, conn.getHoldability());
            rs = conn.createStatement().executeQuery("select id from tx_hold");
            conn.commit();
            // With CLOSE_CURSORS_AT_COMMIT, the commit closes a result set opened in the
            // transaction.
            assertTrue(rs.isClosed());
        });
    }

    /** With DDL_AUTO_COMMIT on, DDL commits the transaction it runs in; with it off a rollback undoes both. */
    @Test
    void ddlAutocommit() throws Exception {
        // Both cases use the same table names; withTable drops tx_ddl after each case, and the
        // finally block below drops tx_ddl2.
        ddl(false);
        ddl(true);
    }

    private static void ddl(boolean on) throws Exception {
        withTable("tx_ddl", (conn, other, st) -> {
            if (on) {
                // The server-side setting is read back through the driver's getDDL_Autocommit.
                st.executeUpdate("set dmdb.ddl_auto_commit = 1");
            }
            assertEquals(on, ((dmdb.jdbc.driver.DmdbConnection) conn).getDDL_Autocommit());
            conn.setAutoCommit(false);
            try {
                st.executeUpdate("insert into tx_ddl values (1)");
                st.executeUpdate("create table tx_ddl2 (id int)");
                conn.rollback();
                // With the setting on, the create table committed the insert before it, so both
                // survive the rollback; with it off, the rollback undoes both.
                assertEquals(on ? 1 : 0, count(other, "tx_ddl"));
                // to_regclass yields SQL NULL for a missing table; getString then gives null,
                // which StringBuilder appends as the text "null".
                assertEquals(on ? "tx_ddl2" : "null", column(other, "select to_regclass('tx_ddl2')::text"));
            } finally {
                // Dropped from other, so tx_ddl2 does not stay behind in the case where the
                // setting committed it.
                other.createStatement().executeUpdate("drop table if exists tx_ddl2");
            }
        });
    }
}
