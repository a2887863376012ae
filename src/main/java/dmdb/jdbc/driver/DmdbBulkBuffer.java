/*
 * A growable byte array with a write position, used to assemble an outgoing message.
 * writeBytesNoNull(byte[]) appends at position and advances it, and calls ensureCapacity first to
 * grow the array when needed. bufLength mirrors the array length and is updated after each growth.
 * setByteBuffer swaps the array without touching bufLength or position. getBytes copies out a
 * range, such as the filled prefix of the buffer.
 */
package dmdb.jdbc.driver;

import java.sql.SQLException;

class DmdbBulkBuffer {
    private byte[] buffer;
    private int bufLength=0;
    private int position=0;

    DmdbBulkBuffer(byte[] buf) {
	buffer=buf;
	setBufLength(buf.length);
    }

    DmdbBulkBuffer(int n) {
	buffer=new byte[n];
	setBufLength(buffer.length);
    }

    public final void setByteBuffer(byte[] byteBuffer) {
	buffer=byteBuffer;
    }

    public final byte [] getByteBuffer() {
	return buffer;
    }

    public final void setPosition(int pos) {
	position=pos;
    }

    public final int getPosition() {
	return position;
    }

    final byte[] getBytes(int off, int len) {
	byte[] b=new byte[len];
	System.arraycopy(buffer, off, b, 0, len);
	return b;
    }

    /**
     * Grows only when position + numberOfBytes exceeds bufLength; existing bytes are copied and
     * position is unchanged. Example: an 8192-byte buffer needing 4000 more first tries 10240,
     * which is below 12192, so it takes 8192 + 5000 = 13192.
     */
    final void ensureCapacity(int numberOfBytes) throws SQLException{
	if(position + numberOfBytes > getBufLength()) {
	    int newLen = (int)(buffer.length * 1.25);
	    if(newLen < buffer.length + numberOfBytes)
		newLen = buffer.length + (int)(numberOfBytes * 1.25);
	    // Falls back to the exact need when the sum above comes out smaller than the current
	    // length.
	    if(newLen < buffer.length)
		newLen = buffer.length + numberOfBytes;
	    byte[] newbuf = new byte[newLen];
	    System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
	    buffer = newbuf;
	    setBufLength(buffer.length);
	}
    }

    final void writeBytesNoNull(byte[] b) throws SQLException
    {
	int length = b.length;
	ensureCapacity(length);
	System.arraycopy(b, 0, buffer, position, length);
	position += length;
    }

    /**
     * Copies length bytes from the front of b to offset start without moving position, to patch a
     * field already written; capacity is checked against position, not start.
     */
    final void writeBytesNoNull(byte[] b, int start, int length) throws SQLException
    {
	ensureCapacity(length);
	System.arraycopy(b, 0, buffer, start, length);
    }
    
    void setBufLength(int len){
    	bufLength=len;
    }
    
    int getBufLength(){
    	return bufLength;
    }
}
