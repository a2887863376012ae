package dmdb.sql;

import dmdb.jdbc.util.Convertion;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A DATE, TIME or DATETIME value as received. Twelve bytes: year in bytes 0-1 (little-endian),
 * month 2, day 3, hour 4, minute 5, second 6, microseconds in bytes 7-9 (little-endian); bytes
 * 10-11 unused. Five bytes: the packed TIME of DmdbTime, on 1970-01-01.
 */
public class DmdbDateTime
{
  private int year = 1970, month = 1, day = 1, hour, minute, second, micros;

  public DmdbDateTime(byte[] bs)
  {
    if (bs.length == 5) {
      DmdbTime t = new DmdbTime(bs);
      hour   = t.getHour();
      minute = t.getMinute();
      second = t.getSecond();
      micros = t.getNano();
    } else {
      year   = Convertion.twoByteToShort(bs);
      month  = bs[2];
      day    = bs[3];
      hour   = bs[4];
      minute = bs[5];
      second = bs[6];
      micros = Convertion.fourByteToInt(new byte[] { bs[7], bs[8], bs[9], 0 });
    }
  }

  public Date getDate()
  {
    return new Date(millis(year, month, day, 0, 0, 0));
  }

  public Time getTime()
  {
    return new Time(millis(1970, 1, 1, hour, minute, second));
  }

  public Timestamp getTimestamp()
  {
    Timestamp ts = new Timestamp(millis(year, month, day, hour, minute, second));
    ts.setNanos(micros * 1000);
    return ts;
  }

  private static long millis(int y, int mo, int d, int h, int mi, int s)
  {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(y, mo - 1, d, h, mi, s);
    return c.getTimeInMillis();
  }
}
