package dmdb.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * DmdbConnectionPoolDataSource provides the same configuration properties as
 * DmdbDataSource. No additional properties are required.
 */
public class DmdbConnectionPoolDataSource extends DmdbDataSource implements
        ConnectionPoolDataSource {
    public DmdbConnectionPoolDataSource() throws SQLException {
        super();
    }

    protected Connection getPhysicalConnection() throws SQLException {
        // Null user or password fields are sent empty by DmdbDataSource.getConnection.
        return super.getConnection(user, password);
    }

    protected Connection getPhysicalConnection(String username, String pass)
            throws SQLException {
        return super.getConnection(username, pass);
    }

    protected Connection getPhysicalConnection(String specifiedURL,
            String username, String pass) throws SQLException {
        // The URL only takes effect if explicitUrl is already true. Otherwise the connection URL
        // is built from host, port and database. The field keeps the new value for later calls.
        this.url = specifiedURL;
        return super.getConnection(username, pass);
    }

    @Override
    public PooledConnection getPooledConnection() throws SQLException {
        return getPooledConnection(user, password);
    }

    @Override
    public PooledConnection getPooledConnection(String username, String pass)
            throws SQLException {
        Connection connection;

        // Passing the url field back in leaves the URL unchanged, so when setURL was never called
        // the physical connection uses host, port and database.
        connection = getPhysicalConnection(url, username, pass);

        // Every call opens a new physical connection. Nothing here reuses an earlier one.
        return new DmdbPooledConnection(connection);
    }

    /**
     * Get the log writer for this data source.
     * <p>
     * When a DataSource object is created the log writer is initially null.
     *
     */
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return super.getLogWriter();
    }

    /**
     * Set the log writer for this data source.
     * <p>
     *
     * @param out
     *            The new log writer; to disable logging, set to null
     */
    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        super.setLogWriter(out);
    }

    /**
     * Set the maximum time in seconds that this data source will wait while
     * attempting to connect to a database.
     *
     * @param seconds
     *            Login time limit in seconds
     */
    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        super.setLoginTimeout(seconds);
    }

    /**
     * Get the maximum time in seconds that this data source can wait while
     * attempting to connect to a database.
     */
    @Override
    public int getLoginTimeout() throws SQLException {
        return super.getLoginTimeout();
    }
}
