/*
 * Buffers bytes written to it and stores them as text in a DmdbClob, decoding them with the
 * platform default charset and calling setString at a running position. A full buffer is flushed
 * from write and may keep a character cut at its end. flush and close write out everything. The
 * position advances by the count each setString returns. After close, write and flush fail through
 * ensureOpen, but close does not check, and a second close finds an empty buffer and writes
 * nothing.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.sql.SQLException;

public class DmdbClobOutputStream extends OutputStream {
    /**
     * The 1-based position in the clob where the next setString writes.
     */
    long m_lobOffset = 0;
    DmdbClob m_clob = null;
    byte[] m_buf = new byte[0];
    /**
     * Number of pending bytes held at the front of m_buf.
     */
    int m_count = 0;
    int m_bufSize = 0;
    boolean m_isClosed = false;

    public DmdbClobOutputStream(DmdbClob clob) throws SQLException {
        this(clob, DmdbType.CHUNK_SIZE, 1L);
    }

    public DmdbClobOutputStream(DmdbClob clob, int bufferSize) throws SQLException {
        this(clob, bufferSize, 1L);
    }

    public DmdbClobOutputStream(DmdbClob clob, int bufferSize, long offset) throws SQLException {
        // On invalid arguments the error is raised before any field is set, so m_buf stays empty.
        if (clob != null && bufferSize > 0 && offset >= 1L) {
            this.m_clob = clob;
            this.m_lobOffset = offset;
            this.m_buf = new byte[bufferSize];
            this.m_count = 0;
            this.m_bufSize = bufferSize;
            this.m_isClosed = false;
        } else {
            DBError.throwSqlException(6036);
        }

    }

    public void write(int b) throws IOException {
        this.ensureOpen();
        // Any bytes of a cut character stay in the buffer after this flush, which leaves room for
        // at least one more byte.
        if (this.m_count >= this.m_buf.length) {
            this.flushBuffer(false);
        }

        this.m_buf[this.m_count++] = (byte)b;
    }

    public void write(byte[] src, int off, int len) throws IOException {
        this.ensureOpen();
        int pos = off;
        // Clips len to what src holds past off; for example, src length 10, off 4 and len 20 give
        // end 10.
        int end = pos + Math.min(len, src.length - off);

        while(pos < end) {
            // Example: with bufSize 8, m_count 6 and 5 bytes left, 2 bytes are copied, the buffer
            // is flushed, and then the remaining 3 are copied.
            int chunk = Math.min(this.m_bufSize - this.m_count, end - pos);
            System.arraycopy(src, pos, this.m_buf, this.m_count, chunk);
            pos += chunk;
            this.m_count += chunk;
            if (this.m_count >= this.m_bufSize) {
                this.flushBuffer(false);
            }
        }

    }

    public void flush() throws IOException {
        this.ensureOpen();
        this.flushBuffer(true);
    }

    public void close() throws IOException {
        this.flushBuffer(true);
        this.m_isClosed = true;
    }

    // Writes the buffered bytes into the clob and advances the write position. Unless all are
    // asked for, the bytes of a character cut at the end stay in the buffer for the next write.
    private void flushBuffer(boolean all) throws IOException {
        try {
            if (this.m_count > 0) {
                // Decoded with the platform default charset.
                ByteBuffer data = ByteBuffer.wrap(this.m_buf, 0, this.m_count);
                CharBuffer text = CharBuffer.allocate(this.m_count);
                Charset.defaultCharset().newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE).decode(data, text, all);
                text.flip();
                this.m_lobOffset += this.m_clob.setString(this.m_lobOffset, text.toString());
                // Moves the undecoded leftover bytes to the front so the next write appends after
                // them.
                System.arraycopy(this.m_buf, data.position(), this.m_buf, 0, data.remaining());
                this.m_count = data.remaining();
            }

        } catch (SQLException sqlException) {
            // The SQLException is handed to DBError.SQLToIOException.
            DBError.SQLToIOException(sqlException);
        }
    }

    void ensureOpen() throws IOException {
        try {
            if (this.m_isClosed) {
                DBError.throwSqlException(6059);
            }

        } catch (SQLException sqlException) {
            DBError.SQLToIOException(sqlException);
        }
    }
}
