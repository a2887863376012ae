/*
 * Reads a DmdbDatum's large-object data as a stream, fetching it chunk by chunk with
 * getBytesAsPossible instead of loading it whole. lob_offset holds the 1-based position of the
 * next byte to fetch, while pos and count, inherited from DmdbBufferedStream, track the current
 * chunk; needBytes refills it when pos reaches count. mark and reset record and restore a position
 * in the object itself, so a reset fetches data again instead of rewinding the buffer.
 */
package dmdb.jdbc.driver;

import java.io.IOException;
import java.sql.SQLException;

//分段读取大对象数据的输入流。
public class DmdbBlobInputStream extends DmdbBufferedStream {

	//连接到BLOB的属性之上
    DmdbDatum blob;
    //每次调用过程中分页读取时的循环变量
    long lob_offset;
    //对于本Blob level的标记点
    long markedByte;
    //记录是否到末尾,到末尾了,应该直接返回。
    boolean endOfStream = false;

    /**
     * 使用默认的缓冲区大小创建一个从DmdbDatum进行读取的输入流,从第一个字节开始读取.
     * @param blob 输入流连接的DmdbDatum,可以是BLOB和CLOB的连接对象,即
     * DmdbPreparedStatement类或者DmdbResultFacer类中创建的DmdbDatum
     * 对象.
     * @throws SQLException
     */
    public DmdbBlobInputStream(DmdbDatum blob) throws SQLException {
        this(blob,DmdbType.CHUNK_SIZE,1);
    }
    /**
     * 使用指定的缓冲区大小创建一个从DmdbDatum进行读取的输入流,从第一个字节开始读取.
     * @param blob 输入流连接的DmdbDatum,可以是BLOB和CLOB的连接对象,即
     * DmdbPreparedStatement类或者DmdbResultFacer类中创建的DmdbDatum
     * 对象.
     * @param bufferSize 输入流的内部缓冲区大小,输入流以该缓冲区的大小为单位从底层的数据库中读取数据.
     * @throws SQLException
     */
    public DmdbBlobInputStream(DmdbDatum blob,int bufferSize) throws SQLException {
        this(blob,bufferSize,1);
    }
    /**
     * 提供了本构造方法以方便在从数据库中获得需要读取流的位置进行定位.比如在预处理
     * SQL中,通过为每个参数指定一个流作为输入,有时要求各个流的偏移量在参数之中是
     * 有所区别的.因此要提供这样的位置信息来进行区别.
     * <br>
     * 如果偏移量非法,比如lobOffset小于1(如果作为参考的话,对 java.sql.Blob以及
     * Clob中的position(long start)方法来说也是如此).或者其他参数非法的情况下,
     * 将会抛出异常.
     * @param blob 作为输入源的DmdbDatum对象,可以是BLOB和CLOB的连接对象,即
     * DmdbPreparedStatement类或者DmdbResultFacer类中创建的DmdbDatum
     * 对象.需要确保对象的连接本流的时候以及读取数据期间的连接是有效的.
     * @param bufferSize 输入流的内部缓冲区大小,输入流以该缓冲区的大小为单位从底层的数据库中读取数据.
     * @param lobOffset 位置偏移量,用于定位本输入流从大对象的数据的哪一个位置开始进行
     * 读取,该偏移量的意义从1开始.
     * @throws IllegalArgumentException 如果blob为null,缓冲区大小小于
     * 等于0或者偏移量小于1的情况下将抛出该异常.<br>
     * 如果从数据库取数据的时候出现异常,该构造方法将抛出SQLException.
     */
    public DmdbBlobInputStream(DmdbDatum blob,int bufferSize,long lobOffset) throws SQLException {
        // The base buffer is set up before the arguments are checked because the super call must
        // come first; a bad argument still throws before any data is fetched.
        super(bufferSize);
        if( null==blob || bufferSize<=0 || lobOffset<1 ) {
            throw new IllegalArgumentException("Illegal Arguments");
        }
        this.blob=blob;
        markedByte=-1;
        this.lob_offset=lobOffset;
        try{
            // The first chunk is fetched right away, so a failing read shows up at construction,
            // with the IOException rewrapped as SQLException.
            this.needBytes();
        }catch(IOException ioex){
            throw new SQLException(ioex.getMessage());
        }
    }


    /**
     * 判断是否需要从底层数据库中获得数据来填充缓冲区;因为在拆分读取的
     * 方式中,本输入流并没有将数据库中的数据全部List到内存中,而是保留
     * 有对大数据的读取的指针.因此本输入流的needBytes方法在实际使用
     * BufferedInputStream内置功能的基础上,提供了对底层数据库的拆分读
     * 取的方案.
     * <br/>
     * 在流的最终位置,以及最后一次读取的数据为小于缓冲区的大小的情况下,本方法
     * 不再作重新分配缓冲区以及读取数据的动作.在其他情况下,本方法总是重新分配
     * <br/>
     * 缓冲区,以及往缓冲区中读取缓冲区大小的数据(如果存在的话).
     *
     * @return 依赖于基类DmdbBufferedStream中对本方法的描述
     */
    public boolean needBytes() throws IOException {
        // Returns true if unread bytes remain in buf after this call, and refills buf only when
        // pos has reached count.
        ensureOpen();
        // 如果已经到了缓冲区的尾部...
        if( pos>=count){
        	//且未到达底层Blob的尾部，则需要从服务器端读取数据。
        	if (!endOfStream) {
        	    try {

        	    	//从BLOB中按照一定的偏移量和缓冲区的大小读取字节数据。
        		    buf = blob.getBytesAsPossible(lob_offset, chunkSize);

        		    //将当前读取到缓冲区的字节数保持到count变量中。
        		    count = buf.length;
	    		    //读取到的字节数少于缓冲区大小，则说明已经到底层连接的数据的结尾了。
	    		    //如果下次再来到这里的话，可以直接返回。
	    		    if(count < chunkSize){
	    		        // A short chunk is the last one; later calls past it return false without
	    		        // asking the server again.
	    		        endOfStream = true;
	    		    }
	    		    // An empty chunk leaves pos and lob_offset as they were and reports the end of
	    		    // the data.
	    		    if(count <=0) {
	    		        return false;
	    		    }
	    		    //重置一下
	    		    pos = 0;

        		    //为重新读取到缓冲区数据之后，更新lob_offset的值。
        		    lob_offset+=count;
        		    // Example: with a chunk size of 4096 and lob_offset 1, bytes 1 to 4096 are
        		    // fetched and lob_offset becomes 4097.
        		    return true;
        	    }
        	    catch (SQLException sqlexception) {
        	        throw new IOException(sqlexception.getMessage());
        	    }
    	    }
        	//已经到末尾了
        	else{
        	    return false;
        	}
    	}

        //缓冲区中还有数据，可以继续读取.
        return true;
    }

    void ensureOpen() throws IOException {
        if(closed) {
        	throw new IOException("Blob已经关闭");
        }
    }

    public boolean markSupported(){
	return true;
    }

    public synchronized void mark(int readAheadLimit){
        if(readAheadLimit<0){
            throw new IllegalArgumentException("Read-ahead limit < 0");
        }
        // Turns the buffer position into a position in the object: with lob_offset 4097, count
        // 4096 and pos 10, the mark is 11, the 1-based position of the next unread byte.
        // readAheadLimit is checked only for its sign.
        this.markedByte=lob_offset-count+pos;
    }

    public synchronized void reset() throws IOException{
	ensureOpen();
	if(this.markedByte<0){
	    throw new IOException("Mark invalid or stream not marked.");
	}
        // Setting pos to count empties the buffer, and clearing endOfStream lets the next
        // needBytes fetch again from the mark.
        this.lob_offset=markedByte;
        this.pos=this.count;
        this.endOfStream=false;
    }

    public long skip(long n) throws IOException {
        ensureOpen();
        long skipped=0;

	    // A skip that fits in the buffer only moves pos.
	    if(count-pos>=n){
	        pos+=n;
	        skipped+=n;
	    }else{
	        skipped+=(count-pos);
		pos=count;
		// n-skipped byte more....
		try{
		    // Otherwise the rest of the buffer is dropped and lob_offset moves past unfetched
		    // bytes, capped by the length the datum reports: with length 100 and lob_offset 51, at
		    // most 50 more bytes are skipped.
		    long remaining=0;
		    //对于BLOB来说，此时需要获得该BLOB的长度，
		    //即其属性对象blob来获得剩余尚未读取到缓冲区的字节数
			remaining=this.blob.length()-lob_offset+1;
			if(remaining>=n-skipped){
		            lob_offset+=n-skipped;
		            skipped+=n-skipped;
		        }else{
			    lob_offset+=remaining;
		            skipped+=remaining;
		        }
		}catch(SQLException sqlexception){throw new IOException(sqlexception.getMessage());}
	    }
        return skipped;
    }
}
