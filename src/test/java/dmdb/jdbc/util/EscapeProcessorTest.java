/*
 * Checks without a server that EscapeProcessor turns JDBC escape clauses into plain SQL. It covers
 * function, date, time and timestamp escapes, call forms, outer joins with nested escapes and LIKE
 * escape clauses, while braces inside single- or double-quoted text stay untouched.
 */
package dmdb.jdbc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class EscapeProcessorTest {

    @Test
    void escapesBecomePlainSqlAndQuotedTextStays() throws SQLException {
        EscapeProcessor p = new EscapeProcessor();
        assertEquals("SELECT UCASE(n) FROM t WHERE d = DATE '2020-01-02' AND t = TIME '10:11:12'"
                + " AND ts = TIMESTAMP '2020-01-02 10:11:12.5'",
                p.escapeSQL("SELECT {fn UCASE(n)} FROM t WHERE d = {d '2020-01-02'} AND t = {t '10:11:12'}"
                        + " AND ts = {ts '2020-01-02 10:11:12.5'}"));
        // Call escapes lose only their braces and keep the ? markers.
        assertEquals("call p(?, ?)", p.escapeSQL("{call p(?, ?)}"));
        assertEquals("? = call f(?)", p.escapeSQL("{? = call f(?)}"));
        // The fn escape nested inside oj is rewritten as well.
        assertEquals("SELECT * FROM a LEFT OUTER JOIN b ON a.x = ABS(b.x)",
                p.escapeSQL("SELECT * FROM {oj a LEFT OUTER JOIN b ON a.x = {fn ABS(b.x)}}"));
        assertEquals("SELECT n FROM t WHERE n LIKE 'a\\_%' ESCAPE '\\'",
                p.escapeSQL("SELECT n FROM t WHERE n LIKE 'a\\_%' {escape '\\'}"));
        // Braces inside quotes, including a doubled '' quote, are left alone, so the string comes
        // back unchanged.
        String quoted = "SELECT '{d ''x''}', \"{fn y}\" FROM t WHERE c = '}'";
        assertEquals(quoted, p.escapeSQL(quoted));

        // An unclosed brace and a stray closing brace both fail with 6036.
        assertEquals(6036, assertThrows(SQLException.class, () -> p.escapeSQL("SELECT {fn f(1) FROM t")).getErrorCode());
        assertEquals(6036, assertThrows(SQLException.class, () -> p.escapeSQL("SELECT f(1)} FROM t")).getErrorCode());
    }
}
