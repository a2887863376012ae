/*
 * Tests prepared statements against the server: every setter's value reads back unchanged, long
 * binary and character data arrives whole when sent in pieces, metadata is available before
 * execution, the driver's own time and interval types round-trip through setters and updatable
 * result sets, strings convert to column types, and batches report per-entry counts. exec runs
 * several statements on one Statement; cached opens a connection whose URL options turn on the
 * statement cache the last test watches. Each test drops and recreates its own table first, so a
 * table left by a failed run does no harm, and drops it again at the end.
 */
package dmdb.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import dmdb.sql.DmdbIntervalDT;
import dmdb.sql.DmdbIntervalYM;
import dmdb.sql.DmdbTime;

class PreparedStatementTest extends ServerTestBase {

    /**
     * The strings run in order on one Statement, and the first failure stops the rest; the
     * Statement is closed either way.
     */
    private static void exec(Connection conn, String... sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String s : sql) {
                st.executeUpdate(s);
            }
        }
    }

    private static Connection cached() throws Exception {
        // The two URL options enable the prepared-statement cache that sharedHandleStatementCache
        // depends on.
        return DriverManager.getConnection(url() + "?maxCachedPstmtSize=100&maxCachedPstmtLogicalClose=1000", USER, PASSWORD);
    }

    @Test
    void everySetterRoundTrips() throws Exception {
        try (Connection conn = connect()) {
            exec(conn, "drop table if exists ps_types",
                    "create table ps_types (id int, b boolean, t tinyint, s smallint, i int, l bigint, f real,"
                    + " d double precision, n numeric(20,5), v varchar(50), y bytea, dt date, tm time, ts timestamp)");
            PreparedStatement ps = conn.prepareStatement(
                    "insert into ps_types values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            ps.setInt(1, 1);
            ps.setBoolean(2, true);
            ps.setByte(3, (byte) -7);
            ps.setShort(4, (short) -300);
            ps.setInt(5, 123456789);
            ps.setLong(6, -9876543210L);
            ps.setFloat(7, 1.5f);
            ps.setDouble(8, -2.25e10);
            ps.setBigDecimal(9, new BigDecimal("-12345.06780"));
            // Non-ASCII letters check that the string encoding holds both ways.
            ps.setString(10, "Grüße, 世界");
            ps.setBytes(11, new byte[]{0, 1, -2, 127});
            ps.setDate(12, Date.valueOf("2024-02-29"));
            ps.setTime(13, Time.valueOf("13:14:15"));
            // Six fractional digits check that microseconds survive the round trip.
            ps.setTimestamp(14, Timestamp.valueOf("2023-12-31 23:59:58.123456"));
            assertEquals(1, ps.executeUpdate());
            // re-executed with new values: NULLs, setObject with and without a target type
            ps.setInt(1, 2);
            for (int k = 2; k <= 14; k++) {
                // Types.OTHER serves as the null type for every column kind in the table.
                ps.setNull(k, Types.OTHER);
            }
            // The driver turns "42" into an integer because the target type is INTEGER; it reads
            // back as 42.
            ps.setObject(5, "42", Types.INTEGER);
            // -4.2E+3 reads back as -4200.00000 because the column's scale of 5 pads it.
            ps.setObject(9, new BigDecimal("-4.2E+3"));
            // 17 is sent as text and reads back as "17".
            ps.setObject(10, 17, Types.VARCHAR);
            ps.setObject(14, Timestamp.valueOf("2000-01-01 00:00:00.5"));
            assertEquals(1, ps.executeUpdate());
            ps.close();

            ps = conn.prepareStatement("select * from ps_types where id = ?");
            ps.setInt(1, 1);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertTrue(rs.getBoolean(2));
            assertEquals(-7, rs.getByte(3));
            assertEquals(-300, rs.getShort(4));
            assertEquals(123456789, rs.getInt(5));
            assertEquals(-9876543210L, rs.getLong(6));
            assertEquals(1.5f, rs.getFloat(7));
            assertEquals(-2.25e10, rs.getDouble(8));
            assertEquals(new BigDecimal("-12345.06780"), rs.getBigDecimal(9));
            assertEquals("Grüße, 世界", rs.getString(10));
            assertArrayEquals(new byte[]{0, 1, -2, 127}, rs.getBytes(11));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate(12));
            assertEquals(Time.valueOf("13:14:15"), rs.getTime(13));
            assertEquals(Timestamp.valueOf("2023-12-31 23:59:58.123456"), rs.getTimestamp(14));
            assertFalse(rs.next());

            ps.setInt(1, 2);
            // execute returns true because the select produces a result set.
            assertTrue(ps.execute());
            rs = ps.getResultSet();
            assertTrue(rs.next());
            // getObject gives null for the NULL bound through setNull.
            assertNull(rs.getObject(2));
            assertNull(rs.getBytes(11));
            assertEquals(42, rs.getInt(5));
            assertEquals(new BigDecimal("-4200.00000"), rs.getBigDecimal(9));
            assertEquals("17", rs.getString(10));
            assertEquals(Timestamp.valueOf("2000-01-01 00:00:00.5"), rs.getTimestamp(14));
            ps.close();
            exec(conn, "drop table ps_types");
        }
    }

    @Test
    void longDataInChunks() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each pass adds three characters, so the loop stops at the first length of 70000 or more.
        for (int k = 0; sb.length() < 70000; k++) {
            sb.append("世界").append(k % 10);   // more than two UTF-8 bytes a character
        }
        sb.insert(16159, "😀");   // a pair across the border of the reader's chunks of 16160
        String text = sb.toString();
        // Each non-digit becomes 'a'. The emoji's two chars become two 'a's, so ascii.length
        // equals text.length().
        byte[] ascii = text.replaceAll("[^0-9]", "a").getBytes("US-ASCII");
        byte[] bytes = new byte[70001];
        for (int k = 0; k < bytes.length; k++) {
            // The cast keeps the low 8 bits, so values wrap: k = 9 gives 279, stored as 23, and
            // every byte value occurs.
            bytes[k] = (byte) (k * 31);
        }
        try (Connection conn = connect()) {
            exec(conn, "drop table if exists ps_lob", "create table ps_lob (id int, b blob, c clob)");
            PreparedStatement ps = conn.prepareStatement("insert into ps_lob values (?, ?, ?)");
            ps.setInt(1, 1);
            ps.setBinaryStream(2, new ByteArrayInputStream(bytes), bytes.length);
            // The length is counted in chars, so the emoji counts as two.
            ps.setCharacterStream(3, new StringReader(text), text.length());
            assertEquals(1, ps.executeUpdate());
            ps.setInt(1, 2);
            ps.setBytes(2, bytes);
            ps.setAsciiStream(3, new ByteArrayInputStream(ascii), ascii.length);
            assertEquals(1, ps.executeUpdate());
            ps.setInt(1, 3);
            // a stream whose reads stop at the end of each part
            ps.setBinaryStream(2, new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 35000),
                    new ByteArrayInputStream(bytes, 35000, 35001)), bytes.length);
            ps.setString(3, text);
            assertEquals(1, ps.executeUpdate());
            ps.close();
            // Ordering by id lines the rows up with the three inserts.
            ResultSet rs = conn.createStatement().executeQuery("select b, c from ps_lob order by id");
            assertTrue(rs.next());
            assertArrayEquals(bytes, rs.getBytes(1));
            assertEquals(text, rs.getString(2));
            assertTrue(rs.next());
            assertArrayEquals(bytes, rs.getBytes(1));
            assertEquals(new String(ascii, "US-ASCII"), rs.getString(2));
            assertTrue(rs.next());
            assertArrayEquals(bytes, rs.getBytes(1));
            assertEquals(text, rs.getString(2));
            rs.close();
            exec(conn, "drop table ps_lob");
        }
    }

    @Test
    void metaDataBeforeExecution() throws Exception {
        try (Connection conn = connect()) {
            exec(conn, "drop table if exists ps_meta", "create table ps_meta (id int not null, n numeric(10,2), v varchar(20), d double precision)");
            PreparedStatement ps = conn.prepareStatement("select id, n, v from ps_meta where id = ?");
            // Before any execution and with the parameter unbound, the select's three columns are
            // already described.
            ResultSetMetaData md = ps.getMetaData();
            assertEquals(3, md.getColumnCount());
            assertEquals("id", md.getColumnName(1).toLowerCase());
            ps.close();
            ps = conn.prepareStatement("insert into ps_meta values (?, ?, ?, ?)");
            // An insert returns no columns, so there is no result metadata.
            assertNull(ps.getMetaData());
            ParameterMetaData pmd = ps.getParameterMetaData();
            assertEquals(4, pmd.getParameterCount());
            // Parameter types come from the target columns, position for position, though no value
            // is bound.
            assertEquals(Types.INTEGER, pmd.getParameterType(1));
            assertEquals("INT", pmd.getParameterTypeName(1));
            assertEquals(10, pmd.getPrecision(1));
            assertEquals(53, pmd.getPrecision(4));
            assertEquals(ParameterMetaData.parameterModeIn, pmd.getParameterMode(1));
            // id is declared not null, yet its parameter is reported nullable; parameter
            // nullability does not follow the column constraint.
            assertEquals(ParameterMetaData.parameterNullable, pmd.isNullable(1));
            ps.close();
            exec(conn, "drop table ps_meta");
        }
    }

    @Test
    void driverTimeAndIntervalTypes() throws Exception {
        try (Connection conn = connect()) {
            exec(conn, "drop table if exists ps_iv",
                    "create table ps_iv (id int, t time, ym interval year to month, dt interval day to second)");
            // The cast is needed for setTIME and the interval setters, which only the driver's
            // class has.
            DmdbPreparedStatement ps = (DmdbPreparedStatement) conn.prepareStatement("insert into ps_iv values (?, ?, ?, ?)");
            ps.setInt(1, 1);
            ps.setTIME(2, new DmdbTime("10:20:30.000249"));
            ps.setINTERVALYM(3, new DmdbIntervalYM("INTERVAL '-2-3' YEAR TO MONTH"));
            ps.setINTERVALDT(4, new DmdbIntervalDT("INTERVAL '2 03:04:05.000249' DAY TO SECOND"));
            assertEquals(1, ps.executeUpdate());
            ps.close();
            // The set must be updatable for the updateTIME and interval updaters below.
            Statement st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            DmdbResultSet rs = (DmdbResultSet) st.executeQuery("select t, ym, dt from ps_iv");
            assertTrue(rs.next());
            assertEquals("10:20:30.000249", rs.getTIME(1).toString());
            assertEquals("INTERVAL '-2-3' YEAR TO MONTH", rs.getINTERVALYM(2).toString());
            // toString drops leading zeros: '03:04:05' comes back as 3:4:5.
            assertEquals("INTERVAL '2 3:4:5.000249' DAY TO SECOND", rs.getINTERVALDT(3).toString());
            // The server's own text form of the same value, for comparison.
            assertEquals("-2 years -3 mons", column(conn, "select ym::varchar from ps_iv"));
            rs.updateTIME(1, new DmdbTime("01:02:03.5"));
            rs.updateINTERVALYM(2, new DmdbIntervalYM("INTERVAL '11' MONTH"));
            rs.updateINTERVALDT(3, new DmdbIntervalDT("INTERVAL '4.05' SECOND"));
            rs.updateRow();
            rs.close();
            rs = (DmdbResultSet) st.executeQuery("select t, ym, dt from ps_iv");
            assertTrue(rs.next());
            // toString pads the fraction to six digits and drops leading zeros: 01:02:03.5 becomes
            // 1:2:3.500000.
            assertEquals("1:2:3.500000", rs.getTIME(1).toString());
            // A month-only interval reads back in year-to-month form as 0-11.
            assertEquals("INTERVAL '0-11' YEAR TO MONTH", rs.getINTERVALYM(2).toString());
            // A seconds-only interval reads back as 0 days 0:0:4.050000.
            assertEquals("INTERVAL '0 0:0:4.050000' DAY TO SECOND", rs.getINTERVALDT(3).toString());
            st.close();
            // -1154: the interval exceeds its leading precision (2 digits)
            assertEquals(-1154, code(() -> new DmdbIntervalYM("INTERVAL '100' YEAR")));
            exec(conn, "drop table ps_iv");
        }
    }

    @Test
    void valuesConvertedAndParameterErrors() throws Exception {
        try (Connection conn = connect()) {
            exec(conn, "drop table if exists ps_conv", "create table ps_conv (i int, n numeric(8,3), d date, ts timestamp)");
            PreparedStatement ps = conn.prepareStatement("insert into ps_conv values (?, ?, ?, ?)");
            // "true" goes into an int column and reads back as 1 in the final check.
            ps.setString(1, "true");
            ps.setString(2, "-0.125");
            // A date string given through setObject is accepted for a date column.
            ps.setObject(3, "2021-03-04");
            ps.setString(4, "2021-03-04 05:06:07.000123");
            assertEquals(1, ps.executeUpdate());
            // 7.9 into an int column reads back as 7.
            ps.setObject(1, 7.9);
            // Scale 2 reduces 2.71828 to 2.72, which the column's scale of 3 shows as 2.720.
            ps.setObject(2, new BigDecimal("2.71828"), Types.NUMERIC, 2);
            // One hour after the epoch; the date column keeps only the day, 1970-01-01.
            ps.setObject(3, new Timestamp(Date.valueOf("1970-01-01").getTime() + 3600000));
            ps.setTimestamp(4, Timestamp.valueOf("1999-12-31 23:59:59"));
            assertEquals(1, ps.executeUpdate());
            // 6012: text that is no number; 6013: text that is no date; 6010: no such parameter
            assertEquals(6012, code(() -> ps.setString(1, "abc")));
            assertEquals(6013, code(() -> ps.setString(3, "03/04/2021")));
            assertEquals(6010, code(() -> ps.setInt(5, 1)));
            // 6044: a parameter is not bound after clearParameters
            ps.clearParameters();
            ps.setInt(1, 1);
            // Only parameter 1 is bound after clearParameters, so execution fails with 6044.
            assertEquals(6044, code(ps::executeUpdate));
            ps.close();
            // Ordered by n, -0.125 comes before 2.720, so the first insert's row is listed first;
            // column joins the rows with commas.
            assertEquals("1 -0.125 2021-03-04 2021-03-04 05:06:07.000123,7 2.720 1970-01-01 1999-12-31 23:59:59",
                    column(conn, "select i || ' ' || n || ' ' || d || ' ' || ts from ps_conv order by n"));
            exec(conn, "drop table ps_conv");
        }
    }

    @Test
    void batchAndItsFailures() throws Exception {
        try (Connection conn = connect()) {
            exec(conn, "drop table if exists ps_bfail", "create table ps_bfail (id int primary key)");
            PreparedStatement ps = conn.prepareStatement("insert into ps_bfail values (?)");
            for (int id : new int[]{1, 2}) {
                ps.setInt(1, id);
                ps.addBatch();
            }
            // Each entry inserts one row.
            assertArrayEquals(new int[]{1, 1}, ps.executeBatch());
            for (int id : new int[]{3, 3, 4}) {
                ps.setInt(1, id);
                ps.addBatch();
            }
            // continueBatchOnError (default true): every entry runs, the failed one EXECUTE_FAILED
            BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
            // The second 3 breaks the primary key; 4 still runs, so its count is 1.
            assertArrayEquals(new int[]{1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
            // The failed batch was cleared, so running it again executes nothing.
            assertEquals(0, ps.executeBatch().length);
            ((dmdb.jdbc.driver.DmdbConnection) conn).setContinueBatchOnError(false);
            for (int id : new int[]{5, 3, 6}) {
                ps.setInt(1, id);
                ps.addBatch();
            }
            e = assertThrows(BatchUpdateException.class, ps::executeBatch);
            // Execution stops at the duplicate 3: only 5 was inserted, and 6 never ran.
            assertArrayEquals(new int[]{1}, e.getUpdateCounts());
            ps.close();
            // 6 is absent, which confirms the batch stopped at the failure.
            assertEquals("1,2,3,4,5", column(conn, "select id from ps_bfail order by id"));
            exec(conn, "drop table ps_bfail");
        }
    }

    @Test
    void sharedHandleStatementCache() throws Exception {
        try (Connection conn = cached()) {
            exec(conn, "drop table if exists ps_cache", "create table ps_cache (id int, v varchar(10))",
                    "insert into ps_cache values (1, 'a'), (2, 'b'), (3, 'c')");
            String cursor = null;   // DM_CURSOR_<handle>: statements one after another run on the one shared handle
            for (int k = 1; k <= 2; k++) {
                PreparedStatement ps = conn.prepareStatement("select v from ps_cache where id = ?");
                // With the cache on, prepareStatement returns the driver's static statement class.
                assertTrue(ps instanceof dmdb.jdbc.driver.DmdbStaticPreparedStatement);
                ps.setInt(1, k);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals(k == 1 ? "a" : "b", rs.getString(1));
                // The first pass compares the name with itself and stores it; the second pass must
                // match it, so both statements ran on one handle.
                assertEquals(cursor == null ? rs.getCursorName() : cursor, cursor = rs.getCursorName());
                ps.close();
            }
            // the shared handle is busy: a second statement takes a handle of its own
            PreparedStatement p1 = conn.prepareStatement("select v from ps_cache where id = ?");
            PreparedStatement p2 = conn.prepareStatement("select v from ps_cache where id > ? order by id");
            p1.setInt(1, 3);
            p2.setInt(1, 1);
            ResultSet r1 = p1.executeQuery();
            ResultSet r2 = p2.executeQuery();
            assertTrue(r1.next());
            assertTrue(r2.next());
            assertEquals("c", r1.getString(1));
            assertEquals("b", r2.getString(1));
            // Both sets are open at once, so their cursor names differ.
            assertFalse(r1.getCursorName().equals(r2.getCursorName()));
            p1.close();
            p2.close();
            // an updatable set of a statement on the shared handle updates its current row
            PreparedStatement p3 = conn.prepareStatement("select id, v from ps_cache order by id",
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            ResultSet rs = p3.executeQuery();
            assertTrue(rs.next());
            assertTrue(rs.next());
            // The cursor is on row 2, so "b" becomes "B".
            rs.updateString(2, "B");
            rs.updateRow();
            p3.close();
            assertEquals("a,B,c", column(conn, "select v from ps_cache order by id"));
            exec(conn, "drop table ps_cache");
        }
    }
}
