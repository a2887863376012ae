/*
 * Turns driver and server error codes into java.sql exceptions and warnings. Each code gets a
 * SQLState from sqlStateOf, which checks the exact mappings table before the ranges table and
 * falls back to HY000. Each code also gets a message from findMessage, which builds a key with
 * getMsgKey and looks it up in an ErrorMessage object loaded by reflection on first use. The
 * static useSQLState flag, set through the constructor, switches message keys from code-based to
 * SQLState-based for every caller. Warnings are linked into a chain whose head is returned, and an
 * exception can carry an earlier exception as its next exception.
 */
package dmdb.jdbc.dbaccess;

import dmdb.jdbc.util.SQLStateMapping;
import dmdb.jdbc.util.SQLStateRange;

import java.sql.SQLException;
import java.sql.SQLWarning;

public class DBError
{
    /**
     * Set only after ErrorMessage loads; a failed load leaves it false, so the next findMessage
     * call tries again.
     */
    private static boolean    initialized = false; //是否被初始化过
	/**
	 * Stays null when the class can't be loaded, and findMessage then builds a placeholder message
	 * from the key alone.
	 */
	private static ErrorMessage errorMessage = null;        // 错误信息对象
	private static String     errorMessageClassName = "dmdb.jdbc.dbaccess.ErrorMessage";

	/**
	 * Read on every getMsgKey call, but handed to the ErrorMessage object only once, when that
	 * object is first loaded.
	 */
	private static boolean useSQLState = false;

	/**
	 * 创建DBError实例
     */
    public DBError(boolean use) {
		// Writes the shared static flag, so creating any instance changes the message keys for
		// every caller of the static methods.
		useSQLState = use;
    }
	
    /**
     * 抛出SQLException异常
     *
     * @param message 异常信息 
     * @param sqlState SQL state
     * @param errCode 错误码
     * @exception java.sql.SQLException
     */
	public static void throwSqlException(String message, String sqlState, int errCode) throws SQLException
	{
		throw new SQLException(message, sqlState, errCode);
	}

    /**
     * 使用错误码和错误信息创建SQLException异常.
     *
     * @param errCode 错误码
     * @param message object 错误信息
     * @exception java.sql.SQLException
     */
	public static void throwSqlException(int errCode, Object message) throws SQLException
	{
        // Code 0 means no error, so the method returns without throwing.
        if (errCode == 0) return;

        String errorMsg = findMessage(errCode, message);
		throwSqlException(errorMsg, sqlStateOf(errCode), errCode);
	}

    /**
     * 如果存在下一个异常,添加到例外链中(next exception chain).
     *
     * @param ee 下一个异常
     * @param errCode 错误码
     * @param message  object 错误信息 
     * @exception SQLException 
     */
	public static void throwSqlException(SQLException ee, int errCode, Object message) throws SQLException
	{
        // chain exception if it exists
		if (errCode != 0 && errCode != 13) {
            // Reached only for codes other than 0 and 13; for those two the method returns
            // normally and ee is not thrown either.
            String errorMsg = findMessage(errCode, message);
			SQLException se = new SQLException(errorMsg, sqlStateOf(errCode), errCode);
			// ee becomes the next exception in the chain, so callers see the new code first and
			// reach ee through getNextException.
			se.setNextException(ee);
			throw se;
		}
	}

    /**
     * 使用错误码创建SQLException异常.
     *
     * @param err 错误码
     * @exception java.sql.SQLException
     */
	public static void throwSqlException(int err) throws SQLException
	{
		throwSqlException(err, null);
	}

    /**
     * 使用一个IOException创建SQLException异常.
     *
     * @param ioe IOException
     * @exception java.sql.SQLException
     */
	public static void throwSqlException(java.io.IOException ioe) throws SQLException
	{
        int errCode = 0;
        String mesg = ioe.getMessage();

        // A null message skips parsing and is reported as code 2.
        int index1 = mesg == null ? -1 : mesg.indexOf("DM-");
        // index2 is the first colon anywhere in the message, not the first colon after DM-.
        int index2 = index1 == -1 ? -1 : mesg.indexOf(":");

        // For "DM-512: cleanup lock conflict" index1 is 0 and index2 is 6, so the substring from 2
        // to 6 is "-512" and errCode becomes -512, which has no mapping or range and gets HY000.
        // If the colon comes before DM- or the text doesn't parse, the exception is swallowed,
        // errCode stays 0 and the SQLState is 00000.
        if (index1 != -1 && index2 != -1) {
			try {
				// +2跳过DM, 保留负号
                errCode = Integer.parseInt(mesg.substring(index1 + 2, index2));
            } catch (StringIndexOutOfBoundsException e) {
			} catch (java.lang.NumberFormatException e) {
			}
		} else {
			// Code 2 is nonzero, so this call throws with the raw message attached, and the final
			// throw is reached only from the parsing branch.
			throwSqlException(2, mesg);
		}

		// Uses the raw IOException text as the message instead of a looked-up one.
		DBError.throwSqlException(mesg, sqlStateOf(errCode), errCode);
	}

    /**
     * 抛出功能不支持的SQLException
     */
	public static void throwUnsupportedFeatureSqlException() throws SQLException
	{
		// 6030 maps to SQLState HYC00 in the mappings table.
		DBError.throwSqlException(6030, null);
	}

	/**
	 * Only the message carries over; the SQLState, the error code and any chained exceptions are
	 * not passed to the IOException.
	 */
	public static void SQLToIOException(SQLException se) throws java.io.IOException
	{
		throw new java.io.IOException(se.getMessage());
	}

	/**
	 * On the first call that finds initialized false, loads the ErrorMessage class by name. It
	 * then formats the key from getMsgKey through ErrorMessage.msg. If loading failed, it instead
	 * writes the key, a colon, a fixed placeholder and, if present, the message.
	 */
	static String findMessage(int errCode, Object message) {
		String msgKey = null;
		String errorMsg = null;

		if ( !initialized ) {
			try {
	            Class    MsgClass = Class.forName(errorMessageClassName); //创建ErrorMessage对象
	            errorMessage = (ErrorMessage)MsgClass.newInstance();
				errorMessage.setSQLState(useSQLState);
	            initialized = true;
	        } catch ( java.lang.ClassNotFoundException e ) {
	        } catch ( java.lang.IllegalAccessException e ) {
	        } catch ( java.lang.InstantiationException e ) {
	        }
		}
		msgKey = getMsgKey(errCode);
		// With no loaded class and no message, code 6030 yields the key DM-6030 followed by the
		// placeholder.
		if (errorMessage == null) {
			if (message == null) {
				errorMsg = new StringBuffer().append(msgKey).append(": ").append("(无错误信息)").toString();
			} else {
				errorMsg = new StringBuffer().append(msgKey).append(": ").append("(无错误信息)").append(" ").append(message).toString();
			}
		} else {
			errorMsg = errorMessage.msg(msgKey, message); //返回具体错误信息
		}
		return errorMsg;

	}

    /**
     * 使用指定的参数创建一个SQLWarning.
     *
     * @param message 错误信息
     * @param sqlState SQL State
     * @param errCode 错误码
     */
	public static SQLWarning newSqlWarning(String message, String sqlState, int errCode) throws SQLException
	{
		// A null head means the new warning starts its own chain and is returned as the head.
		return addSqlWarning(null, message, sqlState, errCode);
	}

    /**
     * 使用指定的参数创建一个SQLWarning.
     *
     * @param errCode 错误码
     * @param message 错误信息
     */
	public static SQLWarning newSqlWarning(int errCode, Object message) throws SQLException
	{
		return addSqlWarning(null, errCode, message);
	}

    /**
     * 使用指定的参数创建一个SQLWarning.
     *
     * @param errCode 错误码
     */
	public static SQLWarning newSqlWarning(int errCode) throws SQLException
	{
		return addSqlWarning(null, errCode);
	}

    /**
     * 如果存在,添加一个SQLWarning
     *
     * @param warning 
     * @param message 错误信息
     * @param sqlState 
     * @param errCode 错误码 
     */
	public static SQLWarning addSqlWarning(SQLWarning warning, String message, String sqlState, int errCode) throws SQLException
	{
		SQLWarning sqlw = new SQLWarning(message, sqlState, errCode);
		return addSqlWarning(warning, sqlw);
	}

    /**
     * 如果存在,添加一个SQLWarning
     *
     * @param warning1 
     * @param warning2 
     */
	public static SQLWarning addSqlWarning(SQLWarning warning1, SQLWarning warning2) throws SQLException
	{
		// setNextWarning appends at the end of warning1's existing chain, so repeated calls grow
		// one chain whose head stays warning1.
		if (warning1 != null) {
			warning1.setNextWarning(warning2);
			return warning1;
		} else
			return warning2;
	}
	
	    /**
     * 如果存在,添加一个SQLWarning
     *
     * @param warning 
     * @param errCode 错误码 
     * @param message object 错误信息
     */
	public static SQLWarning addSqlWarning(SQLWarning warning, int errCode, Object message) throws SQLException
	{
		// Code 0 adds nothing and returns the chain unchanged, which may be null.
		if (errCode == 0)
			return warning;

		String errorMsg = findMessage(errCode, message);
		// The message gets a fixed warning prefix before the SQLWarning is built.
		return addSqlWarning(warning, "警告: " + errorMsg, sqlStateOf(errCode), errCode);
	}

    /**
     * 如果存在,添加一个SQLWarning
     *
     * @param warning 
     * @param errCode 错误码
     */
	public static SQLWarning addSqlWarning(SQLWarning warning, int errCode) throws SQLException
	{
		return addSqlWarning(warning, errCode, null);
	}

    /**
     * 基于SQL mappings 和SQL ranges 根据错误码返回SQL status
     */
	private static String sqlStateOf(int errCode)
	{
        int    i;

        // Exact codes are tried before ranges, and in each table the first match wins. For
        // example, 6014 has no exact entry, falls in the 6013 to 6015 range and gives 22007, while
        // 6030 matches exactly and gives HYC00.
        for ( i = 0; i < mappings.length; i++ ) {
            if ( errCode == mappings[i].err ) {
                return mappings[i].SQLState;
            }
        }

        // Swing through list of ranges to find code.
        for ( i = 0; i < ranges.length; i++ ) {
            // Both bounds are inclusive.
            if ( errCode >= ranges[i].low && errCode <= ranges[i].high ) {
                return ranges[i].SQLState;
            }
        }

		// Default SQL state.
		return "HY000";
	}

	/**
	 * In SQLState mode the key comes from sqlStateOf, so codes with the same state share one
	 * message. Otherwise codes 1 to 5999 get warning keys, e.g. 999 gives DM-WARN-999. Every other
	 * code, including 0 and all negatives, gets DM- plus its absolute value, e.g. -2311 gives
	 * DM-2311 and 6030 gives DM-6030.
	 */
	static String getMsgKey(int errCode)
    {
		if ( useSQLState ) {
			return new StringBuffer().append("DM_SQLSTATE_").append(sqlStateOf(errCode)).toString();
		}

        String errStr = "" ;

        if ( ( 0 < errCode ) && ( errCode < 6000 ) ) {
            errStr = new StringBuffer().append("DM-WARN-").append(errCode).toString();

        } else {
            // Math.abs leaves Integer.MIN_VALUE negative, so that one code keeps its minus sign in
            // the key.
            errStr = new StringBuffer().append("DM-").append(java.lang.Math.abs(errCode)).toString();
        }

        return errStr;
    }

    /**
     * Prints one line per case: a raw throw, a code with an object message, codes without
     * messages, and two IOException texts. One text has a DM- prefix and one lacks it, and the one
     * without becomes code 2 with SQLState HY000.
     */
    public static void main(String argv[])
    {
        try {
            throwSqlException("exception_message_1", "sql_state_1", 25);
        } catch (SQLException se) {
            printSqlException(se);
        }

        try {
            // Code 1 maps exactly to 01000 and, outside SQLState mode, uses the key DM-WARN-1.
            throwSqlException(1, new String("object_string"));
        } catch (SQLException se) {
            printSqlException(se);
        }

        try {
            throwSqlException(-2311);
        } catch (SQLException se) {
            printSqlException(se);
        }

        try {
            throwSqlException(999);
        } catch (SQLException se) {
            printSqlException(se);
        }

        try {
            throwSqlException(-10);
        } catch (SQLException se) {
            printSqlException(se);
        }

        try {
            java.io.IOException ioe = new java.io.IOException("DM-512: cleanup lock conflict");
            throwSqlException(ioe);
        } catch (SQLException se) {
            printSqlException(se);
        }

        try {
            java.io.IOException ioe = new java.io.IOException("some unknown io exception");
            throwSqlException(ioe);
        } catch (SQLException se) {
            printSqlException(se);
        }
    }

    /**
     * Writes the message, SQLState and code on one stdout line; chained next exceptions are not
     * printed.
     */
    public static void printSqlException(SQLException se)
    {
        System.out.print("SQLException:");
        System.out.print("  message  = " + "\"" + se.getMessage() + "\"");
        System.out.print("  SQLState = " + "\"" + se.getSQLState() + "\"");
        System.out.println("  errCode  = " + se.getErrorCode());
    }

    /**
     * Scanned in order by sqlStateOf, so only the first entry for a code counts, and an entry here
     * takes priority over any range covering the same code.
     */
    final static SQLStateMapping[] mappings = {
		new SQLStateMapping(0,   "00000"),
		new SQLStateMapping(1,   "01000"),
		new SQLStateMapping(102, "01003"),
		new SQLStateMapping(101, "01004"),
		new SQLStateMapping(100, "02000"),
		new SQLStateMapping(-5004, "07001"),
		new SQLStateMapping(-5005, "07002"),
		new SQLStateMapping(-5006, "07004"),
		new SQLStateMapping(-5003, "07005"),
		new SQLStateMapping(-3000, "21000"),
		new SQLStateMapping(-1091, "21000"),
		new SQLStateMapping(-2211, "22001"),
		new SQLStateMapping(-5000, "22002"),
		new SQLStateMapping(-2204, "22003"),
		new SQLStateMapping(-3050, "22006"),
		new SQLStateMapping(-3056, "22007"),
		new SQLStateMapping(-3052, "22007"),
		new SQLStateMapping(-2213, "22011"),
		new SQLStateMapping(-1044, "22012"),
		new SQLStateMapping(-2205, "22012"),
		new SQLStateMapping(-1020, "22012"),
		new SQLStateMapping(-3051, "22015"),
		new SQLStateMapping(-2214, "22018"),
		new SQLStateMapping(-2209, "22019"),
		new SQLStateMapping(-2210, "22025"),
		new SQLStateMapping(-2212, "22027"),
		new SQLStateMapping(-1079, "23000"),
		new SQLStateMapping(-2310, "23000"),
		new SQLStateMapping(-3018, "23000"),
		new SQLStateMapping(-3058, "23000"),
		new SQLStateMapping(-3025, "24000"),
		new SQLStateMapping(-3010, "25000"),
		new SQLStateMapping(-3027, "25000"),
		new SQLStateMapping(-5002, "26000"),
		new SQLStateMapping(-5001, "33000"),
		new SQLStateMapping(-5007, "35000"),
		new SQLStateMapping(-1024, "21S01"),
		new SQLStateMapping(-1014, "42000"),
		new SQLStateMapping(-1000, "42000"),
		new SQLStateMapping(-1110, "42000"),
		new SQLStateMapping(-1175, "42000"),
		new SQLStateMapping(-3043, "44000"),
		new SQLStateMapping(-1035, "28000"),
		new SQLStateMapping(-6053, "01S07"),
		new SQLStateMapping(-2208, "07006"),
		new SQLStateMapping(-6054, "07006"),
		new SQLStateMapping(-1073, "21S01"),
		new SQLStateMapping(-1087, "42S01"),
		new SQLStateMapping(-1049, "21S02"),
		new SQLStateMapping(-1043, "21S02"),
		new SQLStateMapping(-6055, "22026"),
		new SQLStateMapping(-6011, "24000"),
		new SQLStateMapping(-1072, "34000"),
		new SQLStateMapping(-1104, "3F000"),
		new SQLStateMapping(-1056, "42S02"),
		new SQLStateMapping(-1017, "42S02"),
		new SQLStateMapping(-1041, "42S11"),
		new SQLStateMapping(-6060, "42S12"),
		new SQLStateMapping(-1012, "42S21"),
		new SQLStateMapping(-6056, "HY007"),
		new SQLStateMapping(-6025, "HY090"),
		new SQLStateMapping(-6057, "HY104"),
		new SQLStateMapping(-6019, "07006"),
		new SQLStateMapping(-6058, "01S00"),
		new SQLStateMapping(-6061, "07S01"),
		new SQLStateMapping(-100, "25000"),
		new SQLStateMapping(-1045, "01007"),
		new SQLStateMapping(108, "01006"),
		new SQLStateMapping(-1011, "3D000"),
		new SQLStateMapping(-6065,  "HY004"), 

		new SQLStateMapping( 6001,  "08S01"),
		new SQLStateMapping( 6002,  "HY021"),
		new SQLStateMapping( 6003,  "40003"),
		new SQLStateMapping( 6004,  "22003"),
		new SQLStateMapping( 6005,  "22007"),
		new SQLStateMapping( 6006,  "HY004"),
		new SQLStateMapping( 6007,  "HY096"),
		new SQLStateMapping( 6008,  "01001"),
		new SQLStateMapping( 6009,  "HY004"),
		new SQLStateMapping( 6010,  "HY093"),
		new SQLStateMapping( 6011,  "01002"),
		new SQLStateMapping( 6012,  "22003"),
		new SQLStateMapping( 6016,  "HY004"),
		new SQLStateMapping( 6017,  "HY111"),
		new SQLStateMapping( 6018,  "22003"),
		new SQLStateMapping( 6019,  "01001"),
		new SQLStateMapping( 6020,  "HY107"),
		new SQLStateMapping( 6021,  "HY020"),
		new SQLStateMapping( 6022,  "HYC00"),
		new SQLStateMapping( 6026,  "01001"),
		new SQLStateMapping( 6027,  "21S01"),
		new SQLStateMapping( 6030,  "HYC00"),
		new SQLStateMapping( 6031,  "HY091"),
		new SQLStateMapping( 6032,  "42S22"),
		new SQLStateMapping( 6033,  "HY024"),
		new SQLStateMapping( 6034,  "08007"),
		new SQLStateMapping( 6035,  "08007"),
		new SQLStateMapping( 6036,  "HY024"),
		new SQLStateMapping( 6038,  "HYC00"),
		new SQLStateMapping( 6048,  "22002"),
		new SQLStateMapping( 6049,  "HY104"),
		new SQLStateMapping( 6050,  "HY093"),
		new SQLStateMapping( 6051,  "HY092"),
		new SQLStateMapping( 6052,  "HY104"),
		new SQLStateMapping( 6053,  "HY009"),
		new SQLStateMapping( 6054,  "21S01"),
		new SQLStateMapping( 6055,  "HY024"),
		new SQLStateMapping( 6056,  "22019"),
		new SQLStateMapping( 6057,  "22025"),
		new SQLStateMapping( 6058,  "HY017"),
		new SQLStateMapping(8006,   "24000") 
    };
	   
    /**
     * Inclusive code intervals, used only when no exact mapping matches; for instance 6059 and
     * 6060 both give 08003, while -6060 is an exact mapping to 42S12.
     */
    final static SQLStateRange[] ranges = {
        // SQL Warning
        new SQLStateRange(104,  106,  "00000"),
        new SQLStateRange(200,  201,  "00000"),
        // SQL State 23
        new SQLStateRange(-3042, -3041,  "23000"),
        // SQL State 42
        new SQLStateRange(-1110, -1109,  "42000"),
        new SQLStateRange(-1040, -1038,  "42000"),
        new SQLStateRange(-1053, -1051,  "42000"),
        new SQLStateRange(-1090, -1089,  "42000"),
        new SQLStateRange(-1115, -1114,  "42000"),
        new SQLStateRange(6013,  6015, "22007"),
        new SQLStateRange(6023,  6024, "HY024"),
        new SQLStateRange(6028,  6029, "42000"),
        new SQLStateRange(6039,  6043, "HY012"),
        new SQLStateRange(6044,  6045, "21S01"),
        new SQLStateRange(6046,  6047, "42000"),
        new SQLStateRange(6059,  6060, "08003")
    };
}
