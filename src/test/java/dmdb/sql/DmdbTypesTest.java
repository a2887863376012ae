package dmdb.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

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

    @Test
    void dateTimeFromTwelveBytes() {
        // 2012-02-11 13:09:35.675: year 2012 = 0x07DC, 675000 microseconds = 0x0A4CB8.
        byte[] bs = { (byte) 0xDC, 0x07, 2, 11, 13, 9, 35, (byte) 0xB8, 0x4C, 0x0A, 0, 0 };
        DmdbDateTime dt = new DmdbDateTime(bs);
        assertEquals(Date.valueOf("2012-02-11"), dt.getDate());
        assertEquals(Time.valueOf("13:09:35"), dt.getTime());
        assertEquals(Timestamp.valueOf("2012-02-11 13:09:35.675"), dt.getTimestamp());
    }

    @Test
    void intervalsFromTextToBytesAndBack() throws SQLException {
        DmdbIntervalYM ym = new DmdbIntervalYM("INTERVAL '40-2' YEAR TO MONTH");
        DmdbIntervalYM ymBack = new DmdbIntervalYM(ym.getByteArrayValue().clone());
        assertEquals(40, ymBack.getYear());
        assertEquals(2, ymBack.getMonth());
        assertEquals("INTERVAL '40-2' YEAR TO MONTH", ymBack.toString());
        assertEquals("INTERVAL '4' MONTH", new DmdbIntervalYM(new DmdbIntervalYM("INTERVAL '4' MONTH").getByteArrayValue().clone()).toString());

        DmdbIntervalDT dt = new DmdbIntervalDT("INTERVAL '2 3:4:5.25' DAY TO SECOND");
        DmdbIntervalDT dtBack = new DmdbIntervalDT(dt.getByteArrayValue().clone());
        assertEquals(2, dtBack.getDay());
        assertEquals(3, dtBack.getHour());
        assertEquals(4, dtBack.getMinute());
        assertEquals(5, dtBack.getSecond());
        assertEquals(250000, dtBack.getNano());
        assertEquals(DmdbIntervalDT.QUA_DHMS, dtBack.getDTType());
        assertEquals("INTERVAL '3:4' HOUR TO MINUTE", new DmdbIntervalDT(new DmdbIntervalDT("INTERVAL '3:4' HOUR TO MINUTE").getByteArrayValue().clone()).toString());
    }

    @Test
    void malformedIntervalRaises6005() {
        SQLException e = assertThrows(SQLException.class, () -> new DmdbIntervalDT("INTERVAL '20' WEEK"));
        assertEquals(6005, e.getErrorCode());
    }
}
