/*
 * Connection contract that extends the standard JDBC Connection with paired getters and setters
 * for driver tuning values. These cover row prefetch, maximum rows, reconnect limits, several
 * timeouts and prepared-statement cache sizes. It also gives access to the connection properties,
 * an explain call that returns raw bytes, and a disconnect time setting.
 */
package dmdb.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface DmdbConnection extends Connection{

	public int getDefaultRowPrefetch();

	public int getMaxRows();

	public int getMaxReconnects();

	public int getSocketTimeout();

	public int getConnectTimeout();

	public int getSecondsBeforeRetryMaster();

	public boolean getEscapesProcessing();

	public boolean getContinueBatchOnError();

	public int getInitialTimeout();

	public boolean getAutoReconnect();

	public boolean getUseSQLState();

	public boolean getCacheQueryPstmtOnly();

	public int getMaxCachedPstmtSize();

	public int getMaxCachedPstmtLogicalClose();

	public boolean getRestrictGetTables();


	/**
	 * Of the setters declared here only this one throws SQLException, so calls to it must handle
	 * that exception while calls to the others need not.
	 */
	public void setDefaultRowPrefetch(int defaultRowPrefetch) throws SQLException;

	public void setMaxRows(int maxRows);

	public void setMaxReconnects(int maxReconnects) ;

	public void setSocketTimeout(int socketTimeout) ;

	public void setConnectTimeout(int connectTimeout);

	public void setSecondsBeforeRetryMaster(int secondsBeforeRetryMaster);

	public void setEscapesProcessing(boolean escapesProcessing);

	public void setInitialTimeout(int initialTimeout);

	public void setAutoReconnect(boolean autoReconnect);

	public void setUseSQLState(boolean useSQLState) ;

	public void setCacheQueryPstmtOnly(boolean cacheQueryPstmtOnly) ;

	public void setMaxCachedPstmtSize(int maxCachedPstmtSize);

	public void setMaxCachedPstmtLogicalClose(int maxCachedPstmtLogicalClose);

	public void setContinueBatchOnError(boolean continueBatchOnError);

	public void setRestrictGetTables(boolean restrictGetTables);
	
	public Properties getProperties();
	
	public boolean isLogicalConnection();
	
	public byte[] getExplainInfo(String sql) throws SQLException ;
	
	/**
	 * Unlike the other setters, the name starts with a capital S, so it does not follow the
	 * JavaBeans setter pattern; it also returns an int and may throw SQLException.
	 */
	public int SetDisconnectTime(int second) throws SQLException;
}
