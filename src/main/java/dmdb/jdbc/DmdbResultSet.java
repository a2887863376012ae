/*
 * Result-set contract adding typed getters and updaters for DmdbIntervalYM, DmdbIntervalDT and
 * DmdbTime columns, each offered by column index and by column name, on top of the standard JDBC
 * ResultSet.
 */
package dmdb.jdbc;

import dmdb.sql.DmdbIntervalDT;
import dmdb.sql.DmdbIntervalYM;
import dmdb.sql.DmdbTime;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface DmdbResultSet extends ResultSet {

	
	public DmdbIntervalYM getINTERVALYM(int columnIndex) throws SQLException;

	public DmdbIntervalYM getINTERVALYM(String columnName) throws SQLException;
	
	public DmdbIntervalDT getINTERVALDT(int columnIndex) throws SQLException;

	public DmdbIntervalDT getINTERVALDT(String columnName) throws SQLException;
	
	public DmdbTime getTIME(int columnIndex) throws SQLException;
	
	public DmdbTime getTIME(String columnName) throws SQLException;
	
	/**
	 * The update methods mirror the getters one for one, so each of the three types can be both
	 * read and updated through the same result set.
	 */
	public void updateINTERVALYM(int columnIndex, DmdbIntervalYM x) throws SQLException;

	public void updateINTERVALYM(String columnName, DmdbIntervalYM x) throws SQLException;
	
	public void updateINTERVALDT(int columnIndex, DmdbIntervalDT x) throws SQLException;

	public void updateINTERVALDT(String columnName, DmdbIntervalDT x) throws SQLException;
	
	public void updateTIME(int columnIndex, DmdbTime x) throws SQLException;

	public void updateTIME(String columnName, DmdbTime x) throws SQLException;

}
