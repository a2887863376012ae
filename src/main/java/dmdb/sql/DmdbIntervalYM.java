package dmdb.sql;

import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.util.Convertion;
import dmdb.jdbc.util.StringUtil;

import java.sql.SQLException;

/**
 *  <p>
 *  Title:       DmdbIntervalYM.java
 *  </p>
 *
 *  <p>
 *  Description: the wrapper for INTERVAL YEAR TO MONTH type.
 *               This usually uses in PreparedStatement 
 *               and ResultSet as input and output value.
 *  </p>
 */
public class DmdbIntervalYM
{
  /**
   * Layout: bytes 0-3 hold the year and 4-7 the month as four-byte ints, and byte 9 the qualifier
   * (0 year, 1 year to month, 2 month).
   */
  private byte[] ymBytes = new byte[12];
  
  final byte QUA_Y = 0;//YEAR
  final byte QUA_YM  = 1;//YEAR TO MONTH
  final byte QUA_MO  = 2;//MONTH
  
  private int loadPrec = 2;
  
  /**
   * Constructs an empty <code>DmdbIntervalYM</code> object.
   */
  public DmdbIntervalYM()
  {
  }

  /**
   * Constructs a <code>DmdbIntervalYM</code> object.
   * 
   * @param interval YEAR TO MONTH type in byte array
   * @param pre Specifies the number of significant year-of-precision digits
   */
  public DmdbIntervalYM(byte[] interval,int pre)
  {
    // Kept without copying; the array needs at least 10 bytes for getYMType.
    ymBytes = interval;
    loadPrec = pre;
  }

  /**
   * Constructs a <code>DmdbIntervalYM</code> object.
   * 
   * @param interval YEAR TO MONTH in byte array
   */
  public DmdbIntervalYM(byte[] interval)
  {
    ymBytes = interval;
  }

  /**
   * Constructs a <code>DmdbIntervalYM</code> object.
   * 
   * @param str <code>DmdbIntervalYM</code> object in String
   */
  public DmdbIntervalYM(String str) throws SQLException
  {
	this(str, 2);
  }
  
  /**
   * Constructs a <code>DmdbIntervalYM</code> object.
   * 
   * @param str <code>DmdbIntervalYM</code> object in String
   * @param pre Specifies the number of significant year-of-precision digits
   */
  public DmdbIntervalYM(String str, int pre) throws SQLException
  {
	  // Expects at least three space-separated tokens, with the quoted value second and the first
	  // unit word third.
	  String[] subStr = StringUtil.split(str," ");
	  // A unit other than YEAR or MONTH is treated as YEAR TO MONTH.
	  int type = QUA_YM;
	  loadPrec = pre;
	  if( subStr[2].equalsIgnoreCase("YEAR") ){
		    if( subStr.length > 3 )//INTERVAL '40-2' YEAR TO MONTH
		    	type = QUA_YM;
		    else//INTERVAL '40' YEAR
		    	type = QUA_Y;
		}else if(subStr[2].equalsIgnoreCase("MONTH")){
			//INTERVAL '4' MONTH
			type = QUA_MO;
		}
	  setYMValue( subStr[1],type);
  }
  
  /**
   * get year part of INTERVAL YEAR TO MONTH.
   * 
   * @return the year part of INTERVAL YEAR TO MONTH
   */
  public final int getYear()
  {
    byte bs[] = new byte[4];
    System.arraycopy(ymBytes, 0, bs, 0, 4);
    return Convertion.fourByteToInt(bs);
  }

  /**
   * get month part of INTERVAL YEAR TO MONTH.
   * 
   * @return the month part of INTERVAL YEAR TO MONTH
   */
  public final int getMonth()
  {
    byte bs[] = new byte[4];
    System.arraycopy(ymBytes, 4, bs, 0, 4);
    return Convertion.fourByteToInt(bs);
  }

  public final byte getYMType()
  {
    return ymBytes[9];
  }
  
  public final int getLoadPrec()
  {
	return loadPrec;
  }
  
  /**
   * get byte array data
   * 
   * @return the date part of YEAR TO MONTH
   */
  public final byte[] getByteArrayValue()
  {
    // Returns the internal array itself; writes to it change this object.
    return ymBytes;
  }
  
  /**
   * returns the INTERVAL YEAR TO MONTH in String object.
   * 
   * @return INTERVAL YEAR TO MONTH in String object
   */
  public final String getYMString()
  {
	String str = "INTERVAL '";
    String year,month;
    byte type = getYMType();
    switch(type)
    {
    case QUA_Y:
    	year = String.valueOf(getYear());
        str = new StringBuffer().append(str).append(year).append("' YEAR").toString();
    	break;
    case QUA_YM:
    	// a negative value as '-2-3', the sign once in front, as the string constructor reads it
    	year = (getYear() < 0 || getMonth() < 0 ? "-" : "") + Math.abs(getYear());
        month = String.valueOf(Math.abs(getMonth()));
        str = new StringBuffer().append(str).append(year).append("-").append(month).append("' YEAR TO MONTH").toString();
    	break;
    case QUA_MO:
    	month = String.valueOf(getMonth());
        str = new StringBuffer().append(str).append(month).append("' MONTH").toString();
    	break;
    // An unknown qualifier returns only "INTERVAL '".
    default:
    	break;
    }
    return str;
  }

  /**
   * overrides <code>toString</code>, returns the INTERVAL YEAR TO MONTH in String object
   * 
   * @return INTERVAL YEAR TO MONTH String 
   */
  public final String toString()
  {
    return getYMString();
  }

  private void setYMValue(String str, int type) throws SQLException
  {
	  // Strips the quotes. YEAR and MONTH values are taken whole, and only YEAR TO MONTH splits on
	  // "-", so '40-2' gives 40 and 2.
	  str = str.substring(1, str.length()-1);
	  //10-20
	  String[] list = null;
	  if(type == QUA_Y || type == QUA_MO)
	  {
		  list = new String[1];
		  list[0] = str;
	  }
	  else
		  list = StringUtil.split(str,"-");
	  int year,month;
	  switch(type)
	  {
	    case QUA_Y:
	    	year = Integer.parseInt(list[0]);
	    	// With loadPrec 2 the allowed range is -99 to 99. A value outside it raises error
	    	// -1154 before the array is written.
	    	if( year > (Math.pow(10, loadPrec)-1) || year < (1-Math.pow(10, loadPrec)))
	    	{
	    		DBError.throwSqlException(-1154); 
	    	}
	    	System.arraycopy( Convertion.IntToByteArray( year ), 0, ymBytes, 0, 4 );
	    	// getYMType and getYMString read the qualifier from byte 9.
	    	ymBytes[9] = QUA_Y;
	    	break;
	    case QUA_YM:
	    	year = Integer.parseInt(list[0]);
	    	if( year > (Math.pow(10, loadPrec)-1) || year < (1-Math.pow(10, loadPrec)))
	    	{
	    		DBError.throwSqlException(-1154); 
	    	}
	    	month = Integer.parseInt(list[1]);
	    	if( month > 11 || month < -11 )
	    	{
	    		DBError.throwSqlException(-1154); 
	    	}
	    	if (str.startsWith("-")) { // '-2-3': the sign holds for both fields
	    		year = -year;
	    		month = -month;
	    	}
	    	System.arraycopy( Convertion.IntToByteArray( year ), 0, ymBytes, 0, 4 );
			System.arraycopy( Convertion.IntToByteArray( month ), 0, ymBytes, 4, 4 );
			ymBytes[9] = QUA_YM;
	        break;
	    case QUA_MO:
	    	month = Integer.parseInt(list[0]);
	    	if( month > (Math.pow(10, loadPrec)-1) || month < (1-Math.pow(10, loadPrec)))
	    	{
	    		DBError.throwSqlException(-1154); 
	    	}
	    	System.arraycopy( Convertion.IntToByteArray( month ), 0, ymBytes, 4, 4 );
	    	ymBytes[9] = QUA_MO;
	    	break;
	    default:
	    	break;
	  }
  }
}
