/*
 * Answers JDBC column-metadata questions for one result set from an array of column descriptors,
 * indexed by 1-based column number. Most methods validate the number with checkIndex first and
 * then read one descriptor. Type names and class names come from the inherited type-metadata
 * helpers. Writability depends only on the concurrency given at construction, not on any column.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class DmdbResultSetMetaData extends DmdbDataTypeMetaData implements
		ResultSetMetaData {

	DmdbStatement stmt = null;
	/**
	 * One descriptor per column; element column-1 describes JDBC column number column, and the
	 * array length is the column count.
	 */
	DmdbColumn[] columnsInfo = null;
	int concurrency;

	public DmdbResultSetMetaData(DmdbStatement stmt, DmdbColumn[] columnsInfo,
			int concurrency) {
		this.stmt = stmt;
		this.columnsInfo = columnsInfo;
		this.concurrency = concurrency;
	}
	
	public int getColumnCount() throws SQLException {
		return columnsInfo.length;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		checkIndex(column);
		return false;
	}

	/**
	 * Only the three character types report true; every other JDBC type, listed or not, reports
	 * false.
	 */
	public boolean isCaseSensitive(int column) throws SQLException {
		checkIndex(column);
		int t = getColumnType(column);
		boolean isCaseSensitive;
		switch (t) {
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
			isCaseSensitive = true;
			break;
		case Types.BIT:
		case Types.TINYINT:
		case Types.LONGVARBINARY:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.BOOLEAN:
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.BLOB:
		case Types.CLOB:
			isCaseSensitive = false;
			break;
		default:
			isCaseSensitive = false;
		}
		
		return isCaseSensitive;
	}

	/**
	 * Large-object and binary types are reported as not usable in a WHERE search; every other type
	 * is reported searchable.
	 */
	public boolean isSearchable(int column) throws SQLException {
		checkIndex(column);
		int t = getColumnType(column);
		
		switch (t) {
			case Types.CLOB:
			case Types.BLOB:
			case Types.LONGVARCHAR:
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY: 
			return false;
			
			default: return true;
		}
		
	}

	/**
	 * A DECIMAL counts as currency only when it has precision 19 and scale 4, so DECIMAL(19,4) is
	 * true and DECIMAL(18,4) is false.
	 */
	public boolean isCurrency(int column) throws SQLException {
		int q = getColumnType(column);
		if (q == Types.DECIMAL)
			return getPrecision(column) == 19 && getScale(column) == 4;
		else
			return false;
	}

	/**
	 * Returns only columnNullable (1) or columnNoNulls (0), never columnNullableUnknown.
	 */
	public int isNullable(int column) throws SQLException {
		checkIndex(column);
		return (columnsInfo[column - 1].getNullable() ? columnNullable
				: columnNoNulls);
	}

	int columnNoNulls = 0; 
	int columnNullable = 1; 
	int columnNullableUnknown = 2; 
	
	public boolean isSigned(int column) throws SQLException {
		checkIndex(column);
		int t = getColumnType(column);
	    	return signed(t);
	}

	/**
	 * Reports the column's length in bytes, not a count of characters.
	 */
	public int getColumnDisplaySize(int column) throws SQLException {
		checkIndex(column);
		return columnsInfo[column-1].getLengthInBytes();
	}

	public String getColumnLabel(int column) throws SQLException {
		checkIndex(column);
		return columnsInfo[column - 1].getName();
	}

	/**
	 * The column name and the label are the same descriptor name.
	 */
	public String getColumnName(int column) throws SQLException {
		return getColumnLabel(column);
	}

	/**
	 * A blank or whitespace-only schema falls back to the connection's user name, or to an empty
	 * string when no statement was given.
	 */
	public String getSchemaName(int column) throws SQLException {
		String s = columnsInfo[column - 1].getSchema();
		if(	s == null ||  s.trim().length() <=0)
			 return ((stmt!=null)?stmt.connection.getUserName():"");
		return s.trim();	
	}

	public int getPrecision(int column) throws SQLException {
		checkIndex(column);
		return columnsInfo[column - 1].getJdbcPrecision();
	}

	public int getScale(int column) throws SQLException {
		checkIndex(column);
		return columnsInfo[column - 1].getScale();
	}

	public String getTableName(int column) throws SQLException {
		checkIndex(column);
		return columnsInfo[column - 1].getTable();
	}

	/**
	 * A blank catalog falls back to the connection's catalog, or to an empty string when no
	 * statement was given.
	 */
	public String getCatalogName(int column) throws SQLException {
		String s = columnsInfo[column - 1].getCatalog();
		if(	s == null ||  s.trim().length() <=0)
			return ((stmt!=null)?stmt.connection.getCatalog():"");
		return s.trim();
	}

	public int getColumnType(int column) throws SQLException {
		checkIndex(column);
		return columnsInfo[column-1].getJdbcSqlType();
	}

	/**
	 * The type name is built from the native type, the JDBC type and the interval scale; a
	 * DECIMAL(19,4) column is reported as MONEY instead.
	 */
	public String getColumnTypeName(int column) throws SQLException {
		checkIndex(column);
		int dataType = columnsInfo[column - 1].getCType();
		int jdbcType = columnsInfo[column - 1].getJdbcSqlType();
		int scale = columnsInfo[column - 1].getOrigIntervalScale();
		String  typeName = getTypeName(dataType, jdbcType, scale);
		return (jdbcType == Types.DECIMAL && isCurrency(column)?"MONEY":typeName);
	}

	/**
	 * Answers for the whole result set; the column argument is not checked or used.
	 */
	public boolean isReadOnly(int column) throws SQLException {
		return (concurrency == ResultSet.CONCUR_READ_ONLY);
	}

	public boolean isWritable(int column) throws SQLException {
		return (concurrency == ResultSet.CONCUR_UPDATABLE);
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return (concurrency == ResultSet.CONCUR_UPDATABLE);
	}

	public String getColumnClassName(int column) throws SQLException {
		checkIndex(column);
		int t = columnsInfo[column-1].getJdbcSqlType();
		return getClassName(t);	
	}
	/**
	 * Column numbers start at 1, so both 0 and getColumnCount()+1 raise error 6032.
	 */
	void checkIndex(int i) throws SQLException {
			if (i < 1 || i > getColumnCount())
			DBError.throwSqlException(6032);
	}

	/**
	 * Only interfaces this object already implements can be unwrapped, and the result is this same
	 * object.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (!isWrapperFor(iface))
			DBError.throwUnsupportedFeatureSqlException();
		return iface.cast(this);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
