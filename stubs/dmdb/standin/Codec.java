/*
 * Every type description and value here comes from PostgreSQL through JDBC and PGInterval and is
 * converted to or from the driver's wire layouts, rather than coming from a server with these
 * types of its own; names that PostgreSQL lacks, such as tinyint or clob, exist only as the
 * domains listed in DOMAINS.
 */
package dmdb.standin;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.util.PGInterval;

/**
 * PostgreSQL types as the driver's server type codes (dmdb.jdbc.driver.DmdbType.DATA_*), the
 * descriptions prepareSQL parses, and the value encodings the driver reads and writes, both ways.
 */
final class Codec {
    static final int CHAR = 0, VARCHAR = 2, BIT = 3, TINYINT = 5, SMALLINT = 6, INT = 7, INT64 = 8, DEC = 9,
            FLOAT = 10, DOUBLE = 11, BLOB = 12, BOOLEAN = 13, DATE = 14, TIME = 15, DATETIME = 16, BINARY = 17,
            VARBINARY = 18, TEXT = 19, INTERVAL_YM = 20, INTERVAL_DT = 21;

    /** Qualifiers of intervals (DmdbIntervalYM/DT): 0-2 year-month kinds, 3-12 day-time kinds. */
    private static final String[] IV_KINDS = {"year", "year to month", "month", "day", "day to hour",
            "day to minute", "day to second", "hour", "hour to minute", "hour to second", "minute",
            "minute to second", "second"};
    private static final int IV_LEAD = 9;
    /** The scale given to NUMERIC values without one when the values are not known yet. */
    static final int FREE_SCALE = 6;

    /** The type names stubs/setup.sh creates as domains, with their base types. */
    private static final Map<String, String> DOMAINS = new HashMap<>();
    static {
        String[] d = {"tinyint", "int2", "blob", "bytea", "clob", "text", "datetime", "timestamp", "image", "bytea",
                "longvarbinary", "bytea", "longvarchar", "text", "double", "float8"};
        for (int k = 0; k < d.length; k += 2) {
            DOMAINS.put(d[k], d[k + 1]);
        }
    }

    /** One column or parameter description (the 34-byte fixed part and five names). */
    static final class Desc {
        int code = VARCHAR;
        int prec;
        int scale;            // for intervals the packed word: kind << 8 | lead << 4 | second precision
        boolean nullable = true;
        boolean unnamed;
        int io;               // 0 in, 1 out, 2 in-out
        String name = "", typeName = "VARCHAR", table = "", schema = "", catalog = "";
        String column = "";   // the table column, for LOB write-back
        boolean freeScale;    // NUMERIC without precision and scale
        int ivKind;           // interval qualifier
        int secPrec = 6;      // fraction digits of intervals
        boolean tz;           // timestamptz / timetz source

        void put(Wire w) {
            byte[] n = name.getBytes(), t = typeName.getBytes(), tb = table.getBytes(),
                    sc = schema.getBytes(), ca = catalog.getBytes();
            w.put(code).put(prec).put(scale).put(nullable ? 1 : 0).putShort(0).put(unnamed ? 1 : 0)
                    .putShort(io).putShort(n.length).putShort(t.length).putShort(tb.length)
                    .putShort(sc.length).putShort(ca.length);
            w.put(n).put(t).put(tb).put(sc).put(ca);
        }
    }

    /**
     * Describes a PostgreSQL type. pgType is the base type name (pg_type.typname), declared the
     * declared type of a table column (format_type of the attribute, which names a domain or an
     * interval's fields) or null.
     */
    static Desc describe(String pgType, String declared, int prec, int scale) {
        Desc d = new Desc();
        String decl = declared == null ? "" : declared.toLowerCase(Locale.ROOT);
        if (DOMAINS.containsKey(pgType)) {
            decl = pgType;
            pgType = DOMAINS.get(pgType);
        }
        switch (pgType) {
            case "bool":
                set(d, BOOLEAN, "BOOLEAN", 1, 0);
                break;
            case "bit":
                if (prec <= 1) {
                    set(d, BIT, "BIT", 1, 0);
                } else {
                    set(d, VARCHAR, "VARCHAR", prec, 0);
                }
                break;
            case "int2":
            case "smallserial":
                if (decl.equals("tinyint")) {
                    set(d, TINYINT, "TINYINT", 3, 0);
                } else {
                    set(d, SMALLINT, "SMALLINT", 5, 0);
                }
                break;
            case "int4":
            case "serial":
                set(d, INT, "INTEGER", 10, 0);
                break;
            case "int8":
            case "bigserial":
            case "oid":
                set(d, INT64, "BIGINT", 19, 0);
                break;
            case "numeric":
                if (prec > 0) {
                    set(d, DEC, "NUMERIC", prec, scale);
                } else {   // no precision and scale: the scale is found from the values where they are at hand
                    set(d, DEC, "NUMERIC", 38, FREE_SCALE);
                    d.freeScale = true;
                }
                break;
            case "float4":
                set(d, FLOAT, "REAL", 4, 0);
                break;
            case "float8":
                set(d, DOUBLE, "DOUBLE", 8, 0);
                break;
            case "bpchar":
            case "char":
                set(d, CHAR, "CHAR", prec > 0 ? prec : 1, 0);
                break;
            case "varchar":
                set(d, VARCHAR, "VARCHAR", prec > 0 ? prec : 10485760, 0);
                break;
            case "text":
                set(d, TEXT, decl.equals("clob") ? "CLOB" : decl.equals("longvarchar") ? "LONGVARCHAR" : "TEXT",
                        Integer.MAX_VALUE, 0);
                break;
            case "bytea":
                set(d, BLOB, decl.equals("image") ? "IMAGE" : decl.equals("longvarbinary") ? "LONGVARBINARY" : "BLOB",
                        Integer.MAX_VALUE, 0);
                break;
            case "date":
                set(d, DATE, "DATE", 10, 0);
                break;
            case "time":
            case "timetz":
                set(d, TIME, "TIME", 8, fraction(decl, 6));
                d.tz = pgType.equals("timetz");
                break;
            case "timestamp":
            case "timestamptz":
                set(d, DATETIME, decl.equals("datetime") ? "DATETIME" : "TIMESTAMP", 26, fraction(decl, 6));
                d.tz = pgType.equals("timestamptz");
                break;
            case "interval":
                d.ivKind = 6;
                for (int k = IV_KINDS.length - 1; k >= 0; k--) {
                    if (decl.startsWith("interval " + IV_KINDS[k])) {
                        d.ivKind = k;
                        break;
                    }
                }
                d.secPrec = d.ivKind < 3 ? 0 : fraction(decl, 6);
                set(d, d.ivKind < 3 ? INTERVAL_YM : INTERVAL_DT, "", IV_LEAD, d.ivKind << 8 | IV_LEAD << 4 | d.secPrec);
                d.typeName = ("INTERVAL " + IV_KINDS[d.ivKind]).toUpperCase(Locale.ROOT);
                break;
            default:
                set(d, VARCHAR, "VARCHAR", prec > 0 ? prec : 10485760, 0);
                break;
        }
        return d;
    }

    private static void set(Desc d, int code, String typeName, int prec, int scale) {
        d.code = code;
        d.typeName = typeName;
        d.prec = prec;
        d.scale = scale;
    }

    /** The "(n)" of a declared time, timestamp or interval type, else the default. */
    private static int fraction(String decl, int dflt) {
        int open = decl.lastIndexOf('(');
        int close = decl.lastIndexOf(')');
        if (open >= 0 && close > open) {
            try {
                return Integer.parseInt(decl.substring(open + 1, close).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
        return dflt;
    }

    // ------------------------------------------------------------------------------------------
    // values from PostgreSQL to the wire
    // ------------------------------------------------------------------------------------------

    /** The wire bytes of column i of the current row, or null for SQL NULL. LOBs give raw bytes. */
    static byte[] encode(ResultSet rs, int i, Desc d) throws SQLException {
        switch (d.code) {
            case BIT:
            case BOOLEAN: {
                boolean v = rs.getBoolean(i);
                return rs.wasNull() ? null : new byte[]{(byte) (v ? 1 : 0)};
            }
            case TINYINT: {
                short v = rs.getShort(i);
                return rs.wasNull() ? null : new byte[]{(byte) v};
            }
            case SMALLINT: {
                short v = rs.getShort(i);
                return rs.wasNull() ? null : le(v, 2);
            }
            case INT: {
                int v = rs.getInt(i);
                return rs.wasNull() ? null : le(v, 4);
            }
            case INT64: {
                long v = rs.getLong(i);
                return rs.wasNull() ? null : le(v, 8);
            }
            case FLOAT: {
                float v = rs.getFloat(i);
                return rs.wasNull() ? null : le(Float.floatToIntBits(v), 4);
            }
            case DOUBLE: {
                double v = rs.getDouble(i);
                return rs.wasNull() ? null : le(Double.doubleToLongBits(v), 8);
            }
            case DEC: {
                BigDecimal v = rs.getBigDecimal(i);
                return v == null ? null : packDecimal(v);
            }
            case BLOB:
            case BINARY:
            case VARBINARY:
                return rs.getBytes(i);
            case DATE: {
                LocalDate v = rs.getObject(i, LocalDate.class);
                return v == null ? null : dateTime(v.atStartOfDay());
            }
            case TIME: {
                LocalTime v = d.tz ? toLocal(rs.getObject(i, OffsetTime.class)) : rs.getObject(i, LocalTime.class);
                return v == null ? null : packTime(v);
            }
            case DATETIME: {
                LocalDateTime v;
                if (d.tz) {
                    OffsetDateTime o = rs.getObject(i, OffsetDateTime.class);
                    v = o == null ? null : o.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
                } else {
                    Timestamp t = rs.getTimestamp(i);
                    v = t == null ? null : t.toLocalDateTime();
                }
                return v == null ? null : dateTime(v);
            }
            case INTERVAL_YM:
            case INTERVAL_DT: {
                Object o = rs.getObject(i);
                if (o == null) {
                    return null;
                }
                PGInterval iv = o instanceof PGInterval ? (PGInterval) o : new PGInterval(o.toString());
                return d.code == INTERVAL_YM ? intervalYM(iv, d.ivKind) : intervalDT(iv, d.ivKind, d.secPrec);
            }
            default: {
                String v = rs.getString(i);
                if (v != null && d.typeName.equals("INTERVAL")) {   // OUT value of an interval parameter
                    v = intervalLiteral(new PGInterval(v));
                }
                return v == null ? null : v.getBytes();
            }
        }
    }

    /**
     * An interval as the literal the driver's interval classes parse (INTERVAL '1-2' YEAR TO MONTH,
     * INTERVAL '3 4:5:6.000000' DAY TO SECOND); one with both months and days or times stays
     * PostgreSQL's text, which neither class takes.
     */
    static String intervalLiteral(PGInterval iv) {
        int months = iv.getYears() * 12 + iv.getMonths();
        boolean dt = iv.getDays() != 0 || iv.getHours() != 0 || iv.getMinutes() != 0 || iv.getSeconds() != 0;
        if (months != 0 && dt) {
            return iv.getValue();
        }
        if (!dt) {
            return "INTERVAL '" + (months < 0 ? "-" : "") + Math.abs(months) / 12 + "-" + Math.abs(months) % 12
                    + "' YEAR TO MONTH";
        }
        return "INTERVAL '" + iv.getDays() + " " + iv.getHours() + ":" + iv.getMinutes() + ":"
                + BigDecimal.valueOf(iv.getSeconds()).setScale(6, java.math.RoundingMode.HALF_UP) + "' DAY TO SECOND";
    }

    private static LocalTime toLocal(OffsetTime t) {
        return t == null ? null : t.toLocalTime();
    }

    static byte[] le(long v, int n) {
        byte[] r = new byte[n];
        for (int k = 0; k < n; k++) {
            r[k] = (byte) (v >> (8 * k));
        }
        return r;
    }

    static long fromLe(byte[] b, int off, int n) {
        long v = 0;
        for (int k = n - 1; k >= 0; k--) {
            v = v << 8 | (b[off + k] & 0xff);
        }
        return v;
    }

    /** "0" + plain text, '+' when odd, two characters a byte, the first in the low nibble. */
    static byte[] packDecimal(BigDecimal v) {
        String s = "0" + v.toPlainString();
        if (s.length() % 2 != 0) {
            s += "+";
        }
        byte[] r = new byte[s.length() / 2];
        for (int k = 0; k < r.length; k++) {
            r[k] = (byte) (nibble(s.charAt(2 * k)) | nibble(s.charAt(2 * k + 1)) << 4);
        }
        return r;
    }

    private static int nibble(char c) {
        switch (c) {
            case '.': return 0xa;
            case '+': return 0xb;
            case '-': return 0xc;
            default: return c - '0';
        }
    }

    static BigDecimal unpackDecimal(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            for (int n : new int[]{x & 0xf, (x >> 4) & 0xf}) {
                sb.append(n == 0xa ? "." : n == 0xb ? "+" : n == 0xc ? "-" : String.valueOf(n));
            }
        }
        String s = sb.toString().replace("+", "");
        if (s.length() > 1 && s.charAt(0) == '0') {
            s = s.substring(1);
        }
        return new BigDecimal(s);
    }

    /** 12 bytes: year LE 0-1, month 2, day 3, hour 4, minute 5, second 6, microseconds LE 7-9. */
    static byte[] dateTime(LocalDateTime t) {
        byte[] r = new byte[12];
        r[0] = (byte) t.getYear();
        r[1] = (byte) (t.getYear() >> 8);
        r[2] = (byte) t.getMonthValue();
        r[3] = (byte) t.getDayOfMonth();
        r[4] = (byte) t.getHour();
        r[5] = (byte) t.getMinute();
        r[6] = (byte) t.getSecond();
        int micros = t.getNano() / 1000;
        r[7] = (byte) micros;
        r[8] = (byte) (micros >> 8);
        r[9] = (byte) (micros >> 16);
        return r;
    }

    static LocalDateTime dateTime(byte[] b) {
        int year = (short) fromLe(b, 0, 2);
        int micros = (int) fromLe(b, 7, 3);
        int month = Math.max(1, b[2] & 0xff), day = Math.max(1, b[3] & 0xff);
        return LocalDateTime.of(year, month, day, b[4] & 0xff, b[5] & 0xff, b[6] & 0xff, micros * 1000);
    }

    /** The 5-byte TIME of DmdbTime: hour 5 bits at 0, minute 6 at 5, second 6 at 11, micros 20 at 17. */
    static byte[] packTime(LocalTime t) {
        long v = t.getHour() | (long) t.getMinute() << 5 | (long) t.getSecond() << 11
                | (long) (t.getNano() / 1000) << 17;
        return le(v, 5);
    }

    static byte[] intervalYM(PGInterval iv, int kind) {
        int months = iv.getYears() * 12 + iv.getMonths();
        byte[] r = new byte[12];
        System.arraycopy(le(kind == 2 ? 0 : months / 12, 4), 0, r, 0, 4);
        System.arraycopy(le(kind == 2 ? months : kind == 0 ? 0 : months % 12, 4), 0, r, 4, 4);
        r[9] = (byte) kind;
        return r;
    }

    static byte[] intervalDT(PGInterval iv, int kind, int secPrec) {
        long total = ((((iv.getYears() * 12L + iv.getMonths()) * 30 + iv.getDays()) * 24 + iv.getHours()) * 60
                + iv.getMinutes()) * 60_000_000L + iv.getWholeSeconds() * 1_000_000L + iv.getMicroSeconds();
        long[] f = new long[5];  // day, hour, minute, second, fraction
        long[] unit = {86_400_000_000L, 3_600_000_000L, 60_000_000L, 1_000_000L};
        int first = kind <= 6 ? 0 : kind <= 9 ? 1 : kind <= 11 ? 2 : 3;
        int last = kind == 3 || kind == 7 || kind == 10 ? first
                : kind == 4 ? 1 : kind == 5 || kind == 8 ? 2 : 3;
        long rest = total;
        for (int k = first; k <= last; k++) {
            f[k] = rest / unit[k];
            rest -= f[k] * unit[k];
        }
        if (last == 3) {
            long div = 1;
            for (int k = secPrec; k < 6; k++) {
                div *= 10;
            }
            f[4] = rest / div;
        }
        byte[] r = new byte[24];
        for (int k = 0; k < 5; k++) {
            System.arraycopy(le(f[k], 4), 0, r, 4 * k, 4);
        }
        r[21] = (byte) kind;
        return r;
    }

    // ------------------------------------------------------------------------------------------
    // parameters from the wire to PostgreSQL
    // ------------------------------------------------------------------------------------------

    /** Binds the value the driver sent with type code type (null bytes = SQL NULL). */
    static void bind(PreparedStatement ps, int i, int type, int scale, byte[] v) throws SQLException {
        if (v == null) {
            ps.setNull(i, Types.OTHER);
            return;
        }
        switch (type) {
            case BOOLEAN:
                ps.setBoolean(i, v[0] != 0);
                break;
            case BIT:
                ps.setObject(i, v[0] != 0 ? "1" : "0", Types.OTHER);
                break;
            case TINYINT:
                ps.setShort(i, v[0]);
                break;
            case SMALLINT:
                ps.setShort(i, (short) fromLe(v, 0, 2));
                break;
            case INT:
                ps.setInt(i, (int) fromLe(v, 0, 4));
                break;
            case INT64:
                ps.setLong(i, fromLe(v, 0, 8));
                break;
            case FLOAT:
                ps.setFloat(i, Float.intBitsToFloat((int) fromLe(v, 0, 4)));
                break;
            case DOUBLE:
                ps.setDouble(i, Double.longBitsToDouble(fromLe(v, 0, 8)));
                break;
            case DEC:
                ps.setBigDecimal(i, unpackDecimal(v));
                break;
            case BLOB:
            case BINARY:
            case VARBINARY:
                ps.setBytes(i, v);
                break;
            case DATE:
                ps.setObject(i, dateTime(v).toLocalDate());
                break;
            case TIME:
                ps.setObject(i, v.length == 5 ? unpackTime(v) : dateTime(v).toLocalTime());
                break;
            case DATETIME:
                ps.setObject(i, dateTime(v));
                break;
            case INTERVAL_YM: {
                int months = (int) fromLe(v, 0, 4) * 12 + (int) fromLe(v, 4, 4);
                ps.setObject(i, new PGInterval(0, months, 0, 0, 0, 0));
                break;
            }
            case INTERVAL_DT: {
                int secPrec = scale > 0 && scale <= 9 ? scale : 6;
                double sec = (int) fromLe(v, 12, 4) + (int) fromLe(v, 16, 4) / Math.pow(10, secPrec);
                ps.setObject(i, new PGInterval(0, 0, (int) fromLe(v, 0, 4), (int) fromLe(v, 4, 4),
                        (int) fromLe(v, 8, 4), sec));
                break;
            }
            default: {
                String text = new String(v);
                String iv = intervalText(text);
                ps.setString(i, iv != null ? iv : text);
                break;
            }
        }
    }

    private static final String[] UNITS = {"year", "month", "day", "hour", "minute", "second"};
    private static final Pattern INTERVAL_LITERAL = Pattern.compile("(?is)\\s*interval\\s*'\\s*(-?)([^']*)'\\s*"
            + "(year|month|day|hour|minute|second)\\s*(?:\\(\\s*\\d+\\s*(?:,\\s*\\d+\\s*)?\\))?"
            + "(?:\\s+to\\s+(month|hour|minute|second)\\s*(?:\\(\\s*\\d+\\s*\\))?)?\\s*");

    /**
     * An interval literal as the driver's interval classes write it (INTERVAL '2-3' YEAR TO MONTH,
     * INTERVAL '1 02:03:04.5' DAY TO SECOND, ...) in a form PostgreSQL reads ("2 year 3 month"),
     * or null when text is no such literal. Interval parameters are described as text, since
     * PostgreSQL does not tell their fields.
     */
    static String intervalText(String text) {
        Matcher m = INTERVAL_LITERAL.matcher(text);
        if (!m.matches()) {
            return null;
        }
        List<String> units = Arrays.asList(UNITS);
        int from = units.indexOf(m.group(3).toLowerCase(Locale.ROOT));
        int to = m.group(4) == null ? from : units.indexOf(m.group(4).toLowerCase(Locale.ROOT));
        String[] parts = m.group(2).trim().split("[-\\s:]+");
        if (to < from || parts.length != to - from + 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < parts.length; k++) {
            sb.append(m.group(1)).append(parts[k]).append(' ').append(UNITS[from + k]).append(' ');
        }
        return sb.toString().trim();
    }

    private static LocalTime unpackTime(byte[] b) {
        long v = fromLe(b, 0, 5);
        return LocalTime.of((int) (v & 0x1f), (int) (v >> 5 & 0x3f), (int) (v >> 11 & 0x3f),
                (int) (v >> 17 & 0xfffff) * 1000);
    }

    // ------------------------------------------------------------------------------------------
    // rowids
    // ------------------------------------------------------------------------------------------

    /** The 5-byte rowid of a ctid "(block,offset)": offset LE in bytes 0-1, block LE in 2-4. */
    static byte[] rowid(String ctid) {
        if (ctid == null) {
            return new byte[5];
        }
        String[] p = ctid.replace("(", "").replace(")", "").split(",");
        long block = Long.parseLong(p[0].trim());
        int offset = Integer.parseInt(p[1].trim());
        byte[] r = new byte[5];
        System.arraycopy(le(offset, 2), 0, r, 0, 2);
        System.arraycopy(le(block, 3), 0, r, 2, 3);
        return r;
    }

    /** The ctid literal "(block,offset)" of a 5-byte rowid. */
    static String ctid(byte[] rowid) {
        return "(" + fromLe(rowid, 2, 3) + "," + fromLe(rowid, 0, 2) + ")";
    }
}
