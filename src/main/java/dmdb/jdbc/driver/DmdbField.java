/*
 * Holds the descriptor of one column or parameter together with its bound input and output values.
 * Metadata such as names, JDBC and server type codes, precision, scale, nullability and in/out
 * mode is set through plain setters. Each value side keeps a bound flag and a null flag, so a
 * getter can tell "never bound" from "bound to SQL NULL". Reading an unbound side reports error
 * 6044 for input or 6045 for output. Setting a value, a null or a stream marks the side as bound,
 * and clearInParam/clearOutParam undo that.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public class DmdbField implements Cloneable{
    // metadata
    private String catalog			= null;
    private String schema			= null;
    private String table			= null;
    private String name				= null;

    private int jdbcSqlType			= java.sql.Types.NULL;
    private int cType				= java.sql.Types.NULL;
    private short inOutType			= 3;

    private int origIntervalScale	=0;
    private int lengthInBytes		= 0,
                precision 			= 0,
                jdbcPrecision		= 0,
                scale 				= 0;

    private boolean nullable		= false;

    // Parameter value.
    private boolean inDataBound		= false,
                    outDataBound    = false,

                    inIsNull		= false,
                    outIsNull		= false;

    private byte[] inValue			= null;
    private byte[] outValue			= null;

    private boolean hasRegisterType		= false;      //注册类型的属性
    private int registerParamType		= 0;

    private boolean hasRegisterScale	= false;    //注册scale的属性
    private int registerParamScale		= 0;

    private boolean usingStream			= false;
    private InputStream inputStream		= null;
    private Reader reader				= null;
    private int streamType				= 0;
    private int streamLen				= 0;

    final public int getLengthInBytes()    {return lengthInBytes;}
    final public void setJdbcSqlType(int type) {jdbcSqlType = type;}




    /**
     * Object.clone gives a shallow copy, so the clone shares the value arrays, streams and reader
     * with the original. Because the class implements Cloneable, the catch is not expected to run;
     * only then would null be returned.
     */
    final public Object clone()
    {
        Object o = null;
        try
        {
            o = super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return o;
    }

    final public void setCType(int type) {cType = type;}
    final public void setName(String colnumname) {name = colnumname;}
    final public void setPrecision(int precision) {       this.precision = precision;    }
    final public void setJdbcPrecision(int precision) {       this.jdbcPrecision = precision;    }
    final public void setScale(int colnumscale) {scale = colnumscale;}
    final public void setInOutType(short type)	{inOutType = type;}
    final public void setNullable(boolean nullable) {this.nullable = nullable;}
    final public void setTable(String tablename) {table = tablename;}

    final public String getName() {return name;}
    final public int getJdbcSqlType()		{return jdbcSqlType;}
    final public int getCType() {return cType;}
    final public int getPrecision() {return precision;}
    final public int getJdbcPrecision() {return jdbcPrecision;}
    final public int getScale()		{return scale;}
    final public short getInOutType()		{return inOutType;}
    final public boolean getNullable()		{return nullable;}
    final public String getTable() {return table;}


    final public int getOrigIntervalScale(){ return origIntervalScale;}
    final public void setOrigIntervalScale(int scale){origIntervalScale = scale;}

    final public boolean getInDataBound() {    return inDataBound;    }
    final public void setInDataBound(boolean inDataBound){ this.inDataBound = inDataBound;}
    final public boolean getOutDataBound() {    return outDataBound;    }
    final public void setOutDataBound(boolean outDataBound){ this.outDataBound = outDataBound;}


    /**
     * Valid only after some bind on the input side; otherwise error 6044 is raised, and the false
     * after it is returned only if that call comes back.
     */
    final public boolean getIsInDataNull() throws SQLException {
        if (getInDataBound())
        { return inIsNull; }
        else{
            DBError.throwSqlException(6044);
            return false;
        }
    }
    /**
     * An empty array is stored instead of null, so getInValue on a parameter set to NULL returns a
     * zero-length array.
     */
    final public void setInNull() {
        inIsNull = true;
        inValue = new byte[0];
        inDataBound = true;
    }

    final public boolean getIsOutDataNull() throws SQLException {
        if (getOutDataBound()) {
            return outIsNull;
        }
        else{
            DBError.throwSqlException(6045);
            return false;
        }
    }
    final public void setOutNull() {
        outIsNull = true;
        outDataBound = true;
        outValue = new byte[0];
    }

    final public byte[] getInValue() throws SQLException {
        if (getInDataBound()) { return inValue; }
        else{
            DBError.throwSqlException(6044);
            return new byte[0];
        }
    }
    /**
     * Clears the null flag, so a value bound after setInNull replaces the NULL. A null argument
     * still counts as bound and not null.
     */
    final public void setInValue(byte[] inValue) {
        this.inValue = inValue;
        inDataBound = true;
        inIsNull = false;
    }

    public final byte[] getOutValue() throws SQLException {
        if(getOutDataBound()) {
            return outValue;
        }
        else{
            DBError.throwSqlException(6045);
            return new byte[0];
        }
    }
    /**
     * Mirrors setInValue on the output side and clears any earlier setOutNull.
     */
    public final void setOutValue(byte[] outValue) {
        this.outValue = outValue;
        outDataBound = true;
        outIsNull =  false;
    }


    /**
     * After this, getInValue and getIsInDataNull report 6044 again. The stream fields are not
     * touched, so usingStream, inputStream and reader keep their values.
     */
    final public void clearInParam() {
        inValue = null;
        inDataBound = false;
        inIsNull = false;
    }

    final public void clearOutParam(){
        outValue = null;
        outDataBound = false;
        outIsNull  = false;
    }




    final public void setCatalog(String catalogName)
    {
        catalog  = catalogName;
    }

    final public void setSchema(String schemaName)
    {
        schema = schemaName;
    }

    final public String getCatalog()
    {
        return catalog;
    }

    final public String getSchema()
    {
        return schema;
    }

    /**
     * A flag is kept beside each registered type and scale, so a registered value of 0 can be told
     * from no registration. No method here resets these flags.
     */
    final public void setRegisterParamType(int type)
    {
        registerParamType = type;
        hasRegisterType = true;
    }

    final public int getRegisterParamType()
    {
        return registerParamType;
    }

    final public boolean hasRegisterType()
    {
        return hasRegisterType;
    }
    final public void setRegisterParamScale(int scale)
    {
        registerParamScale = scale;
        hasRegisterScale = true;
    }

    final public int getRegisterParamScale()
    {
        return registerParamScale;
    }

    final public boolean hasRegisterScale()
    {
        return hasRegisterScale;
    }

    final public boolean getUsingStream() {return usingStream;}
    /**
     * streamType values; 0 means no stream has been set.
     */
    public final static int INPUT_STREAM_TYPE = 1;
    public final static int READER_TYPE = 2;

    /**
     * Marks the input side as bound but leaves inValue and inIsNull as they were. Since setReader
     * uses the same fields, the later of the two calls sets streamType, and the other stream
     * reference is not cleared.
     */
    final synchronized public void setInputStream(InputStream in)
    {
        inputStream = in;
        streamType = INPUT_STREAM_TYPE;
        usingStream = true;
        inDataBound = true;
    }

    final public InputStream getInputStream()
    {
        return inputStream;
    }

    final synchronized public void setReader(Reader r)
    {
        reader = r;
        streamType = READER_TYPE;
        usingStream = true;
        inDataBound = true;
    }

    final public Reader getReader()
    {
        return reader;
    }

    final public int getStreamType()
    {
        return streamType;
    }

    /**
     * streamLen is not set by setInputStream or setReader and has to be set separately.
     */
    final public void setStreamLen(int len)
    {
        streamLen = len;
    }

    final public int getStreamLen()
    {
        return streamLen;
    }
}
