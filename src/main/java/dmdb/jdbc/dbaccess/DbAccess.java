/*
 * Holds one TCP connection to the server and moves message packets over it. readPacket reads a
 * fixed-size block, takes the total length from a little-endian field in it and reads any
 * remainder, while send writes and flushes a message's bytes. Both streams are buffered, and close
 * releases them and the socket, after which the object can no longer read or send.
 */
package dmdb.jdbc.dbaccess;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class DbAccess {
	
    private OutputStream out = null;  //用于网络传输数据
    private InputStream  in = null;

    private Socket socket = null;
    /**
     * Reused by every readPacket call for the fixed-size first block of each packet.
     */
    private byte[] buffer = new byte[Const.DM_FIX_MSG_LEN];

    /**
     * 创建一个DbAccess,并通过host和port建立网络连接
     */
    public DbAccess(String host, String port) throws IOException {
		// A null port falls back to the default; a non-numeric one makes parseInt throw
		// NumberFormatException.
		int netPort = Const.DEFAULTPORT;
		if (port != null) {
			netPort = Integer.parseInt(port);
		}

		socket = new Socket(host, netPort);
		// Disables Nagle's algorithm so small request packets go out without delay.
		socket.setTcpNoDelay(true);

		in = new BufferedInputStream(socket.getInputStream(), Const.NET_PACKET_SIZE);
		out = new BufferedOutputStream(socket.getOutputStream(), Const.NET_PACKET_SIZE);
    }
		
    /**
     * 关闭网络连接
     */
    public final void close() {
        // Each resource is closed in its own try, so a failure on one still closes the rest. The
        // fields are nulled either way, which makes a second close do nothing.
        try {
            if (in != null) {
                in.close();
                in = null;
            }
        } catch(Exception e) {
            in = null;
        }

        try {
            if (out != null) {
                out.close();
                out = null;
            }
        } catch(Exception e) {
            out = null;
        }

        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch(Exception e) {
            socket = null;
        }
	buffer = null;
    }

    protected void finalize() {
        close();
    }

    /**
     * 从网络连接中获得(stream) 数据, 并用这个数据创建一个DmMsg对象返回
     */
	public final DmMsg readPacket() throws IOException  {	
		// Blocks until the whole fixed block arrives, even when the packet is shorter.
		readFully(in, buffer, 0, buffer.length);		
		int realLen = readLittleEndianInt(buffer, Const.MSG_HEAD_LEN);
		// The field holds the length after the header, so adding the header size gives the total
		// packet size.
		realLen += Const.MSG_HEAD_SIZE;
		if (realLen > Const.DM_FIX_MSG_LEN) {
			ByteArrayOutputStream bigBuffer = new ByteArrayOutputStream(8192);
			bigBuffer.write(buffer, 0, buffer.length);
			byte[] chunk = new byte[8192];
			// A remainder of 20000 bytes is read in pieces of at most 8192, 8192 and 3616, or in
			// more pieces if read returns short.
			int remaining = realLen - Const.DM_FIX_MSG_LEN;
			while (remaining > 0) {
				int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
				if (count < 0)
					throw new EOFException();
				bigBuffer.write(chunk, 0, count);
				remaining -= count;
			}
			return new DmMsg(bigBuffer.toByteArray());
		}
		// A small packet wraps the reused buffer array itself.
		return new DmMsg(buffer);
		
	}

    /**
     * 实现基于从流中读取字节的readFully方法
     *
     */
    private final int readFully(InputStream in, byte[] b, int off, int len)
            throws IOException {
        if (len < 0)
            throw new IndexOutOfBoundsException();

        int n = 0;
        while (n < len) {
            // read may return fewer bytes than asked, so the loop continues until len bytes arrive
            // or the stream ends.
            int count = in.read(b, off + n, len - n);

            if (count < 0)
                throw new EOFException();
            n += count;
        }
        return n;
    }
	
	private final int readLittleEndianInt(byte[] b, int off) {
		int len=4;
		long result=0;
		int offset=off+len;
		while(len>0){
			offset--;
			// Walks from the fourth byte down to the first, so bytes 10 00 00 00 give 16. The int
			// cast keeps the low 32 bits, so a top byte of 0x80 or more gives a negative result.
			result=(result<<8)+(0xFF & b[offset]);						
			len--;								
		}		
		
        return (int)(result & 0xFFFFFFFF);		
	}

    /**
     * 发送一个DmMsg对象
     */
    public final void send(DmMsg msg) throws IOException {		
		int length = msg.getBufLength();
		byte[] data = msg.getByteBuffer();		
		out.write(data, 0, length);		
		// Without the flush, the buffered stream could hold the request while the caller waits for
		// a reply.
		out.flush();
    }

}
