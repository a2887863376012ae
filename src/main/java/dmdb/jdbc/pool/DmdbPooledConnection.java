/*
 * Wraps one physical JDBC connection and hands out logical connections over it, telling registered
 * ConnectionEventListener objects when a logical connection closes or an error occurs.
 * getConnection wraps the physical connection in a new DmdbConnection and replaces any earlier
 * handle. logicalClose only signals closure, while close shuts the physical connection for good.
 * lastError holds the exception that the next event reports, and the public methods that touch
 * this state are synchronized on the instance.
 */
package dmdb.jdbc.pool;

import dmdb.jdbc.driver.DmdbConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * 实现java.sql.PooledConnection，提供连接池支持
 */

public class DmdbPooledConnection
    implements PooledConnection
{

    /**
     * Leaves listeners and physicalConn null. Adding a listener then only records an error, no
     * event reaches anyone, and getConnection returns null.
     */
    public DmdbPooledConnection()
    {
    }

    /**
     * 构造函数
     * @param connection 连接
     */
    public DmdbPooledConnection(Connection connection)
    {
        lastError = null;
        // Auto-commit defaults to on; the two-argument constructor overrides it, and every logical
        // handle is given this value.
        autoCommit = true;
        physicalConn = connection;
        listeners = new Hashtable(10);
    }

    /**
     * 构造函数
     * @param connection 连接
     * @param flag 是否自动提交
     */
    public DmdbPooledConnection(Connection connection, boolean flag)
    {
        this(connection);
        autoCommit = flag;
    }

    /**
     * 增加事件监听器
     * @param listener 监听器
     */
    public synchronized void addConnectionEventListener(ConnectionEventListener listener)
    {
        // Using the listener as both key and value means adding the same listener twice keeps one
        // entry. Hashtable rejects a null listener with NullPointerException.
        if(listeners == null)
            lastError = new SQLException("Listener Hashtable Null");
        else
            listeners.put(listener, listener);
    }

    /**
     * 调用监听器
     * @param i 事件ID
     */
    void callListener(int i)
    {
        if(listeners == null)
            return;
        Enumeration enumeration = listeners.keys();
        // One event object is shared by all listeners and carries whatever lastError holds at this
        // point, for closed events as well.
        ConnectionEvent connectionevent = new ConnectionEvent(this, lastError);
        while(enumeration.hasMoreElements()) 
        {
            ConnectionEventListener listenerKey = (ConnectionEventListener)enumeration.nextElement();
            ConnectionEventListener listener = (ConnectionEventListener)listeners.get(listenerKey);
            // An event id other than the closed or error id notifies no one.
            if(i == DmdbConnectionEventListener.CLOSED_EVENT)
                listener.connectionClosed(connectionevent);
            else
            if(i == DmdbConnectionEventListener.ERROROCCURED_EVENT)
                listener.connectionErrorOccurred(connectionevent);
        }
    }

    /**
     * 关闭物理连接
     * @throw java.sql.SQLException
     */
    public synchronized void close()
        throws SQLException
    {
    	// If close throws, physicalConn stays set and no closed event is sent. On success the null
    	// field makes later getConnection calls return null and send an error event.
    	physicalConn.close();
        physicalConn = null;

        // 发出connectionClosed事件
        callListener(DmdbConnectionEventListener.CLOSED_EVENT);
    }

    /**
     * 获取连接
     * @return 逻辑连接，失败时返回null
     * @throw java.sql.SQLException
     */
    public synchronized Connection getConnection()
        throws SQLException
    {
        //如果物理连接不存在,发错误事件
        if(physicalConn == null)
        {
            lastError = new SQLException("Physical Connection doesn't exis");
            callListener(DmdbConnectionEventListener.ERROROCCURED_EVENT);
            return null;
        }
        //如果逻辑连接已经存在
        //先关闭已存在的逻辑连接，然后新建一个
        try
        {
            // At most one logical handle is open at a time: the previous handle is closed before a
            // new one wraps the same physical connection.
            if(logicalHandle != null)
            	logicalHandle.close();
            // The physical connection must be a DmdbConnection. Any other type throws
            // ClassCastException, which the SQLException handler below does not catch.
            logicalHandle = new DmdbConnection( this, (DmdbConnection)physicalConn, true);
            logicalHandle.setAutoCommit(autoCommit);
        }
        catch(SQLException ex)
        {
            lastError = ex;
            callListener(DmdbConnectionEventListener.ERROROCCURED_EVENT);
            return null;
        }
        return logicalHandle;
    }

    /**
     * 关闭逻辑连接
     */
    public synchronized void logicalClose()
    {
    	// Sends the closed event without touching the physical connection, which stays open for
    	// the next getConnection.
    	callListener(DmdbConnectionEventListener.CLOSED_EVENT);
    }

    /**
     * 去掉事件监听器
     * @param listener 监听器
     */
    public synchronized void removeConnectionEventListener(ConnectionEventListener listener)
    {
        if(listeners == null)
            lastError = new SQLException("Listener Hashtable Null");
        else
            listeners.remove(listener);
    }

    // 存放ConnectionEventListener的容器
    private Hashtable listeners;
    // 存放最后一次错误
    private SQLException lastError;
    // 存放是否自动提交的标记
    private boolean autoCommit;

    /// 物理连接
    protected Connection physicalConn;
    /// 逻辑连接
    protected Connection logicalHandle;

    /**
     * No statement events are sent, so the listener is not kept.
     */
    public void addStatementEventListener(StatementEventListener listener)
    {
    }

    /**
     * Statement listeners are ignored here, as in addStatementEventListener.
     */
    public void removeStatementEventListener(StatementEventListener listener)
    {
    }
}
