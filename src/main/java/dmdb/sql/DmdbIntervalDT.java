/*
 * Wraps an interval day-to-second value as a 24-byte buffer holding four-byte ints for day, hour,
 * minute, second and fractional second at offsets 0, 4, 8, 12 and 16, with the qualifier byte at
 * index 21. The string constructor splits a literal such as INTERVAL '2 3:2' DAY TO MINUTE on
 * spaces and uses the token count and unit words to pick one private setter. That setter strips
 * the quotes, parses the fields into their slots and records dtType, and the constructor then
 * copies dtType to byte 21. The getters read those same slots back, and getDTString uses the
 * qualifier byte to choose which fields to print, rebuilding a literal in the form the string
 * constructor accepts.
 */
package dmdb.sql;

import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.util.Convertion;
import dmdb.jdbc.util.StringUtil;

import java.sql.SQLException;

/**
 *  <p>
 *  Title:       DmdbIntervalDT.java
 *  </p>
 *
 *  <p>
 *  Description: the wrapper for INTERVAL DAY TO SECOND type.
 *               This usually uses in PreparedStatement 
 *               and ResultSet as input and output value.
 *  </p>
 */
public class DmdbIntervalDT
{
  /**
   * These codes are the values kept in byte 21 of the buffer; getDTString prints the day-to-second
   * ones and falls to its default branch for the year-month codes and QUA_UNKNOWN.
   */
  public static final byte QUA_Y = 0;          // 年
  public static final byte QUA_YM = 1;         // 年到月
  public static final byte QUA_MO = 2;         // 月
  public static final byte QUA_D = 3;          // 日
  public static final byte QUA_DH = 4;         // 日到小时
  public static final byte QUA_DHM = 5;        // 日到分钟
  public static final byte QUA_DHMS = 6;       // 日到秒
  public static final byte QUA_H = 7;          // 小时
  public static final byte QUA_HM = 8;         // 小时到分钟
  public static final byte QUA_HMS = 9;        // 小时到秒
  public static final byte QUA_M = 10;         // 分钟
  public static final byte QUA_MS = 11;        // 分钟到秒
  public static final byte QUA_S = 12;         // 秒
  public static final byte QUA_UNKNOWN = 13;   // 未知
  
  /**
   * Slots that a qualifier does not use stay zero when the value is parsed from a string, because
   * each setter writes only its own fields.
   */
  private byte[]  intervalBytes = new byte[24];
  private byte    dtType;// qualifier, one of the QUA_* values
  /**
   * These defaults remain in force for the byte-array constructor that takes no precisions, so
   * getNanoString pads to 6 digits for such values.
   */
  private int     loadPrec = 2;
  private int     secPrec = 6;
  
  /**
   * Constructs an empty <code>DmdbIntervalDT</code> object.
   */
  public DmdbIntervalDT()
  {
  }

  /**
   * Constructs a <code>DmdbIntervalDT</code> object.
   * 
   * @param interval DAY TO SECOND type in byte array
   * @param loadPre Load precision, such as (2,3,4..)day 
   * @param secPre Second precision, such as (0:second, 3..9 fractional)
   */
  public DmdbIntervalDT(byte[] interval,int loadPre,int secPre)
  {
    // The caller's array is kept as it is, so it must be at least 22 bytes long and already hold
    // the qualifier at index 21 for getDTString to work.
    intervalBytes = interval;
    loadPrec = loadPre;
    secPrec = secPre;
  }

  /**
   * Constructs a <code>DmdbIntervalDT</code> object.
   * 
   * @param interval DAY TO SECOND type in byte array
   */
  public DmdbIntervalDT(byte[] interval)
  {
    // Only the buffer is taken; loadPrec stays 2 and secPrec stays 6.
    intervalBytes = interval;
  }

  /**
   * Constructs a <code>DmdbIntervalDT</code> object.
   * 
   * @param str DAY TO SECOND in String
   */
  public DmdbIntervalDT( String str) throws SQLException
  {
	  // Uses the same defaults as the field initialisers, 2 for load precision and 6 for second
	  // precision.
	  this(str, 2, 6);
  }
  
  /**
   * Constructs a <code>DmdbIntervalDT</code> object.
   * 
   * @param str DAY TO SECOND in String
   * @param loadPre Load precision, such as (2,3,4..)day 
   * @param secPre Second precision, such as (0:second, 3..9 fractional)
   * @throws SQLException
   */
  public DmdbIntervalDT( String str , int loadPre , int secPre) throws SQLException
  {
	  // The quoted literal is token 1, or tokens 1 and 2 when it contains a space, so the count
	  // tells the forms apart: 3 for a single unit, 5 for a range whose literal has no space, and
	  // 6 for a day range such as '8 20' or '2 3:2'.
	  String[] subStr = StringUtil.split(str," ");
	  String strvalue = null;
	  loadPrec = loadPre;
	  secPrec  = secPre ;
	  // Precisions are assigned before parsing because the second setters scale the fraction by
	  // secPrec.
	  switch(subStr.length){
	  case 3: //INTERVAL '20' DAY
		    strvalue = subStr[2];
		    if( strvalue.equalsIgnoreCase("day") ){
		    	setDayValue( subStr[1] );
		    }else if( strvalue.equalsIgnoreCase("hour")){
		    	setHourValue( subStr[1] );
		    }else if( strvalue.equalsIgnoreCase("minute")){
		    	setMinuteValue( subStr[1] );
		    }else if( strvalue.equalsIgnoreCase("second")){
		    	setSecondValue( subStr[1] );
		    }else{
		    	DBError.throwSqlException(6005);
		    }
		    break;
	  case 5://INTERVAL '3:4' HOUR TO MINUTE   '3:4' HOUR TO SECOND 
		    // The two unit words are joined with TO dropped, so HOUR TO MINUTE becomes
		    // "hourminute"; pairs that are not listed, such as MINUTE TO HOUR, go to error 6005.
		    strvalue = new StringBuffer().append( subStr[2] ).append( subStr[4] ).toString();
		    if( strvalue.equalsIgnoreCase("hoursecond") ){
		    	setHourSecondValue( subStr[1] );
		    }else if( strvalue.equalsIgnoreCase("hourminute")){
		    	setHourMinuteValue( subStr[1] );
		    }else if( strvalue.equalsIgnoreCase("minutesecond")){
		    	setMinuteSecondValue( subStr[1] );
		    }else{
		    	DBError.throwSqlException(6005);
		    }		  
		  break;
	  case 6://INTERVAL '2 3:2' DAY TO MINUTE
		    // With the literal split in two, the unit words move to tokens 3 and 5. The literal's
		    // halves are rejoined with one space so the setter receives the same quoted text, for
		    // example "'2 3:2'".
		    strvalue = new StringBuffer().append( subStr[3] ).append( subStr[5] ).toString();
		    if( strvalue.equalsIgnoreCase("dayhour") ){
		    	setDayHourValue( new StringBuffer().append( subStr[1] ).append(" ").append( subStr[2] ).toString() );
		    }else if( strvalue.equalsIgnoreCase("dayminute")){
		    	setDayMinuteValue( new StringBuffer().append( subStr[1] ).append(" ").append( subStr[2] ).toString() );
		    }else if( strvalue.equalsIgnoreCase("daysecond")){
		    	setDaySecondValue( new StringBuffer().append( subStr[1] ).append(" ").append( subStr[2] ).toString() );
		    }else{
		    	DBError.throwSqlException(6005);
		    }
		    break;
	  default:
		  	DBError.throwSqlException(6005);
		  	break;
	  }
	  // dtType only lives in the field until this point; getDTType and getDTString read the
	  // qualifier from byte 21, so skipping this write would make a parsed value print only the
	  // opening text of the literal.
	  intervalBytes[21] = dtType;
  }
  
  private void setDayValue(String value)
  {
	  dtType = QUA_D;
	  // Drops the first and last characters, the quotes: "'20'" becomes "20". The value may be
	  // negative, since parseInt accepts a leading sign.
	  value = value.substring(1, value.length()-1);
	  int i = Integer.parseInt(value);
	  System.arraycopy( Convertion.IntToByteArray(i), 0, intervalBytes, 0, 4);
  }
  
  private void setHourValue(String value)
  {
	  dtType = QUA_H;
	  value = value.substring(1, value.length()-1);
	  int i = Integer.parseInt(value);
	  System.arraycopy( Convertion.IntToByteArray(i), 0, intervalBytes, 4, 4);
  }

  private void setMinuteValue(String value)
  {
	  dtType = QUA_M;
	  value = value.substring(1, value.length()-1);
	  int i = Integer.parseInt(value);
	  System.arraycopy( Convertion.IntToByteArray(i), 0, intervalBytes, 8, 4);
  }

  /**
   * Whole seconds go to offset 12 and the fraction to offset 16, scaled to secPrec digits.
   */
  private void setSecondValue(String value)
  {
	  dtType = QUA_S;
	  value = value.substring(1, value.length()-1);
	  String[] list = StringUtil.split(value,".");
	  int i = Integer.parseInt( list [0] );
	  int nano = 0;
	  // With no dot there is no fraction, so nano stays 0.
	  if( list.length > 1 ){
		  StringBuffer strNano = new StringBuffer( 10 );
		  strNano.append("0");
		  strNano.append(".");
		  strNano.append( list[1] );
		  java.math.BigDecimal d_v = new java.math.BigDecimal( strNano.toString() );
		  // The fraction is read as a decimal below one and scaled by 10^secPrec, and intValue
		  // drops the extra digits. For "4.1234567" at precision 6 that is 0.1234567 × 1000000 =
		  // 123456.7, which stores 123456; at precision 0 every fraction becomes 0.
		  int nx = (int)Math.pow( 10, secPrec );
		  nano = d_v.multiply( java.math.BigDecimal.valueOf( nx ) ).intValue();
	  }
	  System.arraycopy( Convertion.IntToByteArray(i), 0, intervalBytes, 12, 4);
	  System.arraycopy( Convertion.IntToByteArray(nano), 0, intervalBytes, 16, 4);
  }
  
  /**
   * Fills the hour, minute, second and fraction slots and leaves the day at zero.
   */
  private void setHourSecondValue(String value)
  {
	  dtType = QUA_HMS;
	  value = value.substring(1, value.length()-1);
	  //20:50:45.1234567890
	  String[] list = StringUtil.split(value,":.");
	  int h = Integer.parseInt( list[0] );
	  int m = Integer.parseInt( list[1] );
	  int s = Integer.parseInt( list[2] );
	  int nano = 0;
	  if(list.length > 3){
		  StringBuffer strNano = new StringBuffer( 10 );
		  strNano.append("0");
		  strNano.append(".");
		  strNano.append( list[3] );
		  java.math.BigDecimal d_v = new java.math.BigDecimal( strNano.toString() );
		  int nx = (int)Math.pow( 10, secPrec );
		  nano = d_v.multiply( java.math.BigDecimal.valueOf( nx ) ).intValue();
	  }
	  System.arraycopy( Convertion.IntToByteArray(h), 0, intervalBytes, 4, 4);
	  System.arraycopy( Convertion.IntToByteArray(m), 0, intervalBytes, 8, 4);
	  System.arraycopy( Convertion.IntToByteArray(s), 0, intervalBytes, 12, 4);
	  System.arraycopy( Convertion.IntToByteArray(nano), 0, intervalBytes, 16, 4);
  }

  private void setHourMinuteValue(String value)
  {
	  dtType = QUA_HM;
	  value = value.substring(1, value.length()-1);
	  //20:50
	  String[] list = StringUtil.split(value,":");
	  int h = Integer.parseInt( list[0] );
	  int m = Integer.parseInt( list[1] );
	  System.arraycopy( Convertion.IntToByteArray(h), 0, intervalBytes, 4, 4);
	  System.arraycopy( Convertion.IntToByteArray(m), 0, intervalBytes, 8, 4);
  }

  /**
   * Minute goes to offset 8 and second to offset 12, with the same fraction scaling as
   * setSecondValue.
   */
  private void setMinuteSecondValue(String value)
  {
	  dtType = QUA_MS;
	  value = value.substring(1, value.length()-1);
	  //50:45.2345678901
	  String[] list = StringUtil.split(value,":.");
	  int m = Integer.parseInt( list[0] );
	  int s = Integer.parseInt( list[1] );
	  int nano = 0;
	  if(list.length > 2){
		  StringBuffer strNano = new StringBuffer( 10 );
		  strNano.append("0");
		  strNano.append(".");
		  strNano.append( list[2] );
		  java.math.BigDecimal d_v = new java.math.BigDecimal( strNano.toString() );
		  int nx = (int)Math.pow( 10, secPrec );
		  nano = d_v.multiply( java.math.BigDecimal.valueOf( nx ) ).intValue();
	  }
	  System.arraycopy( Convertion.IntToByteArray(m), 0, intervalBytes, 8, 4);
	  System.arraycopy( Convertion.IntToByteArray(s), 0, intervalBytes, 12, 4);
	  System.arraycopy( Convertion.IntToByteArray(nano), 0, intervalBytes, 16, 4);
  }

  /**
   * The caller passes the rejoined "'08 20'", and parseInt turns "08" into 8.
   */
  private void setDayHourValue(String value)
  {
	  dtType = QUA_DH;
	  value = value.substring(1, value.length()-1);
	  //08 20
	  String[] list = StringUtil.split(value," ");
	  int d = Integer.parseInt( list[0] );
	  int h = Integer.parseInt( list[1] );
	  System.arraycopy( Convertion.IntToByteArray(d), 0, intervalBytes, 0, 4);
	  System.arraycopy( Convertion.IntToByteArray(h), 0, intervalBytes, 4, 4);
  }
  
  /**
   * The literal "'20 20:50'" yields day, hour and minute in that order.
   */
  private void setDayMinuteValue(String value)
  {
	  dtType = QUA_DHM;
	  value = value.substring(1, value.length()-1);
	  //20 20:50
	  String[] list = StringUtil.split(value,": ");
	  int d = Integer.parseInt( list[0] );
	  int h = Integer.parseInt( list[1] );
	  int m = Integer.parseInt( list[2] );
	  System.arraycopy( Convertion.IntToByteArray(d), 0, intervalBytes, 0, 4);
	  System.arraycopy( Convertion.IntToByteArray(h), 0, intervalBytes, 4, 4);
	  System.arraycopy( Convertion.IntToByteArray(m), 0, intervalBytes, 8, 4);
  }

  /**
   * Used for the widest form. In the example below the fraction 0.1234567890 at precision 6 is
   * 123456.789, so 123456 is stored.
   */
  private void setDaySecondValue(String value)
  {
	  dtType = QUA_DHMS;
	  value = value.substring(1, value.length()-1);
	  //8 20:50:45.1234567890
	  String[] list = StringUtil.split(value,": .");
	  int d = Integer.parseInt( list[0] );
	  int h = Integer.parseInt( list[1] );
	  int m = Integer.parseInt( list[2] );
	  int s = Integer.parseInt( list[3] );
	  int nano = 0;
	  if(list.length > 4){
		  StringBuffer strNano = new StringBuffer( 10 );
		  strNano.append("0");
		  strNano.append(".");
		  strNano.append( list[4] );
		  java.math.BigDecimal d_v = new java.math.BigDecimal( strNano.toString() );
		  int nx = (int)Math.pow( 10, secPrec );
		  nano = d_v.multiply( java.math.BigDecimal.valueOf( nx ) ).intValue();
	  }
	  System.arraycopy( Convertion.IntToByteArray(d), 0, intervalBytes, 0, 4);
	  System.arraycopy( Convertion.IntToByteArray(h), 0, intervalBytes, 4, 4);
	  System.arraycopy( Convertion.IntToByteArray(m), 0, intervalBytes, 8, 4);
	  System.arraycopy( Convertion.IntToByteArray(s), 0, intervalBytes, 12, 4);
	  System.arraycopy( Convertion.IntToByteArray(nano), 0, intervalBytes, 16, 4);
  }
  /**
   * get day 
   * 
   * @return the day of INTERVAL
   */
  public final int getDay()
  {
    // Each getter copies its four-byte slot out and decodes it with the converter that matches
    // IntToByteArray, so reads and writes must keep the same offsets.
    byte bs[] = new byte[4];
    System.arraycopy(intervalBytes, 0, bs, 0, 4);
    return Convertion.fourByteToInt(bs);
  }

  /**
   * get hour 
   * 
   * @return the hour of INTERVAL
   */
  public final int getHour()
  {
    byte bs[] = new byte[4];
    System.arraycopy(intervalBytes, 4, bs, 0, 4);
    return Convertion.fourByteToInt(bs);
  }

  /**
   * get minute 
   * 
   * @return the minute of INTERVAL
   */
  public final int getMinute()
  {
    byte bs[] = new byte[4];
    System.arraycopy(intervalBytes, 8, bs, 0, 4);
    return Convertion.fourByteToInt(bs);
  }

  /**
   * get second
   * 
   * @return the second of INTERVAL
   */
  public final int getSecond()
  {
    byte bs[] = new byte[4];
    System.arraycopy(intervalBytes, 12, bs, 0, 4);
    return Convertion.fourByteToInt(bs);
  }

  /**
   * get nano 
   * 
   * @return the nano of INTERVAL
   */
  public final int getNano()
  {
    byte bs[] = new byte[4];
    System.arraycopy(intervalBytes, 16, bs, 0, 4);
    return Convertion.fourByteToInt(bs);
  }
  
  /**
   * Reading byte 21 also updates the field, so objects built from a byte array take their
   * qualifier from the buffer and not from the field's default of 0.
   */
  public final byte getDTType()
  {
	dtType = intervalBytes[21];
    return dtType;
  }
  /**
   * get second precision 
   * 
   * @return the second precision of INTERVAL
   */
  public final int getSecPrec()
  {
    return secPrec;
  }
  
  /**
   * get load precision
   * 
   * @return the load precision of INTERVAL
   */
  public final int getLoadPrec()
  {
    return loadPrec;
  }
  
  /**
   * get byte array data
   * 
   * @return the date part of DAY TO SECOND
   */
  public final byte[] getByteArrayValue()
  {
    // The live internal array is returned, not a copy, so any change a caller makes to it alters
    // this object.
    return intervalBytes;
  }

  /**
   * The fraction zero-padded to secPrec digits: 50000 at precision 6 is "050000" (4.05 s).
   */
  private String getNanoString()
  {
    // Only leading zeros are added; a stored value with more digits than secPrec is printed in
    // full.
    StringBuffer nStr = new StringBuffer(String.valueOf(getNano()));
    while (nStr.length() < secPrec)
      nStr.insert(0, '0');
    return nStr.toString();
  }

  /**
   * returns the INTERVAL DAY TO SECOND in String object.
   * 
   * @return INTERVAL DAY TO SECOND in String object
   */
  public final String getDTString()
  {
    // Numbers are printed without zero padding, so an hour of 5 appears as "5".
    String interval="INTERVAL '";
    String dStr,hStr,mStr,sStr,nStr;
    dtType = getDTType();
    // Reading the qualifier through getDTType ensures byte-array instances print the qualifier
    // held in their data.
    switch (dtType) {
    case QUA_D:
    	dStr  = String.valueOf(getDay());
    	interval = new StringBuffer().append(interval).append(dStr).append("' DAY").toString();
    	break;
    case QUA_DH:
    	dStr  = String.valueOf(getDay());
    	hStr  = String.valueOf(getHour());
    	interval = new StringBuffer().append(interval).append(dStr).append(" ").append(hStr).append("' DAY TO HOUR").toString();
    	break;
    case QUA_DHM:
    	dStr  = String.valueOf(getDay());
    	hStr  = String.valueOf(getHour());
    	mStr  = String.valueOf(getMinute());
    	interval = new StringBuffer().append(interval).append(dStr).append(" ").append(hStr).append(":").append(mStr).append("' DAY TO MINUTE").toString();
    	break;
    case QUA_DHMS:
    	dStr  = String.valueOf(getDay());
    	hStr  = String.valueOf(getHour());
    	mStr  = String.valueOf(getMinute());
    	sStr  = String.valueOf(getSecond());
    	// The fraction is the stored int zero-padded to secPrec digits.
    	nStr  = getNanoString();
    	// The resulting text, such as "INTERVAL '8 20:50:45.123456' DAY TO SECOND", splits into
    	// six tokens and so can be parsed again by the string constructor.
    	interval = new StringBuffer().append(interval).append(dStr).append(" ").append(hStr).append(":").append(mStr).append(":").append(sStr).append(".").append(nStr).append("' DAY TO SECOND").toString();
    	break;
    case QUA_H:
    	hStr  = String.valueOf(getHour());
    	interval = new StringBuffer().append(interval).append(hStr).append("' HOUR").toString();
    	break;
    case QUA_HM:
    	hStr  = String.valueOf(getHour());
    	mStr  = String.valueOf(getMinute());
    	interval = new StringBuffer().append(interval).append(hStr).append(":").append(mStr).append("' HOUR TO MINUTE").toString();
    	break;
    case QUA_HMS:
    	hStr  = String.valueOf(getHour());
    	mStr  = String.valueOf(getMinute());
    	sStr  = String.valueOf(getSecond());
    	nStr  = getNanoString();
    	interval = new StringBuffer().append(interval).append(hStr).append(":").append(mStr).append(":").append(sStr).append(".").append(nStr).append("' HOUR TO SECOND").toString();
    	break;
    case QUA_M:
    	mStr  = String.valueOf(getMinute());
    	interval = new StringBuffer().append(interval).append(mStr).append("' MINUTE").toString();
    	break;
    case QUA_MS:
    	mStr  = String.valueOf(getMinute());
    	sStr  = String.valueOf(getSecond());
    	nStr  = getNanoString();
    	interval = new StringBuffer().append(interval).append(mStr).append(":").append(sStr).append(".").append(nStr).append("' MINUTE TO SECOND").toString();
    	break;
    case QUA_S:
    	sStr  = String.valueOf(getSecond());
    	nStr  = getNanoString();
    	interval = new StringBuffer().append(interval).append(sStr).append(".").append(nStr).append("' SECOND").toString();
    	break;
    // For any other qualifier, such as the year-month codes, QUA_UNKNOWN, or the 0 in a new empty
    // object, only "INTERVAL '" is returned.
    default:
    	break;
    }
    return interval;
  }

  /**
   * overrides <code>toString</code>, returns the INTERVAL DAY TO SECOND in String object
   * 
   * @return INTERVAL DAY TO SECOND String 
   */
  public final String toString()
  {
    // Delegates so that string concatenation and logging show the literal form.
    return getDTString();
  }
}
