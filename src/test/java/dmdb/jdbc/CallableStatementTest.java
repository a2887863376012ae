/*
 * Checks DmdbCallableStatement against server-side routines. It covers parameters set and read by
 * index and by name, OUT values registered with a type and scale, a function's return value
 * through {? = call}, and rows returned by a routine. It also covers each typed getter, including
 * the driver's own TIME and interval getters, and the error codes for misuse. The routines are
 * created once before all tests and dropped after them; each test opens its own connection and
 * statement.
 */
package dmdb.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dmdb.sql.DmdbIntervalDT;
import dmdb.sql.DmdbIntervalYM;

/** Callable statements against PostgreSQL procedures and functions. */
class CallableStatementTest extends ServerTestBase {

    @BeforeAll
    static void createRoutines() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // cs_p multiplies b by a and sets c to 'x' followed by a; c is NULL when a is 0,
            // because the case has no else branch.
            st.execute("create or replace procedure cs_p(a int, inout b numeric, out c varchar) language plpgsql"
                    + " as $$ begin b := b * a; c := case when a <> 0 then 'x' || a end; end $$");
            st.execute("create or replace function cs_f(x int) returns int language sql as 'select x * 2'");
            // The body is a single-quoted string, so the literal r is written ''r''; cs_rows(3)
            // gives the rows (1, r1), (2, r2) and (3, r3).
            st.execute("create or replace function cs_rows(n int) returns table(k int, v varchar) language sql"
                    + " as 'select g, ''r'' || g from generate_series(1, n) g'");
            // Sets fixed values for 15 OUT parameters, one per getter under test; lb is 9000
            // bytes, since the 18000 hex digits of repeat('ab', 9000) decode two to a byte.
            st.execute("create or replace procedure cs_types(out i int, out l bigint, out s smallint, out t tinyint,"
                    + " out b boolean, out f real, out d double precision, out n numeric, out v varchar,"
                    + " out dt date, out tm time, out ts timestamp, out lb longvarbinary,"
                    + " out ym interval, out ds interval) language plpgsql as $$ begin i := 123456;"
                    + " l := 1234567890123456789; s := -12; t := 7; b := true; f := 1.5; d := 2.25; n := 3000000000.755;"
                    + " v := '9876543210.5'; dt := '2024-02-29'; tm := '10:20:30'; ts := '2024-02-29 10:20:30.5';"
                    + " lb := decode(repeat('ab', 9000), 'hex'); ym := '3 years 4 months'; ds := '1 day 02:03:04.5'; end $$");
        }
    }

    @AfterAll
    static void dropRoutines() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            for (String r : new String[] {"procedure cs_p", "function cs_f", "function cs_rows",
                    "procedure cs_types"}) {
                st.execute("drop " + r);
            }
        }
    }

    @Test
    void inOutAndInOutByIndexAndAgain() throws Exception {
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{call cs_p(?, ?, ?)}")) {
            cs.setInt(1, 3);
            cs.setBigDecimal(2, new BigDecimal("1.5"));
            // Registered at scale 2, so 3 * 1.5 = 4.5 reads back as 4.50.
            cs.registerOutParameter(2, Types.NUMERIC, 2);
            cs.registerOutParameter(3, Types.VARCHAR);
            assertFalse(cs.execute());
            assertEquals(new BigDecimal("4.50"), cs.getBigDecimal(2));
            assertEquals("x3", cs.getString(3));
            assertEquals(3, cs.getInt(1));   // an IN parameter reads its own value

            // a second run gives new values; a NULL OUT value reads as null / 0 with wasNull
            cs.setInt(1, 0);
            // Parameter 2 still holds 1.5 from the first run, so b becomes 1.5 * 0, read as 0.00;
            // c is NULL because a is 0.
            cs.execute();
            assertEquals(new BigDecimal("0.00"), cs.getBigDecimal(2));
            assertFalse(cs.wasNull());
            assertNull(cs.getString(3));
            assertTrue(cs.wasNull());
            // getInt of a NULL gives 0, so only wasNull tells it apart from a real zero.
            assertEquals(0, cs.getInt(3));
            assertTrue(cs.wasNull());
            assertNull(cs.getObject(3));
        }
    }

    @Test
    void byName() throws Exception {
        // Plain call syntax without braces works too; names match in any case, as "B", "b" and "C"
        // show.
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("call cs_p(?, ?, ?)")) {
            cs.setInt("a", 2);
            cs.setBigDecimal("B", new BigDecimal("2.25"));
            cs.registerOutParameter("b", Types.NUMERIC, 3);
            cs.registerOutParameter("c", Types.VARCHAR);
            cs.executeUpdate();
            // 2.25 * 2 = 4.5, read at the registered scale 3.
            assertEquals(new BigDecimal("4.500"), cs.getBigDecimal("b"));
            assertEquals("x2", cs.getString("c"));
            assertEquals("x2", cs.getObject("C"));
        }
    }

    @Test
    void functionResult() throws Exception {
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{? = call cs_f(?)}")) {
            // Index 1 is the return value, so the function's only argument is index 2; 21 * 2 =
            // 42.
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 21);
            cs.execute();
            assertEquals(42, cs.getInt(1));
        }
    }

    @Test
    void procedureResultSet() throws Exception {
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{call cs_rows(?)}")) {
            cs.setInt(1, 3);
            // execute returns true because the call produced rows rather than an update count.
            assertTrue(cs.execute());
            ResultSet rs = cs.getResultSet();
            for (int n = 1; n <= 3; n++) {
                assertTrue(rs.next());
                assertEquals(n, rs.getInt(1));
                assertEquals("r" + n, rs.getString("v"));
            }
            assertFalse(rs.next());
            cs.setInt(1, 5);
            // The same statement runs again with n = 5, this time through executeQuery.
            rs = cs.executeQuery();
            int n = 0;
            while (rs.next()) {
                n++;
            }
            assertEquals(5, n);
        }
    }

    @Test
    void everyGetter() throws Exception {
        // The cast gives access to getTIME, getINTERVALYM and getINTERVALDT. Only four of the 15
        // parameters are registered, and the typed getters read the others too. getObject is used
        // only on registered ones, since errorPaths shows it fails with 6048 otherwise.
        try (Connection c = connect(); DmdbCallableStatement cs = (DmdbCallableStatement) c.prepareCall(
                "{call cs_types(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}")) {
            cs.registerOutParameter(1, Types.INTEGER);
            cs.registerOutParameter(5, Types.BOOLEAN);
            cs.registerOutParameter(8, Types.NUMERIC, 2);
            cs.registerOutParameter("dt", Types.DATE);
            cs.execute();
            assertEquals(123456, cs.getInt(1));
            assertEquals(Integer.valueOf(123456), cs.getObject("i"));
            assertEquals("123456", cs.getString(1));
            assertEquals(1234567890123456789L, cs.getLong("l"));
            assertEquals(new BigDecimal("1234567890123456789"), cs.getBigDecimal("l"));
            assertEquals(-12, cs.getShort(3));
            assertEquals(7, cs.getByte(4));
            assertTrue(cs.getBoolean(5));
            assertEquals(Boolean.TRUE, cs.getObject(5));
            assertEquals(1.5f, cs.getFloat(6));
            assertEquals(1.5, cs.getDouble(6));
            assertEquals(2.25, cs.getDouble("d"));
            // a DECIMAL beyond int range through the numeric getters
            assertEquals(new BigDecimal("3000000000.76"), cs.getBigDecimal(8));
            assertEquals(new BigDecimal("3000000000.76"), cs.getObject(8));
            assertEquals(3000000000L, cs.getLong(8));
            assertEquals(3000000000.76, cs.getDouble(8));   // at the registered scale
            assertEquals(3.0e9f, cs.getFloat(8));
            // text parsed as a number
            assertEquals(9876543210L, cs.getLong(9));
            assertEquals(9876543210.5, cs.getDouble(9));
            assertEquals(9.8765432e9f, cs.getFloat(9));
            assertEquals(Date.valueOf("2024-02-29"), cs.getDate(10));
            assertEquals(Date.valueOf("2024-02-29"), cs.getObject(10));
            assertEquals(Time.valueOf("10:20:30"), cs.getTime("tm"));
            assertEquals("10:20:30", cs.getTIME(11).getTime().toString());
            assertEquals(Timestamp.valueOf("2024-02-29 10:20:30.5"), cs.getTimestamp(12));
            DmdbIntervalYM ym = cs.getINTERVALYM("ym");
            assertEquals(3, ym.getYear());
            assertEquals(4, ym.getMonth());
            // '1 day 02:03:04.5' splits into day 1, hour 2, second 4 and 500000 for the half
            // second, a count of microseconds.
            DmdbIntervalDT ds = cs.getINTERVALDT(15);
            assertEquals(1, ds.getDay());
            assertEquals(2, ds.getHour());
            assertEquals(4, ds.getSecond());
            assertEquals(500000, ds.getNano());

            // a LOB that comes by locator is cut to the maximum field size after it is read
            cs.setMaxFieldSize(100);
            assertEquals(100, cs.getBytes(13).length);
        }
    }

    @Test
    void errorPaths() throws Exception {
        try (Connection c = connect(); CallableStatement cs = c.prepareCall("{call cs_p(?, ?, ?)}")) {
            assertEquals(6045, code(() -> cs.getString(3)));   // OUT value read before execution
            // Fails with 6010 for index 4 of a three-parameter call, 6050 for an unknown name and
            // 6049 for a negative scale.
            assertEquals(6010, code(() -> cs.registerOutParameter(4, Types.INTEGER)));
            assertEquals(6050, code(() -> cs.registerOutParameter("nope", Types.INTEGER)));
            assertEquals(6049, code(() -> cs.registerOutParameter(2, Types.NUMERIC, -1)));
            cs.setInt(1, 1);
            // Parameter 2 is set but not registered here, and execute still succeeds.
            cs.setInt(2, 5);
            cs.execute();
            assertEquals(6048, code(() -> cs.getObject(3)));   // no type registered
        }
    }
}
