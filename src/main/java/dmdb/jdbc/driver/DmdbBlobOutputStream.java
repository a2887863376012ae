/*
 * Buffers bytes written through the OutputStream interface and stores them into a DmdbBlob in
 * chunks by calling setBytes, starting at a 1-based blob position. After each call the position
 * advances by the count that setBytes returns. Single-byte and array writes both fill buf. When it
 * is full, flushBuffer pushes it to the blob and resets count. flush and close push any partial
 * buffer, and after close ensureOpen makes further writes and flushes fail with an IOException.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class DmdbBlobOutputStream extends OutputStream
{
    /**
     * Next 1-based blob position for flushed bytes; it advances by setBytes's return value, not by
     * count.
     */
    long lob_offset;
    DmdbBlob blob;
    byte buf[];
    /**
     * Number of valid bytes at the front of buf, from 0 up to bufSize.
     */
    int count;
    int bufSize;
    boolean isClosed;
    
    
    public DmdbBlobOutputStream(DmdbBlob lob) throws SQLException{
        // Defaults to DmdbType.CHUNK_SIZE and, through the next constructor, to position 1, the
        // blob's first byte.
        this(lob, DmdbType.CHUNK_SIZE);  
    }
    
    public DmdbBlobOutputStream(DmdbBlob lob, int bufSize) throws SQLException{
        this(lob, bufSize, 1);
    }
    
    public DmdbBlobOutputStream(DmdbBlob lob, int bufSize, long offset) throws SQLException{
        // Fields start at empty defaults and are filled only when lob is non-null, bufSize is
        // positive and offset is at least 1; any other input raises error 6036 as an SQLException.
        lob_offset = 0;
        blob = null;
        buf = new byte[0];
        count = 0;
        this.bufSize = 0;
        isClosed = false;
        if(lob != null && bufSize > 0 && offset >= 1)
        {
            blob = lob;
            lob_offset = offset;
            buf = new byte[bufSize];
            count = 0;
            this.bufSize = bufSize;
            isClosed = false;
        }
        else
        {
            DBError.throwSqlException(6036);
        }
    }
    
    public void write(int b) throws IOException {
        ensureOpen();
        // A full buffer is flushed lazily, on the next byte, rather than right after the byte that
        // filled it.
        if(count >= buf.length)
            flushBuffer();
        buf[count++] = (byte)b;
    }

    
    public void write(byte b[], int off, int len) throws IOException
    {
        ensureOpen();
        // The copy is capped at b.length - off, so a len that runs past the array is trimmed; for
        // a 10-byte b with off 4 and len 20, only 6 bytes are copied.
        for(int pos = off,  end = pos + Math.min(len, b.length - off); pos < end;){
            // Takes only what fits; with bufSize 8, count 5 and 6 bytes left, n is 3, the buffer
            // flushes, and the other 3 go in on the next pass.
            int n = Math.min(bufSize - count, end - pos);
            System.arraycopy(b, pos, buf, count, n);
            pos += n;
            count += n;
            if(count >= bufSize)
                flushBuffer();
        }

    }

    
    public void flush() throws IOException
    {
        ensureOpen();
        flushBuffer();
    }

    
    public void close() throws IOException
    {
        // No ensureOpen check here, so a second close finds count at 0 and writes nothing.
        flushBuffer();
        isClosed = true;
    }

    
    private void flushBuffer() throws IOException
    {
        try
        {
            if(count > 0)
            {
                // A partial buffer is copied to an exact-length array so setBytes stores only
                // count bytes; a full one is passed as it is.
                if(count < buf.length)
                {
                    byte part[] = new byte[count];
                    System.arraycopy(buf, 0, part, 0, count);
                    lob_offset += blob.setBytes(lob_offset, part);
                } else
                {
                    lob_offset += blob.setBytes(lob_offset, buf);
                }
                // count is reset only after setBytes has returned, so bytes from a failed call are
                // not marked as written.
                count = 0;
            }
        }
        catch(SQLException e)
        {
            // OutputStream methods may declare only IOException, so SQL failures go through
            // DBError's conversion.
            DBError.SQLToIOException(e);
        }
    }

    
    /**
     * Called by write and flush; reports error 6059 for a closed stream through the same
     * SQLException-to-IOException path.
     */
    void ensureOpen() throws IOException
    {
        try
        {
            if(isClosed)
                DBError.throwSqlException(6059);
        }
        catch(SQLException e)
        {
            DBError.SQLToIOException(e);
        }
    }
}
