package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.Const;
import dmdb.jdbc.dbaccess.DBError;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 *  <P>An object that can be used to get information about the types and
 * properties for each parameter marker in a <code>PreparedStatement</code>
 * object.
 *
 * <P>For some queries and driver implementations, the data that would be
 * returned by a <code>ParameterMetaData</code> object may not be available until
 * the <code>PreparedStatement</code> has been executed.
 */
public class DmdbParameterMetaData extends DmdbDataTypeMetaData implements ParameterMetaData
{
    DmdbParameter[] paramsInfo = null;

    /**
     * Keeps the array reference taken at construction, so a later setParamsInfo on dmInfo is not
     * seen here.
     */
    DmdbParameterMetaData(DmdbPreparedStatement pstmt)
    {
        paramsInfo = pstmt.dmInfo.getParamsInfo();
    }

    /**
     *
     * <p>Retrieves the number of parameters in the <code>PreparedStatement</code>
     * object for which this <code>ParameterMetaData</code> object contains
     * information.
     *
     * @return the number of parameters
     * @exception SQLException if a database access error occurs
     *
     */
    public int getParameterCount() throws SQLException
    {
        // Uses the array length, not the parameterCount tracked in DmdbInfo.
        return paramsInfo.length;
    }



    /**
     *
     * <p>Retrieves whether null values are allowed in the designated parameter.
     *
     * <P>The nullability of a parameter depends on the DMDB driver and, with
     * some drivers, on the underlying DBMS. The reported
     * nullability often depends on the way stored procedure parameters are
     * declared in the database.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return the nullability status of the given parameter; one of
     * <code>ParameterMetaData.parameterNoNulls</code>,
     * <code>ParameterMetaData.parameterNullable</code>, or
     * <code>ParameterMetaData.parameterNullableUnknown</code>
     * @exception SQLException if a database access error occurs
     *
     */
    public int isNullable(int param) throws SQLException
    {
        // param is 1-based; 0 or a value past the array length throws
        // ArrayIndexOutOfBoundsException. Only nullable or no-nulls is ever reported, never
        // unknown.
        boolean nullable = paramsInfo[param - 1].getNullable();
        return nullable?parameterNullable:parameterNoNulls;
    }


    /**
     * These fields hide the ParameterMetaData constants of the same names and hold the same
     * values.
     */
    int parameterNoNulls = 0;
    int parameterNullable = 1;
    int parameterNullableUnknown = 2;

    /**
     *
     * <p>Retrieves whether values for the designated parameter can be signed
     * numbers.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return <code>true</code> if so;<code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     *
     */
    public boolean isSigned(int param) throws SQLException
    {
        // Signedness is decided by the JDBC type, not the server code.
        int dataType = paramsInfo[param - 1].getJdbcSqlType();
        return signed(dataType);
    }


    /**
     *
     * <p>Retrieves the designated parameter's specified column size.
     *
     * <P>The returned value represents the maximum column size for the given parameter.
     * For numeric data, this is the maximum precision.  For character data, this is the length in characters.
     * For datetime datatypes, this is the length in characters of the String representation (assuming the
     * maximum allowed precision of the fractional seconds component). For binary data, this is the length in bytes.  For the ROWID datatype,
     * this is the length in bytes. 0 is returned for data types where the
     * column size is not applicable.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return precision
     * @exception SQLException if a database access error occurs
     *
     */
    public int getPrecision(int param) throws SQLException
    {
        return paramsInfo[param - 1].getJdbcPrecision();
    }


    /**
     *
     * <p>Retrieves the designated parameter's number of digits to right of the
     * decimal point.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return scale
     * @exception SQLException if a database access error occurs
     *
     */
    public int getScale(int param) throws SQLException
    {
        return paramsInfo[param - 1].getScale();
    }

    /**
     *
     * Retrieves the designated parameter's SQL type.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return SQL type from <code>java.sql.Types</code>
     * @exception SQLException if a database access error occurs
     *
     */
    public int getParameterType(int param) throws SQLException
    {
        return paramsInfo[param - 1].getJdbcSqlType();
    }

    /**
     *
     * <p>Retrieves the designated parameter's database-specific type name.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return type the name used by the database. If the parameter type is
     * a user-defined type, then a fully-qualified type name is returned.
     * @exception SQLException if a database access error occurs
     *
     */
    public String getParameterTypeName(int param) throws SQLException
    {
        // The server code comes first; the JDBC type and scale only refine the name in
        // getTypeName.
        int dataType = paramsInfo[param - 1].getCType();
        int jdbcType = paramsInfo[param - 1].getJdbcSqlType();
        int scale = paramsInfo[param - 1].getScale();
        String typeName = getTypeName(dataType,jdbcType,scale);
        // For example, DECIMAL with precision 19 and scale 4 reports "MONEY", while precision 19
        // with scale 2 keeps the name from getTypeName.
        if(jdbcType == java.sql.Types.DECIMAL && isMoney(param)) {
            typeName = "MONEY";
        }
        return typeName;
    }

    // a DECIMAL(19,4) parameter is reported as MONEY
    private boolean isMoney(int param) throws SQLException {

        if(getParameterType(param) == java.sql.Types.DECIMAL) {

            return (getPrecision(param) == 19 && getScale(param) == 4);
        }
        return false;
    }
    /**
     *
     * <p>Retrieves the fully-qualified name of the Java class whose instances
     * should be passed to the method <code>PreparedStatement.setObject</code>.
     *
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return the fully-qualified name of the class in the Java programming
     * language that would be used by the method
     * <code>PreparedStatement.setObject</code> to set the value
     * in the specified parameter. This is the class name used
     * for custom mapping.
     * @exception SQLException if a database access error occurs
     *
     */
    public String getParameterClassName(int param) throws SQLException
    {
        // The class name follows the JDBC type only.
        int dataType = paramsInfo[param - 1].getJdbcSqlType();
        return getClassName(dataType);
    }

    /**
     * These hide the interface mode constants and hold the same values: 0, 1, 2 and 4.
     */
    int parameterModeUnknown = 0;
    int parameterModeIn = 1;
    int parameterModeInOut = 2;
    int parameterModeOut = 4;
    /**
     *
     * Retrieves the designated parameter's mode.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return mode of the parameter; one of
     * <code>ParameterMetaData.parameterModeIn</code>,
     * <code>ParameterMetaData.parameterModeOut</code>,
     * <code>ParameterMetaData.parameterModeInOut</code>
     * or <code>ParameterMetaData.parameterModeUnknown</code>.
     * @exception SQLException if a database access error occurs
     *
     */
    public int getParameterMode(int param) throws SQLException
    {
        int jdbcInOutType = parameterModeUnknown;
        // The server codes are 0 in, 1 out and 2 in-out. Any other value, including the DmdbField
        // default 3, gives parameterModeUnknown.
        int dmInOutType = paramsInfo[param - 1].getInOutType();
        switch(dmInOutType)
        {
            case Const.DM_PARA_IO_IN:
            {
                jdbcInOutType = parameterModeIn;
                break;
            }
            case Const.DM_PARA_IO_INOUT:
            {
                jdbcInOutType = parameterModeInOut;
                break;
            }
            case Const.DM_PARA_IO_OUT:
            {
                jdbcInOutType = parameterModeOut;
                break;
            }
            // indicates that type of the column is unknown
            default	:		break;
        }
        return jdbcInOutType;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (!isWrapperFor(iface))
        {
            DBError.throwUnsupportedFeatureSqlException();
        }
        return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

}
