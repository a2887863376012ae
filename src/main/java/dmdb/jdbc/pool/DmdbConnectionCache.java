package dmdb.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.PooledConnection;

/**
 * A data source whose getConnection() hands out logical connections of pooled connections. When a
 * logical connection is closed its pooled connection is kept, and the next getConnection() reuses
 * it instead of opening a new physical connection; on an error event it is closed and dropped.
 * getConnection(user, password) is DmdbDataSource's and opens an unpooled physical connection.
 */
public class DmdbConnectionCache extends DmdbConnectionPoolDataSource {
    // Pooled connections whose logical connection is closed
    private Vector freeConnections = new Vector();

    // Registered on every pooled connection this cache creates
    private DmdbConnectionEventListener listener = new DmdbConnectionEventListener(this);

    public DmdbConnectionCache() throws SQLException {
        super();
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        PooledConnection pooledConnection;
        if (freeConnections.isEmpty()) {
            pooledConnection = getPooledConnection();
            pooledConnection.addConnectionEventListener(listener);
        } else {
            pooledConnection = (PooledConnection) freeConnections.remove(freeConnections.size() - 1);
        }
        // Null when the pooled connection fails; the error event has then dropped it.
        return pooledConnection.getConnection();
    }

    /**
     * Called by the listener when a logical connection is closed.
     */
    public synchronized void reusePooledConnection(PooledConnection pooledConnection) throws SQLException {
        if (!freeConnections.contains(pooledConnection)) {
            freeConnections.add(pooledConnection);
        }
    }

    /**
     * Called by the listener on an error event. The listener is removed first, so the closed event
     * that DmdbPooledConnection.close sends does not bring the pooled connection back.
     */
    public synchronized void closePooledConnection(PooledConnection pooledConnection) throws SQLException {
        freeConnections.remove(pooledConnection);
        pooledConnection.removeConnectionEventListener(listener);
        pooledConnection.close();
    }
}
