package dmdb.jdbc;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;

import dmdb.standin.StandInServer;

/**
 * Base of the tests that talk to a server: starts the stand-in server (stubs/) once per JVM in
 * this process on a free port. PostgreSQL must be running, as stubs/setup.sh leaves it.
 */
public abstract class ServerTestBase {
    public static final String USER = "SYSDBA";
    public static final String PASSWORD = "SYSDBA";
    /** The database the stand-in logs into, and a second one for switching catalogs. */
    public static final String DATABASE = "dmdb";
    public static final String OTHER_DATABASE = "dmdb2";

    private static StandInServer server;

    @BeforeAll
    static void startServer() throws IOException, ClassNotFoundException {
        port();
        Class.forName("dmdb.jdbc.driver.DmdbDriver");
    }

    protected static synchronized int port() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
        }
        return server.getPort();
    }

    /** jdbc:dmdb://localhost:PORT/dmdb */
    protected static String url() throws IOException {
        return url(DATABASE);
    }

    /** jdbc:dmdb://localhost:PORT/database (no database: "jdbc:dmdb://localhost:PORT/"). */
    protected static String url(String database) throws IOException {
        return "jdbc:dmdb://localhost:" + port() + "/" + (database == null ? "" : database);
    }

    protected static Connection connect() throws IOException, SQLException {
        return DriverManager.getConnection(url(), USER, PASSWORD);
    }

    /** The error code of the SQLException call throws. */
    protected static int code(Executable call) {
        return assertThrows(SQLException.class, call).getErrorCode();
    }

    /** The first column of every row, comma-separated. */
    protected static String column(Statement st, String sql) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
            }
        }
        return sb.toString();
    }

    protected static String column(Connection conn, String sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            return column(st, sql);
        }
    }
}
