/*
 * Tests Blob and Clob support on a table lob_t, which is rebuilt before each test with the same
 * two rows of fixed data. The tests cover reads through ResultSet and CallableStatement getters,
 * writes through setBytes, setString, streams and truncate, position search, copying a lob into a
 * new row, and the error codes for bad positions or a closed connection. Writes are checked by
 * fetching the row again with row(id), which shows the change reached the stored row and not only
 * the local object. Setup, the tests and teardown share the conn and st fields, so a test that
 * closes the connection must reopen both before dropTable runs.
 */
package dmdb.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.sql.*;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Blob and Clob: row 1 holds short values (sent inline), row 2 long ones (sent by locator). */
class LobTest extends ServerTestBase {
    /**
     * Each array comes from a Random seeded with its length, so every run regenerates the same 100
     * and 50000 bytes.
     */
    static final byte[] SHORT_B = bytes(100), LONG_B = bytes(50000);
    /**
     * The short text holds non-ASCII letters, so its encoded byte length can exceed its character
     * count.
     */
    static final String SHORT_T = "héllo wörld", LONG_T = text(40000);

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new java.util.Random(n).nextBytes(b);
        return b;
    }

    static String text(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(i % 1000 == 999 ? 'ü' : (char) ('a' + i % 26));
        return sb.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[3000];
        // The loop runs while read fills at least one byte, copying only the n bytes filled by
        // each call.
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        return out.toByteArray();
    }

    static String readAll(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] b = new char[3000];
        for (int n; (n = in.read(b)) > 0;)
            sb.append(b, 0, n);
        return sb.toString();
    }

    Connection conn;
    Statement st;

    @BeforeEach
    void createTable() throws Exception {
        conn = connect();
        st = conn.createStatement();
        // The table is dropped if it exists, so one left by an earlier failed run does not break
        // setup.
        st.execute("drop table if exists lob_t");
        st.execute("create table lob_t (id int, b blob, t clob)");
        // One prepared statement inserts both rows; all three parameters are set again before the
        // second executeUpdate.
        PreparedStatement ps = conn.prepareStatement("insert into lob_t values (?, ?, ?)");
        ps.setInt(1, 1);
        ps.setBytes(2, SHORT_B);
        ps.setString(3, SHORT_T);
        ps.executeUpdate();
        ps.setInt(1, 2);
        ps.setBytes(2, LONG_B);
        ps.setString(3, LONG_T);
        ps.executeUpdate();
        ps.close();
    }

    @AfterEach
    void dropTable() throws Exception {
        st.execute("drop table lob_t");
        conn.close();
    }

    ResultSet row(int id) throws SQLException {
        // Each call opens a new statement and moves the cursor onto the row, so callers read
        // columns directly.
        ResultSet rs = conn.createStatement().executeQuery("select b, t from lob_t where id = " + id);
        assertTrue(rs.next());
        return rs;
    }

    @Test
    void resultSetGetters() throws Exception {
        for (int id = 1; id <= 2; id++) {
            byte[] b = id == 1 ? SHORT_B : LONG_B;
            String t = id == 1 ? SHORT_T : LONG_T;
            ResultSet rs = row(id);
            // Every getter on the same row must give identical content; the ascii stream is
            // compared with the text's getBytes() in the default charset.
            assertArrayEquals(b, rs.getBytes(1));
            assertArrayEquals(b, readAll(rs.getBinaryStream(1)));
            assertEquals(t, rs.getString(2));
            assertArrayEquals(t.getBytes(), readAll(rs.getAsciiStream(2)));
            assertEquals(t, readAll(rs.getCharacterStream(2)));
            Blob blob = rs.getBlob(1);
            assertEquals(b.length, blob.length());
            // Lob positions are 1-based, so getBytes(6, 90) covers array indexes 5 to 94, the same
            // range as copyOfRange(b, 5, 95).
            assertArrayEquals(Arrays.copyOfRange(b, 5, 95), blob.getBytes(6, 90));
            assertArrayEquals(b, readAll(blob.getBinaryStream()));
            Clob clob = rs.getClob(2);
            assertEquals(t.length(), clob.length());
            // getSubString(2, 8) starts at the second character, which is the same as substring(1,
            // 9).
            assertEquals(t.substring(1, 9), clob.getSubString(2, 8));
            assertEquals(t, readAll(clob.getCharacterStream()));
            assertArrayEquals(t.getBytes(), readAll(clob.getAsciiStream()));
        }
    }

    @Test
    void callableOutParameters() throws Exception {
        // The procedure copies row n's two lob columns into its out parameters, so the same values
        // are read back through a CallableStatement.
        st.execute("create or replace procedure lob_p(n int, out b blob, out t clob) language plpgsql as"
                + " $$ begin select lob_t.b, lob_t.t into b, t from lob_t where id = n; end $$");
        try (CallableStatement cs = conn.prepareCall("{call lob_p(?, ?, ?)}")) {
            for (int id = 1; id <= 2; id++) {
                byte[] b = id == 1 ? SHORT_B : LONG_B;
                String t = id == 1 ? SHORT_T : LONG_T;
                cs.setInt(1, id);
                // Out parameters are registered again on each pass, before each execute.
                cs.registerOutParameter(2, Types.BLOB);
                cs.registerOutParameter(3, Types.CLOB);
                cs.execute();
                Blob blob = cs.getBlob(2);
                assertEquals(b.length, blob.length());
                assertArrayEquals(b, blob.getBytes(1, b.length));
                assertArrayEquals(b, cs.getBytes(2));
                Clob clob = cs.getClob(3);
                assertEquals(t, clob.getSubString(1, (int) clob.length()));
                assertEquals(t, cs.getString(3));
            }
        } finally {
            st.execute("drop procedure lob_p");
        }
    }

    @Test
    void blobWrites() throws Exception {
        for (int id = 1; id <= 2; id++) {
            // Cloned because the expected bytes are edited in place below, and the shared
            // constants must stay intact for other tests.
            byte[] b = (id == 1 ? SHORT_B : LONG_B).clone();
            int n = b.length;
            ResultSet rs = row(id);
            Blob blob = rs.getBlob(1);
            // The slice at indexes 10 to 19 is found at position 11; a search starting at 12 is
            // already past that spot and gives -1.
            assertEquals(11, blob.position(Arrays.copyOfRange(b, 10, 20), 1));
            assertEquals(-1, blob.position(Arrays.copyOfRange(b, 10, 20), 12));
            // The slice starting at index n - 40 sits at position n - 39; with n = 100 that is 61.
            assertEquals(n - 39, blob.position(Arrays.copyOfRange(b, n - 40, n - 30), 20));
            assertEquals(-1, blob.position(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, 1));
            // A SerialBlob holding the last 10 bytes is found at n - 9, for example 49991 for the
            // 50000-byte value.
            assertEquals(n - 9, blob.position(new javax.sql.rowset.serial.SerialBlob(Arrays.copyOfRange(b, n - 10, n)), 1));
            if (id == 2)
                assertEquals(16380, blob.position(Arrays.copyOfRange(b, 16379, 16389), 2));
            assertEquals(3, blob.setBytes(2, new byte[] {1, 2, 3}));
            // Three bytes written at position n overwrite the last byte and extend the blob by 2,
            // to n + 2.
            assertEquals(3, blob.setBytes(n, new byte[] {4, 5, 6}));
            try (OutputStream out = blob.setBinaryStream(5)) {
                out.write(new byte[] {7, 8});
            }
            // The expected array repeats the three writes: indexes 1 to 3 become 1, 2, 3; the
            // array grows by 2 with 4, 5, 6 from index n - 1; indexes 4 and 5 become 7, 8.
            System.arraycopy(new byte[] {1, 2, 3}, 0, b, 1, 3);
            b = Arrays.copyOf(b, n + 2);
            System.arraycopy(new byte[] {4, 5, 6}, 0, b, n - 1, 3);
            System.arraycopy(new byte[] {7, 8}, 0, b, 4, 2);
            // Both a fresh fetch and the same Blob object must show all the edits.
            assertArrayEquals(b, row(id).getBytes(1));
            assertArrayEquals(b, blob.getBytes(1, n + 2));
            blob.truncate(20);
            assertArrayEquals(Arrays.copyOf(b, 20), row(id).getBytes(1));
        }
    }

    @Test
    void clobWrites() throws Exception {
        for (int id = 1; id <= 2; id++) {
            String t = id == 1 ? SHORT_T : LONG_T;
            int n = t.length();
            Clob clob = row(id).getClob(2);
            // the row gets a new version; the clob read before must still write to it
            row(id).getBlob(1).truncate(1);
            // indexOf + 1 turns the 0-based Java index into a 1-based lob position; the first
            // match can come before index 5, because the long text repeats every 26 letters.
            assertEquals(t.indexOf(t.substring(5, 9)) + 1, clob.position(t.substring(5, 9), 1));
            assertEquals(-1, clob.position("zzz", 1));
            assertEquals(3, clob.setString(2, "äöü"));
            // Example: with "héllo wörld", setString(2, "äöü") gives "häöüo wörld".
            t = t.charAt(0) + "äöü" + t.substring(4);
            assertEquals(t, row(id).getString(2));
            // Three characters written at position n replace the last character and lengthen the
            // text by 2.
            clob.setString(n, "€nd");
            t = t.substring(0, n - 1) + "€nd";
            assertEquals(t, row(id).getString(2));
            try (Writer w = clob.setCharacterStream(6)) {
                w.write("ÄB");
            }
            // Position 6 is index 5, so "ÄB" replaces indexes 5 and 6.
            t = t.substring(0, 5) + "ÄB" + t.substring(7);
            assertEquals(t, row(id).getString(2));
            try (OutputStream out = clob.setAsciiStream(8)) {
                out.write("xy".getBytes());
            }
            // Position 8 is index 7, so "xy" replaces indexes 7 and 8.
            t = t.substring(0, 7) + "xy" + t.substring(9);
            assertEquals(t, row(id).getString(2));
            clob.truncate(9);
            assertEquals(t.substring(0, 9), row(id).getString(2));
        }
    }

    @Test
    void longTextWrittenAcrossChunkBorders() throws Exception {
        // Only the long row is used, since its 40000 characters leave room for writes from
        // position 30001.
        Clob clob = row(2).getClob(2);
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 6000)
            sb.append("世界");
        // 18000 bytes: a piece of 16000 bytes ends inside a character
        assertEquals(6000, clob.setString(30001, sb.toString()));
        // The 6000 characters replace indexes 30000 to 35999, and the length stays 40000.
        String t = LONG_T.substring(0, 30000) + sb + LONG_T.substring(36000);
        assertEquals(t, row(2).getString(2));
        // the ascii stream's buffer of 16384 bytes ends inside a character
        try (OutputStream out = clob.setAsciiStream(1)) {
            out.write(sb.toString().getBytes());
        }
        // The same 6000 characters, written as bytes from position 1, replace the start of the
        // text.
        t = sb + t.substring(sb.length());
        assertEquals(t, row(2).getString(2));
        // the writer's buffer of 8192 characters ends between the two halves of a pair
        sb.setLength(0);
        try (Writer w = clob.setCharacterStream(1)) {
            // Each pass writes 7 characters: an x and three emoji of two chars each, so 1286
            // passes give 9002. Since 8192 = 1170 × 7 + 2, the buffer fills after an x and the
            // first half of the next emoji.
            for (int i = 0; i < 1286; i++) {
                w.write("x😀😀😀");
                sb.append("x😀😀😀");
            }
        }
        t = sb + t.substring(sb.length());
        assertEquals(t, row(2).getString(2));
        // the same object reads the value as written, longer in bytes than when fetched
        assertEquals(t, readAll(clob.getCharacterStream()));
    }

    @Test
    void setBlobAndClobFromAnotherRow() throws Exception {
        PreparedStatement ps = conn.prepareStatement("insert into lob_t values (?, ?, ?)");
        for (int id = 1; id <= 2; id++) {
            ResultSet rs = row(id);
            ps.setInt(1, id + 10);
            // The lob objects of the fetched row are passed straight in; both the short row and
            // the long one must copy in full into row id + 10.
            ps.setBlob(2, rs.getBlob(1));
            ps.setClob(3, rs.getClob(2));
            assertEquals(1, ps.executeUpdate());
            ResultSet copy = row(id + 10);
            assertArrayEquals(id == 1 ? SHORT_B : LONG_B, copy.getBytes(1));
            assertEquals(id == 1 ? SHORT_T : LONG_T, copy.getString(2));
        }
    }

    @Test
    void errorPaths() throws Exception {
        ResultSet rs = row(1);
        Blob blob = rs.getBlob(1);
        Clob clob = rs.getClob(2);
        long bn = blob.length(), cn = clob.length();
        // Position 0 is before the 1-based start and gives 6057; reading 2 bytes from the last
        // position runs past the end and gives 6056.
        assertEquals(6057, code(() -> blob.getBytes(0, 1)));
        assertEquals(6056, code(() -> blob.getBytes(bn, 2)));
        assertEquals(6057, code(() -> blob.position(new byte[1], 0)));
        // A write may start at the last position at most; length + 1 is refused.
        assertEquals(6057, code(() -> blob.setBytes(bn + 1, new byte[1])));
        assertEquals(6057, code(() -> blob.setBinaryStream(0)));
        assertEquals(6057, code(() -> blob.truncate(0)));
        assertEquals(6057, code(() -> clob.getSubString(0, 1)));
        assertEquals(6056, code(() -> clob.getSubString(cn, 2)));
        assertEquals(6057, code(() -> clob.position("a", 0)));
        assertEquals(6057, code(() -> clob.setString(cn + 1, "a")));
        assertEquals(6057, code(() -> clob.setCharacterStream(0)));
        assertEquals(6057, code(() -> clob.truncate(0)));
        // Each stream is closed before any write, so the writes in the loop below meet the closed
        // state.
        OutputStream bout = blob.setBinaryStream(1);
        bout.close();
        Writer w = clob.setCharacterStream(1);
        w.close();
        OutputStream cout = clob.setAsciiStream(1);
        cout.close();
        for (Executable write : new Executable[] {() -> bout.write(1), () -> w.write("a"), () -> cout.write(1)})
            assertEquals("Stream is closed", assertThrows(IOException.class, write).getMessage());
        // inline values are written back through the connection, which must still be open
        conn.close();
        assertEquals(6058, code(() -> blob.setBytes(1, new byte[1])));
        assertEquals(6058, code(() -> blob.truncate(1)));
        assertEquals(6058, code(() -> clob.setString(1, "a")));
        assertEquals(6058, code(() -> clob.truncate(1)));
        // Both fields are reopened because dropTable uses st after this test.
        conn = connect();
        st = conn.createStatement();
    }
}
