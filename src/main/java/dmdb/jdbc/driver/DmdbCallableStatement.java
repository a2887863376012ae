/*
 * Reads back stored-procedure parameters and binds parameters by name on top of the
 * prepared-statement machinery. Each parameter is a DmdbField descriptor held in params, addressed
 * by callers from 1. The typed getters take the in-value for DM_PARA_IO_IN parameters and the
 * out-value otherwise, set wasNullFlag, and convert the raw bytes by the field's JDBC type, often
 * by calling a sibling getter for the same parameter. registerOutParameter records the type and
 * scale that getObject and getBigDecimal consult later, so registration has to come before those
 * reads. Most name-based overloads turn a name into a 1-based index with a case-insensitive search
 * and delegate to the index-based form; several JDBC features raise the driver's
 * unsupported-feature error instead.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.Const;
import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.util.Convertion;
import dmdb.sql.DmdbDateTime;
import dmdb.sql.DmdbIntervalDT;
import dmdb.sql.DmdbIntervalYM;
import dmdb.sql.DmdbTime;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

public class DmdbCallableStatement extends DmdbPreparedStatement implements
		dmdb.jdbc.DmdbCallableStatement {
	String sql = null;
	DmdbConnection conn = null;
	/**
	 * Per-parameter descriptors taken from dmInfo in the constructors; slot i holds the parameter
	 * callers address as index i + 1, and registration, the getters and the name lookup here all
	 * read from this array.
	 */
	DmdbField[] params = null;

	/**
	 * Null state of the most recent read. Each getter that reads a value assigns it from the
	 * chosen in- or out-null flag before converting, and the scaled and calendar variants test it
	 * right after their inner call. When a getter calls a sibling getter, the flag is reassigned
	 * for the same parameter, so it stays consistent.
	 */
	boolean wasNullFlag;

	/**
	 * The parameter lookup can only follow the super call, since Java allows no use of inherited
	 * state such as dmInfo before it.
	 */
	DmdbCallableStatement(DmdbConnection conn, String sql) throws SQLException {
		super(conn, sql);
		this.conn = conn;
		this.sql = sql;
		this.params = dmInfo.getParamsInfo();
	}

	/**
	 * Same as the two-argument constructor; result set type, concurrency and holdability pass to
	 * the superclass unchanged.
	 */
	DmdbCallableStatement(DmdbConnection conn, String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		super(conn, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		this.conn = conn;
		this.sql = sql;
		this.params = dmInfo.getParamsInfo();
	}

	public synchronized void registerOutParameter(int parameterIndex,
			int sqlType) throws SQLException {
		// Valid indexes run from 1 to the metadata's parameter count: with three parameters, 0 and
		// 4 raise an SQLException and 3 maps to params[2].
		int pCount = dmInfo.getParameterCount();
		if (parameterIndex < 1 || parameterIndex > pCount)
			DBError.throwSqlException(6010);
		// The recorded type is what getObject switches on; it does not change how the typed
		// getters decode, since they go by the field's own JDBC type.
		params[parameterIndex-1].setRegisterParamType(sqlType);
	}

	public synchronized void registerOutParameter(int parameterIndex,
			int sqlType, int scale) throws SQLException {
		// Delegating first means the index check runs before the scale check, and a negative scale
		// is rejected only after the type has already been recorded on the field.
		registerOutParameter(parameterIndex, sqlType);
		if (scale<0)
			DBError.throwSqlException(6049);
		// getBigDecimal rounds to this scale only when the field reports both a registered type
		// and a registered scale.
		params[parameterIndex-1].setRegisterParamType(sqlType);
		params[parameterIndex-1].setRegisterParamScale(scale);
	}

	/**
	 * Reflects only the last getter call on this statement, whichever parameter it read, so call
	 * it straight after the getter it belongs to.
	 */
	public boolean wasNull() throws SQLException {
		return this.wasNullFlag;
	}

	public String getString(int parameterIndex) throws SQLException {
		byte[] bs = null;
		// IN parameters report the value that was bound; every other direction reports the
		// out-value buffer and its own null flag.
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		// A null value returns null before the type switch, so none of the delegating getters
		// below run for it.
		if (wasNullFlag)
			return null;
		String returnStr = null;
		int jdbcsqltype = params[parameterIndex - 1].getJdbcSqlType();

		// The switch goes by the field's JDBC type, not the registered one. Numeric and date types
		// are formatted through the matching getter, so an INTEGER whose bytes decode to 42 yields
		// "42"; BIT and TINYINT both go through getByte, so a bit prints as "1" or "0", not
		// "true".
		switch (jdbcsqltype) {
		case Types.BIT:
			returnStr = String.valueOf(getByte(parameterIndex));
			break;
		case Types.TINYINT:
			returnStr = String.valueOf(getByte(parameterIndex));
			break;
		case Types.SMALLINT:
			returnStr = String.valueOf(getShort(parameterIndex));
			break;
		case Types.INTEGER:
			returnStr = String.valueOf(getInt(parameterIndex));
			break;
		case Types.BIGINT:
			returnStr = String.valueOf(getLong(parameterIndex));
			break;
		case Types.REAL:
			returnStr = String.valueOf(getFloat(parameterIndex));
			break;
		case Types.DOUBLE:
			returnStr = String.valueOf(getDouble(parameterIndex));
			break;
		case Types.FLOAT:
			returnStr = String.valueOf(getDouble(parameterIndex));
			break;
		case Types.DECIMAL:
			returnStr = String.valueOf(getBigDecimal(parameterIndex));
			break;
		case Types.NUMERIC:
			returnStr = String.valueOf(getBigDecimal(parameterIndex));
			break;
		case Types.DATE:
			returnStr = String.valueOf(getDate(parameterIndex));
			break;
		case Types.TIME:
			returnStr = String.valueOf(getTime(parameterIndex));
			break;
		case Types.TIMESTAMP:
			returnStr = String.valueOf(getTimestamp(parameterIndex));
			break;
		// Binary and large-object types take their payload from getBytes, which strips the header
		// for LOB types and applies the maxFieldSize cap, then decode it with the platform default
		// charset.
		case Types.BINARY:
			bs = getBytes(parameterIndex);
			returnStr = new String(bs);
			break;
		case Types.VARBINARY:
			bs = getBytes(parameterIndex);
			returnStr = new String(bs);
			break;
		case Types.LONGVARBINARY:
			bs = getBytes(parameterIndex);
			returnStr = new String(bs);
			break;
		case Types.BLOB:
		case Types.CLOB:
		case Types.LONGVARCHAR:
			bs = getBytes(parameterIndex);
			returnStr = new String(bs);
			break;
		case Types.BOOLEAN:
			returnStr = String.valueOf(getBoolean(parameterIndex));
			break;
		// Character and other unlisted types decode the raw stored bytes with the platform default
		// charset, without the maxFieldSize cap that getBytes would apply.
		default:
			returnStr = new String(bs);
			break;
		}
		return returnStr;
	}

	public boolean getBoolean(int parameterIndex) throws SQLException {
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
		}
		// A null value reads as false, as JDBC defines for getBoolean.
		if (wasNullFlag)
			return false;
		int type = params[parameterIndex - 1].getJdbcSqlType();
		boolean ret = false;
		// Only strictly positive numbers count as true: a TINYINT of -1 or an INTEGER of 0 gives
		// false.
		switch (type) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			ret = getByte(parameterIndex) > 0;
			break;
		case Types.SMALLINT:
			ret = getShort(parameterIndex) > 0;
			break;
		case Types.INTEGER:
			ret = getInt(parameterIndex) > 0;
			break;
		case Types.BIGINT:
			ret = getLong(parameterIndex) > 0;
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			// byteValue keeps just the low eight bits of the integer part, so 0.9 gives 0 and 256
			// gives 0, while 255 gives -1; all three read as false.
			ret = getBigDecimal(parameterIndex).byteValue() > 0;
			break;
		case Types.REAL:
			ret = getFloat(parameterIndex) > 0;
			break;
		case Types.DOUBLE:
		case Types.FLOAT:
			ret = getDouble(parameterIndex) > 0;
			break;
		default:
			// Text is true when it starts with T or t, or with 1 once trimmed: "true", "T", " 1"
			// and "10" give true, while "yes", "0" and " true" give false, because trimming
			// applies only to the 1 test.
			String str = getString(parameterIndex);
			if (str == null)
				ret = false;
			else {
				ret = str.startsWith("T") || str.startsWith("t")
						|| str.trim().startsWith("1");
			}
			break;
		}
		return ret;
	}

	public byte getByte(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return 0;
		// Conversions below narrow with Java casts, which keep the low-order bits, so an INTEGER
		// of 300 comes back as 44.
		int type = params[parameterIndex - 1].getJdbcSqlType();
		byte ret = 0;
		switch (type) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			// Single-byte types return the first stored byte as it is.
			ret = bs[0];
			break;
		case Types.SMALLINT:
			ret = (byte) getShort(parameterIndex);
			break;
		case Types.INTEGER:
			ret = (byte) getInt(parameterIndex);
			break;
		case Types.BIGINT:
			ret = (byte) getLong(parameterIndex);
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			ret = getBigDecimal(parameterIndex).byteValue();
			break;
		case Types.REAL:
			ret = (byte) getFloat(parameterIndex);
			break;
		case Types.DOUBLE:
		case Types.FLOAT:
			ret = (byte) getDouble(parameterIndex);
			break;
		default:
			// Other types are parsed as text through Double and truncated toward zero: "12.7"
			// gives 12 and "-3.9" gives -3; text that is not a number raises an SQLException
			// wrapping the parse error.
			String str = getString(parameterIndex);
			try {
				Double temp = Double.valueOf(str);
				ret = temp.byteValue();
			} catch (NumberFormatException e) {
				DBError.throwSqlException(6012, e);
			}
			break;
		}
		return ret;
	}

	public short getShort(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return 0;
		int type = params[parameterIndex - 1].getJdbcSqlType();
		short ret = 0;
		// SMALLINT decodes its stored bytes directly through Convertion.twoByteToShort; the other
		// branches narrow, so an INTEGER of 70000 becomes 4464.
		switch (type) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			ret = (short) getByte(parameterIndex);
			break;
		case Types.SMALLINT:
			ret = Convertion.twoByteToShort(bs);
			break;
		case Types.INTEGER:
			ret = (short) getInt(parameterIndex);
			break;
		case Types.BIGINT:
			ret = (short) getLong(parameterIndex);
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			ret = getBigDecimal(parameterIndex).shortValue();
			break;
		case Types.REAL:
			ret = (short) getFloat(parameterIndex);
			break;
		case Types.DOUBLE:
		case Types.FLOAT:
			ret = (short) getDouble(parameterIndex);
			break;
		default:
			String str = getString(parameterIndex);
			try {
				Double temp = Double.valueOf(str);
				ret = temp.shortValue();
			} catch (NumberFormatException e) {
				DBError.throwSqlException(6012, e);
			}
			break;
		}
		return ret;
	}

	public int getInt(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return 0;
		int type = params[parameterIndex - 1].getJdbcSqlType();
		int ret = 0;
		// INTEGER is the only branch that decodes bytes here. BIGINT keeps the low 32 bits, so
		// 4294967297 gives 1, and REAL or DOUBLE values are truncated toward zero, with NaN giving
		// 0 under Java's cast rules.
		switch (type) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			ret = getByte(parameterIndex);
			break;
		case Types.SMALLINT:
			ret = getShort(parameterIndex);
			break;
		case Types.INTEGER:
			ret = Convertion.fourByteToInt(bs);
			break;
		case Types.BIGINT:
			ret = (int) getLong(parameterIndex);
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			ret = getBigDecimal(parameterIndex).intValue();
			break;
		case Types.REAL:
			ret = (int) getFloat(parameterIndex);
			break;
		case Types.DOUBLE:
		case Types.FLOAT:
			ret = (int) getDouble(parameterIndex);
			break;
		default:
			String str = getString(parameterIndex);
			try {
				Double temp = Double.valueOf(str);
				ret = temp.intValue();
			} catch (NumberFormatException e) {
				DBError.throwSqlException(6012, e);
			}
			break;
		}
		return ret;
	}

	public long getLong(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return 0;
		int type = params[parameterIndex - 1].getJdbcSqlType();
		long ret = 0;
		// BIGINT decodes its eight stored bytes through Convertion.eightByteToLong. Floating
		// values outside the long range saturate under Java's cast rules, so 1e30 gives
		// Long.MAX_VALUE.
		switch (type) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			ret = getByte(parameterIndex);
			break;
		case Types.SMALLINT:
			ret = getShort(parameterIndex);
			break;
		case Types.INTEGER:
			ret = getInt(parameterIndex);
			break;
		case Types.BIGINT:
			ret = Convertion.eightByteToLong(bs);
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			// longValue drops the fraction and, for values beyond 64 bits, keeps only the
			// low-order bits.
			ret = getBigDecimal(parameterIndex).longValue();
			break;
		case Types.REAL:
			ret = (long) getFloat(parameterIndex);
			break;
		case Types.DOUBLE:
		case Types.FLOAT:
			ret = (long) getDouble(parameterIndex);
			break;
		default:
			String str = getString(parameterIndex);
			try {
				Double temp = Double.valueOf(str);
				ret = temp.longValue();
			} catch (NumberFormatException e) {
				DBError.throwSqlException(6012, e);
			}
			break;
		}
		return ret;
	}

	public float getFloat(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return 0;
		int type = params[parameterIndex - 1].getJdbcSqlType();
		float ret = 0;
		switch (type) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			ret = getByte(parameterIndex);
			break;
		case Types.SMALLINT:
			ret = getShort(parameterIndex);
			break;
		case Types.INTEGER:
			ret = getInt(parameterIndex);
			break;
		case Types.BIGINT:
			ret = getLong(parameterIndex);
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			ret = getBigDecimal(parameterIndex).floatValue();
			break;
		case Types.REAL:
			// The four stored bytes are read as an int and reinterpreted bit for bit as an IEEE
			// single, not converted numerically.
			ret = Float.intBitsToFloat(Convertion.fourByteToInt(bs));
			break;
		// The stored length picks the decoding; any length other than 4 or 8 raises an
		// SQLException. An eight-byte value narrowed to float rounds to the nearest float, so 0.1
		// becomes 0.1f.
		case Types.FLOAT:
			if (bs.length == 8) { // 8字节按double读取
				double d = Double
						.longBitsToDouble(Convertion.eightByteToLong(bs));
				ret = (float) d;
			} else if (bs.length == 4) { // 4字节为float
				ret = Float.intBitsToFloat(Convertion.fourByteToInt(bs));
			} else {
				DBError.throwSqlException(6012);
			}
			break;
		case Types.DOUBLE:
			// Narrowing can overflow: a DOUBLE of 1e40 becomes Float.POSITIVE_INFINITY.
			ret = (float) getDouble(parameterIndex);
			break;
		default:
			String str = getString(parameterIndex);
			try {
				Double temp = Double.valueOf(str);
				ret = temp.floatValue();
			} catch (NumberFormatException e) {
				DBError.throwSqlException(6012, e);
			}
			break;
		}
		return ret;
	}

	public double getDouble(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return 0;
		int type = params[parameterIndex - 1].getJdbcSqlType();
		double ret = 0;
		switch (type) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			ret = getByte(parameterIndex);
			break;
		case Types.SMALLINT:
			ret = getShort(parameterIndex);
			break;
		case Types.INTEGER:
			ret = getInt(parameterIndex);
			break;
		case Types.BIGINT:
			ret = getLong(parameterIndex);
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			ret = getBigDecimal(parameterIndex).doubleValue();
			break;
		case Types.REAL:
			// Widening a REAL is exact but exposes the float's binary value: 0.1f reads back as
			// 0.10000000149011612.
			ret = getFloat(parameterIndex);
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			// FLOAT and DOUBLE are both decoded here from eight stored bytes taken as IEEE double
			// bits.
			ret = Double.longBitsToDouble(Convertion.eightByteToLong(bs));
			break;
		default:
			String str = getString(parameterIndex);
			try {
				Double temp = Double.valueOf(str);
				ret = temp.doubleValue();
			} catch (NumberFormatException e) {
				DBError.throwSqlException(6012, e);
			}
			break;
		}
		return ret;
	}

	/**
	 * Deprecated JDBC form with a caller-chosen scale. The value from readBigDecimal, which
	 * already carries the column scale for NUMERIC and DECIMAL, is rounded half-up to this scale:
	 * 2.345 becomes 2.35 at scale 2, and 1234 becomes 1.2E+3 at scale -2.
	 */
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int parameterIndex, int scale)
			throws SQLException {
		BigDecimal bd = readBigDecimal(parameterIndex);
		// The null test follows the read because readBigDecimal reports null through wasNullFlag
		// and returns null, and calling setScale on that would fail.
		if (wasNullFlag)
			return null;
		return bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	public byte[] getBytes(int parameterIndex) throws SQLException {
		byte[] data = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			data = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			data = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return null;
		int len = data.length;

		int type = params[parameterIndex - 1].getJdbcSqlType();

		byte[] lenBytes, locator, chunkSizeBytes, buf;
		// Only the four large-object types carry a header of one flag byte followed by a four-byte
		// length or chunk size; every other type is returned as stored, subject to the
		// maxFieldSize cap below.
		switch (type) {
		case Types.BLOB:
		case Types.CLOB:
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
			// 首字节为标志位，其后4字节为数据长度
			if (data.length < 5) {
				throw new SQLException("多媒体数据长度异常");
			}
			// Any flag byte without bit 0 set takes the locator branch, because realData starts
			// false and the bit-1 test only assigns false again.
			boolean realData = false;
			if ((data[0] & 1) == 1) {
				realData = true;
			} else if ((data[0] & 2) == 2) {
				realData = false;
			}
			if (realData) {// 真实数据
				lenBytes = new byte[4];
				System.arraycopy(data, 1, lenBytes, 0, 4);
				// The declared length is capped by the bytes actually present after the five-byte
				// header: with 13 bytes stored and a declared length of 20, 8 bytes are copied
				// from offset 5.
				len = Math.min(data.length - 5, Convertion.fourByteToInt(lenBytes));
				buf = new byte[len];
				System.arraycopy(data, 5, buf, 0, len);
				data = buf;
			} else {
				// In this branch the stored bytes hold a locator rather than the data, and the
				// result of m_csi.getBlobData for that locator and chunk size replaces them.
				locator = Convertion.getMetaDataPointer(data);// 定位元
				chunkSizeBytes = new byte[4];
				System.arraycopy(data, 1, chunkSizeBytes, 0, 4);
				int chunkSize = Convertion.fourByteToInt(chunkSizeBytes);// 读取的数据长度
				data = m_csi.getBlobData(handle, true, locator, 1, chunkSize);
			}
			break;
		default:
			break;
		}
		// A positive maxFieldSize truncates the result: with a limit of 100, a 250-byte value
		// returns its first 100 bytes; zero or a negative limit returns the data at full length.
		int maxFieldSize = getMaxFieldSize();
		if (maxFieldSize > 0 && data.length > maxFieldSize) {
			len = maxFieldSize;
			buf = new byte[len];
			System.arraycopy(data, 0, buf, 0, len);
			return buf;
		} else
			return data;
	}

	public Date getDate(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return null;
		int type = params[parameterIndex - 1].getJdbcSqlType();
		// The bytes are wrapped as DmdbDateTime before the switch, whatever the type, but only the
		// DATE and TIMESTAMP branches use the wrapper.
		DmdbDateTime dt = new DmdbDateTime(bs);
		switch (type) {

		case Types.DATE:
			return dt.getDate();
		case Types.TIMESTAMP:
			// The Date keeps the timestamp's full millisecond instant, time of day included.
			return new Date(dt.getTimestamp().getTime());
		default:
			// Other types are parsed from getString text in yyyy-[m]m-[d]d form; a parse failure
			// raises an SQLException wrapping the cause.
			try {
				return Date.valueOf(getString(parameterIndex));
			} catch (Exception ex) {
				DBError.throwSqlException(6013, ex);
				return Date.valueOf("1900-01-01");
			}
		}
	}

	public Time getTime(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return null;
		if (wasNullFlag)
			return null;
		int type = params[parameterIndex - 1].getJdbcSqlType();
		DmdbDateTime dt = new DmdbDateTime(bs);
		// TIME decodes directly, and a TIMESTAMP becomes a Time that still carries the full
		// instant in milliseconds. Other types are parsed as hh:mm:ss text, so a value with a
		// fraction such as "10:20:30.5" fails and raises an SQLException.
		switch (type) {

		case Types.TIME:
			return dt.getTime();
		case Types.TIMESTAMP:
			return new Time(dt.getTimestamp().getTime());
		default:
			try {
				return Time.valueOf(getString(parameterIndex));
			} catch (Exception ex) {
				DBError.throwSqlException(6014, ex);
				return Time.valueOf("00:00:00");
			}
		}
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return null;
		int type = params[parameterIndex - 1].getJdbcSqlType();
		DmdbDateTime dt = new DmdbDateTime(bs);
		// DATE and TIME become Timestamps holding the same millisecond instant; other types are
		// parsed from text in yyyy-mm-dd hh:mm:ss[.f...] form, and a failure raises an
		// SQLException.
		switch (type) {

		case Types.DATE:
			return new Timestamp(dt.getDate().getTime());
		case Types.TIME:
			return new Timestamp(dt.getTime().getTime());
		case Types.TIMESTAMP:
			return dt.getTimestamp();
		default:
			try {
				return Timestamp.valueOf(getString(parameterIndex));
			} catch (Exception ex) {
				DBError.throwSqlException(6015, ex);
				return Timestamp.valueOf("1900-01-01 00:00:00");
			}
		}
	}

	/**
	 * 根据注册时指定的参数类型调用相应的取值函数，如getINTERVALDT(), getDate()等
	 * 如果注册参数时，没有指定参数的数据类型，则不能调用getObject();
	 */
	public Object getObject(int parameterIndex) throws SQLException {
		// The null check comes before the registration check, so a null parameter returns null
		// even when no type was registered.
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
		}
		if (wasNullFlag)
			return null;
		// 如果没有注册参数的数据类型，异常
		if (!(params[parameterIndex - 1].hasRegisterType()))
			DBError.throwSqlException(6048);
		int registedJdbcSqlType = params[parameterIndex - 1]
				.getRegisterParamType(); // 输出参数注册时的数据库类型
		// Each branch defers to a typed getter, which decodes by the stored type. TINYINT and
		// SMALLINT come back as Integer, FLOAT as a Float narrowed from getDouble, and NUMERIC and
		// DECIMAL with any registered scale applied.
		switch (registedJdbcSqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			boolean b = getBoolean(parameterIndex);
			return new Boolean(b);
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			int i = getInt(parameterIndex);
			return new Integer(i);
		case Types.BIGINT:
			long l = getLong(parameterIndex);
			return new Long(l);
		case Types.FLOAT: {
			double d = getDouble(parameterIndex);
			return new Float(d);
		}
		case Types.REAL:
			float f = getFloat(parameterIndex);
			return new Float(f);
		case Types.NUMERIC:
		case Types.DECIMAL:
			return getBigDecimal(parameterIndex);

		case Types.DOUBLE: {
			double d = getDouble(parameterIndex);
			return new Double(d);
		}
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return getString(parameterIndex);
		case Types.DATE:
			return getDate(parameterIndex);
		case Types.TIME:
			return getTime(parameterIndex);
		case Types.TIMESTAMP:
			return getTimestamp(parameterIndex);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return getBytes(parameterIndex);
		// JAVA_OBJECT is resolved through the server type code: the two interval kinds return
		// interval objects, and any other code falls out of the switch to the raw bytes.
		case Types.JAVA_OBJECT: // 时间间隔类型
			int dataType = params[parameterIndex - 1].getCType();
			if (dataType == DmdbType.DATA_INTERVAL_DT)
				return getINTERVALDT(parameterIndex);
			if (dataType == DmdbType.DATA_INTERVAL_YM)
				return getINTERVALYM(parameterIndex);
		}
		// Registered types not listed above, such as CLOB or BLOB, also end here and return
		// getBytes output rather than a LOB object.
		return getBytes(parameterIndex);
	}

	/**
	 * 读取BigDecimal的值，若注册时指定了标度则按该标度设置
	 */
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		BigDecimal bd = readBigDecimal(parameterIndex);
		if (wasNullFlag)
			return null;
		// Rounding happens only when both a type and a scale were registered. A registered scale
		// of 2 turns 3.14159 into 3.14 and 2.005 into 2.01, half-up; without it, the value keeps
		// the scale readBigDecimal gave it.
		if (params[parameterIndex - 1].hasRegisterType()
				&& params[parameterIndex - 1].hasRegisterScale()) {
			int scale = params[parameterIndex - 1].getRegisterParamScale();
			return bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
		}
		return bd;
	}

	/**
	 * Shared decoder behind both getBigDecimal forms: it sets wasNullFlag and returns null for
	 * null values, and otherwise builds a BigDecimal from the stored form of the field's JDBC
	 * type.
	 */
	private BigDecimal readBigDecimal(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return null;
		int type = params[parameterIndex - 1].getJdbcSqlType();
		BigDecimal ret = null;
		switch (type) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			// Integers of up to 32 bits pass through double exactly, and BIGINT uses the long
			// constructor, so none of these branches loses precision.
			ret = new BigDecimal((double) getByte(parameterIndex));
			break;
		case Types.SMALLINT:
			ret = new BigDecimal((double) getShort(parameterIndex));
			break;
		case Types.INTEGER:
			ret = new BigDecimal((double) getInt(parameterIndex));
			break;
		case Types.BIGINT:
			ret = new BigDecimal(getLong(parameterIndex));
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			// 表数据返回的是字节数组，是压缩过的十进制数的数组
			String s = null;

			try {
				StringBuffer sb = new StringBuffer(10);
				// Each byte yields two characters, low nibble first: 0 to 9 are digits, 0xA is a
				// dot, 0xB a plus and 0xC a minus. For bytes 0x1C, 0xA2, 0x05 the text is
				// "-12.50", which becomes -12.5 at a column scale of 1.
				for (int i = 0; i < bs.length; i++) {
					int tmp = 0x0f & bs[i];
					switch (tmp) {
					case 0x0a:
						sb.append('.');
						break;
					case 0x0b:
						sb.append('+');
						break;
					case 0x0c:
						sb.append('-');
						break;
					default:
						sb.append(tmp);
						break;
					}
					tmp = (bs[i] >>> 4) & 0x0f;
					switch (tmp) {
					case 0x0a:
						sb.append('.');
						break;
					case 0x0b:
						sb.append('+');
						break;
					case 0x0c:
						sb.append('-');
						break;
					default:
						sb.append(tmp);
						break;
					}
				}
				s = sb.toString();
				if (s.startsWith("0")) { // 去掉首位的0
					s = s.substring(1);
				}
				// The searches start at index 1, so a leading sign is kept and only a later one
				// ends the number: "-12.5-0" becomes "-12.5".
				if (s.indexOf("-", 1) != -1) { // 截去中间出现的减号及其后内容
					s = s.substring(0, s.indexOf("-", 1));
				}
				if (s.indexOf("+", 1) != -1) { // 截去中间出现的加号及其后内容
					s = s.substring(0, s.indexOf("+", 1));
				}
				int dotIndex = s.indexOf(".");
				if (s.indexOf(".", dotIndex + 1) != -1) { // 截去第二个小数点及其后内容
					s = s
							.substring(0, (s.indexOf(".", dotIndex + 1)));
				}
				// The result is rounded half-up to the field's own scale: "3.145" at scale 2 gives
				// 3.15, and "7" at scale 2 gives 7.00.
				int scale = params[parameterIndex - 1].getScale();
				ret = new BigDecimal(s);
				ret = ret.setScale(scale, BigDecimal.ROUND_HALF_UP);
			} catch (NumberFormatException e) {
				// Text that is still not a number after trimming, such as a lone "-", raises an
				// SQLException wrapping the parse error.
				DBError.throwSqlException(6018, e);
			}
			break;
		case Types.REAL:
			// The BigDecimal keeps the exact binary value of the widened float, so a REAL of 0.1f
			// gives 0.100000001490116119384765625, not 0.1.
			ret = new BigDecimal(getFloat(parameterIndex));
			break;
		case Types.DOUBLE:
		case Types.FLOAT:
			// The same holds for doubles: 0.1 gives
			// 0.1000000000000000055511151231257827021181583404541015625.
			ret = new BigDecimal(getDouble(parameterIndex));
			break;
		default:

			// Character and other types parse the getString text: "1.50" keeps scale 2, "1e3"
			// gives 1E+3, and surrounding spaces make the parse fail.
			String str = getString(parameterIndex);
			try {
				ret = new BigDecimal(str);
			} catch (NumberFormatException e) {
				DBError.throwSqlException(6018, e);
			}
			break;
		}
		return ret;
	}

	/**
	 * Type maps are not supported; the method raises the driver's unsupported-feature error.
	 */
	public Object getObject(int parameterIndex, Map map) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public Ref getRef(int parameterIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	/**
	 * Only a field whose JDBC type is BLOB is accepted, and any other type raises an SQLException.
	 * The stored bytes go to DmdbBlob as they are, together with this statement, so neither the
	 * header parsing nor the maxFieldSize cap of getBytes applies.
	 */
	public Blob getBlob(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return null;
		int type = params[parameterIndex - 1].getJdbcSqlType();
		if (type != Types.BLOB) {
			DBError.throwSqlException(6016);
		}
		return new DmdbBlob(this, bs);
	}

	public Clob getClob(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		// Same as getBlob but for CLOB, except that the type is read before the null check; a null
		// CLOB still returns null.
		int type = params[parameterIndex - 1].getJdbcSqlType();
		if (wasNullFlag)
			return null;
		if (type != Types.CLOB) {
			DBError.throwSqlException(6016);
		}
		return new DmdbClob(this, bs);
	}

	public Array getArray(int parameterIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		Date d = getDate(parameterIndex);
		if (wasNullFlag)
			return null;
		// The caller's calendar is cleared and left holding this instant. The Date built from it
		// has the same millisecond value as the plain getDate result, so the calendar's time zone
		// does not shift it.
		cal.clear();
		cal.setTimeInMillis(d.getTime());
		return new Date(cal.getTime().getTime());
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		Time time = getTime(parameterIndex);
		if (wasNullFlag)
			return null;
		// As with getDate, the calendar is overwritten and the returned Time keeps the same
		// millisecond value.
		cal.clear();
		cal.setTimeInMillis(time.getTime());
		return new Time(cal.getTime().getTime());
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal)
			throws SQLException {
		Timestamp timestamp = getTimestamp(parameterIndex);
		if (wasNullFlag)
			return null;

		// Rebuilding from the calendar's milliseconds keeps only millisecond precision, so a value
		// of 10:20:30.123456789 returns with nanos of 123000000.
		cal.clear();
		cal.setTimeInMillis(timestamp.getTime());
		timestamp = new Timestamp(cal.getTime().getTime());

		return timestamp;
	}

	/**
	 * Named SQL types are not supported; the name-based overload below that takes a type name also
	 * ends here.
	 */
	public synchronized void registerOutParameter(int paramIndex, int sqlType,
			String typeName) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	public synchronized void registerOutParameter(String parameterName,
			int sqlType) throws SQLException {
		// Name-based registration resolves the 1-based index first, so an unknown name fails
		// before any range or scale check.
		int parameterIndex = findParameterIndex(parameterName);
		registerOutParameter(parameterIndex, sqlType);
	}

	public synchronized void registerOutParameter(String parameterName,
			int sqlType, int scale) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		registerOutParameter(parameterIndex, sqlType, scale);
	}

	public synchronized void registerOutParameter(String parameterName,
			int sqlType, String typeName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		registerOutParameter(parameterIndex, sqlType, typeName);
	}

	public URL getURL(int parameterIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public void setURL(String parameterName, URL val) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
	}

	/**
	 * Each named setter from here on resolves the name with findParameterIndex and hands the value
	 * to the index-based overload; an unknown name raises before anything is bound.
	 */
	public void setNull(String parameterName, int sqlType) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setNull(parameterIndex, sqlType);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setBoolean(parameterIndex, x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setByte(parameterIndex, x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setShort(parameterIndex, x);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setInt(parameterIndex, x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setLong(parameterIndex, x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setFloat(parameterIndex, x);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setDouble(parameterIndex, x);
	}

	public void setBigDecimal(String parameterName, BigDecimal x)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setBigDecimal(parameterIndex, x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setString(parameterIndex, x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setBytes(parameterIndex, x);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setDate(parameterIndex, x);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setTime(parameterIndex, x);
	}

	public void setTimestamp(String parameterName, Timestamp x)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setTimestamp(parameterIndex, x);
	}

	public void setAsciiStream(String parameterName, InputStream x, int length)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setAsciiStream(parameterIndex, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setBinaryStream(parameterIndex, x, length);
	}

	public void setObject(String parameterName, Object x, int targetSqlType,
			int scale) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setObject(parameterIndex, x, targetSqlType, scale);
	}

	public void setObject(String parameterName, Object x, int targetSqlType)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(String parameterName, Object x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setObject(parameterIndex, x);
	}

	public void setCharacterStream(String parameterName, Reader reader,
			int length) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setCharacterStream(parameterIndex, reader, length);
	}

	public void setDate(String parameterName, Date x, Calendar cal)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setDate(parameterIndex, x, cal);
	}

	public void setTime(String parameterName, Time x, Calendar cal)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setTimestamp(parameterIndex, x, cal);
	}

	public void setNull(String parameterName, int sqlType, String typeName)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setNull(parameterIndex, sqlType, typeName);
	}

	/**
	 * The named getters resolve the index and delegate, so wasNullFlag and the conversions behave
	 * as in the index-based forms.
	 */
	public String getString(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getString(parameterIndex);
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getBoolean(parameterIndex);
	}

	public byte getByte(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getByte(parameterIndex);
	}

	public short getShort(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getShort(parameterIndex);
	}

	public int getInt(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getInt(parameterIndex);
	}

	public long getLong(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getLong(parameterIndex);
	}

	public float getFloat(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getFloat(parameterIndex);
	}

	public double getDouble(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getDouble(parameterIndex);
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getBytes(parameterIndex);
	}

	public Date getDate(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getDate(parameterIndex);
	}

	public Time getTime(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getTime(parameterIndex);
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getTimestamp(parameterIndex);
	}

	public Object getObject(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getObject(parameterIndex);
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getBigDecimal(parameterIndex);
	}

	public Object getObject(String parameterName, Map map) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getObject(parameterIndex, map);
	}

	/**
	 * Unlike most name-based methods, this one and getArray(String) raise the unsupported-feature
	 * error without looking up the name, so an unknown name gets that error instead of the lookup
	 * error.
	 */
	public Ref getRef(String parameterName) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public Blob getBlob(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getBlob(parameterIndex);
	}

	public Clob getClob(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getClob(parameterIndex);
	}

	public Array getArray(String parameterName) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getDate(parameterIndex, cal);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getTime(parameterIndex, cal);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getTimestamp(parameterIndex, cal);
	}

	/**
	 * The name is resolved first, so an unknown name raises the lookup error before the
	 * unsupported-feature one.
	 */
	public URL getURL(String parameterName) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		return getURL(parameterIndex);
	}

	public DmdbIntervalYM getINTERVALYM(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return null;

		// The branch goes by the server type code, not the JDBC type: stored interval bytes are
		// decoded with the field's precision, and anything else is parsed from getString text with
		// the same precision.
		int type = params[parameterIndex - 1].getCType();

		switch (type) {
		case DmdbType.DATA_INTERVAL_YM:
			return new DmdbIntervalYM(bs, params[parameterIndex - 1].getPrecision());
		default:
			String str = getString(parameterIndex);
			return new DmdbIntervalYM(str, params[parameterIndex - 1].getPrecision());
		}
	}

	public DmdbIntervalYM getINTERVALYM(String parameterName)
			throws SQLException {
		return getINTERVALYM(findParameterIndex(parameterName));
	}

	public DmdbIntervalDT getINTERVALDT(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}
		if (wasNullFlag)
			return null;
		// Same as getINTERVALYM, with the field's scale passed as well as its precision.
		int type = params[parameterIndex - 1].getCType();

		switch (type) {
		case DmdbType.DATA_INTERVAL_DT:
			return new DmdbIntervalDT(bs, params[parameterIndex - 1].getPrecision(),
					params[parameterIndex - 1].getScale());
		default:
			String str = getString(parameterIndex);
			return new DmdbIntervalDT(str,params[parameterIndex - 1].getPrecision(), 
					params[parameterIndex - 1].getScale());
		}

	}

	public DmdbIntervalDT getINTERVALDT(String parameterName)
			throws SQLException {
		return getINTERVALDT(findParameterIndex(parameterName));
	}

	public DmdbTime getTIME(int parameterIndex) throws SQLException {
		byte[] bs = null;
		if (params[parameterIndex - 1].getInOutType() == Const.DM_PARA_IO_IN) {
			wasNullFlag = params[parameterIndex - 1].getIsInDataNull();
			bs = params[parameterIndex - 1].getInValue();
		} else {
			wasNullFlag = params[parameterIndex - 1].getIsOutDataNull();
			bs = params[parameterIndex - 1].getOutValue();
		}

		if (wasNullFlag)
			return null;

		// Chosen by server type code: a stored TIME decodes from its bytes, and other types
		// without their own case are parsed from getString text.
		int type = params[parameterIndex - 1].getCType();

		switch (type) {
		case DmdbType.DATA_TIME:
			return new DmdbTime(bs);
		// For C type 16 the value is read as a timestamp and rebuilt as text in the form
		// "time.nanos". Example: 10:20:30 with 123456789 nanos becomes "10:20:30.123456789";
		// 5000000 nanos become ".005000000", nine digits.
		case DmdbType.DATA_DATETIME: {
			Timestamp ts = getTimestamp(parameterIndex);
			// String.valueOf on a Time gives only hh:mm:ss, so the fraction comes entirely from
			// getNanos and the milliseconds of the instant are not counted twice.
			String str = String.valueOf(new Time(ts.getTime())) + "."
					+ String.valueOf(1000000000 + ts.getNanos()).substring(1);
			return new DmdbTime(str);
		}
		default: {
			String str = getString(parameterIndex);
			return new DmdbTime(str);
		}
		}
	}

	public DmdbTime getTIME(String parameterName) throws SQLException {
		int index = findParameterIndex(parameterName);
		return getTIME(index);
	}

	/**
	 * The driver-specific setters by name for time and interval values delegate in the same way as
	 * the standard ones.
	 */
	public void setTIME(String parameterName, DmdbTime t) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setTIME(parameterIndex, t);
	}

	public void setINTERVALDT(String parameterName, DmdbIntervalDT dt)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setINTERVALDT(parameterIndex, dt);
	}

	public void setINTERVALYM(String parameterName, DmdbIntervalYM ym)
			throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setINTERVALYM(parameterIndex, ym);
	}

	/**
	 * Linear, case-insensitive search over the first getParameterCount descriptors that returns
	 * the first match as a 1-based index: with names ID and Name, "name" gives 2. No match raises
	 * an SQLException, and with duplicate names only the first can be reached by name.
	 */
	private int findParameterIndex(String paramName) throws SQLException {
		int index = -1;
		int paramCount = dmInfo.getParameterCount();
		for (int i = 0; i < paramCount; i++) {
			if (params[i].getName().equalsIgnoreCase(paramName)) {
				index = i;
				break;
			}
		}
		if (index == -1)
			DBError.throwSqlException(6050);
		return index + 1;
	}

	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	/**
	 * Typed getObject is unsupported; this name-based form still resolves the name first.
	 */
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return getObject(findParameterIndex(parameterName), type);
	}

	/**
	 * Stream and NClob getters are unsupported; their name-based forms resolve the name first, so
	 * an unknown name reports the lookup error instead.
	 */
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		return getCharacterStream(findParameterIndex(parameterName));
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return getNCharacterStream(findParameterIndex(parameterName));
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public NClob getNClob(String parameterName) throws SQLException {
		return getNClob(findParameterIndex(parameterName));
	}

	/**
	 * Uses the same decoding as getString, including its platform-charset conversion of raw bytes.
	 */
	public String getNString(int parameterIndex) throws SQLException {
		return getString(parameterIndex);
	}

	public String getNString(String parameterName) throws SQLException {
		return getNString(findParameterIndex(parameterName));
	}

	/**
	 * RowId and SQLXML reads are unsupported in the same way.
	 */
	public RowId getRowId(int parameterIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public RowId getRowId(String parameterName) throws SQLException {
		return getRowId(findParameterIndex(parameterName));
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		DBError.throwUnsupportedFeatureSqlException();
		return null;
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return getSQLXML(findParameterIndex(parameterName));
	}

	/**
	 * The JDBC 4 stream, LOB, NString, RowId and SQLXML setters by name follow the same pattern:
	 * resolve the index, then pass the value on to the index-based overload.
	 */
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setAsciiStream(parameterIndex, x);
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setAsciiStream(parameterIndex, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setBinaryStream(parameterIndex, x);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setBinaryStream(parameterIndex, x, length);
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setCharacterStream(parameterIndex, reader);
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setCharacterStream(parameterIndex, reader, length);
	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setNCharacterStream(parameterIndex, value);
	}

	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setNCharacterStream(parameterIndex, value, length);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setBlob(parameterIndex, x);
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setBlob(parameterIndex, inputStream);
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setBlob(parameterIndex, inputStream, length);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setClob(parameterIndex, x);
	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setClob(parameterIndex, reader);
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setClob(parameterIndex, reader, length);
	}

	public void setNClob(String parameterName, NClob value) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setNClob(parameterIndex, value);
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setNClob(parameterIndex, reader);
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setNClob(parameterIndex, reader, length);
	}

	public void setNString(String parameterName, String value) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setNString(parameterIndex, value);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setRowId(parameterIndex, x);
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		int parameterIndex = findParameterIndex(parameterName);
		setSQLXML(parameterIndex, xmlObject);
	}

} // end class DmdbCallableStatement
