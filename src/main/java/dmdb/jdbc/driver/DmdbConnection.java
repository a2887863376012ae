/*
 * Implements a JDBC connection whose server work goes through a session object (csi). Commit,
 * rollback, close, version and block size go to that session directly, while isolation,
 * savepoints, read-only mode and catalog are set by running SQL through the connection's own
 * statements. An instance is either physical, built from login data with a new DmdbCSI, or
 * logical, a pooled handle that borrows its parent's session and copies read-only and isolation
 * changes back to the parent. Statements are kept by handle in statement_table so close can shut
 * them down before the session goes. Each construction starts a ConnectTimed thread, which close,
 * a failed login and SetDisconnectTime interrupt.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.ConnectTimed;
import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.pool.DmdbPooledConnection;
import dmdb.jdbc.util.EscapeProcessor;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class DmdbConnection implements dmdb.jdbc.DmdbConnection {

    private String url;
    private String userName;
    private String password;
    private String hostName;
    private String portNumber;
    private String dbName;
    /**
     * Filled on the first getDmServerVersion call and returned from here after that.
     */
    private String dmServerVersion = null;
    private boolean autoCommit = true;


    /**
     * Within this class these reconnect and timeout settings are only written by initialize and
     * their setters and read by their getters.
     */
    private boolean autoReconnect;
    private int maxReconnects;
    private int initialTimeout;
    private int socketTimeout;
    private int connectTimeout;
    private int secondsBeforeRetryMaster;

    private boolean continueBatchOnError;
    private int maxRows;
    /**
     * Maps a statement handle, boxed as Long, to its statement. Entries are cast to DmdbStatement
     * in getCurpos, close_statements and closeAllResultSets, so only that type may be stored. The
     * field is set to null by releaseResources.
     */
    Hashtable statement_table;
    protected boolean closed;
    private int defaultRowPrefetch;
    private boolean useSQLState;
    private boolean restrictGetTables;
    private int transactionIsolation;
    /**
     * Built on the first getMetaData call and reused; releaseResources clears it.
     */
    DmdbDatabaseMetaData m_dbMetaData;
    private boolean isLogical;
    /**
     * Set only by the pooled constructor. setReadOnly and setTransactionIsolation write their new
     * value into it, and the next handle built from the same parent copies those values.
     */
    private DmdbConnection parentConnection;
    private DmdbPooledConnection pooledConnection;
    /**
     * Also used as the initial capacity of statement_table.
     */
    static final int DEFAULT_ROW_PREFETCH = 10;
    private EscapeProcessor escapeProcessor;
    private int resultSetHoldability;
    private SQLWarning warnings;
    private boolean readOnly;
    private boolean escapesProcessing;
    /**
     * Must match the literal prefix in setSavepoint(), because rollback(Savepoint) rebuilds an
     * unnamed savepoint's name from this prefix plus its id.
     */
    private static final String SAVEPOINT_PREFIX = "DMDB_SVPT_";
    private Properties properties;
    /**
     * Shared between a physical connection and every logical handle made from it. It is null after
     * close, and a null value makes checkOpen fail.
     */
    private DmdbCSI csi;
    private DBError dbError;
    private short blockSize;
    /**
     * Created on first use by setTransactionIsolation and the savepoint methods as forward-only,
     * read-only and holdable, then reused. close() closes it.
     */
    private Statement internalStatement;
    private boolean cacheQueryPstmtOnly;
    /**
     * The value 100 makes every prepareStatement overload build a DmdbStaticPreparedStatement. Any
     * other value, including the default 0, gives a DmdbPreparedStatement.
     */
    private int maxCachedPstmtSize;
    private int maxCachedPstmtLogicalClose;
    /**
     * Public fields that no method of this class reads. 0x80000000 is Integer.MIN_VALUE.
     */
    public int commonStaticPstmtHandle = 0x80000000;
    public boolean commonStaticPstmtHandleBusy = false;
    /**
     * -1 means not yet asked. getDDL_Autocommit fills it once from the server and treats 1 as true
     * and any other value as false.
     */
    private int ddlAutocommit = -1;
    /**
     * Public timing state. lastRecvMsgTime is set to the current time in initialize.
     * disconnectMaxTime defaults to 4*60*60*1000 = 14,400,000 ms, four hours, and
     * SetDisconnectTime changes it.
     */
    public long lastRecvMsgTime = 0;
    public long disconnectMaxTime = 4 * 60 * 60 * 1000;
    public ConnectTimed connTimed = null;

    /**
     * The physical path. initialize resets defaults and starts the timer thread. The caller's
     * Properties is then copied, useSQLState is read, and DBError is built before the session so a
     * login failure can be reported through it.
     */
    public DmdbConnection(String url, String host, String port, String userName, String password, String dbName, Properties info) throws SQLException {
        initialize(url, host, port, userName, password, dbName);
        this.isLogical = false;
        // Cloning keeps the caller's Properties intact when the password key is removed.
        // getProperties therefore returns a copy without that key.
        properties = (Properties) info.clone();
        properties.remove("password");
        // Boolean.valueOf(String) is true only for "true" in any letter case; anything else,
        // including the default, gives false.
        useSQLState = Boolean.valueOf(properties.getProperty("useSQLState", "false"));
        dbError = new DBError(useSQLState);

        try {
            // The session is built from the credentials. An IOException from it is reported
            // through dbError with code 6001.
            csi = new DmdbCSI(this, userName, password, dbName);
        } catch (IOException ioex) {
            dbError.throwSqlException(6001, ioex);
        } finally {
            // A failed login leaves no open connection: the timer thread ends instead of keeping
            // the JVM alive.
            if (csi == null) {
                // Any failure that leaves csi null reaches this block, not only an IOException.
                // The connection is marked closed and the thread started in initialize is
                // interrupted.
                closed = true;
                connTimed.interrupt();
            }
        }

    }

    /**
     * The logical path. initialize copies the parent's url, host, port and credentials and starts
     * a separate ConnectTimed thread for this handle. No new session is opened.
     */
    public DmdbConnection(DmdbPooledConnection pool, DmdbConnection parent, boolean isAutoCommit) throws SQLException {
        short temp = this.blockSize;
        initialize(parent.url, parent.hostName, parent.portNumber, parent.userName, parent.password, parent.dbName);
        this.blockSize = temp;
        // This flag makes close() drop the shared csi and call logicalClose instead of closing the
        // session.
        this.isLogical = true;
        pooledConnection = pool;
        parentConnection = parent;
        // Borrows the parent's live session object; checkOpen on this handle also fails once that
        // session reports closed.
        csi = parent.getCSI();
        // The session keeps what earlier handles set, and this handle reports that.
        readOnly = parent.readOnly;
        transactionIsolation = parent.transactionIsolation;
        // The auto-commit mode comes from the argument, not from the parent, and no commit is sent
        // while setting it.
        autoCommit = isAutoCommit;
        resultSetHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * Shared by both constructors. Every setting goes back to its default, properties, csi and
     * dbError become null, and a new ConnectTimed thread is created and started. A logical
     * connection therefore also has its own timer thread.
     */
    private void initialize(String url, String host, String port, String userName, String password, String dbName) {
        this.url = url;
        hostName = host;
        portNumber = port;
        this.userName = userName;
        this.password = password;
        this.dbName = dbName;
        autoReconnect = false;
        maxReconnects = 3;
        initialTimeout = 2;
        socketTimeout = 0;
        connectTimeout = 0;
        secondsBeforeRetryMaster = 30;
        continueBatchOnError = true;
        maxRows = 0;
        useSQLState = false;
        cacheQueryPstmtOnly = false;
        maxCachedPstmtSize = 0;
        maxCachedPstmtLogicalClose = 100;
        resultSetHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
        restrictGetTables = false;
        m_dbMetaData = null;
        pooledConnection = null;
        parentConnection = null;
        escapeProcessor = null;
        warnings = null;
        readOnly = false;
        escapesProcessing = true;
        properties = null;
        defaultRowPrefetch = DEFAULT_ROW_PREFETCH;
        statement_table = new Hashtable(DEFAULT_ROW_PREFETCH);
        closed = false;
        // Only the local record. No isolation statement reaches the server until
        // setTransactionIsolation runs, and the logical constructor overwrites this value with the
        // parent's.
        transactionIsolation = TRANSACTION_SERIALIZABLE;
        csi = null;
        autoCommit = true;
        dbError = null;
        blockSize = 0;
        internalStatement = null;
        // The timestamp is set before the thread starts, so the thread's first look at it sees the
        // creation time.
        lastRecvMsgTime = System.currentTimeMillis();
        connTimed = new ConnectTimed(this);
        connTimed.start();
    }

    /**
     * Returns the live copy made in the physical constructor, not a fresh one. It is null for
     * logical connections and after close.
     */
    public Properties getProperties() {
        return properties;
    }

    public boolean isLogicalConnection() {
        return isLogical;
    }

    /**
     * Warnings are cleared first, so getWarnings afterwards reflects only this call. The statement
     * uses the connection's current holdability.
     */
    public synchronized Statement createStatement() throws SQLException {
        clearWarnings();
        checkOpen();
        return new DmdbStatement(this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, resultSetHoldability);
    }

    /**
     * Null or empty SQL fails with 6003 before the open check, so a closed connection given empty
     * SQL reports 6003 rather than 6060.
     */
    public synchronized PreparedStatement prepareStatement(String sql)
            throws SQLException {
        if (sql == null || sql.length() == 0) {
            dbError.throwSqlException(6003);
        }
        checkOpen();

        if (maxCachedPstmtSize == 100) {
            return new DmdbStaticPreparedStatement(this,
                    sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                    resultSetHoldability);
        } else {
            return new DmdbPreparedStatement(this, sql,
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                    resultSetHoldability);
        }
    }

    /**
     * Same checks as prepareStatement; the result is always a DmdbCallableStatement.
     */
    public synchronized CallableStatement prepareCall(String sql)
            throws SQLException {
        if (sql == null || sql.length() == 0) {
            dbError.throwSqlException(6003);
        }
        checkOpen();
        return new DmdbCallableStatement(this, sql,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                resultSetHoldability);
    }

    /**
     * Needs no open connection. The EscapeProcessor is created on first use, and after close, when
     * releaseResources has nulled it, a new one is created.
     */
    public String nativeSQL(String sql)
            throws SQLException {
        if (escapeProcessor == null) {
            escapeProcessor = new EscapeProcessor();
        }
        return escapeProcessor.escapeSQL(sql);
    }

    public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        // A change of the mode, either way, commits pending work first. Setting the same value
        // again sends nothing.
        if (this.autoCommit != autoCommit) {
            csi.commitWork(resultSetHoldability);
        }
        // Set only after commitWork returns, so if the commit throws the old mode stays in place.
        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }

    /**
     * In auto-commit mode this fails with 6042 instead of doing nothing. The current holdability
     * is passed to the session with the commit.
     */
    public synchronized void commit() throws SQLException {
        checkOpen();
        if (getAutoCommit()) {
            dbError.throwSqlException(6042);
        }
        csi.commitWork(resultSetHoldability);
    }

    /**
     * In auto-commit mode this fails with 6043; otherwise the whole transaction is rolled back
     * through the session.
     */
    public synchronized void rollback() throws SQLException {
        checkOpen();
        if (getAutoCommit()) {
            dbError.throwSqlException(6043);
        }
        csi.rollbackWork();
    }

    /**
     * Any one of three conditions gives error 6060: no session (a logical handle after close, or a
     * failed login), a session that reports itself closed (for example, closed through the
     * parent), or this connection's own closed flag.
     */
    private void checkOpen() throws SQLException {
        if ((csi == null) || (csi.isClosed()) || isClosed()) {
            dbError.throwSqlException(6060);
        }
    }

    public synchronized void close() throws SQLException {
        // A second close is a no-op once the first close has set the flag.
        if (closed) {
            return;
        }
        // Each stage sits in its own try block with the exception dropped, so a failing statement
        // close does not stop the commit or the session handling.
        try {
            //close others(result_sets and prepared_statement)
            close_statements();
            if (internalStatement != null) {
                internalStatement.close();
                internalStatement = null;
            }
        } catch (Exception anyEx) {
        }
        try {
            // Only auto-commit mode commits here; in manual mode pending work is neither committed
            // nor rolled back by close.
            if (getAutoCommit()) {
                csi.commitWork(resultSetHoldability);
            }
        } catch (Exception anyEx) {
        }
        try {
            // A logical connection shares its csi with the parent (see the pooled constructor), so
            // it drops its reference before csi.close(). The physical session stays open for the pool.
            if (isLogical) {
                csi = null;
                logicalClose();
            }
        } catch (Exception anyEx) {
        }
        // This call has no try block, so an exception from it reaches the caller and closed stays
        // false, letting a later close() run again.
        if (csi != null) {
            csi.close();
        }
        // The flag is set before releaseResources nulls the fields, so later calls fail in
        // checkOpen or return at the first check of close.
        closed = true;
        releaseResources();
    }

    /**
     * Calls close on finalization and drops any exception; an already closed connection returns at
     * once.
     */
    @Override
    protected void finalize() {
        try {
            close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Hands the handle back to the pooled connection. After releaseResources, pooledConnection is
     * null and this call does nothing.
     */
    public synchronized void logicalClose() throws SQLException {
        if (pooledConnection != null) {
            pooledConnection.logicalClose();
        }
    }

    private void releaseResources() {
        // This runs on the logical and the physical close path. The timer thread is woken only
        // if its stopFlag is still false; it then sees the connection closed and ends.
        csi = null;
        if (statement_table != null) {
            statement_table.clear();
        }
        // After this, methods that walk or change statement_table must not be reached; checkOpen
        // guards most of them.
        statement_table = null;
        pooledConnection = null;
        escapeProcessor = null;
        dbError = null;
        m_dbMetaData = null;
        if (properties != null) {
            properties.clear();
        }
        properties = null;
        if (connTimed != null) {
            if (connTimed.stopFlag == false) {
                connTimed.interrupt();
                connTimed = null;
            }
        }
    }

    /**
     * Reads only the local flag; the state of the session is not checked here.
     */
    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * The metadata object is built once per connection and then shared by all callers.
     */
    public synchronized DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        if (m_dbMetaData == null) {
            m_dbMetaData = new DmdbDatabaseMetaData(this);
        }
        return m_dbMetaData;
    }

    /**
     * Setting the current value again returns before any server call. Otherwise select
     * set_session_readonly(1) or (0) runs through a temporary statement, and the local flag, and
     * the parent's for a logical handle, change only after it succeeds.
     */
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
        if (this.readOnly == readOnly) {
            return;
        }

        Statement stmt = createStatement();

        if (readOnly) {
            stmt.execute("select set_session_readonly(1)");
        } else {
            stmt.execute("select set_session_readonly(0)");
        }

        if (stmt != null) {
            stmt.close();
            stmt = null;
        }

        this.readOnly = readOnly;
        if (isLogical) {
            parentConnection.readOnly = readOnly;
        }
    }

    public boolean isReadOnly() throws SQLException {
        return readOnly;
    }

    /**
     * Sends set current database with the catalog appended to the statement text; createStatement
     * performs the open check.
     */
    public void setCatalog(String catalog) throws SQLException {
        Statement stmt = createStatement();
        stmt.executeUpdate("set current database " + catalog);
        stmt.close();
    }

    /**
     * Reads the first column of the single row from select cur_database() and trims surrounding
     * whitespace from it.
     */
    public String getCatalog() throws SQLException {
        Statement stmt = createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
        ResultSet rs = stmt.executeQuery("select cur_database()");
        rs.next();
        String res = rs.getString(1);
        rs.close();
        stmt.close();
        return res.trim();
    }

    /**
     * Each supported level runs the matching SET TRANSACTION ISOLATION LEVEL statement.
     * TRANSACTION_NONE is only recorded locally and sends nothing. The field changes only after
     * the statement returns, so a failed statement leaves the old level.
     */
    public synchronized void setTransactionIsolation(int transisolation) throws SQLException {
        checkOpen();
        if (internalStatement == null) {
            internalStatement = createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
        }

        try {
            switch (transisolation) {
                case TRANSACTION_NONE: {
                    transactionIsolation = transisolation;
                    break;
                }
                case TRANSACTION_READ_UNCOMMITTED: {
                    internalStatement.execute("set transaction isolation level read UNCOMMITTED");
                    transactionIsolation = TRANSACTION_READ_UNCOMMITTED;
                    break;
                }
                case TRANSACTION_READ_COMMITTED: {
                    internalStatement.execute("set transaction isolation level read COMMITTED");
                    transactionIsolation = TRANSACTION_READ_COMMITTED;
                    break;
                }
                case TRANSACTION_REPEATABLE_READ: {
                    internalStatement.execute("set transaction isolation level REPEATABLE READ");
                    transactionIsolation = TRANSACTION_REPEATABLE_READ;
                    break;
                }
                case TRANSACTION_SERIALIZABLE: {
                    internalStatement.execute("set transaction isolation level SERIALIZABLE");
                    transactionIsolation = TRANSACTION_SERIALIZABLE;
                    break;
                }
                default: {
                    // An unknown level fails with 6038. The finally block still runs and copies
                    // the unchanged level to the parent.
                    dbError.throwSqlException(6038);
                }
            }
        } finally {
            if (isLogical) {
                parentConnection.transactionIsolation = transactionIsolation;
            }
        }
    }

    /**
     * Returns the recorded level; the server is not asked.
     */
    public int getTransactionIsolation() throws SQLException {
        return transactionIsolation;
    }

    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    /**
     * The new warning is chained onto the existing chain by DBError.addSqlWarning.
     */
    public void addWarnings(SQLWarning warn) throws SQLException {
        warnings = dbError.addSqlWarning(warnings, warn);
    }

    /**
     * Keyed by the boxed handle; adding the same handle again replaces the earlier statement.
     */
    void add_statement(long statement_handle, Statement statement) {
        statement_table.put(new Long(statement_handle), statement);
    }

    void remove_statement(long statement_handle) {
        statement_table.remove(new Long(statement_handle));
    }

    /**
     * Returns the current row number of that statement's current result set. The result is 0 when
     * the handle is unknown or the statement has no current result set.
     */
    protected long getCurpos(long statement_handle) {
        long statement_curpos = 0;
        if (statement_table.containsKey(new Long(statement_handle))) {
            DmdbStatement statement = (DmdbStatement) statement_table.get(new Long(statement_handle));
            if (statement == null) {
                return statement_curpos;
            }
            DmdbResultSet resultSet = statement.currentResultSet;
            if (resultSet == null) {
                return statement_curpos;
            }
            statement_curpos = resultSet.getCurrentRowNum();
        }
        return statement_curpos;
    }

    /**
     * Each statement is closed and then removed by its handle. A failed close is ignored so the
     * remaining statements are still reached.
     */
    public synchronized void close_statements() throws SQLException {
        DmdbStatement statement;
        Enumeration enumeration = statement_table.elements();
        while (enumeration.hasMoreElements()) {

            statement = (DmdbStatement) enumeration.nextElement();
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception anyEx) {
                    //do nothing
                }

                remove_statement(statement.handle);
                statement = null;
            }
        }
    }

    /**
     * TYPE_SCROLL_SENSITIVE becomes TYPE_SCROLL_INSENSITIVE and adds a warning; warnings are
     * cleared first, so that warning is the only one.
     */
    public synchronized java.sql.Statement createStatement(int resultSetType,
            int resultSetConcurrency) throws SQLException {
        clearWarnings();
        checkOpen();
        if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
            addWarnings(new SQLWarning("不支持ResultSet.TYPE_SCROLL_SENSITIVE"));
            resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
        }

        return new DmdbStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * The type and concurrency are passed through as given; unlike createStatement, no
     * scroll-sensitive downgrade is done here.
     */
    public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        if (sql == null || sql.length() == 0) {
            dbError.throwSqlException(6003);
        }
        checkOpen();

        if (maxCachedPstmtSize == 100) {
            return new DmdbStaticPreparedStatement(this,
                    sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } else {
            return new DmdbPreparedStatement(this, sql,
                    resultSetType, resultSetConcurrency, resultSetHoldability);
        }
    }

    public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        if (sql == null || sql.length() == 0) {
            dbError.throwSqlException(6003);
        }
        checkOpen();
        return new DmdbCallableStatement(this, sql,
                resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Returns null rather than an empty map.
     */
    public Map getTypeMap() throws SQLException {
        return null;
    }

    public synchronized void setTypeMap(Map map) throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
    }

    /**
     * Only the two ResultSet holdability constants are accepted; any other value fails with 6055.
     * It needs no open connection, sends nothing to the server, and affects later statements and
     * commits.
     */
    public synchronized void setHoldability(int resultHoldability) throws SQLException {
        if (resultHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT
                || resultHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            resultSetHoldability = resultHoldability;
        } else {
            dbError.throwSqlException(6055);
        }
    }

    public int getHoldability()
            throws SQLException {
        return resultSetHoldability;
    }

    /**
     * Needs manual-commit mode (6039 otherwise). The name is the prefix plus the savepoint's id,
     * for example id 3 gives SAVEPOINT DMDB_SVPT_3.
     */
    public synchronized Savepoint setSavepoint() throws SQLException {
        checkOpen();
        if (autoCommit) {
            dbError.throwSqlException(6039);
        }
        DmdbSavepoint retval = new DmdbSavepoint();

        String sql = "SAVEPOINT DMDB_SVPT_" + retval.getSavepointId();
        if (internalStatement == null) {
            internalStatement = createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
        }
        internalStatement.executeUpdate(sql);
        return retval;
    }

    public synchronized Savepoint setSavepoint(String name)
            throws SQLException {
        checkOpen();
        if (autoCommit) {
            dbError.throwSqlException(6039);
        }
        // A null name or one that is all whitespace fails with 6051.
        if (name == null || (name.trim().length() == 0)) {
            dbError.throwSqlException(6051);
        }

        DmdbSavepoint retval = new DmdbSavepoint(name);

        String sql = "SAVEPOINT " + retval.getSavepointName();
        if (internalStatement == null) {
            internalStatement = createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
        }
        internalStatement.executeUpdate(sql);
        return retval;
    }

    /**
     * A savepoint marked released fails with 6053. The cast means a savepoint not made by this
     * driver fails with ClassCastException.
     */
    public synchronized void rollback(Savepoint savepoint) throws SQLException {
        checkOpen();
        if (autoCommit) {
            dbError.throwSqlException(6040);
        }
        if (((DmdbSavepoint) savepoint).getReleasedFlag()) {
            dbError.throwSqlException(6053);
        }
        String sql = "ROLLBACK TO SAVEPOINT ";
        try {
            sql += savepoint.getSavepointName();
        } catch (SQLException sqle) {
            sql += SAVEPOINT_PREFIX + savepoint.getSavepointId();
        }
        if (internalStatement == null) {
            internalStatement = createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
        }
        internalStatement.executeUpdate(sql);
    }

    /**
     * Only marks the savepoint released on the client; no SQL is sent, and a later rollback to it
     * fails with 6053.
     */
    public synchronized void releaseSavepoint(Savepoint savepoint) throws SQLException {
        checkOpen();
        if (autoCommit) {
            dbError.throwSqlException(6041);
        }

        ((DmdbSavepoint) savepoint).setReleasedFlagTrue();
    }

    public synchronized Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        clearWarnings();
        checkOpen();

        // Holdability is checked before the type downgrade, and this overload uses the argument's
        // holdability rather than the connection's.
        if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT
                && resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            dbError.throwSqlException(6055);
        }
        if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
            addWarnings(new SQLWarning("不支持ResultSet.TYPE_SCROLL_SENSITIVE"));
            resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
        }

        return new DmdbStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Checks run in a fixed order: SQL text (6003), then holdability (6055), then open state
     * (6060).
     */
    public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        if (sql == null || sql.length() == 0) {
            dbError.throwSqlException(6003);
        }
        if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT
                && resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            dbError.throwSqlException(6055);
        }
        checkOpen();

        if (maxCachedPstmtSize == 100) {
            return new DmdbStaticPreparedStatement(this,
                    sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } else {
            return new DmdbPreparedStatement(this, sql,
                    resultSetType, resultSetConcurrency, resultSetHoldability);
        }
    }

    public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT
                && resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            dbError.throwSqlException(6055);
        }

        return new DmdbCallableStatement(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    //NA
    public synchronized PreparedStatement prepareStatement(String sql,
            int autoGeneratedKeys) throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    //NA
    public synchronized PreparedStatement prepareStatement(String sql,
            int[] columnIndexes) throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    //NA
    public synchronized PreparedStatement prepareStatement(String sql,
            String[] columnNames) throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    public final void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public final boolean getAutoReconnect() {
        return autoReconnect;
    }

    public final void setMaxReconnects(int maxReconnects) {
        this.maxReconnects = maxReconnects;
    }

    public final int getMaxReconnects() {
        return maxReconnects;
    }

    public final void setInitialTimeout(int initialTimeout) {
        this.initialTimeout = initialTimeout;
    }

    public final int getInitialTimeout() {
        return initialTimeout;
    }

    public final void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public final int getSocketTimeout() {
        return socketTimeout;
    }

    public final void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public final int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Zero or a negative value fails with 6036 and leaves the previous prefetch, default 10, in
     * place.
     */
    public final void setDefaultRowPrefetch(int defaultRowPrefetch)
            throws SQLException {
        if (defaultRowPrefetch <= 0) {
            dbError.throwSqlException(6036);
        }
        this.defaultRowPrefetch = defaultRowPrefetch;
    }

    public final int getDefaultRowPrefetch() {
        return defaultRowPrefetch;
    }

    public final void setSecondsBeforeRetryMaster(int secondsBeforeRetryMaster) {
        this.secondsBeforeRetryMaster = secondsBeforeRetryMaster;
    }

    public final int getSecondsBeforeRetryMaster() {
        return secondsBeforeRetryMaster;
    }

    public final void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public final int getMaxRows() {
        return maxRows;
    }

    public final void setContinueBatchOnError(boolean continueBatchOnError) {
        this.continueBatchOnError = continueBatchOnError;
    }

    public final boolean getContinueBatchOnError() {
        return continueBatchOnError;
    }

    public final void setUseSQLState(boolean useSQLState) {
        this.useSQLState = useSQLState;
    }

    public final boolean getUseSQLState() {
        return useSQLState;
    }

    /**
     * Only the value 100 changes which prepared statement class the prepareStatement overloads
     * build.
     */
    public final void setMaxCachedPstmtSize(int maxCachedPstmtSize) {
        this.maxCachedPstmtSize = maxCachedPstmtSize;
    }

    public final int getMaxCachedPstmtSize() {
        return maxCachedPstmtSize;
    }

    public final void setMaxCachedPstmtLogicalClose(int maxCachedPstmtLogicalClose) {
        this.maxCachedPstmtLogicalClose = maxCachedPstmtLogicalClose;
    }

    public final int getMaxCachedPstmtLogicalClose() {
        return maxCachedPstmtLogicalClose;
    }

    public final void setCacheQueryPstmtOnly(boolean cacheQueryPstmtOnly) {
        this.cacheQueryPstmtOnly = cacheQueryPstmtOnly;
    }

    public final boolean getCacheQueryPstmtOnly() {
        return cacheQueryPstmtOnly;
    }

    public final void setRestrictGetTables(boolean restrictGetTables) {
        this.restrictGetTables = restrictGetTables;
    }

    public final boolean getRestrictGetTables() {
        return restrictGetTables;
    }

    /**
     * Replaces the session reference; this method does not close the previous one.
     */
    public final void setCSI(DmdbCSI csi) {
        this.csi = csi;
    }

    public final DmdbCSI getCSI() {
        return csi;
    }

    public final String getURL() {
        return url;
    }

    public final String getHostName() {
        return hostName;
    }

    public final String getUserName() {
        return userName;
    }

    public final void setDBName(String dbName) {
        this.dbName = dbName;
    }

    public final String getDBName() {
        return dbName;
    }

    public final String getPortNumber() {
        return portNumber;
    }

    /**
     * Asks the session once and caches the answer; if the session returns null, the next call asks
     * again.
     */
    public final String getDmServerVersion() {

        if (dmServerVersion != null) {
            return dmServerVersion;
        }

        dmServerVersion = csi.getDmServerVersion();

        return dmServerVersion;
    }

    public final void setEscapesProcessing(boolean escapesProcessing) {
        this.escapesProcessing = escapesProcessing;
    }

    public final boolean getEscapesProcessing() {
        return escapesProcessing;
    }

    public byte[] getExplainInfo(String sql) throws SQLException {
        return csi.getExplainInfo(sql);
    }

    /**
     * Logical connections and closed connections have no stored DBError. A new one with the
     * current useSQLState is returned each time, and it is not stored.
     */
    public final DBError getDBError() {
        if (dbError != null) {
            return dbError;
        }
        return new DBError(useSQLState);
    }

    /**
     * Only a positive size is cached, so a result of zero or less is asked for again on the next
     * call.
     */
    public final short getBlockSize() {
        if (blockSize > 0) //获得blocksize后保存
        {
            return blockSize;
        }
        blockSize = csi.getDbBlockSize();
        return blockSize;
    }

    /**
     * Asks each registered statement to close its open results; the statements stay registered and
     * open.
     */
    void closeAllResultSets() throws SQLException {
        checkOpen();
        DmdbStatement statement;

        Enumeration enumeration = statement_table.elements();
        while (enumeration.hasMoreElements()) {
            statement = (DmdbStatement) enumeration.nextElement();
            statement.closeAllOpenResults();
        }
    }

    /**
     * Reads the server parameter through get_para_value('DDL_AUTO_COMMIT') on first use only, so
     * later changes on the server are not seen by this connection.
     */
    public final boolean getDDL_Autocommit() throws SQLException {
        if (ddlAutocommit == -1) {
            Statement stmt = createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
            ResultSet rset = stmt.executeQuery("select get_para_value('DDL_AUTO_COMMIT')");
            rset.next();
            ddlAutocommit = rset.getInt(1);
            rset.close();
            stmt.close();
        }

        if (ddlAutocommit == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final int SetDisconnectTime(int time) throws SQLException {
        if (time <= 0) {
            disconnectMaxTime = 0;
        } else {
            // The argument is in minutes and the arithmetic is in long. Example: 30 gives
            // 1,800,000 ms. Zero or negative input stores 0.
            disconnectMaxTime = time * 60 * 1000L; //传参是以分钟作单位
        }
        // The timer thread may be sleeping out the old limit; it wakes and applies the new one.
        if (connTimed != null) {
            connTimed.interrupt();
        }
        // Returns 1 whatever the argument was.
        return 1;
    }

    //NA
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    //NA
    public Blob createBlob() throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    //NA
    public Clob createClob() throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    //NA
    public NClob createNClob() throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    //NA
    public SQLXML createSQLXML() throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    //NA
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    //NA
    public Properties getClientInfo() throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    //NA
    public String getClientInfo(String name) throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    /**
     * The interface allows only SQLClientInfoException here, so the 6030 error is carried over.
     */
    //NA
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        try {
            dbError.throwUnsupportedFeatureSqlException();
        } catch (SQLException e) {
            // The code, SQL state and message of the SQLException are carried into the new
            // exception, with null for the map of failed properties.
            throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
        }
    }

    //NA
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            dbError.throwUnsupportedFeatureSqlException();
        } catch (SQLException e) {
            throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
        }
    }

    /**
     * The timeout is ignored and no round trip is made; the answer is only the local closed flag.
     */
    public boolean isValid(int timeout) throws SQLException {
        return !isClosed();
    }

    //NA
    public String getSchema() throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return null;
    }

    //NA
    public void setSchema(String schema) throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
    }

    //NA
    public void abort(Executor executor) throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
    }

    //NA
    public int getNetworkTimeout() throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
        return 0;
    }

    //NA
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        dbError.throwUnsupportedFeatureSqlException();
    }

    /**
     * Returns this connection cast to the interface when it implements it; any other interface
     * fails with the unsupported-feature error.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!isWrapperFor(iface)) {
            dbError.throwUnsupportedFeatureSqlException();
        }
        return iface.cast(this);
    }

    /**
     * True only when this object itself is an instance of the interface; no wrapped object is
     * consulted.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
