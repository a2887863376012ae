package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.util.Convertion;
import dmdb.sql.DmdbDateTime;
import dmdb.sql.DmdbIntervalDT;
import dmdb.sql.DmdbIntervalYM;
import dmdb.sql.DmdbTime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/**
 * A result set over a DmdbResultSetCache. currentRow is 1-based: 0 is before the first row and
 * total + 1 after the last. Values are decoded from the row bytes as DmdbCallableStatement decodes
 * OUT values. Updates are collected per column and sent by updateRow as
 * "UPDATE t SET c=?,... WHERE CURRENT OF <cursor name of the statement>"; the server finds the
 * row through getCurrentRowNum (DmdbConnection.getCurpos).
 */
public class DmdbResultSet implements dmdb.jdbc.DmdbResultSet {

	/** Binds one pending column update to the positioned UPDATE statement. */
	private interface Binder {
		void bind(PreparedStatement ps, int parameterIndex) throws SQLException;
	}

	DmdbResultSetCache cache;
	DmdbStatement statement;
	DmdbColumn[] columns;
	int total;
	int currentRow = 0;
	int type = ResultSet.TYPE_FORWARD_ONLY;
	int concurrency = ResultSet.CONCUR_READ_ONLY;
	int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
	int fetchSize = 0;
	int fetchDirection = ResultSet.FETCH_FORWARD;
	boolean closed = false;
	boolean wasNullFlag = false;
	boolean hasGetCurrentResult = false;
	SQLWarning warnings = null;
	Binder[] updates;

	public DmdbResultSet(DmdbResultSetCache cache) {
		this.cache = cache;
		this.statement = cache.statement;
		this.columns = cache.dmInfo.getColumnsInfo();
		this.total = cache.totalNumberOfTuples;
		this.updates = new Binder[columns.length];
		// The cache built from a Vector (getGeneratedKeys) has no statement: forward only, read only.
		if (statement != null) {
			type = statement.resultSetType;
			concurrency = statement.resultSetConcurrency;
			holdability = statement.resultSetHoldability;
			fetchSize = statement.row_prefetch;
			fetchDirection = statement.fetch_direction;
		}
	}

	boolean hasGetCurrentResultSet() {
		return hasGetCurrentResult;
	}

	void setHasGetCurrentResult() {
		hasGetCurrentResult = true;
	}

	/**
	 * The current row number, which DmdbConnection.getCurpos hands to the re-execution of a
	 * "WHERE CURRENT OF" statement; 0, as getCurpos answers without a result set, when the cursor
	 * is on no row.
	 */
	long getCurrentRowNum() {
		return currentRow <= total ? currentRow : 0;
	}

	// ---------------------------------------------------------------- state and navigation

	void checkClosed() throws SQLException {
		if (closed)
			DBError.throwSqlException(6035);
	}

	private void checkScrollable() throws SQLException {
		checkClosed();
		if (type == ResultSet.TYPE_FORWARD_ONLY)
			DBError.throwUnsupportedFeatureSqlException();
	}

	/** Moves to row (clamped to 0 .. total + 1), drops pending updates, true when on a row. */
	private boolean move(long row) {
		currentRow = (int) Math.max(0, Math.min(row, total + 1L));
		Arrays.fill(updates, null);
		return currentRow >= 1 && currentRow <= total;
	}

	public boolean next() throws SQLException {
		checkClosed();
		return move(currentRow + 1L);
	}

	public boolean previous() throws SQLException {
		checkScrollable();
		return move(currentRow - 1L);
	}

	public boolean absolute(int row) throws SQLException {
		checkScrollable();
		return move(row >= 0 ? row : total + 1L + row);
	}

	public boolean relative(int rows) throws SQLException {
		checkScrollable();
		return move((long) currentRow + rows);
	}

	public boolean first() throws SQLException {
		return absolute(1);
	}

	public boolean last() throws SQLException {
		return absolute(-1);
	}

	public void beforeFirst() throws SQLException {
		absolute(0);
	}

	public void afterLast() throws SQLException {
		checkScrollable();
		move(total + 1L);
	}

	public boolean isBeforeFirst() throws SQLException {
		checkClosed();
		return total > 0 && currentRow == 0;
	}

	public boolean isAfterLast() throws SQLException {
		checkClosed();
		return total > 0 && currentRow > total;
	}

	public boolean isFirst() throws SQLException {
		checkClosed();
		return total > 0 && currentRow == 1;
	}

	public boolean isLast() throws SQLException {
		checkClosed();
		return total > 0 && currentRow == total;
	}

	public int getRow() throws SQLException {
		checkClosed();
		return currentRow <= total ? currentRow : 0;
	}

	public void close() throws SQLException {
		if (closed)
			return;
		closed = true;
		cache.close();
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean wasNull() throws SQLException {
		return wasNullFlag;
	}

	public SQLWarning getWarnings() throws SQLException {
		checkClosed();
		return warnings;
	}

	public void clearWarnings() throws SQLException {
		warnings = null;
	}

	public String getCursorName() throws SQLException {
		checkClosed();
		return statement == null ? null : statement.cursorName;
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		checkClosed();
		return new DmdbResultSetMetaData(statement, columns, concurrency);
	}

	public int findColumn(String columnLabel) throws SQLException {
		checkClosed();
		for (int i = 0; i < columns.length; i++)
			if (columns[i].getName().equalsIgnoreCase(columnLabel))
				return i + 1;
		DBError.throwSqlException(6032);
		return 0;
	}

	public void setFetchDirection(int direction) throws SQLException {
		checkClosed();
		if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE
				&& direction != ResultSet.FETCH_UNKNOWN)
			DBError.throwSqlException(6036);
		if (direction != ResultSet.FETCH_FORWARD && type == ResultSet.TYPE_FORWARD_ONLY)
			DBError.throwUnsupportedFeatureSqlException();
		// A hint only: the cache keeps the direction of the statement it was built with.
		fetchDirection = direction;
	}

	public int getFetchDirection() throws SQLException {
		checkClosed();
		return fetchDirection;
	}

	public void setFetchSize(int rows) throws SQLException {
		checkClosed();
		if (rows < 0)
			DBError.throwSqlException(6036);
		// A hint only: the cache fetches in its own buffer size.
		fetchSize = rows;
	}

	public int getFetchSize() throws SQLException {
		checkClosed();
		return fetchSize;
	}

	public int getType() throws SQLException {
		checkClosed();
		return type;
	}

	public int getConcurrency() throws SQLException {
		checkClosed();
		return concurrency;
	}

	public int getHoldability() throws SQLException {
		checkClosed();
		return holdability;
	}

	public Statement getStatement() throws SQLException {
		checkClosed();
		return statement;
	}

	// ---------------------------------------------------------------- decoding

	private DmdbColumn column(int columnIndex) throws SQLException {
		checkClosed();
		if (columnIndex < 1 || columnIndex > columns.length)
			DBError.throwSqlException(6032);
		return columns[columnIndex - 1];
	}

	private int type(int columnIndex) throws SQLException {
		return column(columnIndex).getJdbcSqlType();
	}

	/** The current row; off a row the cache throws 6020. */
	private DmdbRow row() throws SQLException {
		return cache.getiRow(currentRow);
	}

	/** The raw bytes of a column of the current row; sets wasNull and gives null for NULL. */
	private byte[] value(int columnIndex) throws SQLException {
		column(columnIndex);
		DmdbRow row = row();
		wasNullFlag = row.getIsNull(columnIndex - 1);
		return wasNullFlag ? null : row.getValue(columnIndex - 1);
	}

	private static boolean isNumeric(int t) {
		switch (t) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return true;
		}
		return false;
	}

	/** BLOB and TEXT values: flag byte, 4-byte length, then inline data or a locator. */
	private static boolean isLob(int t) {
		return t == Types.BLOB || t == Types.CLOB || t == Types.LONGVARBINARY
				|| t == Types.LONGVARCHAR;
	}

	/**
	 * A numeric column decoded to its own class (Byte, Short, Integer, Long, BigDecimal, Float for
	 * 4 bytes, Double for 8 bytes); other columns parsed from their text as a Double (6012). NULL
	 * gives 0.
	 */
	private Number number(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return Integer.valueOf(0);
		switch (type(columnIndex)) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			return Byte.valueOf(bs[0]);
		case Types.SMALLINT:
			return Short.valueOf(Convertion.twoByteToShort(bs));
		case Types.INTEGER:
			return Integer.valueOf(Convertion.fourByteToInt(bs));
		case Types.BIGINT:
			return Long.valueOf(Convertion.eightByteToLong(bs));
		case Types.NUMERIC:
		case Types.DECIMAL:
			return readBigDecimal(bs, columns[columnIndex - 1].getScale());
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			// As DmdbCallableStatement.getFloat: the length decides, FLOAT may be either.
			if (bs.length == 4)
				return Float.valueOf(Float.intBitsToFloat(Convertion.fourByteToInt(bs)));
			if (bs.length != 8)
				DBError.throwSqlException(6012);
			return Double.valueOf(Double.longBitsToDouble(Convertion.eightByteToLong(bs)));
		}
		try {
			return Double.valueOf(getString(columnIndex));
		} catch (NumberFormatException e) {
			DBError.throwSqlException(6012, e);
			return null;
		}
	}

	/**
	 * Packed decimal, read as DmdbCallableStatement.readBigDecimal: two codes per byte, the low
	 * nibble first; 0xA '.', 0xB '+', 0xC '-'. Rescaled to the column scale, half up.
	 */
	private static BigDecimal readBigDecimal(byte[] bs, int scale) throws SQLException {
		StringBuffer sb = new StringBuffer(bs.length * 2);
		for (int i = 0; i < bs.length; i++) {
			appendNibble(sb, bs[i] & 0x0f);
			appendNibble(sb, (bs[i] >>> 4) & 0x0f);
		}
		String s = sb.toString();
		if (s.startsWith("0"))
			s = s.substring(1);
		if (s.indexOf("-", 1) != -1)
			s = s.substring(0, s.indexOf("-", 1));
		if (s.indexOf("+", 1) != -1)
			s = s.substring(0, s.indexOf("+", 1));
		int dotIndex = s.indexOf(".");
		if (s.indexOf(".", dotIndex + 1) != -1)
			s = s.substring(0, s.indexOf(".", dotIndex + 1));
		try {
			return new BigDecimal(s).setScale(scale, BigDecimal.ROUND_HALF_UP);
		} catch (NumberFormatException e) {
			DBError.throwSqlException(6018, e);
			return null;
		}
	}

	private static void appendNibble(StringBuffer sb, int n) {
		if (n == 0x0a)
			sb.append('.');
		else if (n == 0x0b)
			sb.append('+');
		else if (n == 0x0c)
			sb.append('-');
		else
			sb.append(n);
	}

	public String getString(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		int t = type(columnIndex);
		switch (t) {
		case Types.BOOLEAN:
			return String.valueOf(getBoolean(columnIndex));
		case Types.DATE:
			return String.valueOf(getDate(columnIndex));
		case Types.TIME:
			return String.valueOf(getTime(columnIndex));
		case Types.TIMESTAMP:
			return String.valueOf(getTimestamp(columnIndex));
		case Types.BINARY:
		case Types.VARBINARY:
			return new String(getBytes(columnIndex));
		case Types.JAVA_OBJECT:
			int cType = columns[columnIndex - 1].getCType();
			if (cType == DmdbType.DATA_INTERVAL_YM)
				return getINTERVALYM(columnIndex).toString();
			if (cType == DmdbType.DATA_INTERVAL_DT)
				return getINTERVALDT(columnIndex).toString();
			break;
		}
		if (isNumeric(t))
			return String.valueOf(number(columnIndex));
		if (isLob(t))
			return new String(getBytes(columnIndex));
		return new String(bs);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		// Numbers are true when positive; text when it starts with T, t or (after blanks) 1.
		if (isNumeric(type(columnIndex)))
			return number(columnIndex).doubleValue() > 0;
		String str = getString(columnIndex);
		return str != null
				&& (str.startsWith("T") || str.startsWith("t") || str.trim().startsWith("1"));
	}

	public byte getByte(int columnIndex) throws SQLException {
		return number(columnIndex).byteValue();
	}

	public short getShort(int columnIndex) throws SQLException {
		return number(columnIndex).shortValue();
	}

	public int getInt(int columnIndex) throws SQLException {
		return number(columnIndex).intValue();
	}

	public long getLong(int columnIndex) throws SQLException {
		return number(columnIndex).longValue();
	}

	public float getFloat(int columnIndex) throws SQLException {
		return number(columnIndex).floatValue();
	}

	public double getDouble(int columnIndex) throws SQLException {
		return number(columnIndex).doubleValue();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		Object v = isNumeric(type(columnIndex)) ? number(columnIndex) : getString(columnIndex);
		if (wasNullFlag)
			return null;
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			DBError.throwSqlException(6018, e);
			return null;
		}
	}

	/** @deprecated */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		BigDecimal bd = getBigDecimal(columnIndex);
		return bd == null ? null : bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * LOB columns give their data (inline, or read through the locator); others the raw bytes.
	 * A positive maxFieldSize of the statement truncates.
	 */
	public byte[] getBytes(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		if (isLob(type(columnIndex))) {
			DmdbBlob lob = new DmdbBlob(statement, bs);
			bs = lob.getBytesAsPossible(1, lob.lobLen);
		}
		int max = statement == null ? 0 : statement.getMaxFieldSize();
		return max > 0 && bs.length > max ? Arrays.copyOf(bs, max) : bs;
	}

	public Date getDate(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		switch (type(columnIndex)) {
		case Types.DATE:
			return new DmdbDateTime(bs).getDate();
		case Types.TIMESTAMP:
			return new Date(new DmdbDateTime(bs).getTimestamp().getTime());
		}
		try {
			return Date.valueOf(getString(columnIndex).trim());
		} catch (Exception ex) {
			DBError.throwSqlException(6013, ex);
			return null;
		}
	}

	public Time getTime(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		switch (type(columnIndex)) {
		case Types.TIME:
			return new DmdbDateTime(bs).getTime();
		case Types.TIMESTAMP:
			return new Time(new DmdbDateTime(bs).getTimestamp().getTime());
		}
		try {
			return Time.valueOf(getString(columnIndex).trim());
		} catch (Exception ex) {
			DBError.throwSqlException(6014, ex);
			return null;
		}
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		switch (type(columnIndex)) {
		case Types.DATE:
			return new Timestamp(new DmdbDateTime(bs).getDate().getTime());
		case Types.TIME:
			return new Timestamp(new DmdbDateTime(bs).getTime().getTime());
		case Types.TIMESTAMP:
			return new DmdbDateTime(bs).getTimestamp();
		}
		try {
			return Timestamp.valueOf(getString(columnIndex).trim());
		} catch (Exception ex) {
			DBError.throwSqlException(6015, ex);
			return null;
		}
	}

	private static final int[] CALENDAR_FIELDS = { Calendar.ERA, Calendar.YEAR, Calendar.MONTH,
			Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND,
			Calendar.MILLISECOND };

	/**
	 * The fields of d in the default time zone, taken as fields in cal's: the reverse of what the
	 * prepared statement's Calendar setters store.
	 */
	private static long inCalendar(java.util.Date d, Calendar cal) {
		Calendar local = Calendar.getInstance();
		local.setTime(d);
		Calendar c = (Calendar) cal.clone();
		c.clear();
		for (int field : CALENDAR_FIELDS)
			c.set(field, local.get(field));
		return c.getTimeInMillis();
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		Date d = getDate(columnIndex);
		return d == null || cal == null ? d : new Date(inCalendar(d, cal));
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		Time t = getTime(columnIndex);
		return t == null || cal == null ? t : new Time(inCalendar(t, cal));
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		Timestamp t = getTimestamp(columnIndex);
		if (t == null || cal == null)
			return t;
		Timestamp ts = new Timestamp(inCalendar(t, cal));
		ts.setNanos(t.getNanos());
		return ts;
	}

	public DmdbTime getTIME(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		switch (columns[columnIndex - 1].getCType()) {
		case DmdbType.DATA_TIME:
			return new DmdbTime(bs);
		case DmdbType.DATA_DATETIME:
			Timestamp ts = getTimestamp(columnIndex);
			return new DmdbTime(String.valueOf(new Time(ts.getTime())) + "." + String.valueOf(1000000000 + ts.getNanos()).substring(1));
		}
		return new DmdbTime(getString(columnIndex));
	}

	public DmdbIntervalYM getINTERVALYM(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		DmdbColumn c = columns[columnIndex - 1];
		if (c.getCType() == DmdbType.DATA_INTERVAL_YM)
			return new DmdbIntervalYM(bs, c.getPrecision());
		return new DmdbIntervalYM(getString(columnIndex), c.getPrecision());
	}

	public DmdbIntervalDT getINTERVALDT(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		DmdbColumn c = columns[columnIndex - 1];
		if (c.getCType() == DmdbType.DATA_INTERVAL_DT)
			return new DmdbIntervalDT(bs, c.getPrecision(), c.getScale());
		return new DmdbIntervalDT(getString(columnIndex), c.getPrecision(), c.getScale());
	}

	/**
	 * By the column's JDBC type. REAL, FLOAT and DOUBLE give Float or Double as the value's length
	 * says; TINYINT and SMALLINT give Integer; intervals their Dmdb class; unlisted types bytes.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		if (value(columnIndex) == null)
			return null;
		switch (type(columnIndex)) {
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.valueOf(getBoolean(columnIndex));
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return Integer.valueOf(getInt(columnIndex));
		case Types.BIGINT:
			return Long.valueOf(getLong(columnIndex));
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return number(columnIndex);
		case Types.NUMERIC:
		case Types.DECIMAL:
			return getBigDecimal(columnIndex);
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return getString(columnIndex);
		case Types.DATE:
			return getDate(columnIndex);
		case Types.TIME:
			return getTime(columnIndex);
		case Types.TIMESTAMP:
			return getTimestamp(columnIndex);
		case Types.BLOB:
			return getBlob(columnIndex);
		case Types.CLOB:
			return getClob(columnIndex);
		case Types.JAVA_OBJECT:
			int cType = columns[columnIndex - 1].getCType();
			if (cType == DmdbType.DATA_INTERVAL_YM)
				return getINTERVALYM(columnIndex);
			if (cType == DmdbType.DATA_INTERVAL_DT)
				return getINTERVALDT(columnIndex);
		}
		return getBytes(columnIndex);
	}

	/** BLOB columns (also LONGVARBINARY); the row's rowid and the column info allow write-back. */
	public Blob getBlob(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		int t = type(columnIndex);
		if (t != Types.BLOB && t != Types.LONGVARBINARY)
			DBError.throwSqlException(6016);
		return new DmdbBlob(statement, bs, row().getRowID(), columns[columnIndex - 1]);
	}

	/** CLOB columns (also LONGVARCHAR); the row's rowid and the column info allow write-back. */
	public Clob getClob(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		int t = type(columnIndex);
		if (t != Types.CLOB && t != Types.LONGVARCHAR)
			DBError.throwSqlException(6016);
		return new DmdbClob(statement, bs, row().getRowID(), columns[columnIndex - 1]);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		return isLob(type(columnIndex)) ? new DmdbInputStream(statement, bs)
				: new ByteArrayInputStream(getBytes(columnIndex));
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		byte[] bs = value(columnIndex);
		if (bs == null)
			return null;
		return isLob(type(columnIndex)) ? new DmdbInputStream(statement, bs)
				: new ByteArrayInputStream(getString(columnIndex).getBytes());
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		InputStream in = getAsciiStream(columnIndex);
		return in == null ? null : new InputStreamReader(in);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getCharacterStream(columnIndex);
	}

	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	/** @deprecated */
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public Ref getRef(int columnIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public Array getArray(int columnIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public URL getURL(int columnIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	// ---------------------------------------------------------------- getters by label

	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	/** @deprecated */
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	public Time getTime(String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return getDate(findColumn(columnLabel), cal);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return getTime(findColumn(columnLabel), cal);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(columnLabel), cal);
	}

	public DmdbTime getTIME(String columnName) throws SQLException {
		return getTIME(findColumn(columnName));
	}

	public DmdbIntervalYM getINTERVALYM(String columnName) throws SQLException {
		return getINTERVALYM(findColumn(columnName));
	}

	public DmdbIntervalDT getINTERVALDT(String columnName) throws SQLException {
		return getINTERVALDT(findColumn(columnName));
	}

	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return getObject(findColumn(columnLabel), map);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return getObject(findColumn(columnLabel), type);
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return getBlob(findColumn(columnLabel));
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return getClob(findColumn(columnLabel));
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return getBinaryStream(findColumn(columnLabel));
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return getAsciiStream(findColumn(columnLabel));
	}

	/** @deprecated */
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return getUnicodeStream(findColumn(columnLabel));
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(findColumn(columnLabel));
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return getNCharacterStream(findColumn(columnLabel));
	}

	public String getNString(String columnLabel) throws SQLException {
		return getNString(findColumn(columnLabel));
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return getRef(findColumn(columnLabel));
	}

	public Array getArray(String columnLabel) throws SQLException {
		return getArray(findColumn(columnLabel));
	}

	public URL getURL(String columnLabel) throws SQLException {
		return getURL(findColumn(columnLabel));
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return getRowId(findColumn(columnLabel));
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return getNClob(findColumn(columnLabel));
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return getSQLXML(findColumn(columnLabel));
	}

	// ---------------------------------------------------------------- updates

	/** Records an update of a column of the current row; only CONCUR_UPDATABLE sets take one. */
	private void update(int columnIndex, Binder binder) throws SQLException {
		column(columnIndex);
		if (concurrency != ResultSet.CONCUR_UPDATABLE)
			DBError.throwUnsupportedFeatureSqlException();
		updates[columnIndex - 1] = binder;
	}

	/** The column's table, qualified by its schema when the server gave one. */
	private String tableName(int i) {
		String schema = columns[i].getSchema();
		return (schema == null || schema.trim().length() == 0 ? "" : schema + ".")
				+ columns[i].getTable();
	}

	/**
	 * Runs head + " WHERE CURRENT OF <cursor>" on the current row through a prepared statement of
	 * the connection, binding the pending updates in column order.
	 */
	private void executePositioned(String head) throws SQLException {
		row();
		PreparedStatement ps = statement.connection.prepareStatement(head
				+ " WHERE CURRENT OF " + statement.cursorName);
		try {
			for (int i = 0, k = 0; i < updates.length; i++)
				if (updates[i] != null)
					updates[i].bind(ps, ++k);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		Arrays.fill(updates, null);
	}

	/**
	 * The values stay as read in this result set; the cursor stays on the row.
	 */
	public void updateRow() throws SQLException {
		checkClosed();
		if (concurrency != ResultSet.CONCUR_UPDATABLE)
			DBError.throwUnsupportedFeatureSqlException();
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < updates.length; i++)
			if (updates[i] != null)
				sql.append(sql.length() == 0 ? "UPDATE " + tableName(i) + " SET " : ",")
						.append(columns[i].getName()).append("=?");
		if (sql.length() > 0)
			executePositioned(sql.toString());
	}

	/** The deleted row stays in this result set; the cursor stays on it. */
	public void deleteRow() throws SQLException {
		checkClosed();
		if (concurrency != ResultSet.CONCUR_UPDATABLE)
			DBError.throwUnsupportedFeatureSqlException();
		Arrays.fill(updates, null);
		executePositioned("DELETE FROM " + tableName(0));
	}

	public void cancelRowUpdates() throws SQLException {
		checkClosed();
		if (concurrency != ResultSet.CONCUR_UPDATABLE)
			DBError.throwUnsupportedFeatureSqlException();
		Arrays.fill(updates, null);
	}

	public boolean rowUpdated() throws SQLException {
		checkClosed();
		return false;
	}

	public boolean rowInserted() throws SQLException {
		checkClosed();
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		checkClosed();
		return false;
	}

	public void insertRow() throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	public void refreshRow() throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	public void moveToInsertRow() throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	public void moveToCurrentRow() throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	public void updateNull(int columnIndex) throws SQLException {
		final int t = type(columnIndex);
		update(columnIndex, (ps, k) -> ps.setNull(k, t));
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setBoolean(k, x));
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setByte(k, x));
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setShort(k, x));
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setInt(k, x));
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setLong(k, x));
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setFloat(k, x));
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setDouble(k, x));
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setBigDecimal(k, x));
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setString(k, x));
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		updateString(columnIndex, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setBytes(k, x));
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setDate(k, x));
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setTime(k, x));
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setTimestamp(k, x));
	}

	public void updateTIME(int columnIndex, DmdbTime x) throws SQLException {
		update(columnIndex, (ps, k) -> ((dmdb.jdbc.DmdbPreparedStatement) ps).setTIME(k, x));
	}

	public void updateINTERVALYM(int columnIndex, DmdbIntervalYM x) throws SQLException {
		update(columnIndex, (ps, k) -> ((dmdb.jdbc.DmdbPreparedStatement) ps).setINTERVALYM(k, x));
	}

	public void updateINTERVALDT(int columnIndex, DmdbIntervalDT x) throws SQLException {
		update(columnIndex, (ps, k) -> ((dmdb.jdbc.DmdbPreparedStatement) ps).setINTERVALDT(k, x));
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setObject(k, x));
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		final int t = type(columnIndex);
		update(columnIndex, (ps, k) -> ps.setObject(k, x, t, scaleOrLength));
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setAsciiStream(k, x, length));
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setAsciiStream(k, x, length));
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setAsciiStream(k, x));
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setBinaryStream(k, x, length));
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setBinaryStream(k, x, length));
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setBinaryStream(k, x));
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setCharacterStream(k, x, length));
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setCharacterStream(k, x, length));
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setCharacterStream(k, x));
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		updateCharacterStream(columnIndex, x, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		updateCharacterStream(columnIndex, x);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setBlob(k, x));
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setBlob(k, x, length));
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setBlob(k, x));
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setClob(k, x));
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setClob(k, x, length));
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		update(columnIndex, (ps, k) -> ps.setClob(k, x));
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	// ---------------------------------------------------------------- updaters by label

	public void updateNull(String columnLabel) throws SQLException {
		updateNull(findColumn(columnLabel));
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		updateBoolean(findColumn(columnLabel), x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		updateByte(findColumn(columnLabel), x);
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		updateShort(findColumn(columnLabel), x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		updateInt(findColumn(columnLabel), x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		updateLong(findColumn(columnLabel), x);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		updateFloat(findColumn(columnLabel), x);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		updateDouble(findColumn(columnLabel), x);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		updateBigDecimal(findColumn(columnLabel), x);
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		updateString(findColumn(columnLabel), x);
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		updateNString(findColumn(columnLabel), x);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		updateBytes(findColumn(columnLabel), x);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		updateDate(findColumn(columnLabel), x);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		updateTime(findColumn(columnLabel), x);
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		updateTimestamp(findColumn(columnLabel), x);
	}

	public void updateTIME(String columnName, DmdbTime x) throws SQLException {
		updateTIME(findColumn(columnName), x);
	}

	public void updateINTERVALYM(String columnName, DmdbIntervalYM x) throws SQLException {
		updateINTERVALYM(findColumn(columnName), x);
	}

	public void updateINTERVALDT(String columnName, DmdbIntervalDT x) throws SQLException {
		updateINTERVALDT(findColumn(columnName), x);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		updateObject(findColumn(columnLabel), x);
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		updateObject(findColumn(columnLabel), x, scaleOrLength);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		updateAsciiStream(findColumn(columnLabel), x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		updateAsciiStream(findColumn(columnLabel), x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		updateAsciiStream(findColumn(columnLabel), x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		updateBinaryStream(findColumn(columnLabel), x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		updateBinaryStream(findColumn(columnLabel), x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		updateBinaryStream(findColumn(columnLabel), x);
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		updateCharacterStream(findColumn(columnLabel), x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		updateCharacterStream(findColumn(columnLabel), x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		updateCharacterStream(findColumn(columnLabel), x);
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		updateNCharacterStream(findColumn(columnLabel), x, length);
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		updateNCharacterStream(findColumn(columnLabel), x);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		updateBlob(findColumn(columnLabel), x);
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		updateBlob(findColumn(columnLabel), x, length);
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		updateBlob(findColumn(columnLabel), x);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		updateClob(findColumn(columnLabel), x);
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		updateClob(findColumn(columnLabel), x, length);
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		updateClob(findColumn(columnLabel), x);
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		updateNClob(findColumn(columnLabel), x);
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		updateNClob(findColumn(columnLabel), x, length);
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		updateNClob(findColumn(columnLabel), x);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		updateRef(findColumn(columnLabel), x);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		updateArray(findColumn(columnLabel), x);
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		updateRowId(findColumn(columnLabel), x);
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		updateSQLXML(findColumn(columnLabel), x);
	}

	// ---------------------------------------------------------------- Wrapper

	public <T> T unwrap(Class<T> iface) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return false;
	}
}
