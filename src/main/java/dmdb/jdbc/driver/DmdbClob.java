/*
 * Implements a JDBC Clob whose value is either carried inline in the fetched bytes (isRealData) or
 * reached through a server locator. Reads of inline data decode or copy metaData directly. Reads
 * through a locator go through stmt.m_csi calls, most of them on a copy made by
 * Convertion.setRowid. Writes to inline data are persisted by an UPDATE on the source row, named
 * by rowId and columnInfo, and then mirrored into metaData. Writes through a locator call m_csi
 * and then refreshLobLen. Character-based methods count decoded characters, while getBytes and
 * position count raw bytes against lobLen.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.util.Convertion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DmdbClob extends DmdbDatum implements Clob {
    // Length in characters, refreshed by length(), setString() and truncate()
    private long cachedLength = -1;

    /**
     * Leaves every field at its default, so cachedLength stays -1 and neither data nor a locator
     * is set.
     */
    protected DmdbClob() {
    }

    public DmdbClob(DmdbStatement stmt, byte[] bs) throws SQLException {
        // With a null rowId and columnInfo, setString and truncate on inline data end in an
        // unsupported-feature exception.
        this(stmt, bs, null, null);
    }

    /**
     * For inline data, bs must hold at least 5 + lobLen bytes or the copy below throws
     * IndexOutOfBoundsException; otherwise only the locator is taken from bs.
     */
    public DmdbClob(DmdbStatement stmt, byte[] bs, byte[] rowId, DmdbColumn columnInfo) throws SQLException {
        this.isRealData = isRealData(bs);
        // bytes 1..4 hold the lob length, inline data starts at byte 5
        byte[] len = new byte[4];
        System.arraycopy(bs, 1, len, 0, 4);
        this.lobLen = Convertion.fourByteToInt(len);
        this.stmt = stmt;
        this.rowId = rowId;
        this.columnInfo = columnInfo;
        if (this.isRealData) {
            this.metaData = new byte[this.lobLen];
            System.arraycopy(bs, 5, this.metaData, 0, this.lobLen);
        } else {
            this.locator = Convertion.getMetaDataPointer(bs);
        }
    }

    /**
     * Recomputed on every call. Inline bytes are decoded with the platform default charset and
     * UTF-16 units are counted, so a two-byte character counts as one. A locator is asked on the
     * server.
     */
    public long length() throws SQLException {
        if (this.isRealData) {
            if (this.metaData == null) {
                this.cachedLength = 0;
            } else {
                this.cachedLength = new String(this.metaData).length();
            }
        } else {
            byte[] tmpLocator = Convertion.setRowid(this.locator);
            int lenInChar = this.stmt.m_csi.text_get_len(tmpLocator, true);
            this.cachedLength = lenInChar;
        }

        return this.cachedLength;
    }

    public String getSubString(long pos, int length) throws SQLException {
        String str = null;
        // The bound is in characters and is checked before pos; for a length of 10, pos 8 with
        // length 3 passes (10 ≤ 10), while pos 9 fails (11 > 10).
        if (pos + length - 1L > this.length()) {
            DBError.throwSqlException(6056);
        }

        if (pos < 1L) {
            DBError.throwSqlException(6057);
        }

        if (0 == length) {
            str = "";
        } else if (this.isRealData) {
            String s = new String(this.metaData);
            // The end index is exclusive, so pos 2 with length 3 takes indices 1 to 3, which are
            // characters 2, 3 and 4.
            str = s.substring((int) (pos - 1L), (int) (pos + length - 1L));
        } else {
            byte[] tmpLocator = Convertion.setRowid(this.locator);
            str = this.stmt.m_csi.text_get_subString(tmpLocator, (int) pos, length);
        }

        return str;
    }

    public Reader getCharacterStream() throws SQLException {
        // Decodes with the platform default charset; the locator case reads through the ascii
        // stream below.
        return this.isRealData ? new InputStreamReader(new ByteArrayInputStream(this.metaData)) : new InputStreamReader(this.getAsciiStream());
    }

    public InputStream getAsciiStream() throws SQLException {
        // The locator stream starts at position 1 and uses getBufferSize() as its chunk size.
        return this.isRealData ? new ByteArrayInputStream(this.metaData) : new DmdbBlobInputStream(this, this.getBufferSize(), 1L);
    }

    public long position(String searchstr, long start) throws SQLException {
        if (start < 1L) {
            DBError.throwSqlException(6057);
        }

        // Fetches the whole value in bytes and then decodes it; null only comes back if the
        // locator fetch returns null.
        byte[] vt = this.getBytes(1L, this.lobLen);
        if (vt == null) {
            return -1L;
        } else {
            String vtStr = new String(vt);
            int charsLength = vtStr.length();
            // Example: in "abcdef", searching for "cd" from start 2 gives 2+2-1 = 3 ≤ 6, and
            // indexOf("cd", 1) returns 2, so the result is 3.
            if (searchstr.length() <= charsLength && start + searchstr.length() - 1L <= charsLength) {
                int indexOf = vtStr.indexOf(searchstr, (int) start - 1);
                return indexOf == -1 ? -1L : indexOf + 1;
            } else {
                return -1L;
            }
        }
    }

    public long position(Clob searchstr, long start) throws SQLException {
        if (start < 1L) {
            DBError.throwSqlException(6057);
        }

        // Reads the whole other Clob into one String, with its length narrowed to int.
        String toSearch = searchstr.getSubString(1L, (int) searchstr.length());
        return this.position(toSearch, start);
    }

    /**
     * pos must lie in 1..length(), so an empty value rejects every pos and writing just past the
     * end (length()+1) is refused. Inline writes return str.length(); locator writes return the
     * server's count.
     */
    public int setString(long pos, String str) throws SQLException {
        if (pos >= 1L && pos <= this.length()) {
            if (this.isRealData) {
                // inline data can only be written back when the source row is known
                if (this.rowId != null && this.columnInfo != null) {
                    String s = new String(this.metaData);
                    // Characters are overwritten, not bytes, so text of any width stays whole. The
                    // value grows only when the write runs past the end. For example, "hello" with
                    // pos 4 and "XYZ" becomes "helXYZ".
                    byte[] newbs = (s.substring(0, (int) pos - 1) + str
                            + s.substring(Math.min(s.length(), (int) pos - 1 + str.length()))).getBytes();
                    // Raises an error without touching the database when there is no statement or
                    // its connection is missing or closed.
                    if (this.stmt != null && this.stmt.getConnection() != null && !this.stmt.getConnection().isClosed()) {
                        String table = this.columnInfo.getTable();
                        String col = this.columnInfo.getName();
                        if (table != null && col != null && table.trim().length() != 0 && col.trim().length() != 0) {
                            String schema = this.columnInfo.getSchema();
                            String catalog = this.columnInfo.getCatalog();
                            // The catalog qualifies the name only when present and with a schema, the
                            // schema whenever it is present. Otherwise the bare table name is used.
                            if (schema == null || schema.trim().length() == 0) {
                                catalog = null;
                                schema = null;
                            }
                            // Example: catalog "C", schema "S" and table "T" give "update C.S.T";
                            // a blank schema gives just "update T".
                            String sql = "update " + (catalog != null && catalog.length() != 0 ? catalog + "." : "") + (schema != null ? schema + "." : "") + table;
                            sql = sql + " set " + col + "=? where rowId =0x" + Convertion.bytesToHexString(this.rowId);
                            // The statement is closed in the finally block even when the update
                            // throws.
                            PreparedStatement pstm = this.stmt.getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
                            try {
                                pstm.setBytes(1, newbs);
                                pstm.executeUpdate();
                            } finally {
                                pstm.close();
                            }
                            // The in-memory copy changes only after executeUpdate succeeds, so a
                            // failed update leaves the old value in place.
                            this.metaData = newbs;
                            this.lobLen = this.metaData.length;
                            // lobLen holds the byte count and cachedLength the character count,
                            // and the two differ for multibyte text.
                            this.cachedLength = new String(this.metaData).length();
                            return str.length();
                        } else {
                            DBError.throwSqlException(6062);
                            return 0;
                        }
                    } else {
                        DBError.throwSqlException(6058);
                        return 0;
                    }
                } else {
                    DBError.throwUnsupportedFeatureSqlException();
                    return 0;
                }
            } else {
                byte[] tmpLocator = Convertion.setRowid(this.locator);
                // str is encoded with the platform default charset, while pos is passed through as
                // a 1-based position.
                int length = this.stmt.m_csi.text_set_string(tmpLocator, str.getBytes(), (int) pos, true);
                this.refreshLobLen();
                return length;
            }
        } else {
            DBError.throwSqlException(6057);
            return 0;
        }
    }

    /**
     * Writes a slice of str; for example, "abcdef" with offset 1 and len 3 writes "bcd". Bounds on
     * pos are checked before the slice is taken.
     */
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        if (pos >= 1L && pos <= this.length() && offset >= 0) {
            if (offset + len > str.length()) {
                DBError.throwSqlException(6056);
            }

            String insertString = str.substring(offset, offset + len);
            return this.setString(pos, insertString);
        } else {
            DBError.throwSqlException(6057);
            return 0;
        }
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        if (pos >= 1L && pos <= this.length()) {
            // Writing starts at pos and is buffered in chunks of DmdbType.CHUNK_SIZE bytes.
            return new DmdbClobOutputStream(this, DmdbType.CHUNK_SIZE, pos);
        } else {
            DBError.throwSqlException(6057);
            return null;
        }
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        if (pos >= 1L && pos <= this.length()) {
            // The writer starts at pos with a buffer size of 8192.
            return new DmdbClobWriter(this, 8192, pos);
        } else {
            DBError.throwSqlException(6057);
            return null;
        }
    }

    /**
     * Keeps the first len characters, so "hello" truncated to 3 becomes "hel". A len of 0 is
     * rejected, and for inline data so is any len above the character length.
     */
    public void truncate(long len) throws SQLException {
        if (len < 1L) {
            DBError.throwSqlException(6057);
        }

        if (this.isRealData) {
            if (this.rowId != null && this.columnInfo != null) {
                String s = new String(this.metaData);
                // Compared against the decoded character count, not lobLen.
                if (len > s.length()) {
                    DBError.throwSqlException(6056);
                }
                s = s.substring(0, (int) len);
                if (this.stmt != null && this.stmt.getConnection() != null && !this.stmt.getConnection().isClosed()) {
                    String table = this.columnInfo.getTable();
                    String col = this.columnInfo.getName();
                    if (table != null && col != null && table.trim().length() != 0 && col.trim().length() != 0) {
                        String schema = this.columnInfo.getSchema();
                        String catalog = this.columnInfo.getCatalog();
                        if (schema == null || schema.trim().length() == 0) {
                            catalog = null;
                            schema = null;
                        }
                        String sql = "update " + (catalog != null && catalog.length() != 0 ? catalog + "." : "") + (schema != null ? schema + "." : "") + table;
                        sql = sql + " set " + col + "=? where rowId =0x" + Convertion.bytesToHexString(this.rowId);
                        PreparedStatement pstm = this.stmt.getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
                        try {
                            pstm.setBytes(1, s.getBytes());
                            pstm.executeUpdate();
                        } finally {
                            pstm.close();
                        }
                        // Reset to the truncated value only after the update has succeeded, with
                        // lobLen in bytes and cachedLength in characters.
                        this.metaData = s.getBytes();
                        this.lobLen = this.metaData.length;
                        this.cachedLength = s.length();
                    } else {
                        DBError.throwSqlException(6062);
                    }
                } else {
                    DBError.throwSqlException(6058);
                }
            } else {
                DBError.throwUnsupportedFeatureSqlException();
            }
        } else {
            byte[] tmpLocator = Convertion.setRowid(this.locator);
            // Unlike the read calls, this passes the statement handle along with the locator copy.
            this.stmt.m_csi.text_truncate(this.stmt.handle, true, tmpLocator, (int) len);
            this.refreshLobLen();
        }

    }

    /**
     * Positions and length here are in bytes, checked against lobLen, unlike getSubString, which
     * counts characters. The locator path passes the raw locator without setRowid.
     */
    public byte[] getBytes(long pos, int length) throws SQLException {
        if (pos + length - 1L > this.lobLen) {
            DBError.throwSqlException(6056);
        }

        if (pos < 1L) {
            DBError.throwSqlException(6057);
        }

        byte[] retBytes = null;
        if (0 == length) {
            retBytes = new byte[0];
        } else if (this.isRealData) {
            retBytes = new byte[length];
            System.arraycopy(this.metaData, (int) (pos - 1L), retBytes, 0, length);
        } else {
            retBytes = this.stmt.m_csi.getBlobData(this.stmt.handle, true, this.locator, (int) pos, length);
        }

        return retBytes;
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        // length is narrowed to int and the whole substring is read into memory before the reader
        // is built.
        return new StringReader(this.getSubString(pos, (int) length));
    }

    public void free() throws SQLException {
        // Always throws an unsupported-feature exception.
        DBError.throwUnsupportedFeatureSqlException();
    }
}
