package dmdb.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Messages of the driver's protocol, little-endian, laid out as dmdb.jdbc.dbaccess.DmMsg reads
 * them: a 39-byte header (statement id 0, command 4, body length 6, column count 10, parameter
 * count 12, row count 14, SQL code 22, print-message offset / exec flag 26, current position or
 * rowid 30 (fetched rows 30, result-set offset 34, fetch-over 36), CRC 38 = XOR of bytes 0..37),
 * then the body. Every message is at least 512 bytes, as DbAccess.readPacket reads 512 first.
 */
final class Wire {
    static final int HEAD = 39;
    static final int MIN = 512;

    byte[] b;
    int len;    // write position (replies)

    private Wire(byte[] b, int len) {
        this.b = b;
        this.len = len;
    }

    /** Reads one request, or returns null at the end of the stream. */
    static Wire read(DataInputStream in) throws IOException {
        byte[] first = new byte[MIN];
        int n = in.read(first, 0, MIN);
        if (n < 0) {
            return null;
        }
        in.readFully(first, n, MIN - n);
        int total = HEAD + getInt(first, 6);
        byte[] all = first;
        if (total > MIN) {
            all = Arrays.copyOf(first, total);
            in.readFully(all, MIN, total - MIN);
        }
        return new Wire(all, all.length);
    }

    /** A reply with an empty header; the body is appended with the put methods. */
    static Wire reply(int stmtId, int cmd) {
        Wire w = new Wire(new byte[1024], HEAD);
        w.setInt(0, stmtId);
        w.setShort(4, cmd);
        return w;
    }

    // ---- reading ----
    static int getInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    static long getLong(byte[] b, int off) {
        return (getInt(b, off) & 0xffffffffL) | (long) getInt(b, off + 4) << 32;
    }

    static short getShort(byte[] b, int off) {
        return (short) ((b[off] & 0xff) | (b[off + 1] & 0xff) << 8);
    }

    int stmtId()        { return getInt(b, 0); }
    int cmd()           { return getShort(b, 4); }
    int bodyLen()       { return getInt(b, 6); }
    long rowCount()     { return getLong(b, 14); }
    boolean execDirect() { return b[26] != 0; }
    long curPos()       { return getLong(b, 30); }
    int i4(int off)     { return getInt(b, off); }
    int i2(int off)     { return getShort(b, off); }
    byte[] bytes(int off, int n) { return Arrays.copyOfRange(b, off, off + n); }

    /** Zero-terminated text at off, at most up to max (exclusive), in the platform charset. */
    String nts(int off, int max) {
        int end = off;
        while (end < max && end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off);
    }

    // ---- writing ----
    private void room(int n) {
        if (len + n > b.length) {
            b = Arrays.copyOf(b, Math.max(b.length * 2, len + n));
        }
    }

    Wire put(int v)      { room(4); setInt(len, v); len += 4; return this; }
    Wire putShort(int v) { room(2); setShort(len, v); len += 2; return this; }
    Wire putByte(int v)  { room(1); b[len++] = (byte) v; return this; }
    Wire put(byte[] v)   { return put(v, 0, v.length); }
    Wire put(byte[] v, int off, int n) { room(n); System.arraycopy(v, off, b, len, n); len += n; return this; }

    /** A length-prefixed (4 bytes) text, as getDBName/getDBVersion/getErrorMsg read. */
    Wire putText(String s) {
        byte[] t = s == null ? new byte[0] : s.getBytes();
        return put(t.length).put(t);
    }

    void setInt(int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    void setShort(int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    void setLong(int off, long v) {
        setInt(off, (int) v);
        setInt(off + 4, (int) (v >>> 32));
    }

    Wire cols(int n)         { setShort(10, n); return this; }
    Wire params(int n)       { setShort(12, n); return this; }
    Wire rows(long n)        { setLong(14, n); return this; }
    Wire code(int sqlcode)   { setInt(22, sqlcode); return this; }
    Wire cmd(int cmd)        { setShort(4, cmd); return this; }

    /** The 8 bytes at 30: a rowid (5 bytes, rest zero) or a cursor position. */
    Wire rowid(byte[] rowid) {
        for (int i = 0; i < 8; i++) {
            b[30 + i] = i < rowid.length ? rowid[i] : 0;
        }
        return this;
    }

    /** Marks rows carried in this reply from offset to the end of the body. */
    Wire inlineRows(int count, int offset) {
        setInt(30, count);
        setShort(34, offset);
        setShort(36, 1);
        return this;
    }

    /** Sets the length and CRC and sends the reply, padded to at least 512 bytes. */
    void send(OutputStream out) throws IOException {
        setInt(6, len - HEAD);
        byte crc = b[0];
        for (int i = 1; i < 38; i++) {
            crc ^= b[i];
        }
        b[38] = crc;
        int total = Math.max(MIN, len);
        room(total - len);
        out.write(b, 0, total);
        out.flush();
    }
}
