/*
 * Tests result sets against the server: forward-only reading of more rows than one reply carries,
 * scrollable navigation over the same rows, getters and metadata for many column types, updatable
 * sets, and positioned update and delete through named cursors. BIG gives 3000 rows of a counter
 * and a 200-character string, so reads cross fetch boundaries. table, imported from StatementTest,
 * builds the tables for the last two tests; the checks show rows with ids from 1 and v values such
 * as v1 and v4.
 */
package dmdb.jdbc;

import static dmdb.jdbc.StatementTest.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ResultSetTest extends ServerTestBase {

    /**
     * 3000 rows of about 200 characters each, enough to span many fetches.
     */
    static final String BIG = "select g, repeat('x', 200) from generate_series(1, 3000) g";

    @Test
    void forwardOnlyReading() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // more rows than the execute reply and one fetch carry
            final ResultSet rs = st.executeQuery(BIG);
            int n = 0;
            while (rs.next()) {
                assertEquals(++n, rs.getInt(1));
                assertEquals(200, rs.getString(2).length());
            }
            assertEquals(3000, n);
            // A forward-only set rejects both moving back and asking for reverse fetching with
            // 6030.
            assertEquals(6030, code(rs::previous));
            assertEquals(6030, code(() -> rs.setFetchDirection(ResultSet.FETCH_REVERSE)));
            rs.close();
            // After close, next fails with 6035.
            assertEquals(6035, code(rs::next));
            // setMaxRows caps the same 3000-row query at 150 rows.
            st.setMaxRows(150);
            ResultSet limited = st.executeQuery(BIG);
            for (n = 0; limited.next(); n++) {
                assertEquals(n + 1, limited.getInt(1));
            }
            assertEquals(150, n);
        }
    }

    @Test
    void scrollInsensitiveNavigation() throws Exception {
        try (Connection c = connect();
             Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            ResultSet rs = st.executeQuery(BIG);
            assertTrue(rs.isBeforeFirst());
            // Before the first row there is no current row, so getters fail with 6020.
            assertEquals(6020, code(() -> rs.getInt(1)));
            assertTrue(rs.last() && rs.isLast());
            assertEquals(3000, rs.getRow());
            // absolute(2500) then previous lands on row 2499.
            assertTrue(rs.absolute(2500) && rs.previous());
            assertEquals(2499, rs.getInt(1));
            // 2499 - 2400 = 99.
            assertTrue(rs.relative(-2400));
            assertEquals(99, rs.getInt(1));
            assertTrue(rs.first() && rs.isFirst());
            assertEquals(1, rs.getInt(1));
            assertFalse(rs.previous());
            // previous from the first row moves before it, where getRow is 0.
            assertEquals(0, rs.getRow());
            // 4000 rows on from row 1 passes row 3000, so the cursor ends after the last row,
            // where getRow is also 0.
            assertFalse(rs.relative(4000));
            assertTrue(rs.isAfterLast());
            assertEquals(0, rs.getRow());
            rs.afterLast();
            assertTrue(rs.previous());
            assertEquals(3000, rs.getInt(1));
            // absolute(0) moves before the first row and returns false.
            assertFalse(rs.absolute(0));
            // the cache filled backwards from the row asked for
            st.setFetchDirection(ResultSet.FETCH_REVERSE);
            ResultSet back = st.executeQuery(BIG);
            back.afterLast();
            int expected = 3000;
            while (back.previous()) {
                assertEquals(expected--, back.getInt(1));
            }
            // The loop reads 3000 down to 1, ending with expected at 0, so every row came back in
            // reverse order.
            assertEquals(0, expected);
        }
    }

    @Test
    void gettersAndMetaData() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.executeUpdate("drop table if exists st_types");
            st.executeUpdate("create table st_types (i int not null, s smallint, b bigint, t tinyint, n numeric(10,2),"
                    + " r real, d double precision, c char(4), v varchar(20), dt date, tm time, ts timestamp,"
                    + " bo boolean, by bytea, tx text)");
            st.executeUpdate("insert into st_types values (7, -3, 1234567890123, 5, 12.5, 1.5, 2.25, 'ab', 'xyz',"
                    + " '2020-02-29', '13:14:15', '2020-02-29 13:14:15.5', true, '\\x0102ff', 'long text')");
            st.executeUpdate("insert into st_types (i) values (8)");
            // the Calendar getters read back what the Calendar setters wrote
            Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            Timestamp ts = Timestamp.valueOf("2024-03-11 20:30:40.123");
            try (PreparedStatement ps = c.prepareStatement("update st_types set tm = ?, ts = ? where i = 8")) {
                // The time and timestamp are written through the Tokyo calendar, so reading with
                // the same calendar must give the same instant.
                ps.setTime(1, new Time(ts.getTime()), tokyo);
                ps.setTimestamp(2, ts, tokyo);
                ps.executeUpdate();
            }
            ResultSet rs = st.executeQuery("select i as label, s, b, t, n, r, d, c, v, dt, tm, ts, bo, by, tx"
                    + " from st_types order by i");
            assertTrue(rs.next());
            // The label lookup ignores case, so "LABEL" finds the alias label.
            assertEquals(7, rs.getInt("LABEL"));
            assertEquals("long text", rs.getString("tx"));
            assertFalse(rs.wasNull());
            // char(4) pads 'ab' to "ab  ", numeric(10,2) gives 12.50, real gives a Float and
            // bigint a Long.
            Object[] objects = {7, -3, 1234567890123L, 5, new BigDecimal("12.50"), 1.5f, 2.25, "ab  ", "xyz",
                    Date.valueOf("2020-02-29"), Time.valueOf("13:14:15"), Timestamp.valueOf("2020-02-29 13:14:15.5"), true};
            for (int i = 0; i < objects.length; i++) {
                assertEquals(objects[i], rs.getObject(i + 1));
            }
            assertEquals(6032, code(() -> rs.getInt("nope")));
            assertEquals(6032, code(() -> rs.getInt(16)));
            assertEquals(6012, code(() -> rs.getInt(9)));

            assertTrue(rs.next());
            // Row 8 was inserted with only i, so the other columns are null apart from tm and ts,
            // set by the update.
            assertNull(rs.getObject(15));
            assertTrue(rs.wasNull());
            // NULL reads as 0 through getInt and false through getBoolean.
            assertEquals(0, rs.getInt(2));
            assertFalse(rs.getBoolean(13));
            assertEquals(ts, rs.getTimestamp(12, tokyo));
            // Strings are compared because Time.toString shows only hh:mm:ss, while the Time built
            // from ts still carries its date.
            assertEquals(new Time(ts.getTime()).toString(), rs.getTime(11, tokyo).toString());
            assertEquals(8, rs.getInt(1));
            // A non-null read resets wasNull.
            assertFalse(rs.wasNull());

            ResultSetMetaData md = rs.getMetaData();
            assertEquals(15, md.getColumnCount());
            assertEquals("label", md.getColumnLabel(1));
            int[] types = {Types.INTEGER, Types.SMALLINT, Types.BIGINT, Types.TINYINT, Types.NUMERIC, Types.REAL,
                    Types.DOUBLE, Types.CHAR, Types.VARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP};
            for (int i = 0; i < types.length; i++) {
                assertEquals(types[i], md.getColumnType(i + 1), md.getColumnName(i + 1));
            }
            assertEquals(10, md.getPrecision(5));
            assertEquals(2, md.getScale(5));
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
            // The table, schema and catalog of a column come from its source table, even through
            // the alias.
            assertEquals("st_types", md.getTableName(1));
            assertEquals("public", md.getSchemaName(1));
            assertEquals(DATABASE, md.getCatalogName(1));
            st.executeUpdate("drop table st_types");
        }
    }

    @Test
    void updatableResultSet() throws Exception {
        try (Connection c = connect();
             Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
             Statement check = c.createStatement()) {
            table(check, "st_upd", 4);
            ResultSet rs = st.executeQuery("select id, v from st_upd order by id");
            // A cursor not named by the caller gets a name beginning DM_CURSOR_.
            assertTrue(rs.getCursorName().startsWith("DM_CURSOR_"));
            assertTrue(rs.next());
            rs.updateString("v", "one");
            // The key itself changes to 10, so this row sorts last in the check below.
            rs.updateInt(1, 10);
            rs.updateRow();
            assertTrue(rs.absolute(3));
            rs.deleteRow();
            // After the delete of row 3, previous lands on row 2.
            assertTrue(rs.previous());
            rs.updateString(2, "never");
            // cancelRowUpdates discards "never", so the following updateRow writes nothing new;
            // updateNull then sets row 2's v to null.
            rs.cancelRowUpdates();
            rs.updateRow();
            rs.updateNull(2);
            rs.updateRow();
            assertEquals("2:null,4:v4,10:one", column(check, "select id || ':' || coalesce(v, 'null') from st_upd order by id"));

            // Inserting and refreshing rows are not supported and fail with 6030.
            assertEquals(6030, code(rs::insertRow));
            assertEquals(6030, code(rs::refreshRow));
            ResultSet ro = check.executeQuery("select id from st_upd");
            assertTrue(ro.next());
            // A read-only set rejects updates with 6030.
            assertEquals(6030, code(() -> ro.updateInt(1, 5)));
            check.executeUpdate("drop table st_upd");
        }
    }

    @Test
    void cursorPositionedStatements() throws Exception {
        try (Connection c = connect(); Statement cursor = c.createStatement(); Statement st = c.createStatement()) {
            table(st, "st_pos", 5);
            // The name given here is what "where current of st_cur" refers to below.
            cursor.setCursorName("st_cur");
            ResultSet rs = cursor.executeQuery("select id, v from st_pos order by id");
            assertEquals("st_cur", rs.getCursorName());
            // before the first row the cursor is on no row
            assertTrue(code(() -> st.executeUpdate("update st_pos set v = 'x' where current of st_cur")) < 0);
            rs.next();
            rs.next();
            // Two next calls leave the cursor on row 2, so that row gets 'two'.
            assertEquals(1, st.executeUpdate("update st_pos set v = 'two' where current of st_cur"));
            // The positioned update leaves a warning on st with code 107.
            assertEquals(107, st.getWarnings().getErrorCode());
            rs.next();
            // Upper-case SQL is recognised too; this deletes row 3.
            assertEquals(1, st.executeUpdate("DELETE FROM st_pos WHERE CURRENT OF st_cur"));
            // The cursor moves on to row 4, which the query read before row 3 was deleted.
            rs.next();
            PreparedStatement ps = c.prepareStatement("update st_pos set v = ? where current of " + rs.getCursorName());
            // The quotes are part of the value, so the stored text is 'four' with its quotes.
            ps.setString(1, "'four'");
            assertEquals(1, ps.executeUpdate());
            ps.close();
            // the updated row is reached again
            assertEquals(1, st.executeUpdate("update st_pos set v = v || '!' where current of st_cur"));
            assertEquals("v1,two,'four'!,v5", column(st, "select v from st_pos order by id"));
            // a cursor closed by a commit is on no row
            c.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
            c.setAutoCommit(false);
            // The cursor is opened again on row 1 inside a transaction.
            cursor.executeQuery("select id, v from st_pos order by id").next();
            c.commit();
            // The commit closed the cursor under CLOSE_CURSORS_AT_COMMIT, so the positioned update
            // fails and the values stay as before.
            assertTrue(code(() -> st.executeUpdate("update st_pos set v = 'x' where current of st_cur")) < 0);
            assertEquals("v1,two,'four'!,v5", column(st, "select v from st_pos order by id"));
            st.executeUpdate("drop table st_pos");
        }
    }
}
