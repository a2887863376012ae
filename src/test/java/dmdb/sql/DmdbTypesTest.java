package dmdb.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.sql.Time;

import org.junit.jupiter.api.Test;

class DmdbTypesTest {

    /** Five bytes, little-endian: hour 5 bits @0, minute 6 @5, second 6 @11, microseconds 20 @17. */
    private static byte[] packedTime(int h, int m, int s, int micros) {
        long v = h | (long) m << 5 | (long) s << 11 | (long) micros << 17;
        byte[] bs = new byte[5];
        for (int i = 0; i < 5; i++) bs[i] = (byte) (v >> (8 * i));
        return bs;
    }

    @Test
    void timeFromTextToBytesAndBack() {
        DmdbTime t = new DmdbTime("13:21:28.5");
        assertArrayEquals(packedTime(13, 21, 28, 500000), t.times);
        assertEquals("13:21:28.500000", new DmdbTime(t.times).toString());

        // The 12-byte form: hour, minute, second in bytes 4-6, microseconds little-endian in 7-9.
        byte[] dt = t.getByteArrayValue();
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 13, 21, 28, 0x20, (byte) 0xA1, 0x07, 0, 0 }, dt);
        assertEquals(Time.valueOf("13:21:28"), new DmdbDateTime(dt).getTime());
        // A 5-byte value is read as a packed TIME.
        DmdbDateTime packed = new DmdbDateTime(t.times);
        assertEquals(Time.valueOf("13:21:28"), packed.getTime());
        assertEquals(500000000, packed.getTimestamp().getNanos());
    }

    /** Qualifiers the server tests do not read back (they read YEAR TO MONTH and DAY TO SECOND values). */
    @Test
    void intervalsFromTextToBytesAndBack() throws SQLException {
        assertEquals("INTERVAL '4' MONTH", new DmdbIntervalYM(new DmdbIntervalYM("INTERVAL '4' MONTH").getByteArrayValue().clone()).toString());
        assertEquals("INTERVAL '3:4' HOUR TO MINUTE", new DmdbIntervalDT(new DmdbIntervalDT("INTERVAL '3:4' HOUR TO MINUTE").getByteArrayValue().clone()).toString());
    }

    @Test
    void malformedIntervalRaises6005() {
        SQLException e = assertThrows(SQLException.class, () -> new DmdbIntervalDT("INTERVAL '20' WEEK"));
        assertEquals(6005, e.getErrorCode());
    }
}
