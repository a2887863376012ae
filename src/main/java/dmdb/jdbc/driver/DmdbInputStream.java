/*
 * Reads a large-object value through DmdbBufferedStream, whose buffer is refilled by needBytes
 * once pos reaches count. The inherited isRealData check on retBytes picks the source of the
 * bytes. Inline data is copied from retBytes in one refill, using a 4-byte length at offset 1 and
 * the bytes from offset 5. With a locator, each refill asks the server through getBlobData for the
 * next chunk, starting at startPosition. An empty refill closes the stream.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.util.Convertion;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

public class DmdbInputStream extends DmdbBufferedStream
{
    DmdbStatement statement;
    /**
     * 1-based position in the value of the first byte that the next refill fetches.
     */
    int startPosition = 1;
    boolean isRealData = false;
    boolean isAll =  false;
    byte[] retBytes = null;

    public DmdbInputStream(Statement stmt, byte[] retBytes) throws SQLException
    {
        super(DmdbType.CHUNK_SIZE);
        closed = false;
        statement = (DmdbStatement) stmt;
        this.retBytes = retBytes;
        isRealData = isRealData(retBytes);
    }


    public boolean needBytes() throws IOException
    {

        if (closed) return false;
        if (pos >= count)
        {
            // Moves past the bytes already consumed. For example, starting at 1 with a fully read
            // chunk of 4096 bytes gives 4097 for the next server request.
            startPosition += pos; // advance past the bytes already consumed
            try
            {
                if (isRealData)
                {
                    // isAll makes inline data be delivered once; the second refill returns false
                    // without setting closed.
                    if(isAll)
                    {
                        return false;
                    }
                    byte[] lenBytes = new byte[4];
                    System.arraycopy(retBytes, 1, lenBytes, 0, 4);
                    int len = Convertion.fourByteToInt(lenBytes);
                    // If the stored length is 0, count becomes 0 below and the stream closes.
                    buf = new byte[len];
                    System.arraycopy(retBytes, 5, buf, 0, len);
                    isAll = true;
                }
                else
                {
                    byte[] locator = Convertion.getMetaDataPointer(retBytes);
                    byte[] lenBytes = new byte[4];
                    System.arraycopy(retBytes, 1, lenBytes, 0, 4);
                    // For a locator, the same 4-byte field is used as the size of each server
                    // request.
                    int chunkSize = Convertion.fourByteToInt(lenBytes);
                    buf = statement.m_csi.getBlobData(statement.handle, true, locator, startPosition, chunkSize);
                }
            } catch (SQLException sqlex)
            {
                DBError.SQLToIOException(sqlex);
            }
            pos = 0;
            count = buf.length;
            // A zero-length chunk means the end of the value, so the stream closes and later calls
            // return false at once.
            if (count == 0)
            {
                closed = true;
                return false;
            }
            return true;
        } else
        {
            return true;
        }

    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Resets only the buffer counters and the closed flag; startPosition and isAll keep their
     * values, so for inline data the next refill still returns false.
     */
    public void reset()
    {
        count = 0;
        pos = 0;
        closed = false;
    }

}
