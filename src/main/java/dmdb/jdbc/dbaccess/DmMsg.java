package dmdb.jdbc.dbaccess;

/**
 * <b>DmMsg Class</b>
 *
 * <p>
 * Little endian message buffer exchanged with the server.
 * </p>
 */
public class DmMsg {

    /**
     * Wire message in little-endian byte order. The array is held by reference: the byte[]
     * constructor keeps the caller's array, and getByteBuffer returns the same array. Every
     * accessor indexes it directly, so an out-of-range offset throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte buffer[];  // Buffer containing the byte stream of the message

    private int bufLength;  // Length of the buffer

    //Empty Constructor Creates the Message with a null buffer
    public DmMsg() {}

    //paramterised Constructor which creates a Message with the parameter as buffer
    //and sets buffer length
    public  DmMsg(byte buf[])
    {
        buffer = buf;
        setBufLength(buf.length);
    }

    // Constructor which creates a DmMsg of lenght length
    public DmMsg(int size) {
        buffer = new byte[size];
        bufLength = size;
    }

    /**
     * Gets the byte buffer container.
     *
     * @return a byte array with all the data
     */
    final public byte[] getByteBuffer() {
        return buffer;
    }

    //Sets the length of the Buffer
    //@param length	- length of the buffer
    private final void setBufLength(int length) {
        bufLength = length;
    }

    //Gets the length of the Buffer
    final public int getBufLength() {
        return bufLength;
    }

    //---------------------------------------
    // little endian methods
    //---------------------------------------

    // It is an error to call this method with offset+size > buffer size
    //
    //This method gives back data from the byte array in the little endian format
    //@param	size	- number of bytes to be read
    //@param	offset	- Offset from where to read
    //@return		- 64 bit long value of the data
    private final long readLittleEndian(int size, int offset)
    {
		// Reads from the highest byte down and shifts the total left each step. For example, bytes
		// 01 02 at offset give 0x0201. With size 8 the top byte lands in the sign bit.
		long n = 0;
		int p = offset + size;
		for (int i = 0; i < size; i++) {
		    long b = 0xFF & buffer[--p];
		    n = (b | (n << 8));
		}
		return n;
    }

    //returns the byte that is at offset
    final public byte getByte(int offset) {
        return buffer[offset];
    }

    //returns the short value from the byte array in little endian
    final public short getShort(int offset) {
		// The byte at offset is the low byte, so 34 12 gives 0x1234. The cast to short makes
		// values of 0x8000 and above negative.
		int b = 0xFF & buffer[offset];
		int n = (0xFF & buffer[++offset]);
		n = b | (n << 8);
		return (short)(0xFFFF & n);
    }

    //returns the INT value from the byte array at offset in little endian
    final public int getInt(int offset) {
		int size =4;
		int p = offset + size;
		// Reads offset+3 first as the high byte. The final cast keeps bit 31 as the sign, so FF FF
		// FF FF gives -1.
		long n = (0xFF & buffer[--p]);
		long b = (0xFF & buffer[--p]);
		n = b | (n << 8);
		b = (0xFF & buffer[--p]);
		n = b | (n << 8);
		b = (0xFF & buffer[--p]);
		n = b | (n << 8);
		return (int)(0xFFFFFFFFL & n);
    }

    //returns the LONG value from the buffer at offset in little endian
    final public long getLong(int offset) {
		return readLittleEndian(8, offset);
    }

    //returns the String from the buffer at offset upto bytelen
    final public String getString(int offset, int bytelen) {
		// Decodes with the platform default charset. bytelen counts bytes, not characters.
		return new String(buffer,offset,bytelen);
    }

    //returns a copy of len bytes from the buffer at offset
    final public byte[] getBytes(int offset, int len) {
        byte[] buf = new byte[len];
		System.arraycopy(buffer,offset,buf,0,len);
		return buf;
    }


    //---------------------------------------
    // little endian methods
    //
    // It is an error to call this method with offset+size > buffer size
    //
    //---------------------------------------
    private final void writeLittleEndian(long val, int size, int offset) {
		// Writes the low byte first, size bytes in all. Bits above size*8 are dropped.
		int p = offset;
		while (size-- > 0) {
		    buffer[p++] = (byte)(val & 0xFF);
		    val >>= 8;
		}
    }


    //creates a byte array in the little endian format. This is used for
    //storing LONG fields
    public final byte[] longToBytes(long val) {
		// Same byte order as setLong, but into a fresh 8-byte array. The message buffer is
		// untouched.
		byte[] bs= new byte[8];
		int i = 0;
		for (int size = bs.length; size-- > 0; ) {
		    bs[i++] = (byte)(val & 0xFF);
		    val >>= 8;
		}
		return bs;
    }

    public final void setByte(int val, int offset) {
        buffer[offset] = (byte)(val & 0xff);
    }

    public final void setBytes(byte[] src,int src_offset,int offset,int len) {
        System.arraycopy(src,src_offset,buffer,offset,len);
    }
    public final void setShort(int val, int offset) {
        // Only the low 16 bits of val are written. Higher bits are silently lost.
        buffer[offset] = (byte)(val & 0xff);
		++offset;
        val >>= 8;
        buffer[offset] = (byte)(val & 0xff);
    }

    public final void setInt(int val, int offset)
    {
        buffer[offset++] = (byte)(val & 0xff);
        val >>= 8;
        buffer[offset++] = (byte)(val & 0xff);
        val >>= 8;
        buffer[offset++] = (byte)(val & 0xff);
        val >>= 8;
        buffer[offset++] = (byte)(val & 0xff);
        val >>= 8;
    }

    //function to set long value at offset in the buffer. This function
    //uses writeLittleEndian to write
    public final void setLong(long val, int offset) {
		writeLittleEndian(val, 8, offset);
    }


    //function to set NTS String
    public final void setNTS(String s, int offset) {
		// Encodes with the platform default charset and writes len+1 bytes. The zero terminator at
		// offset+len must also fit in the buffer.
		byte[] buf = s.getBytes();
        int len = buf.length;

		System.arraycopy(buf, 0, buffer, offset,len);

		buffer[offset+len] = 0;
    }

    //function to set the bytes of a String without terminator
    public final void setString(String s, int offset) {
		// No terminator is written, so the reader must get the byte length some other way.
		byte[] buf = s.getBytes();
        int len = buf.length;
		for (int i = 0; i < len; i++) {
		    buffer[offset++] = buf[i];
		}
    }

    //---------------------------++++++++++++++++++++++++++++++++++++++++++++++++++---
    // end little endian methods
    //---------------------------++++++++++++++++++++++++++++++++++++++++++++++++++---


    //-----------------------------------------------
    // Fields in a message and their respective types
    //-----------------------------------------------
    //OFFSET 	FIELD				TYPE	LEN
    //------  =======			====	===
    //	0 		StmtId				i4		4
    // 	4   	Cmd					i2		2
    //	6   	Length		 		i4		4
    //		//This  is the total length
    //		//of the message
    //	10	    Column Count 		i2		2
    //	12	    Param Count	 		i2		2
    //	14	    Rowcount			i8		8
    //	22		SQLCODE				i4		4
    //  26		Execute_Direct		i1		1
    //	26		offset_of_printmsg  i4	 	4
    //	30		fetched row			i4		4
    //			cur pos				i4		4
    //	34		resultsetoffset		i2		2
    //	36		fetchover			i2		2
    //	38		CRC					i1		1
    //
    //=========================================================

    //sets the statement ID
    //@param id - statement ID
    public final void setStmtId(int id) {
        // Header fields sit at fixed offsets: StmtId 0, Cmd 4, Length 6. A wider write at a
        // neighbouring offset overwrites them.
        setInt(id,Const.MSG_HEAD_STMTID);
    }

    //returns the statement ID
    //@return statement ID
    public final int getStmtId() {
        return getInt(Const.MSG_HEAD_STMTID);
    }

    //sets the command
    //@param cmd - command to be set
    public final void setCmd(int cmd) {
        setShort(cmd,Const.MSG_HEAD_CMD);
    }

    //returns the command of the message
    //@return Command of the message
    public final short getCmd() {
        return getShort(Const.MSG_HEAD_CMD);
    }

    //sets the length of the message
    //@param length - length to be set
    public final void setLength(int length) {
        setInt(length,Const.MSG_HEAD_LEN);
    }

    //returns the length of the message
    //@return Length of the message
    public final int getLength() {
        return getInt(Const.MSG_HEAD_LEN);
    }

    //returns the column count of the message
    //@return Column count of the message
    public final short getColumnCount() {
        return getShort(Const.MSG_HEAD_COLNUM);
    }

    //returns the number or parameters in a preparedstmt
    //@return Parameter count of the message
    public final short getParamCount() {
        return getShort(Const.MSG_HEAD_PARANUM);
    }

    //returns the rowcount
    //@return Rowcount
    public final long getRowCount() {
        return getLong(Const.MSG_HEAD_ROWNUM);
    }

    public final void setRowCount(int count) {
		// The int is sign-extended to 8 bytes, so -1 is stored as eight FF bytes.
		setLong(count, Const.MSG_HEAD_ROWNUM);
    }

    public final void setUserName(String name) {
        // The name starts at 39 and the password at 168, so the name plus its terminator gets 129
        // bytes. The password also gets 129 bytes before the login flag at 297.
        setNTS(name,Const.MSG_HEAD_SIZE + Const.MSG_LOGIN_USERNANE);
    }
    public final void setPasswd(String passwd) {
        setNTS(passwd,Const.MSG_HEAD_SIZE + Const.MSG_LOGIN_PSWD);
    }
    public final void setLoginFlag(int flag) {
        setInt(flag,Const.MSG_HEAD_SIZE + Const.MSG_LOGIN_FLAG);
    }

    public final void setExecDirect(boolean b) {
        // Byte 26 is also the low byte of the int read by getOffsetOfPrintMsg. Both views share
        // that storage.
        setByte((b?1:0),Const.MSG_HEAD_EXEC);
    }

    public final int getOffsetOfPrintMsg() {
        return getInt(26);
    }

    public final byte[] getCurPos()
    {
        // Returns a copy of bytes 30..37. These are the same bytes setCurPos writes, and the first
        // four are the int read by getFetchedRow.
        return getBytes(Const.MSG_HEAD_CURPOS,8);
    }

    public final int getFetchedRow() {
        return getInt(30);
    }

    public final int getResultSetOffSet() {
        // The short is sign-extended into the int, so 0xFFFF reads as -1.
        return getShort(34);
    }

    public final short getFetchOver() {
        return getShort(36);
    }

    public final void setCurPos(long pos) {
        setLong(pos,Const.MSG_HEAD_CURPOS);
    }


    public final void setCRC(byte crc) {
        setByte(crc,Const.MSG_HEAD_CRC);
    }
    public final void setMsgBodyLen(int len) {
        setInt(len,Const.MSG_HEAD_SIZE);
    }
    public final int getMsgBodyLen() {
        return getInt(Const.MSG_HEAD_SIZE);
    }
    //-------------------------------------Meta Data Msgs---------------
    public final String getDBName() {
		// The body at 39 starts with a 4-byte length followed by that many bytes. The int at 39 is
		// the same one getMsgBodyLen reads.
		int offset = Const.MSG_HEAD_SIZE;
		int catalogLen = this.getInt(offset);
		return new String(getBytes(offset+4,catalogLen));
	}
    public final String getDBVersion() {
        // Skips four length-prefixed fields (catalog, schema, table, column) and decodes the
        // fifth. With lengths 3,0,0,0 the fifth length is at 58 and its text starts at 62.
        int offset = Const.MSG_HEAD_SIZE;
		int catalogLen = this.getInt(offset);
		offset += 4+catalogLen;
		int schemaLen = this.getInt(offset);
		offset += 4+schemaLen;
		int tableLen = this.getInt(offset);
		offset += 4 + tableLen;
		int columnLen = this.getInt(offset);
		offset += 4 + columnLen;
		int len = this.getInt(offset);
		return new String(getBytes(offset+4,len));
	}
	public final int getSQLCODE() {
		return getInt(Const.MSG_HEAD_SQLCODE);
	}
    public final byte getCRC()
    {
    		return getByte(Const.MSG_HEAD_CRC);
    }
    public final byte calculateCRC()
    {
    		// XOR of bytes 0..37. The CRC byte at 38 is left out, so the stored value never feeds
    		// into its own check.
    		byte crc = buffer[0];
    		final byte times = Const.MSG_HEAD_CRC;
    		byte single = buffer[1];
    		for(byte i=1; i<times; i++)
    		{
    			single = buffer[i];
    			crc = (byte)(crc^single);
    		}
    		return crc;
    }
    public final boolean checkCRC()
    {
    		byte recv = getCRC();
    		byte calc = calculateCRC();
    		return recv==calc;
    }

    public final String getErrorMsg() {
		int len = this.getMsgBodyLen();
		final int offset = Const.MSG_HEAD_SIZE;

        // get catalog length, and move offset.
        int catalogLen = getInt(offset);

        // get schema length, and move offset.
        int schemaLen = getInt(offset + 4 + catalogLen);

        // get table length, and move offset.
        int tableLen = getInt(offset + 4 + catalogLen + 4 + schemaLen);

        // get column length, and move offset.
        int columnLen = getInt(
            offset + 4 + catalogLen + 4 + schemaLen + 4 + tableLen);

        // get error msg len.
        int errorLen = getInt(offset + 4 + catalogLen + 4 + schemaLen + 4 + tableLen + 4 + columnLen);

		String errorMsg = new String(getBytes(offset + 4 + catalogLen + 4 + schemaLen + 4 + tableLen + 4 + columnLen + 4, errorLen));
        // Caps the text at the body length, the field length and 512, whichever is smallest.
        // Errors of 600 bytes in a 1000-byte body yield 512.
        int truncLen = Math.min(Math.min(len, errorLen), 512);
        // multi-byte text decodes to fewer chars than bytes
        truncLen = Math.min(truncLen, errorMsg.length());
        return errorMsg.substring(0, truncLen);
	}

    public boolean getUnname(int offset)
	{
		// The descriptor at offset uses these fields: type int at 0, prec 4, scale 8, nullable int
		// 12, unname int 18, param type short 22. Then come the name, type-name, table, schema and
		// catalog lengths as shorts at 24..32, and fix size int at 34.
		if(this.getInt(offset + Const.MSG_DES_ITEM_UNNAMED)!=0)
			return true;
		else
			return false;
	}

	public short getParamType(int offset)
	{
		return getShort(offset + Const.MSG_DES_ITEM_IO_TYPE);
    }

    public boolean getNullable(int offset)
    {
		return (getInt(offset+Const.MSG_DES_ITEM_NULLABLE)!=0);
	}
	//  dm_bindInfo.precision
	public int getFixSize(int offset) {
		return getInt(offset + 34);
	}

	public short getNameLen(int offset) {
		return getShort(offset + Const.MSG_DES_ITEM_NAME_LEN);
	}

	public short getTypeNameLen(int offset) {
		return getShort(offset + Const.MSG_DES_ITEM_TYPE_NAME_LEN);
	}

	public short getTableLen(int offset) {
		return getShort(offset + Const.MSG_DES_ITEM_TABLE_NAME_LEN);
	}

	public short getSchemaLen(int offset) {
		return getShort(offset + Const.MSG_DES_ITEM_SCHEMA_NAME_LEN);
	}

	public short getCatalogLen(int offset) {
		return getShort(offset + Const.MSG_DES_ITEM_CATALOG_NAME_LEN);
	}
	public int getdType(int offset) {
		return this.getInt(offset + Const.MSG_DSE_ITEM_TYPE_DTYPE);
	}

	public int getPrec(int offset) {
		return getInt(offset+Const.MSG_DSE_ITEM_TYPE_PREC);
	}

	public int getScale(int offset)
	{
		return getInt(offset+Const.MSG_DSE_ITEM_TYPE_SCALE);
	}

	public byte[] getName(int offset,int nameLen)
	{
		// Here offset is where the name bytes begin, not the descriptor start. The result is a
		// copy.
		return this.getBytes(offset,nameLen);
	}

	public byte[] getTypeName(int offset,int typeNameLen)
	{
		return getBytes(offset,typeNameLen);
	}

	public byte[] getTableName(int offset,int tableLen)
	{
		return getBytes(offset,tableLen);
	}

	public byte[] getSchemaName(int offset,int schemaLen) {
		return getBytes(offset,schemaLen);
	}

	public byte[] getCatalogName(int offset,int catalogLen)
	{
		return getBytes(offset,catalogLen);
	}

	public void setParamType(int type,int offset)
	{
		// Each of these setParam* setters writes a 4-byte little-endian int at the caller's
		// absolute offset.
		setInt(type, offset);
	}

	public void setParamPrec(int prec, int offset)
	{
		setInt(prec, offset);
	}

	public void setParamLength(int len, int offset)
	{
		setInt(len, offset);
	}

	public void setParamDataLength(int len, int offset)
	{
		setInt(len, offset);
	}

	public void setParamData(int offset,byte[] data)
	{
		setBytes(data, 0, offset,data.length);
	}

	public void setParamNum(int num)
	{
		// Same bytes that getParamCount reads.
		setShort(num, Const.MSG_HEAD_PARANUM);
	}
    //---------------------------++++++++++++++++++++++++++++++++++++++++++++++++++---
    // end
    //---------------------------++++++++++++++++++++++++++++++++++++++++++++++++++---
}
