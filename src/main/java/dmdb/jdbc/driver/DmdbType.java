/*
 * Holds the driver's fixed constants and the server's numeric data type codes, plus static helpers
 * that turn those codes into JDBC metadata. CTypeToJdbcType maps a server type code, refined by
 * the column's type name, to a java.sql.Types value, and that value can then be passed to
 * CPrecToJdbcPrec with the server precision to get the precision JDBC reports. The three interval
 * helpers all decode one packed int: bits 8–15 select the interval kind, bits 4–7 hold the leading
 * precision and bits 0–3 the fractional-second precision. Nothing here keeps state, so the helpers
 * can be called in any order.
 */
package dmdb.jdbc.driver;

public class DmdbType {
    /*
     * All dm data type and precision related constants
     */
    public static final boolean DEBUGGING = false;
    static final String VERSION = "4051β";
    static final String BUILD_TIME = "2004.08.04";
    static final String DRIVER_NAME = "dmdb.jdbc.driver.DmdbDriver";

    /* Database product version reported by the driver */
    static final String DATABASE_PRODUCT_VERSION = "4.1.4.0";

    public static final int CHUNK_SIZE = 16384;

    /**
     * Fixed constants defined for dm
     */
    static final int DM_FIX_CHAR = 100;// 定长字符串类型

    /**
     * Data type constants
     */
    static final int DATA_CHAR = 0;// 字符串类型

    static final int DATA_VARCHAR2 = 1;// 字符串类型VARCHAR2

    static final int DATA_VARCHAR = 2;// 字符串类型VARCHAR

    static final int DATA_BIT = 3;// BIT类型

    static final int DATA_VARBIT = 4; // VARBIT类型

    static final int DATA_TINYINT = 5; // 小整数类型

    static final int DATA_SMALLINT = 6; // 半字类型

    static final int DATA_INT = 7; // 整数类型

    static final int DATA_INT64 = 8; // 大整数类型

    static final int DATA_DEC = 9; // 定长精度小数类型

    static final int DATA_FLOAT = 10; // 实数类型

    static final int DATA_DOUBLE = 11; // 浮点类型

    static final int DATA_BLOB = 12; // BLOB类型

    static final int DATA_BOOLEAN = 13;// 布尔数类型

    static final int DATA_DATE = 14; // DATE类型

    static final int DATA_TIME = 15; // TIME类型

    static final int DATA_DATETIME = 16; // DATETIME类型

    static final int DATA_BINARY = 17; // BINARY类型

    static final int DATA_VARBINARY = 18; // VARBINARY类型

    static final int DATA_TEXT = 19; // text类型

    static final int DATA_INTERVAL_YM = 20; // INTERVAL YEAR-TO-MONTH类型

    static final int DATA_INTERVAL_DT = 21; // INTERVAL DAY-TO-SECOND类型

    /**
     * DATA_NULL and DATA_UNKNOWN have no case in CTypeToJdbcType and fall to its default, which
     * yields 0.
     */
    static final int DATA_NULL = 30; // 值为空的类型

    static final int DATA_UNKNOWN = 53; // 未知类型

    // Maps a JDBC type and the server precision to the JDBC precision
    public static final int CPrecToJdbcPrec(int jdbctype, int cprec) {
        // Zero doubles as the "not decided yet" marker that lets each of the three switches below
        // hand off to the next.
        int jdbcprec = 0;

        switch (jdbctype) {
        case java.sql.Types.BIGINT:
            jdbcprec = 19; // The number of digits of precision
            break;
        case java.sql.Types.BINARY:
            jdbcprec = cprec;
            break;
        case java.sql.Types.BIT:
            jdbcprec = 1;
            break;
        case java.sql.Types.CHAR:
            jdbcprec = cprec;
            break;
        case java.sql.Types.DECIMAL:
            jdbcprec = cprec;
            break;
        case java.sql.Types.DOUBLE:
            // FLOAT reports the same 53 as DOUBLE, not a precision taken from cprec.
            jdbcprec = 53; // The number of bits in the mantissa (binary
            // precision)
            break;
        case java.sql.Types.FLOAT:
            jdbcprec = 53; // The number of bits in the mantissa (binary
            // precision)
            break;
        case java.sql.Types.INTEGER:
            jdbcprec = 10; // The number of digits of precision
            break;
        case java.sql.Types.LONGVARBINARY:
            jdbcprec = cprec;
            break;
        case java.sql.Types.LONGVARCHAR:
            // The server precision is ignored here, and Integer.MAX_VALUE - 4 = 2147483643 is
            // always reported.
            jdbcprec = Integer.MAX_VALUE - 4;
            break;
        case java.sql.Types.NUMERIC:
            jdbcprec = cprec;
            break;
        case java.sql.Types.REAL:
            jdbcprec = 24; // The number of bits in the mantissa (binary
            // precision)
            break;
        case java.sql.Types.SMALLINT:
            jdbcprec = 5; // The number of digits of precision
            break;
        case java.sql.Types.TINYINT:
            jdbcprec = 3; // The number of digits of precision
            break;
        case java.sql.Types.VARBINARY:
            jdbcprec = cprec;
            break;
        }

        // A pass-through type whose cprec is 0 also gets 0 here and falls through. For example,
        // CHAR with cprec 0 matches nothing in the second switch and reaches the default of the
        // third, which returns cprec, so the result is still 0.
        if (jdbcprec != 0)
            return jdbcprec;

        switch (jdbctype) {
        case java.sql.Types.BOOLEAN:
            jdbcprec = 1;
            break;
        case java.sql.Types.VARCHAR:
            jdbcprec = cprec;
            break;
        }
        if (jdbcprec != 0)
            return jdbcprec;

        switch (jdbctype) {
        case java.sql.Types.DATE:
            // Date and time types get fixed values whatever cprec holds.
            jdbcprec = 10;
            break;
        case java.sql.Types.TIME:
            jdbcprec = 15;
            break;
        case java.sql.Types.TIMESTAMP:
            jdbcprec = 26;
            break;
        // Every type not listed in any switch passes cprec through unchanged, including CLOB, BLOB
        // and the JAVA_OBJECT used for intervals.
        default:
            jdbcprec = cprec;
            break;
        }

        return jdbcprec;
    }

    // Maps a server data type to the java.sql.Types constant
    public static final int CTypeToJdbcType(int ctype, String typeName) {
        int jdbctype = 0;

        switch (ctype) {
        case DATA_BLOB: // BLOB类型
            // typeName is dereferenced for the BLOB, BIT, DEC, DOUBLE, FLOAT and TEXT codes, so a
            // null name with one of those codes throws NullPointerException. The other codes never
            // read it.
            jdbctype = typeName.equalsIgnoreCase("BLOB") ? java.sql.Types.BLOB
                    : java.sql.Types.LONGVARBINARY;
            break;

        case DATA_BOOLEAN: // 布尔数类型
            jdbctype = java.sql.Types.BOOLEAN;
            break;

        case DATA_CHAR: // 字符串类型
            jdbctype = java.sql.Types.CHAR;
            break;

        case DATA_VARCHAR2: // 字符串类型varchar2
            // VARCHAR2 is reported as fixed-length CHAR, not VARCHAR, and VARBIT below does the
            // same.
            jdbctype = java.sql.Types.CHAR;
            break;

        case DATA_VARCHAR: // 字符串类型varchar
            jdbctype = java.sql.Types.VARCHAR;
            break;
        case DATA_BINARY: // BINARY类型
            jdbctype = java.sql.Types.BINARY;
            break;

        case DATA_VARBINARY: // VARBINARY类型
            jdbctype = java.sql.Types.VARBINARY;
            break;

        case DATA_BIT: // 位类型
            if (typeName.equalsIgnoreCase("BOOLEAN")) {
                jdbctype = java.sql.Types.BOOLEAN;
            } else {
                jdbctype = java.sql.Types.BIT;
            }
            break;

        case DATA_VARBIT: // VARBIT类型
            jdbctype = java.sql.Types.CHAR;
            break;

        case DATA_DATE: // 日期类型
            jdbctype = java.sql.Types.DATE;
            break;

        case DATA_DATETIME: // 日期和时间型
            jdbctype = java.sql.Types.TIMESTAMP;
            break;

        case DATA_TIME: // 时间类型
            jdbctype = java.sql.Types.TIME;
            break;

        case DATA_DEC: // 定长精度小数类型
            if (typeName.equalsIgnoreCase("NUMERIC")) {
                jdbctype = java.sql.Types.NUMERIC;
            } else {
                jdbctype = java.sql.Types.DECIMAL;
            }
            break;

        case DATA_DOUBLE: // 浮点类型
            // Types.FLOAT can come from either server code: DATA_DOUBLE when the name is "FLOAT",
            // or DATA_FLOAT under any name other than "REAL".
            if (typeName.equalsIgnoreCase("FLOAT")) {
                jdbctype = java.sql.Types.FLOAT;
            } else {
                jdbctype = java.sql.Types.DOUBLE;
            }
            break;

        case DATA_FLOAT: // 实数类型
            if (typeName.equalsIgnoreCase("REAL")) {
                jdbctype = java.sql.Types.REAL;
            } else {
                jdbctype = java.sql.Types.FLOAT;
            }
            break;

        case DATA_INT: // 整数类型
            jdbctype = java.sql.Types.INTEGER;
            break;

        case DATA_INT64: // 大整数类型
            jdbctype = java.sql.Types.BIGINT;
            break;

        case DATA_SMALLINT: // 半字类型
            jdbctype = java.sql.Types.SMALLINT;
            break;

        case DATA_TINYINT: // 小整数类型
            jdbctype = java.sql.Types.TINYINT;
            break;

        case DATA_TEXT: // 文本类型
            if (typeName.equalsIgnoreCase("CLOB")) {
                jdbctype = java.sql.Types.CLOB;
            } else {
                jdbctype = java.sql.Types.LONGVARCHAR;
            }
            break;
        case DATA_INTERVAL_YM: // INTERVAL YEAR-TO-MONTH
        case DATA_INTERVAL_DT: // INTERVAL DAY-TO-SECOND
            // Both interval codes become JAVA_OBJECT. Their names and precisions come from the
            // interval helpers below, not from the JDBC type.
            jdbctype = java.sql.Types.JAVA_OBJECT;
            break;
        default:
            // 0 equals java.sql.Types.NULL, so an unmapped code such as DATA_NULL or DATA_UNKNOWN
            // is reported as the NULL type.
            jdbctype = 0;
            break;
        }
        return jdbctype;
    }

    // For interval loading precision
    public static final int getIntervalLoadPrec(int scale) {
        int prec = 0;

        // Only bits 4–7 are read. For example, 0x0635 masks to 0x30 and shifts to a leading
        // precision of 3.
        prec = (scale & 0x00f0) >> 4;

        return prec;
    }

    // For interval loading scale
    public static final int getIntervalScale(int scale) {
        int secondprec;
        int precsecond_type = (scale & 0x0000ff00) >> 8;

        secondprec = 2;
        // Kinds 6, 9, 11 and 12 are the ones interval_dtype_to_name renders with a SECOND part, so
        // only they carry a real fractional precision in bits 0–3. Every other kind reports 2. For
        // example, 0x0635 gives 5, while 0x0135 (kind 1) gives 2.
        if ((precsecond_type == 6) || (precsecond_type == 9)
                || (precsecond_type == 11) || (precsecond_type == 12)) {
            secondprec = (scale & 0x0000000f);
        }

        return secondprec;
    }

    public static final String interval_dtype_to_name(int ntype_scale) {
        String typename = "";
        int prec, precsecond_type, lead_prec, second_prec;

        prec = ntype_scale;
        precsecond_type = (prec & 0x0000ff00) >> 8;

        lead_prec = (prec & 0x00f0) >> 4;
        second_prec = (prec & 0x000f);

        // Worked example: 0x0635 decodes to kind 6, leading precision 3 and second precision 5,
        // giving "INTERVAL DAY(3) TO SECOND(5)". A kind outside 0–12 matches no case and returns
        // the empty string.
        switch (precsecond_type) {
        case 0:
            typename = "INTERVAL YEAR(" + lead_prec + ")";
            break;
        case 1:
            typename = "INTERVAL YEAR(" + lead_prec + ") TO MONTH";
            break;
        case 2:
            typename = "INTERVAL MONTH(" + lead_prec + ")";
            break;
        case 3:
            typename = "INTERVAL DAY(" + lead_prec + ")";
            break;
        case 4:
            typename = "INTERVAL DAY(" + lead_prec + ") TO HOUR";
            break;
        case 5:
            typename = "INTERVAL DAY(" + lead_prec + ") TO MINUTE";
            break;
        case 6:
            typename = "INTERVAL DAY(" + lead_prec + ") TO SECOND("
                    + second_prec + ")";
            break;
        case 7:
            typename = "INTERVAL HOUR(" + lead_prec + ")";
            break;
        case 8:
            typename = "INTERVAL HOUR(" + lead_prec + ") TO MINUTE";
            break;
        case 9:
            typename = "INTERVAL HOUR(" + lead_prec + ") TO SECOND("
                    + second_prec + ")";
            break;
        case 10:
            typename = "INTERVAL MINUTE(" + lead_prec + ")";
            break;
        case 11:
            typename = "INTERVAL MINUTE(" + lead_prec + ") TO SECOND("
                    + second_prec + ")";
            break;
        case 12:
            // A plain SECOND interval puts both precisions inside one pair of parentheses instead
            // of a separate TO SECOND part.
            typename = "INTERVAL SECOND(" + lead_prec + "," + second_prec + ")";
            break;
        }
        return typename;
    }

}
