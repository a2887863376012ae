/*
 * Maps type codes to the names that JDBC metadata reports. One method maps a java.sql.Types code
 * to the Java class name of its values, one maps a server type code plus a JDBC type to an SQL
 * type name, and one says whether a JDBC type holds signed numbers. The class keeps no state, so
 * subclasses such as the parameter metadata pass in values read from their field descriptors.
 * getTypeName tries the server code first and falls back to the JDBC code only when the server
 * code is not matched.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;

import java.sql.SQLException;
import java.sql.Types;

public class DmdbDataTypeMetaData {

    /**
     * Every input yields a non-null name, because unlisted codes such as Types.NULL or Types.OTHER
     * fall to "java.lang.Object". FLOAT and DOUBLE both give Double, while REAL alone gives Float.
     * BIT and BOOLEAN both give Boolean.
     */
    public String getClassName(int sqlType) throws SQLException {

        String className = null;

        switch(sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
            className = "java.lang.Boolean";
            break;
        case Types.TINYINT:
            className = "java.lang.Byte";
            break;
        case Types.SMALLINT:
            className = "java.lang.Short";
            break;
        case Types.INTEGER:
            className = "java.lang.Integer";
            break;
        case Types.BIGINT:
            className = "java.lang.Long";
            break;
        case Types.REAL:
            className = "java.lang.Float";
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
            className = "java.lang.Double";
            break;
        case Types.NUMERIC:
        case Types.DECIMAL:
            className = "java.math.BigDecimal";
            break;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            className = "java.lang.String";
            break;

        // Binary kinds share the default's class name, so they cannot be told apart from an
        // unknown code by this result.
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            className = "java.lang.Object";
            break;
        case Types.DATE:
            className = "java.sql.Date";
            break;
        case Types.TIME:
            className = "java.sql.Time";
            break;
        case Types.TIMESTAMP:
            className = "java.sql.Timestamp";
            break;
        case Types.BLOB:
            className = "java.sql.Blob";
            break;
        case Types.CLOB:
            className = "java.sql.Clob";
            break;
        default:
            className = "java.lang.Object";
            break;
        }
        return className;
    }

    /**
     * cType chooses the name, and jdbcType only settles cases where one server code serves two
     * JDBC types. For example, DATA_DEC with Types.DECIMAL gives "DECIMAL", and DATA_DEC with any
     * other jdbcType gives "NUMERIC". scale is read only for the two interval codes.
     */
    public String getTypeName(int cType, int jdbcType, int scale) throws SQLException {

        String typeName = null;
        // cType is the server-side data type code
        switch(cType) {

        // Both of these server codes report "CHAR", while DATA_VARCHAR below reports "VARCHAR".
        case DmdbType.DATA_CHAR:
        case DmdbType.DATA_VARCHAR2:
            typeName = "CHAR";
            break;
        case DmdbType.DATA_VARCHAR:
            typeName = "VARCHAR";
            break;
        // The server BIT code reports "BOOLEAN" only when the caller's JDBC type is BOOLEAN; any
        // other JDBC type gives "BIT".
        case DmdbType.DATA_BIT:
            if((jdbcType == Types.BOOLEAN)) {
                typeName = "BOOLEAN";
            } else {
                typeName = "BIT";
            }
            break;
        case DmdbType.DATA_VARBIT:
            typeName = "VARBIT";
            break;
        case DmdbType.DATA_TINYINT:
            typeName = "TINYINT";
            break;
        case DmdbType.DATA_SMALLINT:
            typeName = "SMALLINT";
            break;
        case DmdbType.DATA_INT:
            typeName = "INT";
            break;
        case DmdbType.DATA_INT64:
            typeName = "BIGINT";
            break;
        case DmdbType.DATA_DEC:
            if((jdbcType == java.sql.Types.DECIMAL)) {
                typeName = "DECIMAL";
            } else {
                typeName = "NUMERIC";
            }
            break;
        case DmdbType.DATA_FLOAT:
            typeName = "REAL";
            break;
        case DmdbType.DATA_DOUBLE:
            if((jdbcType == java.sql.Types.DOUBLE)) {
                typeName = "DOUBLE";
            } else {
                typeName = "FLOAT";
            }
            break;
        // Large-object codes follow the same rule: server BLOB gives "BLOB" only for Types.BLOB
        // and "LONGVARBINARY" otherwise, and DATA_TEXT gives "CLOB" only for Types.CLOB and
        // "LONGVARCHAR" otherwise.
        case DmdbType.DATA_BLOB:
            if((jdbcType == Types.BLOB)) {
                typeName = "BLOB";
            } else {
                typeName = "LONGVARBINARY";
            }
            break;
        case DmdbType.DATA_BOOLEAN:
            typeName = "BOOLEAN";
            break;
        case DmdbType.DATA_DATE:
            typeName = "DATE";
            break;
        case DmdbType.DATA_TIME:
            typeName = "TIME";
            break;
        case DmdbType.DATA_DATETIME:
            typeName = "TIMESTAMP";
            break;
        case DmdbType.DATA_BINARY:
            typeName = "BINARY";
            break;
        case DmdbType.DATA_VARBINARY:
            typeName = "VARBINARY";
            break;
        case DmdbType.DATA_TEXT:
            if((jdbcType == Types.CLOB)) {
                typeName = "CLOB";
            } else {
                typeName = "LONGVARCHAR";
            }
            break;
        case DmdbType.DATA_INTERVAL_YM:
        case DmdbType.DATA_INTERVAL_DT:
            // The name for an interval comes from DmdbType, built from the scale argument, so
            // callers must pass the field's scale here. If that call yields null, the JDBC
            // fallback below still decides.
            typeName = DmdbType.interval_dtype_to_name(scale);
            break;
        // An unrecognised server code leaves typeName null, so the JDBC type alone decides the
        // name.
        default:
            break;
        }

        // The fallback runs only when the server code gave no name.
        if(typeName == null) {
            switch(jdbcType) {
            case Types.BIT:
                typeName = "BIT";
                break;
            case Types.BINARY:
                typeName = "BINARY";
                break;
            case Types.BOOLEAN:
                typeName = "BOOLEAN";
                break;
            case Types.VARBINARY:
                typeName = "VARBINARY";
                break;
            case Types.TINYINT:
                typeName = "TINYINT";
                break;
            case Types.SMALLINT:
                typeName = "SMALLINT";
                break;
            case Types.INTEGER:
                // Types.INTEGER is reported as "INT", matching the name used for the server INT
                // code above.
                typeName = "INT";
                break;
            case Types.BIGINT:
                typeName = "BIGINT";
                break;
            case Types.REAL:
                typeName = "REAL";
                break;
            case Types.FLOAT:
                typeName = "FLOAT";
                break;
            case Types.DOUBLE:
                typeName = "DOUBLE";
                break;
            case Types.DECIMAL:
                typeName = "DECIMAL";
                break;
            case Types.NUMERIC:
                typeName = "NUMERIC";
                break;
            case Types.CHAR:
                typeName = "CHAR";
                break;
            case Types.VARCHAR:
                typeName = "VARCHAR";
                break;
            case Types.LONGVARBINARY:
                typeName = "LONGVARBINARY";
                break;
            case Types.LONGVARCHAR:
                typeName = "LONGVARCHAR";
                break;
            case Types.DATE:
                typeName = "DATE";
                break;
            case Types.TIME:
                typeName = "TIME";
                break;
            case Types.TIMESTAMP:
                typeName = "TIMESTAMP";
                break;
            case Types.BLOB:
                typeName = "BLOB";
                break;
            case Types.CLOB:
                typeName = "CLOB";
                break;
            default:
                // Reached only when neither code is known, e.g. an unknown server code with
                // Types.ARRAY; the failure is reported through DBError as error 6016.
                DBError.throwSqlException(6016);
                break;
            }
        }
        return typeName;
    }

    /**
     * Returns true only for the nine numeric codes listed; BIT, BOOLEAN, character, date/time,
     * binary and every other code give false.
     */
    public boolean signed(int sqlType) {

        boolean isSigned = false;

        switch(sqlType) {
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        isSigned = true;
        break;
        default:
        isSigned = false;
        break;
        }
        return isSigned;
    }
}
