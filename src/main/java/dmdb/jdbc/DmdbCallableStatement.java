/*
 * Callable-statement contract that adds getters for DmdbIntervalYM, DmdbIntervalDT and DmdbTime
 * values, by parameter position or name, on top of the standard JDBC interface.
 */
package dmdb.jdbc;

import dmdb.sql.DmdbIntervalDT;
import dmdb.sql.DmdbIntervalYM;
import dmdb.sql.DmdbTime;

import java.sql.CallableStatement;
import java.sql.SQLException;

public interface DmdbCallableStatement extends CallableStatement,DmdbPreparedStatement{
	public DmdbIntervalYM getINTERVALYM(int parameterIndex) throws SQLException;

	public DmdbIntervalYM getINTERVALYM(String parameterName) throws SQLException;

	public DmdbIntervalDT getINTERVALDT(int parameterIndex) throws SQLException;

	public DmdbIntervalDT getINTERVALDT(String parameterName) throws SQLException;
	
	public DmdbTime getTIME(int parameterIndex) throws SQLException;

	public DmdbTime getTIME(String parameterName) throws SQLException;
	
	/**
	 * Only name-based setters are declared here; the position-based setTIME, setINTERVALDT and
	 * setINTERVALYM are inherited from DmdbPreparedStatement.
	 */
	public void setTIME(String parameterName, DmdbTime x) throws SQLException;
	
	public void setINTERVALDT(String parameterName, DmdbIntervalDT x) throws SQLException;
	public void setINTERVALYM(String parameterName, DmdbIntervalYM x) throws SQLException;
}
