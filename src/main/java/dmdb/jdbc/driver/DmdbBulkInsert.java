/*
 * Builds a bulk-insert message for one table and sends it through the connection's DmdbCSI. The
 * header holds length-prefixed catalog, user and table names, then a row-count slot at row_pos and
 * the column count, which together end at row_pos + 8. The four-argument constructor or setPara
 * must write this header before writeBuffer is called. writeBuffer appends one row: each value is
 * converted by convertValue according to its column's JDBC type and written with a length prefix,
 * or -1 for null, and the row ends with rowEndMarker. sendData patches the row count, closes the
 * batch with batchEndMarker, sends it with bulk_insert and rewinds to just past the header, so the
 * next batch reuses that header.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.util.Convertion;
import dmdb.jdbc.util.StringUtil;
import dmdb.sql.DmdbTime;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

public class DmdbBulkInsert {
    /**
     * Four-byte markers that close each row and each batch in the message.
     */
    private final byte[] rowEndMarker={(byte)0xee, (byte)0xee,  (byte)0xee, (byte)0xee};
    private final byte[] batchEndMarker={(byte)0xff, (byte)0xff,  (byte)0xff, (byte)0xff};
    private DmdbCSI csi;
    /**
     * row_pos is the offset of the row-count slot in the header; row_num counts the rows already
     * counted into the current batch.
     */
    int row_pos = 0, row_num = 0;
    private int []columnTypes=null;
    private String catalog=null;
    private String userName=null;
    private DmdbBulkBuffer bulkBuffer=null;
    /**
     * isFull is set by writeBuffer when the row just written pushed the batch past maxBufferSize;
     * rowStart is where that row begins, so sendData can move it to the next batch.
     */
    boolean isFull=false;
    int rowStart=0;
    /**
     * A batch is full when, after a row, position + 8 exceeds this 32719-byte cap.
     */
    private final int maxBufferSize = 32767 - 48;
    
    public DmdbBulkInsert(){
    }

    /**
     * Writes the same header as the four-argument constructor, for objects made with the
     * no-argument constructor.
     */
    public void setPara(String tabName, Integer colCount, int[] ObjectType, Connection conn) throws SQLException{
    	this.catalog = conn.getCatalog();
    	this.userName = ((DmdbConnection)conn).getUserName();
		csi = ((DmdbConnection)conn).getCSI();
		columnTypes=ObjectType;
		// 一个buffer的字节数， buffer会动态分配
		int size = 8192;

		bulkBuffer=new DmdbBulkBuffer(size);
		// Name lengths are byte counts from getBytes() in the platform default charset, not
		// character counts.
		bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(this.catalog.getBytes().length));
		bulkBuffer.writeBytesNoNull(catalog.getBytes());

		bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(this.userName.getBytes().length));
		bulkBuffer.writeBytesNoNull(userName.getBytes());
		bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(tabName.getBytes().length));
		bulkBuffer.writeBytesNoNull(tabName.getBytes());
		// Remembers the placeholder's offset so sendData can overwrite it with the real row count.
		row_pos = bulkBuffer.getPosition();
		bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(0L));
		bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(colCount.intValue()));
    }
    
    public DmdbBulkInsert(String tabName, int colCount, int[] ObjectType, Connection conn) throws SQLException{
        this.catalog = conn.getCatalog();
        this.userName = ((DmdbConnection)conn).getUserName();
        csi = ((DmdbConnection)conn).getCSI();
        columnTypes=ObjectType;
        // 一个buffer的字节数， buffer会动态分配
        int size = 8192;

        bulkBuffer = new DmdbBulkBuffer(size);
        bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(this.catalog.getBytes().length));
        bulkBuffer.writeBytesNoNull(catalog.getBytes());

        bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(this.userName.getBytes().length));
        bulkBuffer.writeBytesNoNull(userName.getBytes());
        bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(tabName.getBytes().length));
        bulkBuffer.writeBytesNoNull(tabName.getBytes());
        row_pos = bulkBuffer.getPosition();
        bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(0L));
        bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(colCount));
    }

	/**
	 * Consumes rowBinds from the front, so the vector is empty afterward. Values are matched to
	 * columnTypes by order. The return value says the batch is full and sendData must be called
	 * before the next row.
	 */
	public final boolean writeBuffer(Vector rowBinds) throws SQLException{
 		int col_count=0;
		byte []b=null;
		Object o=null;

		rowStart=bulkBuffer.getPosition();
		boolean nullValue = false;
		while(!rowBinds.isEmpty())
		{
			nullValue = false;
			o=rowBinds.remove(0);
			// A null skips conversion but still advances col_count, so the next value lines up
			// with its own column type.
			if(null==o)
			{
			    nullValue = true;
				col_count++;
			}
			else
			{
				b=convertValue(columnTypes[col_count++], o);
			}
	
			if(nullValue)
			{
				// A length of -1 marks SQL NULL, and no data bytes follow it.
				bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(-1L));
			}
			else
			{
				bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(b.length));
				bulkBuffer.writeBytesNoNull(b);
			}
		}
		bulkBuffer.writeBytesNoNull(rowEndMarker);
		// With the 32719 cap, a row ending at 32711 gives 32719, which is not over, so it is
		// counted; ending at 32715 gives 32723, so isFull is set and the row is left out of
		// row_num.
		if(bulkBuffer.getPosition()+8>maxBufferSize) isFull=true;
		else row_num++;
		return isFull;  
    }
    
    public final void sendData() throws SQLException{
		// Writes row_num into the header slot without moving position.
		bulkBuffer.writeBytesNoNull(Convertion.IntToByteArray(row_num), row_pos, 4);
		int currentPos=bulkBuffer.getPosition();
		byte[] leftData=null;
		// Normal case: the whole buffer is sent, then position rewinds past the header; stale row
		// bytes stay in the array until overwritten.
		if(!isFull){
	    	bulkBuffer.writeBytesNoNull(batchEndMarker);
	    	csi.bulk_insert(bulkBuffer.getBytes(0, bulkBuffer.getPosition()));
	    	bulkBuffer.setPosition(row_pos+8);
	    	row_num=0;
		}else{
	    	// Full case: the overflow row is saved, the batch is cut at rowStart and sent without
	    	// it, then the saved row becomes the first row of the new batch, hence row_num 1.
	    	leftData=bulkBuffer.getBytes(rowStart, currentPos-rowStart);
	    	bulkBuffer.setPosition(rowStart);
	    	bulkBuffer.writeBytesNoNull(batchEndMarker);
	    	csi.bulk_insert(bulkBuffer.getBytes(0, bulkBuffer.getPosition()));
	
	    	bulkBuffer.setPosition(row_pos+8);
	    	bulkBuffer.writeBytesNoNull(leftData);
	    	isFull=false;
	    	row_num=1;
		}
    }

    /**
     * Encodes one non-null value as bytes for a JDBC type code using Convertion helpers. Any type
     * not handled below raises error 6006.
     */
    private byte[] convertValue(int type, Object x)  throws SQLException{
    byte[] value=new byte[0];
    Number parameterAsNum;
    java.util.Date parameterAsDate;
    byte b_v;
    short s_v;
    int  i_v;
    long l_v;
    float f_v;
    double d_v;
    BigDecimal bd_v;
    String  str;
    switch(type) {
    	case Types.BIT:
    	case Types.BOOLEAN:
    	case Types.TINYINT:
    	case Types.SMALLINT:
    	case Types.INTEGER:
    	case Types.BIGINT:
    	case Types.FLOAT:
    	case Types.REAL:
    	case Types.DOUBLE:
    	case Types.NUMERIC:
    	case Types.DECIMAL:
    		// Numeric targets accept a Boolean as 1 or 0, a String parsed per target type, or any
    		// Number. Narrowing uses byteValue, shortValue and so on, so 300 sent as TINYINT
    		// becomes 44.
    		if ((x instanceof Boolean)) {
    			parameterAsNum = ((Boolean)x).booleanValue() ? new Integer(1) : new Integer(0);
    		}
    		else if ((x instanceof String)) {
				switch (type) {
				case Types.BIT:
				case Types.BOOLEAN:
					// parseBoolean yields true only for "true" in any case; any other text, "1"
					// included, becomes 0.
					parameterAsNum = (Boolean.parseBoolean((String) x)) ? new Integer(
							"1")
							: new Integer("0");
					break;
				case Types.TINYINT:
				case Types.INTEGER:
				case Types.SMALLINT:
					parameterAsNum = Integer.valueOf((String) x);
					break;
				case Types.BIGINT:
					parameterAsNum = Long.valueOf((String) x);
					break;
				case Types.REAL:
					parameterAsNum = Float.valueOf((String) x);
					break;
				case Types.FLOAT:
				case Types.DOUBLE:
					parameterAsNum = Double.valueOf((String) x);
					break;
				default:
					// NUMERIC and DECIMAL strings are parsed exactly as BigDecimal.
					parameterAsNum = new BigDecimal((String) x);
				}

			} else {
				parameterAsNum = (Number) x;
			}

			switch (type) {
			case Types.BIT:
			case Types.BOOLEAN:
			case Types.TINYINT:
				b_v = parameterAsNum.byteValue();
				value = Convertion.byteToByteArray(b_v);
				break;
			case Types.INTEGER:
				i_v = parameterAsNum.intValue();
				value = Convertion.IntToByteArray(i_v);
				break;
			case Types.SMALLINT:
				s_v = parameterAsNum.shortValue();
 				value = Convertion.shortToByteArray(s_v);
				break;
			case Types.BIGINT:
				l_v = parameterAsNum.longValue();
				value = Convertion.longToByteArray(l_v);
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				 d_v = parameterAsNum.doubleValue();
 				value = Convertion.doubleToByteArray(d_v);					             
				break;
			case Types.REAL:
				f_v = parameterAsNum.floatValue();
 				value = Convertion.floatToByteArray(f_v);					             
                break;
			default:
				// A BigDecimal is encoded as it is, and a BigInteger is converted without loss.
				if (parameterAsNum instanceof BigDecimal) {
					bd_v = (BigDecimal) parameterAsNum;
					value = Convertion.BigDecimalToByteArray(bd_v);
				} else if (parameterAsNum instanceof java.math.BigInteger) {
					bd_v = new BigDecimal((java.math.BigInteger) parameterAsNum);
					value = Convertion.BigDecimalToByteArray(bd_v);
				} else {
					// Other Number types go through their decimal text, so a Float 0.1f is
					// stored as 0.1.
					bd_v = new BigDecimal(parameterAsNum.toString());
					value = Convertion.BigDecimalToByteArray(bd_v);
				}
			}
            break;		        	
    	case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
    		// A String is turned into default-charset bytes; any other object is cast to byte[]
    		// and throws ClassCastException if it is not one.
    		if(x instanceof String)
    			value = ((String)x).getBytes();
    		else
    			value = (byte[])x;
            break;
    		 
            case Types.LONGVARCHAR:
        	// LONGVARCHAR takes raw bytes as they are, or a String in the default charset.
        	if ((x instanceof byte[]))
        	{
        	    value = (byte[])x;
        	}
        	else
        	{
        	    str = (String)x;
                    value = str.getBytes();
        	}
		break;
		
            case Types.CHAR:
    	    case Types.VARCHAR:
    		str = (String)x;
    		value = str.getBytes();
    		break;
 		       
            case Types.DATE:
            case Types.TIMESTAMP:
                // A string with no colon is parsed as a date, anything else as a timestamp;
                // DmdbTime supplies its timestamp, and any other object must be a java.util.Date.
                if ((x instanceof String)) {
                    String dt = (String) x;
                    if (dt.indexOf(':') == -1) {
                        parameterAsDate = java.sql.Date.valueOf(dt);
                    } else {
                        parameterAsDate = Timestamp.valueOf(dt);
                    }
                } else if ((x instanceof DmdbTime)) {
                    parameterAsDate = ((DmdbTime) x).getTimestamp();
                } else {
                    parameterAsDate = (java.util.Date) x;
                }

                switch (type) {
                case Types.TIMESTAMP:
                	 if(parameterAsDate instanceof Timestamp ) {
                     	 // year [0,1] month [2] day [3]
         		         // hours [4] minute [5] second [6]
         		         // microsecond [7,8,9], last bytes not used.
              	         value=new byte[12];
              	         // Timestamp.toString always has a fraction of at least ".0", so splitting
              	         // on "-: ." gives seven parts. For ".675", 0.675 shifted six places gives
              	         // 675000 microseconds, and intValue drops any digits past the sixth.
              	         String s = String.valueOf(parameterAsDate); // 2012-02-11 13:09:35.675
              	         String []para = StringUtil.split(s, "-: .");
              	         // year
              	         byte[] msec ;
              	         // Year goes into bytes 0-1 through shortToByteArray, and month and day
              	         // into single bytes.
              	         short year = Short.parseShort(para[0]);
              	         byte month = Byte.parseByte(para[1]);
              	         byte day = Byte.parseByte(para[2]);
              	      
              	         byte[] y = Convertion.shortToByteArray(year);
              	         value[0] = y[0];
              	         value[1] = y[1];
              	         value[2] = month;
              	         value[3] = day;
              	         // hour
              	         byte hour = Byte.parseByte(para[3]);
              	         byte minute = Byte.parseByte(para[4]);
              	         byte sec = Byte.parseByte(para[5]);
              	         value[4] = hour;
              	         value[5] = minute;
              	         value[6] = sec;   
              	         StringBuffer strNano = new StringBuffer(10);
              	         strNano.append("0");
              	         strNano.append(".");
              	         strNano.append(para[6]);       	      
                	     BigDecimal d = new BigDecimal(strNano.toString());
              	         int nano = d.movePointRight(6).intValue();
              	         msec = Convertion.IntToByteArray(nano);
              	         // Only the first three bytes of the encoded microsecond int are kept in
              	         // value[7..9].
              	         System.arraycopy(msec, 0, value, 7, 3);     

                     } else {
                     	 // A Date that is not a Timestamp is rebuilt from its epoch milliseconds
                     	 // and encoded the same way, so its time of day in the default time zone
                     	 // is kept.
                     	 java.sql.Timestamp st_v = new java.sql.Timestamp(parameterAsDate
             	             .getTime());
      		                 // year [0,1] month [2] day [3]
      		                 // hours [4] minute [5] second [6]
      		                 // microsecond [7,8,9], last bytes not used.
              	         value=new byte[12];
              	         
              	         String s = String.valueOf(st_v); // 2012-02-11 13:09:35.675
              	         String []para = StringUtil.split(s, "-: .");
              	         // year
              	         byte[]msec;
          	         
              	         short year = Short.parseShort(para[0]);
              	         byte month = Byte.parseByte(para[1]);
              	         byte day = Byte.parseByte(para[2]);
              	      
              	         byte[] y = Convertion.shortToByteArray(year);
              	         value[0] = y[0];
              	         
              	         value[1] = y[1];
              	         value[2] = month;
              	         value[3] = day;
              	         // hour
              	         byte hour = Byte.parseByte(para[3]);
              	         byte minute = Byte.parseByte(para[4]);
              	         byte sec = Byte.parseByte(para[5]);
              	         value[4] = hour;
              	         value[5] = minute;
              	         value[6] = sec;   
              	         StringBuffer strNano = new StringBuffer(10);
      	                 strNano.append("0");
      	                 strNano.append(".");
      	                 strNano.append(para[6]);              	      
                             
 	                         BigDecimal d = new BigDecimal(strNano.toString());
              	         int nano = d.movePointRight(6).intValue();
              	         msec = Convertion.IntToByteArray(nano);
              	         System.arraycopy(msec, 0, value, 7, 3);             
             	 
                     }                              	
              	  
                     break;	
                case Types.DATE:
                     // DATE fills only bytes 0-3 and leaves the rest zero; a Timestamp input is
                     // cut down to a java.sql.Date, whose text holds no time.
                     if(parameterAsDate instanceof java.sql.Date ) {
                         value=new byte[12];
                         String s = String.valueOf(parameterAsDate); // 2012-02-11
                         String []para = StringUtil.split(s, "-");
                         // year
          	         short year = Short.parseShort(para[0]);
          	         byte month = Byte.parseByte(para[1]);
          	         byte day = Byte.parseByte(para[2]);
          	      
          	         byte[] y = Convertion.shortToByteArray(year);
          	         value[0] = y[0];
          	         value[1] = y[1];
          	         value[2] = month;
          	         value[3] = day;
                     } else {
                    	  java.sql.Date date_v = new java.sql.Date(parameterAsDate
                                .getTime());
              	         value=new byte[12];
              	         
              	         String s = String.valueOf(date_v); // 2012-02-11
              	         String []para = StringUtil.split(s, "-");
              	         // year
                         short year = Short.parseShort(para[0]);
          	         byte month = Byte.parseByte(para[1]);
          	         byte day = Byte.parseByte(para[2]);
          	      
          	         byte[] y = Convertion.shortToByteArray(year);
          	         value[0] = y[0];
          	         value[1] = y[1];
          	         value[2] = month;
          	         value[3] = day;
                     }
                     break;
                }
                       
            	break;
            case Types.TIME:
            	// TIME fills only bytes 4-6. A String must be plain hh:mm:ss, since a seconds part
            	// like "35.5" makes Byte.parseByte throw NumberFormatException.
            	if ((x instanceof String)) {
					 //hours [4] minute [5] second [6]
         	         value=new byte[12];
         	         String s = String.valueOf(x); // 13:09:35
         	         String []para = StringUtil.split(s, ":");
         	         // hour
     	         byte hour = Byte.parseByte(para[0]);
     	         byte minute = Byte.parseByte(para[1]);
     	         byte sec = Byte.parseByte(para[2]);
     	         value[4] = hour;
     	         value[5] = minute;
     	         value[6] = sec;                            
					 } else if ((x instanceof java.sql.Timestamp)) {
						 // A Timestamp keeps only its time of day, taken from its milliseconds as
						 // a java.sql.Time.
						 java.sql.Timestamp xT = (java.sql.Timestamp)x;
						 java.sql.Time t_v = new java.sql.Time(xT
					    .getTime());
			//hours [4] minute [5] second [6]
 	         value=new byte[12];
 	         String s = String.valueOf(t_v); // 13:09:35
 	         String []para = StringUtil.split(s, ":");
 	         // hour
	         byte hour = Byte.parseByte(para[0]);
	         byte minute = Byte.parseByte(para[1]);
	         byte sec = Byte.parseByte(para[2]);
	         value[4] = hour;
	         value[5] = minute;
	         value[6] = sec; 
					 } else {
						 if ((x instanceof DmdbTime)) {
							 java.sql.Time t_v = ((DmdbTime) x).getTime();
							//hours [4] minute [5] second [6]
		        	         value=new byte[12];
		        	         String s = String.valueOf(t_v); // 13:09:35
		        	         String []para = StringUtil.split(s, ":");
		        	         // hour
		        	         byte hour = Byte.parseByte(para[0]);
		        	         byte minute = Byte.parseByte(para[1]);
		        	         byte sec = Byte.parseByte(para[2]);
		        	         value[4] = hour;
		        	         value[5] = minute;
		        	         value[6] = sec; 					
						 }else {
							  //hours [4] minute [5] second [6]
		        	         value=new byte[12];
		        	         // Any other object, such as a java.sql.Time, is read through its
		        	         // toString as hh:mm:ss.
		        	         String s = String.valueOf(x); // 13:09:35
		        	         String []para = StringUtil.split(s, ":");
		        	         // hour
		        	         byte hour = Byte.parseByte(para[0]);
		        	         byte minute = Byte.parseByte(para[1]);
		        	         byte sec = Byte.parseByte(para[2]);
		        	         value[4] = hour;
		        	         value[5] = minute;
		        	         value[6] = sec; 						 
						 }
					 }
                      break;
		        	
            default:
		DBError.throwSqlException(6006);
    }
        
        return value;
     }
    
    /**
     * Loads the driver, bulk-inserts one row (null, 10, a decimal) into table t_t with VARCHAR,
     * INTEGER and DECIMAL columns, sends it and commits. new BigDecimal(123.45) holds the exact
     * binary value of the double, not exactly 123.45.
     */
    public static void main(String []args){
    	 int[] toInfo =  { Types.VARCHAR,Types.INTEGER, Types.DECIMAL };  
     	try {
     		Class.forName("dmdb.jdbc.driver.DmdbDriver");
    		Connection con = DriverManager.getConnection("jdbc:dmdb://203.0.113.19/", "SYSDBA", "<password>");
    		con.setAutoCommit(false);
    		DmdbBulkInsert test = new DmdbBulkInsert("t_t", 3, 
    				toInfo, con);
     
    	    java.util.Vector value = new Vector(3);
    		value.addElement(null);
    		value.addElement(Integer.valueOf("10"));    		

    		value.addElement(new BigDecimal(123.45));   		
             boolean b = test.writeBuffer(value);
             System.out.println("b="+b);
             test.sendData();
             System.out.println("successful.");
             con.commit();
             con.close();
        } catch (SQLException sqlex) {
            System.out.println(sqlex.getMessage());
        } catch (Exception ex){
        	System.out.println(ex.getMessage());
        }
    	
    }

}
