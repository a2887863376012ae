/*
 * Prepared-statement contract adding position-based setters for the driver's year-month interval,
 * day-time interval and time types; DmdbCallableStatement builds on it.
 */
package dmdb.jdbc;

import dmdb.sql.DmdbIntervalDT;
import dmdb.sql.DmdbIntervalYM;
import dmdb.sql.DmdbTime;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface DmdbPreparedStatement extends PreparedStatement {

	public void setINTERVALYM(int parameterIndex, DmdbIntervalYM x)
			throws SQLException;

	public void setINTERVALDT(int parameterIndex, DmdbIntervalDT x)
			throws SQLException ;
	
	public void setTIME(int parameterIndex, DmdbTime x) throws SQLException;

}
