package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.Const;
import dmdb.jdbc.dbaccess.DBError;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/*
 * This class acts as a storage for the rows fetched from the database. This
 * class holds the information of the rows fetched from the database.
 */
public class DmdbResultSetCache {

	private DmdbRow[] rows;
	static final int DEFAULT_BUF_SIZE = 100;
	private int bufferSize;
	private int cachedCount;

	/*
	 * Flag, which tells if this cache has been closed
	 */
	private boolean closed;
	/*
	 * holds the information regarding the starting row of the cache.
	 */
	private int currentRowStart;
	/*
	 * FetchDirection from the Resultset. Either FORWARD or REVERSE or UNKNOWN
	 */
	private int fetchDirection;
	/*
	 * holds the total number of rows of the result set.
	 */
	int totalNumberOfTuples;
	DmdbCSI m_csi;
	DmdbInfo dmInfo;
	DmdbStatement statement;
	DBError dbError;
	byte[] byteBuffer = new byte[0];

	/**
	 * Constructs a new empty DmdbResultSetCache.
	 */
	DmdbResultSetCache(){
	}
	
	/*
	 * This method constructs a new DmdbResultSetCache out of a vector of tuples
	 */
	DmdbResultSetCache(DmdbInfo info, Vector tuples) throws SQLException {

		totalNumberOfTuples = tuples.size();
		rows = new DmdbRow[totalNumberOfTuples];
		for (int i = 0; i < totalNumberOfTuples; ++i)
			rows[i] = (DmdbRow) tuples.get(i);

		dmInfo = info;
		this.statement = null;
		this.dbError = new DBError(false);
		currentRowStart = 1;
		closed = false;
		cachedCount = totalNumberOfTuples;
	}

	/*
	 * Constructs a new DmdbResultSetCache out of the DmdbInfo and bufferSize
	 */
	DmdbResultSetCache(DmdbStatement stmt, DmdbInfo info, int totalNumberOfTuples) throws SQLException {
		if(info.getRowsData().length>0){
			bufferSize = totalNumberOfTuples;
			byteBuffer = info.getRowsData();
		}else{
			bufferSize=Math.min(DEFAULT_BUF_SIZE, totalNumberOfTuples);
		}
		rows = new DmdbRow[bufferSize];
		this.statement = stmt;
		this.dbError = stmt.dbError;
		m_csi = statement.m_csi;
		this.dmInfo = info;
		this.fetchDirection = statement.getFetchDirection();
		this.totalNumberOfTuples = totalNumberOfTuples;
		currentRowStart = 1;
		closed = false;
		cachedCount = 0;
		if(byteBuffer.length>0){
			parseRows();
		}
	}
	
	/*
	 * Decodes the rows delivered together with the result set info. Each
	 * column length is prefixed by a one or two byte marker carrying the
	 * null flag (0x80) and the short-length flag (0x40).
	 */
	private synchronized void parseRows(){
		int offset=0;
		int rowCount = bufferSize;
		Vector tuple = null;
		Vector isNull=null;
		for(int i=0;i<rowCount;i++){
			int tupleLen = 0xffff&readShort(offset+Const.REC3_FLD_LEN);
			int colCount = 0xffff&readShort(offset+Const.REC3_FLD_N_FIELDS);
			tuple = new Vector(colCount);
			byte[] rowId = readBytes(offset+Const.REC3_ROWID, Const.REC3_ROWID_SIZE);
			int afterRowid=offset+Const.REC3_ROWID+Const.REC3_ROWID_SIZE;
			int[] dataLen=new int[colCount];
			int markLen=0;
			isNull = new Vector(colCount);
			for(int j=0;j<colCount;j++){
				byte pos = readByte(afterRowid+markLen);
				isNull.add(new Boolean((pos&0x80)==0x80));
				boolean oneByte=((pos&0x40)==0x40);
				if(oneByte){
					dataLen[j]=0xff&(readByte(afterRowid+markLen)&0x3f);
					markLen=markLen+1;
				}else{
					int tmp = 0xff&(readByte(afterRowid+markLen)&0x3f);
					dataLen[j]=tmp*256 +(0xff&readByte(afterRowid+markLen+1));
					markLen=markLen+2;
				}
			}
			afterRowid=afterRowid+markLen;
			for(int j=0;j<colCount;j++){
				byte[] value = readBytes(afterRowid,dataLen[j]);
				tuple.add(value);
				afterRowid+=dataLen[j];
			}
			rows[cachedCount] = new DmdbRow(rowId,tuple,isNull);
			cachedCount++;
			offset = offset+tupleLen;
		}
	}
	private synchronized boolean fetchMoreRows() throws SQLException{
		int curPos = currentRowStart-1 + cachedCount;
		DmdbResultFromFetch results = m_csi.fetch(statement.handle,curPos,bufferSize-cachedCount,dmInfo);
		Vector nTuples = results.getTuples();
		int len = nTuples.size();
		for (int j = 0; j < len; ++j) {
			if(cachedCount>=bufferSize)
				return false;
			if(cachedCount+currentRowStart-1>=totalNumberOfTuples)
				return false;
			
			Vector isNull = new Vector(dmInfo.getColumnCount());
			for(int k=0;k<dmInfo.getColumnCount();k++){
				isNull.add(new Boolean(results.getIsNull(j, k)));
			}
	
			
			rows[cachedCount] = new DmdbRow(results.getRowId(j),(Vector) nTuples.get(j),isNull);
			cachedCount++;
			if(results.getIsAll())
				return false;
		}
		return true;
	}
	/**
	 * This method returns the Row from the resultSet while taking the advantage
	 * of the cache. If the row is not cached, it is fetched from the server
	 * together with the neighboring rows.
	 * 
	 * @param rowNumber
	 * @return DmdbRow
	 * @throws SQLException
	 */
	public synchronized DmdbRow getiRow(int rowNumber) throws SQLException {
		if (rowNumber <= 0 || rowNumber > totalNumberOfTuples) {
			dbError.throwSqlException(6020);
		}

		/*
		 * to take care about cases, if the row is not in the cache range. then
		 * we should make a request to send some more rows from the server.
		 */
		if (rowNumber < currentRowStart
				|| rowNumber > currentRowStart + cachedCount - 1) {
			/*
			 * If the fetch_direction is forward then the cache starts at the
			 * requested row.
			 */
			if (fetchDirection == ResultSet.FETCH_FORWARD)
				currentRowStart = rowNumber;
			/*
			 * But for other fetch_directions, currentRowStart should be changed
			 * appropriately.
			 */
			if (fetchDirection == ResultSet.FETCH_REVERSE) {
				if (rowNumber - bufferSize + 1 < 1)
					currentRowStart = 1;
				else
					currentRowStart = rowNumber - bufferSize + 1;
			}
			if (fetchDirection == ResultSet.FETCH_UNKNOWN) {
				if (rowNumber - bufferSize / 2 + 1 < 1)
					currentRowStart = 1;
				else
					currentRowStart = rowNumber - bufferSize / 2 + 1;
			}

			Vector nTuples = new Vector();
			boolean reachMaxRow=false;
			boolean isAll=false;
			int curPos = currentRowStart - 1; // Array begins at 0, but the rows
												// start from 1
			int rows_to_get = Math.min(bufferSize, totalNumberOfTuples);
			Vector isNull = null;
			int i=0;
			int len=0;
			while (i < bufferSize && !reachMaxRow) {
				DmdbResultFromFetch results = m_csi.fetch(statement.handle, curPos, rows_to_get,dmInfo);
				nTuples = results.getTuples();
				isAll=results.getIsAll();
				len = nTuples.size();
				for (int j = 0; j < len && i<bufferSize;i++, j++) {
					if(i+currentRowStart-1<totalNumberOfTuples){
						int colCount = dmInfo.getColumnCount();
						isNull = new Vector(colCount);
						for(int k=0;k<colCount;k++){
							isNull.add(new Boolean(results.getIsNull(j, k)));
						}

						
						rows[i] = new DmdbRow(results.getRowId(j),(Vector) nTuples.get(j),isNull);
					}
					else{
						reachMaxRow=true;
						break;
					}
				}
				if(isAll)
					break;
				curPos += len;
				rows_to_get-=len;
			}
			cachedCount = i;
		}
		/*
		 * Row number should be adjusted accordingly
		 */
		return rows[(rowNumber - currentRowStart)];

	}
	
	synchronized void refreshBuffer() throws SQLException{
		int i=0;
		boolean reachMaxRow=false;
		boolean isAll = false;
		int curPos = currentRowStart - 1; // Array begins at 0, but the rows
		// start from 1
		int rows_to_get = Math.min(bufferSize, totalNumberOfTuples);
		Vector nTuples = null;
		Vector isNull = null;

		i=0;
		while (i < bufferSize && !reachMaxRow) {
			DmdbResultFromFetch results = m_csi.fetch(statement.handle, curPos, rows_to_get,dmInfo);
			nTuples = results.getTuples();
			isAll=results.getIsAll();
			int len = nTuples.size();
			if(len==0)
				break;
			for (int j = 0; j < len && i<bufferSize; j++) {
				if(i+currentRowStart-1<totalNumberOfTuples){
					int colCount = dmInfo.getColumnCount();
					isNull = new Vector(colCount);
					for(int k=0;k<colCount;k++){
						isNull.add(new Boolean(results.getIsNull(j, k)));
					}
					
					rows[i++] = new DmdbRow(results.getRowId(j),(Vector) nTuples.get(j),isNull);
				}
				else{
					reachMaxRow=true;
					break;
				}
			}
			if(isAll)
				break;
			curPos += len;
			rows_to_get-=len;
		}
		cachedCount = i;
	}

	/**
	 * This method closes this ResultSetCache. Once this is called, then the
	 * object should not be tried with
	 * 
	 * @throws SQLException
	 */
	synchronized void close() throws SQLException {
		if (closed)
			return;
		rows = null;
		m_csi = null;
		dmInfo = null;
		dbError = null;
		closed = true;
		byteBuffer=null;
	}
	
	private final byte readByte(int offset){
		return (byte)(readLong(1,offset)&0xff);	
	}
	
	private final byte[] readBytes(int offset, int len){
		byte[] buf=new byte[len];
		System.arraycopy(byteBuffer, offset, buf, 0, len);
		return buf;
	}
	
	/*
	 * Reads a little-endian value of the given size in bytes.
	 */
	private final long readLong(int size, int offset){
		long n=0;
		int p=offset+size;
		long b;
		for(int i=0;i<size;++i){
			b=(0xff&byteBuffer[--p]);
			n=b|n<<8;
		}
		return n;
	}
	private final short readShort(int offset){
		return (short)(readLong(2, offset)&0xffff);	
	}

}
