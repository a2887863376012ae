/*
 * Exercises a dmdb Statement against a live server reached through ServerTestBase. It covers plain
 * query, update and execute calls and the state they leave, the codes for misuse, row limits and
 * fetch settings, batches with a failing command, generated keys and JDBC escape syntax. Most
 * tests build their own table with table(), which drops and refills it first. Each test opens its
 * own connection in try-with-resources, and the tests that make a table drop it again at their
 * end.
 */
package dmdb.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class StatementTest extends ServerTestBase {

    /** A fresh table NAME(id int primary key, v varchar(20)) with rows 1..rows, v = 'v' || id. */
    static void table(Statement st, String name, int rows) throws SQLException {
        // Dropping first lets a rerun succeed when a failed run left the table in place.
        st.executeUpdate("drop table if exists " + name);
        st.executeUpdate("create table " + name + " (id int primary key, v varchar(20))");
        // The rows come from generate_series, so rows = 0 leaves the table empty and rows = 3
        // gives (1,'v1'), (2,'v2'), (3,'v3'); the count is concatenated into the SQL text, not
        // bound.
        st.executeUpdate("insert into " + name + " select g, 'v' || g from generate_series(1, " + rows + ") g");
    }

    @Test
    void queryUpdateAndExecute() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            table(st, "st_exec", 1);
            // One statement inserting two rows reports a single count of 2.
            assertEquals(2, st.executeUpdate("insert into st_exec values (2, 'b'), (3, 'c')"));
            // a result set, not the count of the update before
            assertTrue(st.execute("select id from st_exec order by id"));
            // While a result set is current, the update count is -1.
            assertEquals(-1, st.getUpdateCount());
            ResultSet rs = st.getResultSet();
            // A second call answers null, so execute hands its result set out only once.
            assertNull(st.getResultSet());
            // With no further result, getMoreResults returns false and closes the result set taken
            // above, as the next line checks.
            assertFalse(st.getMoreResults());
            assertTrue(rs.isClosed());
            // column() runs executeQuery on the same statement, showing it is still usable after
            // getMoreResults.
            assertEquals("b", column(st, "select v from st_exec where id = 2"));

            // An update through execute returns false; its count of 2 is read once and then turns
            // to -1, meaning no more results.
            assertFalse(st.execute("update st_exec set v = 'x' where id >= 2"));
            assertNull(st.getResultSet());
            assertEquals(2, st.getUpdateCount());
            assertEquals(-1, st.getUpdateCount());
            // Row 1 keeps the value table() gave it, while rows 2 and 3 were updated.
            assertEquals("v1,x,x", column(st, "select v from st_exec order by id"));
            st.executeUpdate("drop table st_exec");
        }
    }

    @Test
    void errorsOfTheStatement() throws Exception {
        try (Connection c = connect()) {
            Statement st = c.createStatement();
            // Both wrong-kind calls fail with the positive code 6009 rather than a negative server
            // code, although st_none does not exist; the leading blanks show the kind of statement
            // is found past whitespace.
            assertEquals(6009, code(() -> st.executeUpdate("  select 1")));
            assertEquals(6009, code(() -> st.executeQuery("insert into st_none values (1)")));
            // An empty SQL string gets a code of its own.
            assertEquals(6003, code(() -> st.execute("")));
            // a server error leaves the statement usable
            assertTrue(code(() -> st.executeQuery("select * from st_no_such_table")) < 0);
            assertEquals("1", column(st, "select 1"));
            st.close();
            // Once the statement is closed, executeQuery answers 6035.
            assertEquals(6035, code(() -> st.executeQuery("select 1")));
        }
    }

    @Test
    void maxRowsFetchSizeAndDirection() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.setMaxRows(3);
            // With maxRows 3 only the first three of ten generated rows arrive, through
            // executeQuery here and through execute below.
            assertEquals("1,2,3", column(st, "select g from generate_series(1, 10) g"));
            assertTrue(st.execute("select g from generate_series(1, 10) g"));
            ResultSet rs = st.getResultSet();
            assertTrue(rs.next() && rs.next() && rs.next());
            // The fourth next() is false, although the query yields ten rows.
            assertFalse(rs.next());
            // 6036 is the invalid-argument code, given here for a negative row limit.
            assertEquals(6036, code(() -> st.setMaxRows(-1)));
            // the fetch size: 0 .. maxRows, or Integer.MIN_VALUE
            assertEquals(6036, code(() -> st.setFetchSize(4)));
            assertEquals(6036, code(() -> st.setFetchSize(-1)));
            st.setFetchSize(Integer.MIN_VALUE);
            // FETCH_UNKNOWN is not refused: the driver keeps FETCH_FORWARD and leaves warning 37
            // on the statement instead.
            st.setFetchDirection(ResultSet.FETCH_UNKNOWN);
            assertEquals(ResultSet.FETCH_FORWARD, st.getFetchDirection());
            assertEquals(37, st.getWarnings().getErrorCode());
            // A value that matches none of the FETCH_ constants is an invalid argument.
            assertEquals(6036, code(() -> st.setFetchDirection(4711)));
        }
    }

    @Test
    void batchWithAFailingCommand() throws Exception {
        // The second command repeats primary key 1, so it fails while the commands around it
        // succeed.
        String[] batch = {"insert into st_batch values (1, 'a')", "insert into st_batch values (1, 'dup')",
                "insert into st_batch values (2, 'b')"};
        try (Connection c = connect(); Statement st = c.createStatement()) {
            table(st, "st_batch", 0);
            st.addBatch("insert into st_batch values (5, 'e')");
            st.addBatch("update st_batch set v = 'f' where id >= 5");
            // Each command reports its own count: the insert adds one row, and the update then
            // changes only that row.
            assertArrayEquals(new int[] {1, 1}, st.executeBatch());
            // continueBatchOnError (the default): every command runs, the failed one -3
            for (String sql : batch) {
                st.addBatch(sql);
            }
            BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
            // The slot of the duplicate insert holds EXECUTE_FAILED, both neighbours report 1, and
            // the exception carries the server's negative code.
            assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
            assertTrue(e.getErrorCode() < 0);
            // Ids 1 and 2 from this batch join 5 from the first batch, so the failure undid
            // neither its neighbours nor earlier work.
            assertEquals("1,2,5", column(st, "select id from st_batch order by id"));
        }
        // The query part of the URL turns off continuing after an error for this connection.
        try (Connection c = DriverManager.getConnection(url() + "?continueBatchOnError=false", USER, PASSWORD);
             Statement st = c.createStatement()) {
            table(st, "st_batch", 0);
            for (String sql : batch) {
                st.addBatch(sql);
            }
            BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
            // Execution stops at the failing second command, so only the first count comes back
            // and the third insert never runs.
            assertArrayEquals(new int[] {1}, e.getUpdateCounts());
            assertArrayEquals(new int[0], st.executeBatch());   // emptied either way
            st.executeUpdate("drop table st_batch");
        }
    }

    @Test
    void generatedKeysAreTheRowidOfTheInsertedRow() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            table(st, "st_keys", 3);
            // Asked for generated keys without naming any columns, the driver answers a single
            // ROWID column for the inserted row.
            st.executeUpdate("insert into st_keys values (7, 'seven')", Statement.RETURN_GENERATED_KEYS);
            ResultSet keys = st.getGeneratedKeys();
            assertEquals("ROWID", keys.getMetaData().getColumnName(1));
            assertTrue(keys.next());
            // The ROWID bytes become upper-case hex, two digits per byte, so 10 digits means a
            // 5-byte value.
            StringBuilder hex = new StringBuilder();
            for (byte b : keys.getBytes(1)) {
                hex.append(String.format("%02X", b));
            }
            assertEquals(10, hex.length());
            assertFalse(keys.next());
            // The hex is sent back as a 0x literal compared with rowId, which finds the row just
            // inserted.
            assertEquals("seven", column(st, "select v from st_keys where rowId =0x" + hex));

            // Naming columns makes the key result carry those columns instead of ROWID.
            st.execute("insert into st_keys values (8, 'eight')", new String[] {"ID"});
            assertEquals("ID", st.getGeneratedKeys().getMetaData().getColumnName(1));
            // NO_GENERATED_KEYS still gives a result set, but an empty one.
            st.execute("insert into st_keys values (9, 'nine')", Statement.NO_GENERATED_KEYS);
            assertFalse(st.getGeneratedKeys().next());
            st.executeUpdate("drop table st_keys");
        }
    }

    @Test
    void escapeProcessing() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            table(st, "st_esc", 2);
            // Function, date, timestamp and outer-join escapes are rewritten before sending; with
            // rows 1 and 2, a.id = 2 joins b.id = 1, and upper('v2') gives V2.
            ResultSet rs = st.executeQuery("select {fn upper(a.v)}, {d '2021-03-04'}, {ts '2021-03-04 05:06:07'}"
                    + " from {oj st_esc a left join st_esc b on a.id = b.id + 1} where a.id = 2");
            assertTrue(rs.next());
            assertEquals("V2", rs.getString(1));
            assertEquals(java.sql.Date.valueOf("2021-03-04"), rs.getDate(2));
            assertEquals(java.sql.Timestamp.valueOf("2021-03-04 05:06:07"), rs.getTimestamp(3));
            // Escapes work in updates too: abs(-1) picks row 1 and lower('X') sets its value, and
            // the count of 1 shows one row changed.
            assertEquals(1, st.executeUpdate("update st_esc set v = {fn lower('X')} where id = {fn abs(-1)}"));
            assertTrue(st.execute("select {fn abs(-1)}"));

            // With escape processing off, the braces reach the server unchanged and it rejects
            // them with a negative code.
            st.setEscapeProcessing(false);
            assertTrue(code(() -> st.executeQuery("select {d '2021-03-04'}")) < 0);
            st.executeUpdate("drop table st_esc");
        }
    }
}
