package dmdb.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;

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
}
