package dmdb.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A stand-in for the database server, which cannot be had here. It speaks the driver's wire
 * protocol (as dmdb.jdbc.driver.DmdbCSI and dmdb.jdbc.dbaccess.DmMsg lay it out) and hands the SQL
 * to PostgreSQL, which does the real work; stubs/setup.sh installs and starts PostgreSQL and
 * creates what the stand-in uses. It serves tests and examples and is not part of the driver.
 *
 * Settings, as system properties (defaults for this machine):
 * dmdb.standin.port (12345; 0 = a free port), dmdb.standin.pgUrl
 * (jdbc:postgresql://127.0.0.1:5432/dmdb), dmdb.standin.pgUser / dmdb.standin.pgPassword
 * (dmdb / dmdb), dmdb.standin.user / dmdb.standin.password (the login it accepts, SYSDBA / SYSDBA),
 * dmdb.standin.verbose (true prints each error answered).
 */
public final class StandInServer {

    static final class Settings {
        final String pgUrl = System.getProperty("dmdb.standin.pgUrl", "jdbc:postgresql://127.0.0.1:5432/dmdb");
        final String pgUser = System.getProperty("dmdb.standin.pgUser", "dmdb");
        final String pgPassword = System.getProperty("dmdb.standin.pgPassword", "dmdb");
        final String user = System.getProperty("dmdb.standin.user", "SYSDBA");
        final String password = System.getProperty("dmdb.standin.password", "SYSDBA");
        final boolean verbose = Boolean.getBoolean("dmdb.standin.verbose");
    }

    private final ServerSocket server;
    private final Settings settings = new Settings();

    private StandInServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Starts a stand-in on the loopback address in this JVM, serving until the JVM ends or
     * {@link #stop()}, and returns it; port 0 takes a free port.
     */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        Thread t = new Thread(s::serve, "dmdb-standin-" + s.getPort());
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(new Session(settings, client), "dmdb-standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed() && settings.verbose) {
                    System.err.println("stand-in: " + e);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("dmdb.standin.port", 12345);
        StandInServer s = start(port);
        System.out.println("dmdb stand-in server on port " + s.getPort() + ", PostgreSQL at " + s.settings.pgUrl);
        Thread.currentThread().join();
    }
}
