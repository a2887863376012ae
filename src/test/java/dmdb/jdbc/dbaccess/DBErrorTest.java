/*
 * Checks the texts, SQL states and codes that DBError attaches to exceptions and warnings in both
 * lookup modes. freshDBError loads DBError in a new class loader whose parent skips the
 * application class path, so its static state starts empty. error and warning then call its static
 * methods through reflection. messagesByErrorCode also shows that constructing DBError again later
 * does not reload the bundle.
 */
package dmdb.jdbc.dbaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.sql.SQLWarning;

import org.junit.jupiter.api.Test;

/**
 * DBError and ErrorMessage keep the loaded bundle in static fields, fixed by the first message, so
 * each mode is shown with DBError loaded afresh in its own class loader.
 */
class DBErrorTest {

    /**
     * The prefix expected on every warning message in both modes.
     */
    private static final String WARN = "\u8b66\u544a: ";

    private static Class<?> freshDBError(boolean useSQLState) throws Exception {
        // The class-path root that DBError came from, so the fresh loader finds the same class
        // files.
        URL classes = DBError.class.getProtectionDomain().getCodeSource().getLocation();
        // Messages.properties sits in dmdb/jdbc/dbaccess, so going up three directories gives the
        // root that its package path starts from.
        URL resources = new URL(DBError.class.getResource("Messages.properties"), "../../../");
        ClassLoader cl = new URLClassLoader(new URL[] { classes, resources },
                ClassLoader.getSystemClassLoader().getParent());
        Class<?> c = Class.forName(DBError.class.getName(), true, cl);
        // The boolean constructor chooses between error-code lookup and SQL-state lookup.
        c.getConstructor(boolean.class).newInstance(useSQLState);
        return c;
    }

    private static SQLException error(Class<?> dbError, int code) throws Exception {
        try {
            dbError.getMethod("throwSqlException", int.class).invoke(null, code);
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever throwSqlException throws, so the cause is the SQLException
            // itself.
            return (SQLException) e.getCause();
        }
        // Reached only if throwSqlException returned normally.
        throw new AssertionError("no exception for " + code);
    }

    private static SQLWarning warning(Class<?> dbError, int code) throws Exception {
        // The first null is the absent receiver of the static method, and the second is the
        // warning to chain onto.
        return (SQLWarning) dbError.getMethod("addSqlWarning", SQLWarning.class, int.class).invoke(null, null, code);
    }

    private static void check(SQLException e, String message, String state, int code) {
        assertEquals(message, e.getMessage());
        assertEquals(state, e.getSQLState());
        assertEquals(code, e.getErrorCode());
    }

    @Test
    void messagesByErrorCode() throws Exception {
        Class<?> c = freshDBError(false);
        check(error(c, 6060), "Connection is closed", "08003", 6060);
        check(error(c, -2211), "String data, right truncation", "22001", -2211);
        // Code 37 is the fetch-direction warning that StatementTest triggers; its SQL state is
        // HY000.
        check(warning(c, 37), WARN + "Fetch direction not supported, FETCH_FORWARD used", "HY000", 37);

        // The bundle stays the one loaded first: switching to SQL-state keys now finds no text.
        c.getConstructor(boolean.class).newInstance(true);
        // Without a text, the message falls back to a form ending in the bracketed key.
        SQLException e = error(c, 6060);
        assertTrue(e.getMessage().endsWith("[DM_SQLSTATE_08003]"), e.getMessage());
    }

    @Test
    void messagesBySQLState() throws Exception {
        Class<?> c = freshDBError(true);
        // In SQL-state mode the same code 6060 takes the text of state 08003, which differs from
        // the error-code text.
        check(error(c, 6060), "Connection does not exist", "08003", 6060);
        check(error(c, -2211), "String data, right truncation", "22001", -2211);
        // The warning's state HY000 maps to the generic text, so its specific wording is lost in
        // this mode.
        check(warning(c, 37), WARN + "General error", "HY000", 37);
    }

    @Test
    void ioExceptionWithoutMessage() {
        // The end of the stream, as readPacket throws it, has no message.
        assertEquals(2, assertThrows(SQLException.class, () -> DBError.throwSqlException(new EOFException())).getErrorCode());
    }
}
