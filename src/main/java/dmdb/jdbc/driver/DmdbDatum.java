package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.util.Convertion;

import java.sql.SQLException;

/**
 * Base for LOB values. The content is held inline in metaData when isRealData is set; otherwise it
 * is read from the server through locator.
 */
public abstract class DmdbDatum
{
    DmdbStatement stmt;
    int lobLen = 0;                //the blob/clob length ,unit byte
    boolean isRealData = false; //是否是真正数据
    byte[] metaData;
    byte[] rowId;
    DmdbColumn columnInfo;
    byte[] locator= new byte[16];

    DmdbStatement getStatement()
    {
        return stmt;
    }

    public long length()throws SQLException
    {
        if(lobLen < 0)
        {
            throw new SQLException("Invaluable Length");
        }
        return lobLen;
    }


    /**
     * Bit 0 of the first byte marks inline data and bit 1 marks a locator. Bit 0 is tested first,
     * so a byte with both bits set counts as inline. A byte with neither bit set throws.
     */
    boolean isRealData(byte[] metedata)throws SQLException
    {
        boolean isReal = false;
        byte head = metedata[0];
        if((head & 1)==1) //真实数据的情况
        {
            isReal = true;
        }
        else if((head & 2)==2) //定位符
        {
            isReal = false;
        }
        else
        {
            throw new SQLException("");
        }

        return isReal;
    }




    /**
     * The size is capped at 16384 bytes. For example, lobLen 100 gives 100, and lobLen 50000 gives
     * 16384.
     */
    public int getBufferSize() throws SQLException {
        return Math.min(DmdbType.CHUNK_SIZE, lobLen);
    }

    public abstract byte[] getBytes(long pos, int length) throws SQLException;

    /**
     * After a write or truncate through the locator, lobLen becomes the byte length the server now
     * holds, so that reads cover the value as written.
     */
    void refreshLobLen() throws SQLException
    {
        lobLen = stmt.m_csi.text_get_len(Convertion.setRowid(locator), false);
    }



    /**
     * pos is 1-based, and a request running past the end is shortened. For example, lobLen 10, pos
     * 8, len 5 gives 8+5-1=12 > 10, so len becomes 10-8+1=3.
     */
    public byte[] getBytesAsPossible(long pos, int len) throws SQLException {
        if(pos+len-1 > lobLen)          //if pos out of lobLen,
        len = (int)(lobLen - (int)pos+1);       //read all bytes

        if(pos < 1)
            DBError.throwSqlException(6057);

        byte[] buf = null;
        if(len <= 0)
            return new byte[0];
        if(isRealData)
        {
            buf = new byte[len];
            // pos-1 turns the 1-based position into an array index.
            System.arraycopy(metaData, (int)(pos-1), buf, 0, len);
        }
        else
        {
            buf = stmt.m_csi.getBlobData(stmt.handle, true, locator, (int)pos, len);
        }
        return buf;
    }

}
