/*
 * Exercises DmdbBulkInsert against a live server. Each test turns autocommit off, creates a table,
 * passes rows to writeBuffer as Vectors and pushes them with sendData. It then compares the table
 * with the rows helper, which reads every row back as one '|'-joined string ordered by id. The
 * finally blocks roll back, drop the table and commit, so a failed assertion leaves nothing
 * behind.
 */
package dmdb.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import dmdb.jdbc.driver.DmdbBulkInsert;

class BulkInsertTest extends ServerTestBase {

    /** Every column type convertValue encodes, with the java.sql.Types the packet is built for. */
    private static final String[] COLS = {"id int", "b boolean", "bt bit", "ti tinyint", "si smallint", "i int",
            "bi bigint", "r real", "d double precision", "f float", "n numeric(10,2)", "n2 numeric", "c char(3)",
            "v varchar(20)", "t text", "bin bytea", "dt date", "tm time", "ts timestamp"};
    /**
     * Entry k gives the type for column k of COLS, and both arrays hold 19 entries; COLS.length is
     * passed as the column count, so a new column must be added to both.
     */
    private static final int[] TYPES = {Types.INTEGER, Types.BOOLEAN, Types.BIT, Types.TINYINT, Types.SMALLINT,
            Types.INTEGER, Types.BIGINT, Types.REAL, Types.DOUBLE, Types.FLOAT, Types.DECIMAL, Types.NUMERIC,
            Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.VARBINARY, Types.DATE, Types.TIME, Types.TIMESTAMP};

    /**
     * writeBuffer takes a Vector; a null element is a NULL column.
     */
    private static Vector<Object> row(Object... values) {
        return new Vector<Object>(Arrays.asList(values));
    }

    /** Each row of table as one string: the columns as PostgreSQL prints them, '~' for NULL, by id. */
    private static String rows(Connection conn, String table, String... cols) throws SQLException {
        StringBuilder sel = new StringBuilder("select ");
        for (int k = 0; k < cols.length; k++) {
            // Takes the name from a definition such as "b boolean"; an expression without spaces,
            // such as "left(s,1)||length(s)", passes whole. For COLS the query starts select
            // coalesce(id::varchar, '~')||'|'||coalesce(b::varchar, '~').
            String c = cols[k].split(" ")[0];
            sel.append(k == 0 ? "" : "||'|'||").append("coalesce(").append(c).append("::varchar, '~')");
        }
        StringBuilder out = new StringBuilder();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sel.append("::varchar from ").append(table).append(" order by id").toString())) {
            while (rs.next()) {
                out.append(rs.getString(1)).append('\n');
            }
        }
        return out.toString();
    }

    @Test
    void bulk_everyColumnTypeAndNulls() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            conn.setAutoCommit(false);
            st.executeUpdate("create table bulk_types (" + String.join(", ", COLS) + ")");
            try {
                DmdbBulkInsert bulk = new DmdbBulkInsert("bulk_types", COLS.length, TYPES, conn);
                assertFalse(bulk.writeBuffer(row(1, true, Boolean.TRUE, (byte) -5, (short) -300, 70000,
                        9000000000L, 1.5f, -2.25, 3.5, new BigDecimal("-123.45"), BigInteger.valueOf(98765),
                        "abc", "ünï", "long text", new byte[]{1, 2, (byte) 0xff}, java.sql.Date.valueOf("2024-02-29"),
                        Time.valueOf("13:09:35"), Timestamp.valueOf("2012-02-11 13:09:35.000249"))));
                Vector<Object> nulls = row(2);
                // setSize pads the Vector with nulls up to 19 entries, giving id 2 and eighteen
                // NULLs, printed as '~'.
                nulls.setSize(COLS.length);
                assertFalse(bulk.writeBuffer(nulls));
                // Strings parsed by the target type; a Timestamp for a DATE, a TIME and a Date for a TIMESTAMP.
                assertFalse(bulk.writeBuffer(row("3", "false", "false", "12", "7", "-8", "-9", "0.5", "1e3", "2",
                        "0.10", "5", "x", "", "", "AB", Timestamp.valueOf("1999-12-31 23:59:59.0"),
                        Timestamp.valueOf("2000-01-01 08:30:00.0"), java.sql.Date.valueOf("1970-01-02"))));
                bulk.sendData();
                // Row 3 shows the conversions: "1e3" becomes 1000 and "false" in a bit column 0,
                // while "AB" is stored as the bytes 0x41 0x42. A Timestamp keeps only its date in
                // a DATE and only 08:30:00 in a TIME, and a Date becomes midnight in a TIMESTAMP.
                // The empty strings print empty, not '~', so they are not NULL.
                assertEquals("1|true|1|-5|-300|70000|9000000000|1.5|-2.25|3.5|-123.45|98765|abc|ünï|long text|\\x0102ff"
                                + "|2024-02-29|13:09:35|2012-02-11 13:09:35.000249\n"
                                + "2|~|~|~|~|~|~|~|~|~|~|~|~|~|~|~|~|~|~\n"
                                + "3|false|0|12|7|-8|-9|0.5|1000|2|0.10|5|x|||\\x4142|1999-12-31|08:30:00|1970-01-02 00:00:00\n",
                        rows(conn, "bulk_types", COLS));
            } finally {
                // Rollback discards the rows, and drop if exists removes the table if it outlived
                // the rollback; commit makes the drop final.
                conn.rollback();
                st.executeUpdate("drop table if exists bulk_types");
                conn.commit();
            }
        }
    }

    @Test
    void bulk_manyRowsWithHeldBackRow() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            conn.setAutoCommit(false);
            st.executeUpdate("create table bulk_many (id int, s varchar(1000))");
            try {
                DmdbBulkInsert bulk = new DmdbBulkInsert();
                // The no-argument constructor plus setPara gives the same setup as the
                // four-argument constructor.
                bulk.setPara("bulk_many", 2, new int[]{Types.INTEGER, Types.VARCHAR}, conn);
                StringBuilder expected = new StringBuilder();
                int full = 0;
                for (int id = 0; id < 103; id++) {
                    char[] s = new char[1000];
                    Arrays.fill(s, (char) ('a' + id % 26));
                    // Each expected line is the id, '|', the fill letter and the length, such as
                    // 27|b1000, since 27 % 26 is 1.
                    expected.append(id).append('|').append(s[0]).append("1000\n");
                    // A true result means the buffer is full and the test sends at once; the final
                    // comparison checks that every id still arrives exactly once.
                    if (bulk.writeBuffer(row(id, new String(s)))) {
                        full++;
                        bulk.sendData();        // the rows before, this one is held back for the next batch
                    }
                    if (id == 99) {
                        bulk.sendData();        // a batch that did not fill, then more rows on the same object
                    }
                }
                // Sends what is left after id 102; without this call the last rows would be
                // missing from the table.
                bulk.sendData();
                // Three full batches come from 103 rows of 1000 characters; a change to how much
                // one batch holds changes this count.
                assertEquals(3, full);
                assertEquals(expected.toString(), rows(conn, "bulk_many", "id", "left(s,1)||length(s)"));
            } finally {
                conn.rollback();
                st.executeUpdate("drop table if exists bulk_many");
                conn.commit();
            }
        }
    }

    @Test
    void bulk_errors() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            conn.setAutoCommit(false);
            // The table does not exist, yet writeBuffer does not fail; the error comes only from
            // sendData, as a negative code.
            DmdbBulkInsert bulk = new DmdbBulkInsert("bulk_no_such_table", 1, new int[]{Types.INTEGER}, conn);
            bulk.writeBuffer(row(1));
            assertTrue(code(bulk::sendData) < 0);

            st.executeUpdate("create table bulk_err (id int, a int)");
            try {
                DmdbBulkInsert other = new DmdbBulkInsert("bulk_err", 2, new int[]{Types.INTEGER, Types.ARRAY}, conn);
                // An int[] for a Types.ARRAY column cannot be encoded, so writeBuffer fails with
                // 6006.
                assertEquals(6006, code(() -> other.writeBuffer(row(1, new int[]{1}))));
                bulk = new DmdbBulkInsert("bulk_err", 2, new int[]{Types.INTEGER, Types.ARRAY}, conn);
                // a NULL of any type needs no encoding; the session goes on after the failures
                assertFalse(bulk.writeBuffer(row(5, null)));
                bulk.sendData();
                // Only row 5 reaches the table, with a NULL in column a.
                assertEquals("5|~\n", rows(conn, "bulk_err", "id", "a"));
            } finally {
                conn.rollback();
                st.executeUpdate("drop table if exists bulk_err");
                conn.commit();
            }
        }
    }
}
