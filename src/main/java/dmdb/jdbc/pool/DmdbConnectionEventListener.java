/*
 * Receives close and error events from pooled connections and forwards them to the data source it
 * was given, but only when that data source is a DmdbConnectionCache. A close hands the connection
 * back for reuse, and an error closes it. Any other data source, including null, makes both events
 * no-ops, and setDataSource can switch the target at any time.
 */
package dmdb.jdbc.pool;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

public class DmdbConnectionEventListener implements ConnectionEventListener {
    // Event type encoding
    static final int CLOSED_EVENT = 1;

    static final int ERROROCCURED_EVENT = 2;

    // Data Source used by this pool
    private DataSource dataSource;

    DmdbConnectionEventListener(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @param event
     *            object containing information about event
     */
    @Override
    public void connectionClosed(ConnectionEvent event) {
        // An SQLException from the cache is swallowed, so the connection raising the event never
        // learns the return failed. The cast of the event source to PooledConnection is not
        // guarded.
        try {
            if (dataSource instanceof DmdbConnectionCache) {
                if (dataSource != null) {
                    ((DmdbConnectionCache) dataSource)
                            .reusePooledConnection((PooledConnection) event
                                    .getSource());
                }
            }
        } catch (SQLException sqle) {
            // Ignore
        }
    }

    /**
     * @param event
     *            object containing information about event
     */
    @Override
    public void connectionErrorOccurred(ConnectionEvent event) {
        // On error the connection is closed rather than reused, so a broken physical connection
        // does not go back into circulation.
        try {
            if (dataSource instanceof DmdbConnectionCache) {
                if (dataSource != null) {
                    ((DmdbConnectionCache) dataSource)
                            .closePooledConnection((PooledConnection) event
                                    .getSource());
                }
            }
        } catch (SQLException sqle) {
            // Ignore
        }
    }

    /**
     * Replaces the data source this listener reports events to.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
