package dmdb.jdbc.pool;

import dmdb.jdbc.dbaccess.Const;
import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.driver.DmdbDriver;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

public class DmdbDataSource implements DataSource, Serializable,
        Referenceable {
    protected static DmdbDriver DmDriver = null;
    static {
        try {
            // Runs once when the class is loaded. A failure makes this class unusable, and the
            // original exception is replaced by a message-only RuntimeException.
            DmDriver = (DmdbDriver) Class.forName(
                    "dmdb.jdbc.driver.DmdbDriver").newInstance();
        } catch (Exception e) {
            throw new RuntimeException(
                    "Can not load Driver class dmdb.jdbc.driver.DmdbDriver");
        }
    }

    /**
     * Set only by setURL and never reset here. Once true, host, port and database are ignored by
     * getURL and getConnection.
     */
    protected boolean explicitUrl = false;
    /**
     * The URL set explicitly through setURL.
     */
    protected String url = null;
    protected String hostName = "localhost";

    /**
     * The port of the server process on hostName.
     */
    protected int port = Const.DEFAULTPORT;
    protected String databaseName = "";

    protected String user = null;
    protected String password = null;

    /**
     * Log writer for this data source.
     */
    protected PrintWriter logWriter = null;
    /**
     * Stored and returned only. It is not passed to the driver when connecting.
     */
    protected int loginTimeout = 0;

    public Reference getReference() throws NamingException {
        // The class name of our factory
        String factoryName = "dmdb.jdbc.pool.DmdbDataSourceFactory";

        // Create a Reference (something easily stored by a naming server) of the
        // appropriate type

        Reference ref = new Reference(getClass().getName(), factoryName, null);

        // Stuff in the connection properties
        ref.add(new StringRefAddr("HOST", getServer()));
        // The reference stores every property as a string, so the port goes in as its decimal
        // text.
        ref.add(new StringRefAddr("PORT", String.valueOf(getPort())));
        ref.add(new StringRefAddr("URL", getURL()));
        ref.add(new StringRefAddr("USER", getUser()));
        ref.add(new StringRefAddr("PASSWORD", password));
        ref.add(new StringRefAddr("DBNAME", getDatabase()));
        return ref;
    }

    /**
     * The URL to connect to.
     * <p>
     *
     * @return The URL
     */

    public String getURL() {
        if (!explicitUrl) {
            String urlToReturn = "jdbc:dmdb://";
            String databasename = getDatabase();

            if (databasename == null || databasename == "") {
                urlToReturn += getServer() + ":" + getPort();
            } else {
                urlToReturn += getServer() + ":" + getPort() + "/"
                        + getDatabase();
            }
            return urlToReturn;
        }
        return url;
    }

    /**
     * The URL to connect to.
     * <p>
     *
     * @param nv
     *            The URL
     */

    public void setURL(String nv) {
        url = nv;
        explicitUrl = true;
    }

    /**
     * The network name of the database server.
     * <p>
     *
     * @return The database server name
     */

    public String getServer() {
        return hostName;
    }

    /**
     * The network name of the database server.
     * <p>
     *
     * @param serverName
     *            The database server name
     */

    public void setServer(String serverName) {
        hostName = serverName;
    }

    /**
     * The port on which DMServer is listening for requests.
     * <p>
     *
     * @return The port number
     */

    public int getPort() {
        return port;
    }

    /**
     * The port on which DMServer is listening for requests.
     * <p>
     *
     * @param p
     *            The port number
     */

    public void setPort(int p) {
        port = p;
    }

    /**
     * The name of a user to connect as.
     * <p>
     *
     * @return The user name
     */

    public String getUser() {
        return user;
    }

    /**
     * The name of a user to connect as.
     * <p>
     *
     * @param u
     *            The user name
     */

    public void setUser(String u) {
        this.user = u;
    }

    /**
     * The user's password.
     * <p>
     *
     * @return The password
     */

    String getPassword() {
        return password;
    }

    /**
     * The user's password.
     * <p>
     *
     * @param p
     *            The password
     */

    public void setPassword(String p) {
        this.password = p;
    }

    /**
     * The name of the database.
     * <p>
     *
     * @return The database name
     */
    public String getDatabase() {
        return databaseName;
    }

    /**
     * The name of the database.
     * <p>
     *
     * @param databaseName
     *            The database name
     */

    public void setDatabase(String databaseName) {
        this.databaseName = databaseName;
    }

    public Connection getConnection() throws SQLException {
        return getConnection(this.user, this.password);
    }

    public Connection getConnection(String username, String password)
            throws SQLException {
        Properties props = new Properties();
        // A user or password that is not set is sent empty, as the driver does for a missing one;
        // there is no built-in login.
        if (null == username) {
            username = "";
        }
        if (null == password) {
            password = "";
        }
        props.put("user", username);
        props.put("password", password);

        return getConnection(props);
    }

    protected Connection getConnection(Properties props) throws SQLException {
        String jdbcUrlToUse = null;
        if (!explicitUrl) {
            StringBuffer jdbcUrl = new StringBuffer(64);
            jdbcUrl.append("jdbc:dmdb://");
            if (hostName != null) {
                jdbcUrl.append(hostName);
            }
            jdbcUrl.append(":");
            jdbcUrl.append(port);
            jdbcUrl.append("/");
            if (databaseName != null) {
                jdbcUrl.append(databaseName);
            }
            jdbcUrlToUse = jdbcUrl.toString();
        } else {
            jdbcUrlToUse = this.url;
        }

        // Only user and password go in the properties. Whatever the driver returns, including null
        // for a URL it does not accept, is passed through unchanged.
        return DmDriver.connect(jdbcUrlToUse, props);
    }

    /**
     * @return The log writer being used by this data source.
     */
    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    /**
     * <p>
     *
     * @param out
     *            The new log writer; to disable logging, set to null
     */
    public void setLogWriter(PrintWriter out) throws SQLException {
        // Stored only. Nothing in this class writes to the log writer.
        logWriter = out;
    }

    /**
     * Set the maximum time in seconds that this data source will wait while
     * attempting to connect to a database.
     *
     * @param seconds
     *            The login time limit in seconds. Zero means there is no limit.
     */
    public void setLoginTimeout(int seconds) throws SQLException {
        this.loginTimeout = seconds;
    }

    /**
     * Get the maximum time in seconds that this data source can wait while
     * attempting to connect to a database.
     *
     * <p>
     *
     * @return The login time limit in seconds. Zero means there is no limit.
     */
    public int getLoginTimeout() throws SQLException {
        return this.loginTimeout;
    }

    /**
     * The interface allows only SQLFeatureNotSupportedException here, so the 6030 error is
     * carried over.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        try {
            DBError.throwUnsupportedFeatureSqlException();
        } catch (SQLException e) {
            throw new SQLFeatureNotSupportedException(e.getMessage(), e.getSQLState(), e.getErrorCode());
        }
        return null;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!isWrapperFor(iface)) {
            DBError.throwUnsupportedFeatureSqlException();
        }
        return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
