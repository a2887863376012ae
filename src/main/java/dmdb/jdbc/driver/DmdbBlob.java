/*
 * Represents one BLOB column value in one of two modes, chosen from the first byte of the column
 * data: either the bytes are held in memory in metaData, or only a locator is kept and reads,
 * writes and truncation go to the server through stmt.m_csi. In-memory values are changed by
 * running an UPDATE on the source row, which is found by rowId and the column's table and name.
 * The local copy is replaced only after that update succeeds. lobLen bounds the range checks on
 * positions, and all positions are 1-based.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.util.Comparison;
import dmdb.jdbc.util.Convertion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 该类实现了java.sql.Blob接口，为DmdbStatement和DmdbPreparedStatement提供
 * 对BLOB类型的字段的支持，对于大量数据的Blob字段，底层使用的是分页的方式进行存储的。
 *
 */
public class DmdbBlob extends DmdbDatum implements Blob {
  //该Blob指定的数据装载到内存中之后的字节数目
  //调用length()方法时更新该值。
  int ByteLength = -1;

  /** Create a new DmdbBlob from data buffer.
   * 创建DmdbBlob。
   * @param stmt The statement
   * @param bytes - the first byte is the storage flag, followed by a 4 byte
   * length and then the actual data or the data pointer
   * @throws SQLException
   */
  public DmdbBlob(DmdbStatement stmt, byte[] bytes) throws SQLException {
    // Delegates with no row id or column info, so an in-memory value built this way can't be
    // written back: setBytes, and truncate below the current length, end in the
    // unsupported-feature error.
    this(stmt, bytes, null, null);
  }

  /**
   * 创建DmdbBlob，所有数据根据情况全部或部分装入到内存。对于分页存储的字段，
   * 数据保持在服务器端，客户端根据需要获取指定的数据。对于数据量少的Blob字段，
   * 数据按照全部从服务器写到客户端的方式进行。
   * @param stmt 创建的DmdbBlob的语句对象，对于DmdbBlob类创建的连接进行
   * 获取数据的操作时的连接就是通过该语句创建的。如果为null，则将不能执行与
   * 服务器连接的动作。
   * @param bytes - 该字节数组表明了BLOB字段指向的实际数据指针，或者另一种状况，
   * 存储了实际的数据。
   * @param rowId 创建Dmdb实例的数据列的所在的行的rowId，主要用来定位修改数据。可以为null。
   * @param columnInfo 该Blob在表中的数据列的信息。任一列为null，则不能访问原数据。可以为null。
   * @throws SQLException The exception
   */
  public DmdbBlob(DmdbStatement stmt, byte[] bytes, byte[] rowId,
                  DmdbColumn columnInfo) throws SQLException {
	//第一个字节指定了该Blob的数据是全部存储在该字节数组中还是以页方式
	//存储在服务器端。
    isRealData = isRealData(bytes);
    //长度为4的数组，用来保存Blob数据的长度
    byte[] len = new byte[4];
    // Bytes 1 to 4 hold the data length, and in-memory data follows from byte 5.
    System.arraycopy(bytes, 1, len, 0, 4);
    lobLen = Convertion.fourByteToInt(len);
    this.stmt = stmt;
    this.rowId = rowId;
    this.columnInfo = columnInfo;
    //如果为整型Blob值，则直接保存Blob值，否则处理字节数组以解析出指针信息。
    if (isRealData) {
      // metaData is sized by the stored length, not by bytes.length; a stored length of 0 gives an
      // empty array.
      metaData = new byte[lobLen];
      System.arraycopy(bytes, 5, metaData, 0, lobLen);
    }
    else {
      // For paged storage only the locator is parsed out and metaData is left unset, so every data
      // access in this mode goes to the server.
      locator = Convertion.getMetaDataPointer(bytes);
    }
  }

  public long length() throws SQLException {
	//对于整型的Blob，该Blob的长度为Blob值的字节长度。
    if (isRealData) {
      if (metaData == null) {
        ByteLength = 0;
        return ByteLength;
      }
      ByteLength = metaData.length;
      return ByteLength;
    }
    //对于页型的Blob，数组存储的实际服务器端Blob的指针，存储在下面的
    //特殊的格式当中，需要进行解析转化。
    byte[] tmpLocator = Convertion.setRowid(locator);
    // For paged storage the server is asked each call. The answer is cached in ByteLength;
    // lobLen follows only the writes made through this object.
    ByteLength = stmt.m_csi.text_get_len(tmpLocator, false);
    return ByteLength;
  }

  /**
   * The end of the range is checked before pos, so a call with pos 0 and a length that is too long
   * reports 6056, not 6057. Example: with lobLen 10, pos 8 and length 3, 8+3-1 = 10 is allowed;
   * length 4 gives 11 and is rejected.
   */
  public byte[] getBytes(long pos, int length) throws SQLException {
    //超出Blob的范围
    if (pos + length - 1 > lobLen) {
      DBError.throwSqlException(6056);
    }
    //注意，字节从1开始计数。
    if (pos < 1) {
      DBError.throwSqlException(6057);
    }
    byte[] retBytes = null;
    // A zero length still falls through to the branches below, which replace this result.
    if (length == 0) {
      retBytes = new byte[0];
    }
    //对于整型Blob字段，则所有的数据都保存在metaData中。
    if (isRealData) {
      retBytes = new byte[length];
      // pos is 1-based, so pos 1 copies from metaData index 0.
      System.arraycopy(metaData, (int) (pos - 1), retBytes, 0, length);
    }
    //对于页型Blob字段，则从服务器端读取指定的数据。
    else {
      // The paged read passes the 1-based position to the server call unchanged.
      retBytes = stmt.m_csi.getBlobData(stmt.handle, true, locator,
                                        (int) pos, length);
    }
    return retBytes;
  }

  /**
   * 获取该Blob的二进制输入流，对于整型Blob字段，直接使用底层的二进制数据新建一个ByteArrayInputStream。
   * 对于大对象Blob字段，则需要根据读取的位置，分页读取底层的二进制数据。
   * 本Blob的二进制输入流是DmdbBlobInputStream。
   */
  public InputStream getBinaryStream() throws SQLException {
    // The in-memory stream reads from metaData itself; for paged data a DmdbBlobInputStream
    // fetches chunks of getBufferSize() bytes, starting at position 1.
    if (isRealData) {
      return new ByteArrayInputStream(metaData);
    }
    //如果不存在底层的二进制数据，则需要从第一个字节处按照一定的缓冲区的大小进行读取。
    return new DmdbBlobInputStream(this, getBufferSize(), 1);
  }

  /**
   * Returns the 1-based position of the first match at or after start, or -1. Example: with data
   * abcde, pattern cd and start 2, the slice from index 1 is bcde, j = 1, and the result is 1 + 0
   * + 2 = 3.
   */
  public long position(byte[] pattern, long start) throws SQLException {
    //注意，字节从1开始计数。
    if (start < 1) {
      DBError.throwSqlException(6057);
    }
    //需要查询串大于整个Blob长度，则返回-1
    if (pattern.length > lobLen || start + pattern.length - 1 > lobLen) {
      return -1;
    }
    //该变量主要在页型Blob的情况下，由于数据需要分段读取，begin记录下一段相对start的偏移。
    long begin = 0;
    boolean endOfStream = false;
    int j = 0;
    int count = 0;
    // Example for paged data: with a buffer of 4096 and a 10-byte pattern, begin grows by 4087 on
    // each pass, so each chunk rereads the last 9 bytes of the one before; Math.max keeps begin
    // moving when a chunk is shorter than the pattern.
    do {
      //对于全部驻留在内存中的数据来说，则不需要新建缓冲区等信息，只需要检测查询串是否
      //存在该数据中即可。
      if (isRealData) {
        // The in-memory search covers the whole tail at once, so the loop ends after one pass
        // whether or not it finds a match.
        j = Comparison.getIndexOfByteArray(pattern, Arrays.copyOfRange(metaData, (int) start - 1, lobLen)); //若找到则返回开始位置（以0开始编号），否则返回-1
        //查到结果，不需要去下去查找直接返回即可。
        if (j != -1) {
          break;
        }
        //没有结果可供查找，直接设置流末尾标识，不用往下去访问再访问一次数据库了。
        endOfStream = true;
      }
      //页型Blob字段的处理方式
      else {
        //分页读取数据，从第begin + start个字节开始。
        byte[] bs = this.getBytesAsPossible(begin + start, getBufferSize());
        //count为当前已经读取的字节数目。
        count = bs.length;
        //没有读取到缓冲区指定的数目的数据，说明到末尾了。
        if (count < getBufferSize()) {
          // A short chunk marks the last pass, but it is still searched below before the loop
          // stops.
          endOfStream = true;
        }
        j = Comparison.getIndexOfByteArray(pattern, bs); //若找到则返回开始位置（以0开始编号），否则返回-1
        //查到结果，不需要去下去查找直接返回即可。
        if (j != -1) {
          break;
        }
        //到这里，说明没有找到且，可能还没有到Blob的末尾，则需要继续按照缓冲区的大小往下面搜索。
        //The next chunk overlaps this one by pattern.length - 1 bytes, so a match across the border is found.
        begin += Math.max(1, count - pattern.length + 1);
      }
    }
    //未到末尾，则可以继续搜索；反之，则说明已经在末尾未找到，直接返回。
    while (!endOfStream);
    //没有找到，直接返回。
    if (j == -1) {
      return -1;
    }
    //找到了，返回起始位置（j counts from position begin + start）。
    return j + begin + start;
  }

  public long position(Blob pattern, long start) throws SQLException {
    //未指定查询串，直接返回，不进行查找
    if (pattern == null) {
      return -1;
    }
    if (start < 1) {
      DBError.throwSqlException(6057);
    }
    // The pattern's bytes are then fetched whole from position 1 and searched by the byte-array
    // overload, which repeats the start and range checks.
    int length = (int) pattern.length();
    //需要查询串大于整个Blob长度，则返回-1
    if (length > lobLen || start + length - 1 > lobLen) {
      return -1;
    }
    byte[] bytes = pattern.getBytes(1, (int) pattern.length());
    return position(bytes, start);
  }

  /**
   * 对于整型Blob字段，通过更新原数据行写回修改后的数据；对于页型Blob字段，
   * 直接在服务器端修改数据。
   *
   */
  public int setBytes(long pos, byte[] bytes) throws SQLException {
    // pos may be at most lobLen, so a write can extend the value past its end but can't start
    // beyond it; position lobLen + 1 is rejected.
    if (pos < 1 || pos > lobLen) {
      DBError.throwSqlException(6057);
    }
    int writedLength = 0;
    //整型blob
    if (isRealData) {
      //不能修改原数据
      if (rowId == null || columnInfo == null) {
        DBError.throwUnsupportedFeatureSqlException();
        return 0;
      }
      //需要复制的数据长度
      int newLobLen = lobLen;
      //超过了原数据的部分，需要调整该数据到新的长度
      if ( (int) pos - 1 + bytes.length > lobLen) {
        // Example: with lobLen 5, pos 4 and 3 new bytes, 4-1+3 = 6 > 5, so the new array has 6
        // bytes; the old 5 are copied, then the new bytes overwrite indices 3 to 5.
        newLobLen = (int) pos - 1 + bytes.length;
      }
      //新建数组，将原数据以及需要存储的数据都存储到该数组中，并最终写回到原数据项。
      byte[] newbs = new byte[newLobLen];
      System.arraycopy(metaData, 0, newbs, 0, lobLen);
      System.arraycopy(bytes, 0, newbs, (int) pos - 1, bytes.length);
      //创建连接稍后执行Update操作
      //没有建立起连接或连接已关闭，则创建更新操作无效。
      if (stmt == null || stmt.getConnection() == null ||
          stmt.getConnection().isClosed()) {
        DBError.throwSqlException(6058);
        return 0;
      }
      //根据获取列信息的情况，创建SQL语句。注意
      //该修改操作需要使用预处理，直接写原始数据（二进制）到 服务器端。
      String table = columnInfo.getTable();
      String col = columnInfo.getName();
      if (table == null || col == null || table.trim().length() == 0 ||
          col.trim().length() == 0) {
        DBError.throwSqlException(6061);
      }
      String schema = columnInfo.getSchema();
      String catalog = columnInfo.getCatalog();
      // The catalog prefix is used only when it and the schema are non-empty, the schema prefix
      // whenever it is non-empty; otherwise the bare table name is used.
      if (schema == null || schema.trim().length() == 0) {
        catalog = null;
        schema = null;
      }
      String sql = "update " + (catalog != null && catalog.length() != 0 ? (catalog + ".") : "") + (schema != null ? (schema + ".") : "") + table;
      // The row is found by its rowId written as a hex literal, while the new value is sent as a
      // bound parameter, not in the SQL text.
      sql += " set " + col + "=? where rowId =0x" +
          Convertion.bytesToHexString(rowId);
      // The statement is closed in the finally block even when the update throws.
      PreparedStatement pstm = stmt.getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
    		  ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
      //传递原始数据信息到服务器端保存。
      try {
        pstm.setBytes(1, newbs);
        pstm.executeUpdate();
      } finally {
        pstm.close();
      }
      //更新内存中的原数据成员变量，保持数据一致性
      metaData = newbs;
      lobLen = metaData.length;
      return bytes.length;
    }
    //页型Blob
    else {
      // Paged writes go to the server through a locator copy with the row id set; refreshLobLen is
      // called before the server's written-byte count is returned.
      byte[] tmpLocator = Convertion.setRowid(locator);
      //进行实际的修改操作，如果修改到原数据尾部，则扩充Blob。
      writedLength = stmt.m_csi.text_set_string(tmpLocator, bytes,
          (int) pos, false);
      refreshLobLen();
    }
    return writedLength;
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws
      SQLException {
    //超出Blob的范围
    if (pos < 1 || pos > lobLen || offset < 0) {
      DBError.throwSqlException(6057);
    }
    //注意，可能引起了与一般数组的越界。
    if (offset + len > bytes.length) {
      DBError.throwSqlException(6056);
    }
    // Copies bytes from offset to offset+len into a new array and writes it through setBytes(long,
    // byte[]), which checks pos again.
    byte[] portionbytes = new byte[len];
    System.arraycopy(bytes, offset, portionbytes, 0, len);
    return setBytes(pos, portionbytes);
  }

  //实现将Blob对象作为输出流
  public OutputStream setBinaryStream(long pos) throws SQLException {
    //注意，字节从1开始计数。
    if (pos < 1 || pos > lobLen) {
      DBError.throwSqlException(6057);
    }
    // The returned stream is given this Blob, DmdbType.CHUNK_SIZE and the start position.
    return new DmdbBlobOutputStream(this, DmdbType.CHUNK_SIZE, pos);
  }

  //对于整型Blob，需要将原数据表对应的行的原Blob项替换为截取的新数据。
  public void truncate(long len) throws SQLException {
    //注意，字节从1开始计数。
    if (len < 1) {
      DBError.throwSqlException(6057);
    }
    //超过原数据长度，直接返回。
    if (len > lobLen) {
      // A length longer than lobLen is ignored in both modes, and this happens before the row-info
      // check.
      return;
    }
    //页型Blob的处理方式
    if (!isRealData) {
      // Paged truncation is done on the server through a locator copy with the row id set,
      // followed by refreshLobLen.
      byte[] tmpLocator = Convertion.setRowid(locator);
      stmt.m_csi.text_truncate(stmt.handle, false, tmpLocator, (int) len);
      refreshLobLen();
      return;
    }
    //整型Blob的处理
    if (rowId == null || columnInfo == null) {
      DBError.throwUnsupportedFeatureSqlException();
      return;
    }
    // Keeps the first len bytes: with lobLen 10 and len 4, indices 0 to 3 are kept, and the UPDATE
    // below writes that prefix back.
    byte[] srcbs = new byte[(int) len];
    System.arraycopy(metaData, 0, srcbs, 0, (int) len);
    //创建连接稍后执行Update操作
    //没有创建起连接或连接已关闭，则创建更新语句无效
    if (stmt == null || stmt.getConnection() == null ||
        stmt.getConnection().isClosed()) {
      DBError.throwSqlException(6058);
      return;
    }
    String table = columnInfo.getTable() ;
    String col = columnInfo.getName() ;
    //没有获得table和column信息，则无法进行更新操作。
    if (table == null || col == null || table.trim().length() == 0 || col.trim().length() == 0) {
      DBError.throwSqlException(6062);
    }
    String schema = columnInfo.getSchema() ;
    String catalog = columnInfo.getCatalog() ;
    if (schema == null || schema.trim().length() == 0) {
      catalog = null;
      schema = null;
    }
    //组织对应的Update SQL语句，并更新原数据项。
    String sql = "update " + (catalog != null && catalog.length() != 0 ?( catalog + "."): "") + (schema != null ? (schema + ".") : "") + table;
    sql += " set " + col + "=? where rowId =0x" +
        Convertion.bytesToHexString(rowId);
    PreparedStatement pstm = stmt.getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
    		  ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
    try {
      pstm.setBytes(1, srcbs);
      pstm.executeUpdate();
    } finally {
      pstm.close();
    }
    //修改内存中的原数据字段以保证数据一致性。
    metaData = srcbs;
    lobLen = metaData.length;
  }

  /**
   * Both arguments pass through getBytes, so its range checks apply; length is cast to int first.
   */
  public InputStream getBinaryStream(long pos, long length) throws SQLException {
    return new ByteArrayInputStream(getBytes(pos, (int) length));
  }

  /**
   * free isn't supported and always throws.
   */
  public void free() throws SQLException {
    DBError.throwUnsupportedFeatureSqlException();
  }
}
