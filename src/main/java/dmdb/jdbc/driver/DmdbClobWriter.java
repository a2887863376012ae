package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Buffers characters and turns each full buffer into one setString call at the current clob
 * position, the character counterpart of DmdbClobOutputStream.
 */
public class DmdbClobWriter extends Writer {
    long m_lobOffset;
    DmdbClob m_clob;
    char[] m_buf;
    int m_count = 0;
    boolean m_isClosed = false;

    /**
     * DmdbClob.setCharacterStream has checked offset (1-based) against the clob.
     */
    public DmdbClobWriter(DmdbClob clob, int bufferSize, long offset) {
        this.m_clob = clob;
        this.m_lobOffset = offset;
        this.m_buf = new char[bufferSize];
    }

    public void write(char[] src, int off, int len) throws IOException {
        this.ensureOpen();
        int pos = off;
        int end = off + len;

        while (pos < end) {
            int chunk = Math.min(this.m_buf.length - this.m_count, end - pos);
            System.arraycopy(src, pos, this.m_buf, this.m_count, chunk);
            pos += chunk;
            this.m_count += chunk;
            if (this.m_count >= this.m_buf.length) {
                this.flushBuffer(false);
            }
        }
    }

    public void flush() throws IOException {
        this.ensureOpen();
        this.flushBuffer(true);
    }

    /**
     * As in DmdbClobOutputStream, a second close only flushes an empty buffer.
     */
    public void close() throws IOException {
        this.flushBuffer(true);
        this.m_isClosed = true;
    }

    // Writes the buffered characters into the clob and advances the write position. Unless all
    // are asked for, a high surrogate at the end stays in the buffer to go out with its low half.
    private void flushBuffer(boolean all) throws IOException {
        try {
            int n = this.m_count;
            if (!all && n > 0 && Character.isHighSurrogate(this.m_buf[n - 1])) {
                n--;
            }
            if (n > 0) {
                // Advances by the character count that setString returns.
                this.m_lobOffset += this.m_clob.setString(this.m_lobOffset, new String(this.m_buf, 0, n));
                System.arraycopy(this.m_buf, n, this.m_buf, 0, this.m_count - n);
                this.m_count -= n;
            }
        } catch (SQLException sqlException) {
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
