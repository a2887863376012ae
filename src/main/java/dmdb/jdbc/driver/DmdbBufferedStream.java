package dmdb.jdbc.driver;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Base of the LOB input streams. Bytes buf[pos..count) are still unread; subclasses refill buf in
 * needBytes(), which returns false at the end of the data.
 */
public abstract class DmdbBufferedStream extends InputStream {
    byte[] buf;
    // index of the next unread byte in buf
    int pos = 0;
    // number of valid bytes in buf
    int count = 0;
    boolean closed = false;
    // the length asked for on each refill
    int chunkSize;

    public DmdbBufferedStream(int bufferSize) {
        buf = new byte[bufferSize];
        chunkSize = bufferSize;
    }

    /**
     * Refills buf when pos has reached count. Returns false when no more bytes can be read.
     */
    public abstract boolean needBytes() throws IOException;

    /**
     * Same rule as DmdbDatum.isRealData: bit 0 of the first byte marks inline data (length in bytes
     * 1..4, data from byte 5), bit 1 a locator; anything else throws.
     */
    boolean isRealData(byte[] bytes) throws SQLException {
        if ((bytes[0] & 1) == 1) {
            return true;
        }
        if ((bytes[0] & 2) == 2) {
            return false;
        }
        throw new SQLException("");
    }

    public int read() throws IOException {
        if (!needBytes()) {
            return -1;
        }
        return buf[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!needBytes()) {
            return -1;
        }
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public void close() throws IOException {
        closed = true;
    }
}
