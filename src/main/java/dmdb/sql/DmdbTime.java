package dmdb.sql;

import dmdb.jdbc.util.Convertion;
import dmdb.jdbc.util.StringUtil;

import java.sql.Time;
import java.sql.Timestamp;

/**
 *  <p>
 *  Title:       DmdbTime.java
 *  </p>
 * <p>
 * Wrapper for TIME values. The internal data packs the fields
 * from the low bit up:
 * 
 * <pre>
 * [   hour   ] [  minute   ] [   second  ] [      fractional second       ]
 *   five bits    six bits     six bits                20 bits
 * </pre>
 * </p>
 */
public class DmdbTime
{
  /**
   * Bit positions count from the lowest bit of times[0]: hour 0-4, minute 5-10, second 11-16,
   * fraction 17-36, which is 37 bits in five bytes. Twenty bits hold up to 1048575, enough for a
   * fraction scaled by 10^6.
   */
  final int DMDT_HOUR_POS  =  0;
  final int DMDT_HOUR_LEN  =  5;
  final int DMDT_MIN_POS   =  5;
  final int DMDT_MIN_LEN   =  6;
  final int DMDT_SEC_POS   = 11;
  final int DMDT_SEC_LEN   =  6;
  final int DMDT_MSEC_POS  = 17;
  final int DMDT_MSEC_LEN  = 20;
  byte[] times = new byte[5];

  /**
   * Constructs an empty <code>DmdbTime</code> object.
   */
  public DmdbTime()
  {
  }

  /**
   * Constructs a <code>DmdbTime</code> object.
   * 
   * @param bt packed time value in byte array
   */
  public DmdbTime(byte[] bt)
  {
    times = bt;
  }

  /**
   * Constructs a <code>DmdbTime</code> object.
   * 
   * @param str time string such as 13:21:28.0649400
   */
  public DmdbTime(String str)
  {
	  //"16:29:53.104"
	  String[] subStr = StringUtil.split(str,":.");
	  // Byte.parseByte limits each field to -128..127, and values are not checked against their
	  // bit widths.
	  byte h = Byte.parseByte(subStr[0]);
	  byte m = Byte.parseByte(subStr[1]);
	  byte s = Byte.parseByte(subStr[2]);
	  int nano = 0 ;
	  if( subStr.length > 3){
		  StringBuffer strNano = new StringBuffer( 10 );
		  strNano.append("0");
		  strNano.append(".");
		  strNano.append( subStr[3] );
		  java.math.BigDecimal d_v = new java.math.BigDecimal( strNano.toString() );
		  // The fraction is scaled by 10^6 and truncated, so '.5' stores 500000.
		  nano = d_v.movePointRight( 6 ).intValue();
	  }
	  // Fields must be written from low to high. setBit clears every bit of its first byte from
	  // the field start upward, so writing hour after minute would erase the minute's low three
	  // bits.
	  setBit( times , DMDT_HOUR_POS  , DMDT_HOUR_LEN   , h );
	  setBit( times , DMDT_MIN_POS   , DMDT_MIN_LEN    , m );
	  setBit( times , DMDT_SEC_POS   , DMDT_SEC_LEN    , s );
	  setBit( times , DMDT_MSEC_POS  , DMDT_MSEC_LEN   , nano); 
  }

  /**
   * get 12 bytes data
   * 
   * @return the 12 bytes time information built from the packed
   *         internal data.
   */
  public final byte[] getByteArrayValue()
  {
    // The output is rebuilt by formatting the packed fields and parsing them again.
    String str = getTimeWithNano();
    // Hour, minute and second go to bytes 4, 5 and 6, and the first three bytes of the fraction's
    // int form go to 7-9. Bytes 0-3 and 10-11 stay zero.
    byte[] dt = new byte[12];
    String[] subStr = StringUtil.split(str,":.");
    byte hour    = Byte.parseByte( subStr[0] );
    byte minute  = Byte.parseByte( subStr[1] );
    byte sec     = Byte.parseByte( subStr[2] );
    dt[4] = hour;
    dt[5] = minute;
    dt[6] = sec;
    int nano = 0;
    if(subStr.length > 3)
    {
	    StringBuffer strNano = new StringBuffer( 10 );
		strNano.append("0");
		strNano.append(".");
		strNano.append( subStr[3] );
		java.math.BigDecimal d_v = new java.math.BigDecimal( strNano.toString() );
		nano = d_v.movePointRight( 6 ).intValue();
    }
    byte[] msec = Convertion.IntToByteArray( nano );
    System.arraycopy(msec,0,dt,7,3);
    return dt;
  }

  /**
   * get hour.
   * 
   * @return the hour part of TIME
   */
  public final byte getHour()
  {
    return (byte) getBit(times,DMDT_HOUR_POS,DMDT_HOUR_LEN);
  }

  /**
   * get minute.
   * 
   * @return the minute part of TIME
   */
  public final byte getMinute()
  {
    return (byte) getBit(times, DMDT_MIN_POS, DMDT_MIN_LEN);
  }

  /**
   * get second.
   * 
   * @return the second part of TIME
   */
  public final byte getSecond()
  {
    return (byte) getBit(times, DMDT_SEC_POS, DMDT_SEC_LEN);
  }

  /**
   * get nanosecond.
   * 
   * @return the nanosecond part of TIME
   */
  public final int getNano()
  {
    // Returns the raw 20-bit fraction as stored, which the string constructor scaled by 10^6.
    return getBit(times, DMDT_MSEC_POS, DMDT_MSEC_LEN);
  }

  /**
   * get <code>Time</code> object.
   * 
   * @return <code>Time</code> object
   */
  public final Time getTime()
  {
    return Time.valueOf(getHour()+":"+getMinute()+":"+getSecond());
  }

  /**
   * get time string with nanoseconds.
   * 
   * @return time string with nanoseconds
   */
  public final String getTimeWithNano()
  {
    String nano = String.valueOf(1000000 + getNano()).substring(1); // six digits of microseconds
    return new StringBuffer().append(getHour()+":"+getMinute()+":"+getSecond()+".").append(nano).toString();
  }

  /**
   * returns time string with nanoseconds in String object.
   * 
   * @return time string with nanoseconds in String object
   */
  public final String toString()
  {
    return getTimeWithNano();
  }

  /**
   * get <code>Timestamp</code> object.
   * 
   * @return <code>Timestamp</code> object
   */
  public final Timestamp getTimestamp()
  {
    Timestamp ts = new Timestamp(getTime().getTime());
    ts.setNanos(getNano() * 1000);
    return ts;
  }
  
  /*
   * get a bit group,from the low to high order specified by Start and length
   */
  int getBit(byte[] x, int start, int len) 
  {
	  int bits = 0;
	  // s is the first byte touched, e one past the last, and n their count. Hour gives n=1,
	  // minute (bytes 0-1) and second (bytes 1-2) give n=2, and fraction (bytes 2-4) gives n=3. n
	  // above 3 leaves bits at 0.
	  int start_bit = start&7;
	  int s = start>>3;
	  int e = (start+len-1>>3)+1;
	  int n = e - s;
	  int p = start>>3;
	  
	  if( n == 1 )
	  {
		  // Only index 0 of the buffer is filled, which relies on fourByteToInt treating index 0
		  // as the lowest byte and so yielding 0..255.
		  byte[] t1 = new byte[4];
		  System.arraycopy( x , p , t1 , 0 , 1);//max 255
		  bits = Convertion.fourByteToInt( t1 );
	  }
	  else if( n == 2 )
	  {
		  byte[] t1 = new byte[4];
		  System.arraycopy( x , p , t1 , 0 , 1 );//max 255
          int x1 = Convertion.fourByteToInt( t1 );
          
          System.arraycopy( x , p+1 , t1 , 0 , 1 );//max 255
          int x2 = Convertion.fourByteToInt( t1 );
          x2 = x2 << 8 & 0xFFFFFFFF;

          bits = x1 + x2;
	  }
	  else if( n == 3 )
	  {
		  byte[] t1 = new byte[4];
		  System.arraycopy( x , p , t1 , 0 , 1 );//max 255
		  int x1 = Convertion.fourByteToInt( t1 );
		  
          System.arraycopy( x , p+1 , t1 , 0 , 1 );//max 255
          int x2 = Convertion.fourByteToInt( t1 );
          x2 = x2 << 8 & 0xFFFFFFFF;
          
          System.arraycopy( x , p+2 , t1 , 0 , 1 );//max 255
          int x3 = Convertion.fourByteToInt( t1 );
		  x3 = x3 << 16 & 0xFFFFFFFF;
		  
		  bits = x1 + x2 + x3;
	  }
	  
	  // Drops the bits below the field and masks to len bits; len 20 gives the mask 0xFFFFF.
	  return (bits >> start_bit) & (0xFFFFFFFF >>> (32-len)); 
  }

  /*
   * set a bit group, from the low to high order, specified by Start and length
   */
  void setBit(byte[] x, int start, int len, int data) 
  {
	  // data is not masked to len bits, so a value wider than the field, or a negative one, writes
	  // into the bits above it.
	  int start_bit = start&7;
	  int last_bit = (start + len)&7;
	  int s = start >> 3;
	  int e = (start + len - 1 >>3) + 1;
	  int n;
	  // Shifting by start_bit lines the value up with its first byte; p[0] is then taken as that
	  // byte, the lowest of IntToByteArray's output.
	  data <<= start_bit;
	  
	  byte[] p = Convertion.IntToByteArray( data );
	  
	  for(n=s;n<e;n++)
	  {
		  if( n == s )
		  {
			// Keeps only the bits below start_bit. Everything above them in this byte is cleared,
			// including bits of later fields.
			x[n] &= (0XFF) >>> (8-start_bit);
		    x[n] |= p[n-s];
		  }
		  else if( n == e-1 )
		  {
		    // Keeps the bits from last_bit up, which belong to the next field.
		    x[n] &= (0XFF) << last_bit;
		    x[n] |= p[n-s];
		  }
		  else
		  {
		   x[n] = p[n-s]; 
		  }
	  }
  }
}
