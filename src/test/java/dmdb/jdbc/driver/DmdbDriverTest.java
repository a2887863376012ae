/*
 * Checks without a server how the dmdb driver registers itself and which URLs it claims. It also
 * checks the codes it gives for a port that is not a number and for a port nothing answers on.
 */
package dmdb.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DmdbDriverTest {

    @BeforeAll
    static void loadDriver() throws Exception {
        // There is no META-INF/services entry, so the driver registers itself on loading.
        Class.forName("dmdb.jdbc.driver.DmdbDriver");
    }

    @Test
    void acceptsOwnUrlsAndRefusesOthers() throws Exception {
        // DriverManager picks the driver by the URL alone; no connection is made here.
        Driver driver = DriverManager.getDriver("jdbc:dmdb://localhost:12345/");
        assertInstanceOf(DmdbDriver.class, driver);
        assertTrue(driver.acceptsURL("jdbc:dmdb://localhost"));
        assertFalse(driver.acceptsURL("jdbc:postgresql://localhost/db"));
        // connect answers null for a foreign URL, which lets DriverManager try other drivers.
        assertNull(driver.connect("jdbc:postgresql://localhost/db", new Properties()));

        // A URL of ours with a port that is not a number: invalid argument value.
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:dmdb://localhost:port/", "SYSDBA", "SYSDBA"));
        assertEquals(6036, e.getErrorCode());
    }

    @Test
    void connectionToClosedPortFailsWith6001() throws Exception {
        int port;
        // Binding port 0 and closing the socket again gives a port that was just free, most likely
        // with nothing listening when the driver connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:dmdb://127.0.0.1:" + port + "/", "SYSDBA", "SYSDBA"));
        // The refused connection surfaces as code 6001.
        assertEquals(6001, e.getErrorCode());
    }
}
