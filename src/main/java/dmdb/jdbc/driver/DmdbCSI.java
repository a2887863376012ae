/*
 * Speaks the server's request and reply message protocol over one DbAccess link on behalf of a
 * DmdbConnection: login at construction, statement handle allocation and release, prepare, execute
 * with bound parameters, row fetch, commit and rollback, and large-object reads and writes. Every
 * exchange follows the same path: build a DmMsg with command, length and CRC, send it, read one
 * reply packet, stamp the connection's lastRecvMsgTime, check the reply CRC, then raise any
 * negative SQLCODE as an SQLException. Prepare and execute replies are decoded into DmdbInfo
 * parameter and column descriptors, and fetch replies into DmdbResultFromFetch rows. BLOB and TEXT
 * parameter values go out in a series of PUT_DATA messages ahead of the execute message that uses
 * them. Public entry points are synchronized, and that lock also guards the cached command
 * messages and the surrogate carried between character chunks.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.Const;
import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.dbaccess.DbAccess;
import dmdb.jdbc.dbaccess.DmMsg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * 管理通讯服务的打开，关闭，IO
 */


public class DmdbCSI
{
        //CSI连接管理

        private DmdbConnection connection = null;
        /**
         * Link to the server that every exchange goes through; it is null after close or after a
         * failed login.
         */
        private DbAccess dbAccess = null;
        /**
         * Read by isClosed and close; it is true until login succeeds and again after close.
         */
        private boolean closed = false;

        /**
         * Independent copy of the whole login reply; getDmServerVersion and getDbBlockSize wrap it
         * in a new DmMsg on each call, so it must be set, which a normally returning constructor
         * ensures.
         */
        private byte[] loginReply = null;

        //assignHandle() 发送命令重用

        private DmMsg handleMsg = null;
        /**
         * Set once the allocate request has been built, after which handleMsg is resent unchanged
         * on every allocation.
         */
        private boolean handleMsgInited = false;

        //reclaimHandle() 发送命令重用

        private DmMsg reclaimMsg = null;
        /**
         * Set once reclaimMsg has its command and length; the statement id and CRC are still
         * rewritten on each call.
         */
        private boolean reclaimMsgInited = false;

        //closeHandle() 发送命令重用

        private DmMsg closeMsg = null;
        /**
         * Set once closeMsg has its command and length; the statement id and CRC are still
         * rewritten on each call.
         */
        private boolean closeMsgInited = false;

        //commitWork rollbackWork 发送命令重用

        private DmMsg commitMsg = null;
        /**
         * Commit has no per-call content, so commitMsg is built and checksummed once and then
         * resent unchanged.
         */
        private boolean commitMsgInited = false;
        /**
         * Built on the first rollback and then resent unchanged, like commitMsg.
         */
        private DmMsg rollbackMsg = null;
        /**
         * Set once rollbackMsg has been built and checksummed.
         */
        private boolean rollbackMsgInited = false;

        /**
         * 构造函数
         *
         * @param conn (DmdbConnection)
         * @param user (String) 用户名
         * @param passwd (String) 密码
         * @param database (String) 数据库名称
         * @throws IOException
         * @throws SQLException
         */

        DmdbCSI( DmdbConnection conn, String user, String passwd, String database) throws IOException, SQLException
        {
                // Marked closed first so an object whose login throws never reports itself open;
                // finalize then finds it closed and does nothing.
                closed = true;
                this.connection = conn;
                // The link is opened before the try, so the catch below only has to deal with
                // failures of login itself.
                dbAccess = new DbAccess( connection.getHostName(), connection.getPortNumber() );
                try
                {
                        // Keeps the cloned reply that login returns; later version and block-size
                        // lookups read from it.
                        loginReply = login(user, passwd, database);
                }
                catch ( SQLException sqlEx)
                {
                       // On a failed login the link is closed and dropped before the exception is
                       // rethrown, so the half-built object holds no open link.
                       if (dbAccess != null)
                       {
                              dbAccess.close();
                       }
                       dbAccess = null;
                       closed = true;
                       throw sqlEx;
                }
                // Reached only after login and any database switch have both succeeded.
                closed = false;
        }

        /**
         * 用户登录
         *
         * @param user (String) 用户名
         * @param password (String) 密码
         * @param database (String) 数据库名称
         * @throws SQLException
         * @return 连接成功返回响应信息
         */

        public final synchronized byte[] login(String user, String password, String database) throws SQLException
        {
                // The login message is a fixed 301 bytes including the header; the length field
                // carries only the part after the header.
                int msgLen = 301;
                // The buffer is at least the fixed message size, so the fixed login length only
                // decides the length field.
                DmMsg sendMsg = new DmMsg( Math.max( Const.DM_FIX_MSG_LEN,msgLen)); //Math.max比较大小
                sendMsg.setCmd(Const.CMD_LOGIN);
                sendMsg.setLength(msgLen - Const.MSG_HEAD_SIZE);

                sendMsg.setUserName(user);
                sendMsg.setPasswd(password);
                sendMsg.setLoginFlag(0);

                // The CRC is taken after user name, password and login flag are in place, and
                // stored just before sending.
                byte crc = sendMsg.calculateCRC();

                DmMsg recvMsg = null;
                try
                {
                        sendMsg.setCRC(crc);
                        dbAccess.send(sendMsg);

                        // The login message is built per call and not kept, so the reference is
                        // dropped once it is sent.
                        sendMsg = null;

                        recvMsg = dbAccess.readPacket();
                        // Each exchange records when the connection last heard from the server.
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException( 6001, ioex);
                }

                // Every exchange checks in this order: a reply whose CRC does not match is
                // rejected with 6002 before its SQLCODE is read; then a negative SQLCODE is
                // raised, while zero or positive codes let the call go on.
                if (!recvMsg.checkCRC())
                {
                        DBError.throwSqlException( 6002 );
                }

                int sqlcode = recvMsg.getSQLCODE();
                if (sqlcode < 0)
                {
                        DBError.throwSqlException( sqlcode );
                }

                // The reply bytes are copied before the database switch below sends more commands,
                // so loginReply keeps the login response itself.
                byte[] tempMsgBuf = recvMsg.getByteBuffer().clone();

                // A null, empty or blank database name skips the switch and keeps the server's
                // default.
                if (database != null && database.trim().length() > 0)
                {
                        database = database.trim();
                        // The switch is skipped only when SYSTEM is asked for and the server
                        // already reports SYSTEM, case ignored; asking for "sales" always
                        // switches, and asking for "system" while the reply names SYSTEM does not.
                        if (!database.equalsIgnoreCase("SYSTEM") || (!((recvMsg.getDBName()).trim()).equalsIgnoreCase(database)))
                        setCurrentDatabase(database);
                }

                return tempMsgBuf;
        }

        /**
         * 选择数据库
         *
         * @param database (String) 数据库名称
         * @throws SQLException
         */

        private final void setCurrentDatabase(String database) throws SQLException
        {
                // The handle is taken before the name check, so every failure path, the invalid
                // name included, reaches the catch that gives the handle back.
                int handle = allocHandle();
                try
                {
                        if (database == null || (database.trim()).length() == 0)
                        {
                                throw new SQLException("非法库名");
                        }

                        // Sent in direct mode through prepareSQL; the returned DmdbInfo is not
                        // needed, only the absence of an error.
                        String sql = "set current database " + database;
                        prepareSQL( handle, sql, true);
                        // On success the temporary handle is reclaimed here; on failure the catch
                        // reclaims it and rethrows the original exception.
                        reclaimHandleInternal( handle );
                }
                catch (SQLException e)
                {
                        reclaimHandleInternal( handle );
                        throw e;
                }
        }

        /**
         * 获取服务数据库版本
         */

        public final String getDmServerVersion()
        {
                // No server round trip: the version text is read from the stored login reply each
                // time.
                DmMsg msg = new DmMsg(loginReply);
                return msg.getDBVersion();
        }

        /**
         * 获取服务数据块大小
         */

        public final short getDbBlockSize()
        {
                DmMsg msg = new DmMsg(loginReply);
                // The block size is read from the slot that getColumnCount decodes in the login
                // reply.
                return msg.getColumnCount();
        }

        /**
         * 申请句柄
         */

        public final synchronized int assignHandle() throws SQLException
        {
               // Locked wrapper; login and getExplainInfo already hold the lock and call
               // allocHandle directly.
               return allocHandle();
        }

        /**
         * 申请句柄
         */

        private final int allocHandle() throws SQLException
        {
                // Reusing one message object is sound because every caller of allocHandle holds
                // this object's lock, so two allocations never share it at once.
                if (!handleMsgInited)
                {
                        handleMsg = new DmMsg( Const.DM_FIX_MSG_LEN );
                        handleMsg.setCmd( Const.CMD_STMT_ALLOCATE );
                        handleMsg.setLength( 0 );
                        byte crc = handleMsg.calculateCRC();
                        handleMsg.setCRC( crc );
                        handleMsgInited = true;
                }

                DmMsg recvMsg = null;
                try
                {
                        dbAccess.send( handleMsg );
                        recvMsg = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException( 6001, ioex );
                }

                if ( !recvMsg.checkCRC() )
                {
                        DBError.throwSqlException( 6002 );
                }

                int sqlcode = recvMsg.getSQLCODE();
                if ( sqlcode < 0 )
                {
                       DBError.throwSqlException( sqlcode );
                }

                // The new statement handle comes back in the reply's statement id slot.
                int handle = recvMsg.getStmtId();
                return handle;
        }

        /**
         * 从指定游标位置执行语句
         *
         * @param handle (int) 句柄
         * @param curPos (long) 游标
         * @param direct (boolean) 直接执行
         * @throws SQLException
         * @return 执行结果
         */

        private final DmMsg executeFromPos(int handle, long curPos, boolean direct) throws SQLException
        {
                // 不带参数的发送
                DmMsg sendMsg;
                // Body length zero means no parameter data; the server re-runs the prepared
                // statement at the given cursor position.
                sendMsg = new DmMsg(Const.DM_FIX_MSG_LEN);
                sendMsg.setStmtId( handle );
                sendMsg.setCmd( Const.CMD_EXECUTE );
                sendMsg.setLength( 0 );
                // The direct flag is passed through from the prepare call that triggered this
                // re-execution.
                sendMsg.setExecDirect( direct );
                sendMsg.setCurPos( curPos );
                byte crc = sendMsg.calculateCRC();
                sendMsg.setCRC(crc);

                DmMsg recvMsg = null;
                try
                {
                      dbAccess.send(sendMsg);
                      sendMsg = null;

                      recvMsg = dbAccess.readPacket();
                      connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                      DBError.throwSqlException( 6001, ioex );
                }

                if ( !recvMsg.checkCRC() )
                {
                      DBError.throwSqlException( 6002 );
                }

                int sqlcode = recvMsg.getSQLCODE();
                if ( sqlcode < 0 )
                {
                      DBError.throwSqlException( sqlcode );
                }

                // The reply replaces the prepare reply for the caller, so counts and descriptors
                // come from this execution.
                return recvMsg;
        }


        /**
         * 释放句柄
         *
         * @param handle (int) 句柄
         * @throws SQLException
         */

        public final synchronized void closeHandle(int handle) throws SQLException
        {
              // Locked wrapper over closeHandleInternal, which is the only path that sends
              // CMD_CLOSE_STMT.
              closeHandleInternal(handle);
        }

        /**
         * 释放句柄
         *
         * @param handle (int) 句柄
         * @throws SQLException
         */

        private final void closeHandleInternal(int handle) throws SQLException
        {
                // Command and length are set once; the statement id and CRC below change with each
                // handle.
                if (!closeMsgInited)
                {
                      closeMsg = new DmMsg(Const.DM_FIX_MSG_LEN);
                      closeMsg.setCmd(Const.CMD_CLOSE_STMT);
                      closeMsg.setLength(0);
                      closeMsgInited = true;
                }
                // The CRC must be recomputed after the statement id is set, or the message would
                // carry the checksum of the previous handle.
                closeMsg.setStmtId(handle);
                byte crc = closeMsg.calculateCRC();
                closeMsg.setCRC(crc);

                DmMsg recvMsg = null;
                try
                {
                        dbAccess.send(closeMsg);
                        recvMsg = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException(6001, ioex);
                }

                if (!recvMsg.checkCRC())
                {
                        DBError.throwSqlException( 6002 );
                }

                int sqlcode = recvMsg.getSQLCODE();
                if ( sqlcode < 0 )
                {
                      DBError.throwSqlException( sqlcode );
                }
        }

        /**
         * 回收句柄
         *
         * @param handle (int) 句柄
         * @throws SQLException
         */

        public final synchronized void reclaimHandle(int handle) throws SQLException
        {
                // Locked wrapper; setCurrentDatabase and getExplainInfo call reclaimHandleInternal
                // directly while already holding the lock.
                reclaimHandleInternal( handle );
        }

        /**
         * 回收句柄
         *
         * @param handle (int) 句柄
         * @throws SQLException
         */

        private final void reclaimHandleInternal( int handle )throws SQLException
        {
                // Built once on first use; only the statement id and CRC change per call.
                if ( !reclaimMsgInited )
                {
                        reclaimMsg = new DmMsg( Const.DM_FIX_MSG_LEN );
                        reclaimMsg.setCmd( Const.CMD_STMT_FREE );
                        reclaimMsg.setLength( 0 );
                        reclaimMsgInited = true;
                }
                // Handle and CRC are rewritten each time, as in closeHandleInternal.
                reclaimMsg.setStmtId( handle );

                byte crc = reclaimMsg.calculateCRC();
                reclaimMsg.setCRC( crc );

                DmMsg recvMsg = null;
                try
                {
                        dbAccess.send( reclaimMsg );
                        recvMsg = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException( 6001, ioex );
                }

                if ( !recvMsg.checkCRC() )
                {
                        DBError.throwSqlException( 6002 );
                }

                int sqlcode = recvMsg.getSQLCODE();
                if ( sqlcode < 0 )
                {
                      DBError.throwSqlException( sqlcode );
                }
        }

        // 准备SQL语句并解析返回的参数、列描述信息
        public final synchronized DmdbInfo prepareSQL(int handle, String sql, boolean direct) throws SQLException
        {
                // sql语句以\0结束
                int ntsLenInBytes = sql.getBytes().length + 1;

                // The body is the SQL text in the platform default encoding plus a zero byte; for
                // "select 1" that is 8 + 1 = 9 bytes, a total of header + 9, sent in a buffer of
                // at least the fixed size, with a length field of 9.
                int msgLen = Const.MSG_HEAD_SIZE + ntsLenInBytes;
                DmMsg sendMsg = new DmMsg( Math.max( Const.DM_FIX_MSG_LEN, msgLen ) );
                sendMsg.setStmtId( handle );
                sendMsg.setCmd( Const.CMD_PREPARE );
                sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                // In direct mode the prepare reply may already carry rows, which are stored at the
                // end of this method.
                sendMsg.setExecDirect( direct );
                byte crc = sendMsg.calculateCRC();
                sendMsg.setCRC( crc );

                // The body length and the zero-terminated SQL text are written right after the
                // header.
                sendMsg.setMsgBodyLen( ntsLenInBytes );
                sendMsg.setNTS( sql, Const.MSG_HEAD_SIZE );

                DmMsg recvMsg = null;
                try
                {
                        dbAccess.send( sendMsg );
                        sendMsg = null;
                        recvMsg = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException( 6001,ioex );
                }

                if ( !recvMsg.checkCRC() )
                {
                        DBError.throwSqlException( 6002 );
                }

                int sqlcode = recvMsg.getSQLCODE();
                if ( sqlcode < 0 )
                {
                      DBError.throwSqlException( sqlcode );
                }

                // Filled from the reply; parameter and column arrays are set only when their
                // counts are positive.
                DmdbInfo des = new DmdbInfo();

                // A positive SQLCODE is kept as a warning-like code on the result; zero leaves the
                // default.
                if ( sqlcode > 0 )
                {
                        des.setSQLCode( sqlcode );
                }

                //返回的ref句柄有效
                int refHandle = recvMsg.getStmtId();
                // A statement id in the reply is kept as a ref handle only when it differs from
                // the handle sent and exceeds 10000000.
                if ( refHandle != handle && refHandle > 10000000L )
                {
                        des.setRefHandle( refHandle );
                }

                //有数据返回的Msg类型
                int retCmd = recvMsg.getCmd();

                //按游标位置重新执行，重新定位结果集
                if (sqlcode == 107 &&
                    (retCmd == Const.RET_DML_CURSOR_DELETE || retCmd == Const.RET_DML_CURSOR_UPDATE))
                {
                      // A positioned delete or update reported with code 107 is re-executed at the
                      // cursor position the connection holds for the ref handle, and the new reply
                      // is decoded instead.
                      long curPos = connection.getCurpos(refHandle);
                      recvMsg = executeFromPos(handle,curPos,direct);
                }

                int paraNum;
                int rowNum;
                int colNum;

                // For these three codes the code is reset and the parameter, row and column counts
                // are forced to zero, so no descriptors are parsed from the reply.
                if ( sqlcode > 0 && (sqlcode == Const.EC_SET_TRAN_SUCCESS || sqlcode == Const.EC_SET_CURDB_SUCCESS || sqlcode == Const.EC_STMT_TIMEOUT) )
                {
                        //这些返回码下参数、行、列个数都清零
                        sqlcode = 0;

                        paraNum = 0;
                        rowNum = 0;
                        colNum = 0;
                }
                else
                {
                        // Negative counts from the reply are clamped to zero so the loops below
                        // never run backwards.
                        paraNum = recvMsg.getParamCount();
                        paraNum = paraNum > 0 ? paraNum : 0;

                        rowNum = (int) recvMsg.getRowCount();
                        rowNum = rowNum > 0 ? rowNum : 0;

                        colNum = recvMsg.getColumnCount();
                        colNum = colNum > 0 ? colNum : 0;
                }

                des.setParameterCount(paraNum);
                des.setRowCount(rowNum);
                des.setColumnCount(colNum);

                // The reply's cursor position bytes are stored as the row id of the statement.
                byte[] rowid = recvMsg.getCurPos();
                des.setRowId( rowid );

                // Parameter descriptors start right after the header; column descriptors start
                // where the parameters end, or right after the header when there are none.
                int paramStartOffset = Const.MSG_HEAD_SIZE;
                int colStartOffset = paramStartOffset;

                int offset = Const.MSG_HEAD_SIZE;

                if ( paraNum > 0 )
                {
                        offset = paramStartOffset;
                        DmdbParameter[] paramsInfo = new DmdbParameter[paraNum];
                        byte[] tmpBs = null;

                        short ioType;
                        int dataType;
                        int typePrec;
                        int typeScale;
                        boolean nullable;
                        short nameLen;
                        short typeNameLen;
                        short tableLen;
                        short schemaLen;
                        short catalogLen;

                        String name;
                        String tableName;
                        String schemaName;
                        String catalogName;
                        String itemTypeName;

                        // Each descriptor has a fixed part holding type, precision, scale,
                        // nullability and five lengths, then five variable strings in order: name,
                        // type name, table, schema, catalog; offset must advance by each length
                        // exactly or every later descriptor misparses.
                        for ( int i = 0; i < paraNum; i++ )
                        {
                                // All fixed fields are read at the same offset before it is
                                // advanced past the fixed part.
                                ioType = recvMsg.getParamType(offset);
                                paramsInfo[i] = new DmdbParameter();

                                dataType = recvMsg.getdType(offset);
                                typePrec = recvMsg.getPrec(offset);
                                typeScale = recvMsg.getScale(offset);
                                nullable = recvMsg.getNullable(offset);

                                nameLen = recvMsg.getNameLen(offset);
                                typeNameLen = recvMsg.getTypeNameLen(offset);
                                tableLen = recvMsg.getTableLen(offset);
                                schemaLen = recvMsg.getSchemaLen(offset);
                                catalogLen = recvMsg.getCatalogLen(offset);

                                // 跳过描述信息的定长部分
                                offset += Const.MSG_DES_ITEM_FIX_SIZE;

                                // A null byte slice becomes an empty string; the bytes are decoded
                                // with the platform default charset.
                                tmpBs = recvMsg.getName(offset, nameLen);
                                offset += nameLen;
                                name = (tmpBs == null) ? "" : new String(tmpBs);

                                tmpBs = recvMsg.getTypeName( offset, typeNameLen );
                                offset += typeNameLen;
                                itemTypeName = (tmpBs == null) ? "" : new String(tmpBs);

                                // A FLOAT parameter is renamed from its precision before JDBC
                                // mapping: precision 4 gives REAL, any other gives FLOAT.
                                if(dataType == DmdbType.DATA_FLOAT){
                                        if(typePrec == 4)
                                                itemTypeName = "REAL";
                                        else
                                                itemTypeName = "FLOAT";
                                }

                                tmpBs = recvMsg.getTableName( offset, tableLen );
                                offset += tableLen;
                                tableName = (tmpBs == null) ? "" : new String(tmpBs);

                                tmpBs = recvMsg.getSchemaName( offset, schemaLen );
                                offset += schemaLen;
                                schemaName = (tmpBs == null) ? "" : new String(tmpBs);

                                tmpBs = recvMsg.getCatalogName( offset, catalogLen );
                                offset += catalogLen;
                                catalogName = (tmpBs == null) ? "" : new String(tmpBs);

                                // The JDBC type depends on both the server type code and the type
                                // name, so the name must be settled before this call.
                                paramsInfo[i].setCType( dataType);
                                paramsInfo[i].setJdbcSqlType( DmdbType.CTypeToJdbcType( dataType,itemTypeName) );

                                // 字符类型精度是0
                                if ( dataType == DmdbType.DATA_BLOB || dataType == DmdbType.DATA_TEXT ){
                                        typeScale = 0;
                                }
                                //Interval
                                if ( dataType == DmdbType.DATA_INTERVAL_DT || dataType == DmdbType.DATA_INTERVAL_YM )
                                {
                                        // The server's original interval scale is kept, and the
                                        // load precision and scale are then both derived from it
                                        // through DmdbType.
                                        paramsInfo[i].setOrigIntervalScale(typeScale);

                                        typePrec = DmdbType.getIntervalLoadPrec( typeScale );
                                        typeScale = DmdbType.getIntervalScale( typeScale );
                                }

                                // Precision is stored after any interval conversion, so interval
                                // parameters record the derived load precision.
                                paramsInfo[i].setPrecision( typePrec );

                                // The JDBC precision is derived from the mapped JDBC type and the
                                // possibly converted precision.
                                paramsInfo[i].setJdbcPrecision( DmdbType.CPrecToJdbcPrec( DmdbType.CTypeToJdbcType( dataType,itemTypeName),typePrec ) );
                                paramsInfo[i].setScale( typeScale );
                                paramsInfo[i].setNullable( nullable );

                                paramsInfo[i].setName( name );
                                paramsInfo[i].setInOutType( ioType );

                                paramsInfo[i].setTable( tableName );
                                paramsInfo[i].setSchema( schemaName );
                                paramsInfo[i].setCatalog( catalogName );
                        }

                        // Columns begin exactly where the last parameter descriptor ended.
                        colStartOffset = offset;
                        des.setParamsInfo( paramsInfo );
                }

                if ( colNum > 0 )
                {
                        offset = colStartOffset;
                        // The array is filled with fresh DmdbColumn objects first and then
                        // populated in a second pass.
                        DmdbColumn[] columnsInfo = new DmdbColumn[colNum];
                        byte[] tmpBs = null;

                        int dataType;
                        int typePrec;
                        int typeScale;
                        short ioType;
                        boolean nullable;
                        short nameLen;
                        short typeNameLen;
                        short tableLen;
                        short schemaLen;
                        short catalogLen;

                        String name;
                        String tableName;
                        String schemaName;
                        String catalogName;
                        String itemTypeName;

                        for ( int i = 0; i < colNum; i++ )
                        {
                               columnsInfo[i] = new DmdbColumn();
                        }

                        for ( int i = 0; i < colNum; i++ )
                        {
                                // Column descriptors share the parameter layout, including the
                                // in/out type read at the same offset.
                                dataType = recvMsg.getdType(offset);
                                typePrec = recvMsg.getPrec(offset);
                                typeScale = recvMsg.getScale(offset);
                                nullable = recvMsg.getNullable(offset);

                                ioType = recvMsg.getParamType(offset);

                                nameLen = recvMsg.getNameLen(offset);
                                typeNameLen = recvMsg.getTypeNameLen(offset);
                                tableLen = recvMsg.getTableLen(offset);
                                schemaLen = recvMsg.getSchemaLen(offset);
                                catalogLen = recvMsg.getCatalogLen(offset);

                                offset += Const.MSG_DES_ITEM_FIX_SIZE;

                                tmpBs = recvMsg.getName( offset, nameLen );
                                name = (tmpBs == null) ? "" : new String(tmpBs);
                                offset += nameLen;

                                tmpBs = recvMsg.getTypeName( offset, typeNameLen );
                                // Columns keep the type name as sent; the REAL and FLOAT renaming
                                // applies to parameters only.
                                itemTypeName = (tmpBs == null) ? "" : new String(tmpBs);
                                offset += typeNameLen;

                                tmpBs = recvMsg.getTableName( offset, tableLen );
                                tableName = (tmpBs == null) ? "" : new String(tmpBs);
                                offset += tableLen;

                                tmpBs = recvMsg.getSchemaName( offset, schemaLen );
                                offset += schemaLen;
                                schemaName = (tmpBs == null) ? "" : new String(tmpBs);

                                tmpBs = recvMsg.getCatalogName( offset, catalogLen );
                                offset += catalogLen;
                                catalogName = (tmpBs == null) ? "" : new String(tmpBs);

                                columnsInfo[i].setCType( dataType);
                                columnsInfo[i].setJdbcSqlType( DmdbType.CTypeToJdbcType( dataType,itemTypeName) );

                                //字符类型精度是0
                                if ( dataType == DmdbType.DATA_BLOB || dataType == DmdbType.DATA_TEXT ){
                                        typeScale = 0;
                                }

                                //Interval
                                if ( dataType == DmdbType.DATA_INTERVAL_DT || dataType == DmdbType.DATA_INTERVAL_YM )
                                {
                                        // Interval columns get the same conversion as interval
                                        // parameters: original scale kept, precision and scale
                                        // derived.
                                        columnsInfo[i].setOrigIntervalScale(typeScale);

                                        typePrec = DmdbType.getIntervalLoadPrec( typeScale );
                                        typeScale = DmdbType.getIntervalScale( typeScale );
                                }

                                columnsInfo[i].setPrecision( typePrec );

                                columnsInfo[i].setJdbcPrecision( DmdbType.CPrecToJdbcPrec( DmdbType.CTypeToJdbcType( dataType,itemTypeName),typePrec ) );
                                columnsInfo[i].setScale( typeScale );
                                columnsInfo[i].setNullable( nullable );
                                columnsInfo[i].setName( name );
                                columnsInfo[i].setInOutType( ioType );
                                columnsInfo[i].setTable( tableName );
                                columnsInfo[i].setSchema( schemaName );
                                columnsInfo[i].setCatalog( catalogName );
                        }
                        offset++;

                        des.setColumnsInfo( columnsInfo );
                        // The result is marked as having a result set whenever the reply describes
                        // at least one column.
                        des.setHasResultSet(true);
                }

                // 直接执行时，保存随消息一起返回的行数据
                if(direct && (retCmd == Const.RET_DML_SELECT || retCmd == Const.RET_DML_CALL) )
                {
                        // getRowsData returns an empty array rather than null when the reply
                        // carries no complete rows.
                        des.setRowsData( getRowsData(recvMsg) );
                }

                return des;
        }

        /**
         * 取出消息中的行数据
         *
         * @param msg (DmMsg) 消息对象
         */

        private final byte[] getRowsData( DmMsg msg )
        {
                byte[] rowsdata = null;

                // Rows are taken only when the reply says rows were fetched and the fetch-over
                // flag is exactly 1.
                int fetched_rows = msg.getFetchedRow( );
                short fetch_over = msg.getFetchOver( );

                if ( fetched_rows > 0 && fetch_over == 1 )
                {
                        int msgLen = msg.getLength( );

                        int result_set_offset = msg.getResultSetOffSet( );

                        // Rows run from the result-set offset to the end of the message, whose
                        // total size is header plus length; with length 200 and offset 100 that is
                        // 200 + header - 100 bytes.
                        int tuple_buf_len = msgLen+Const.MSG_HEAD_SIZE - result_set_offset;

                        rowsdata = msg.getBytes( result_set_offset, tuple_buf_len);

                        return rowsdata;
                }

                // Any other case yields a zero-length array, never null.
                rowsdata = new byte[0];

                return rowsdata;
        }

        /**
         * 判断连接是否关闭
         */

        public final boolean isClosed()
        {
                return closed;
        }

        /**
         * 关闭连接
         */

        public final void close()
        {
                // Repeated calls after the first return at once.
                if ( closed )
                {
                        return;
                }

                connection = null;
                if (dbAccess != null)
                {
                      // The link is closed before the reference is dropped; connection is cleared
                      // so the object no longer refers to its owner.
                      dbAccess.close();
                }
                dbAccess = null;
                connection = null;
                closed = true;

                // The cached commit and rollback messages are released along with the link.
                commitMsg = null;
                rollbackMsg = null;
        }

        protected final void finalize()
        {
              // Runs on collection; close returns at once if the object is already closed.
              close();
        }

        /**
         * 提交事务
         *
         * @param holdability (int) 当前事务是否持久化
         * @throws SQLException
         */

        public final synchronized void commitWork(int holdability) throws SQLException
        {
                //如果holdability为关闭游标，则关闭连接中所有结果集
                if ( holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT && connection != null )
                {
                        // Under CLOSE_CURSORS_AT_COMMIT the connection's result sets are closed
                        // before the commit is sent; other holdability values leave them open.
                        connection.closeAllResultSets();
                }

                // Built and checksummed only on the first commit; later commits resend the same
                // bytes.
                if ( !commitMsgInited )
                {
                        commitMsg = new DmMsg( Const.DM_FIX_MSG_LEN );
                        commitMsg.setCmd( Const.CMD_COMMIT );
                        commitMsg.setLength( 0 );

                        byte crc = commitMsg.calculateCRC();
                        commitMsg.setCRC( crc );
                        commitMsgInited = true;
                }
                DmMsg recvMsg = null;
                try
                {
                        dbAccess.send( commitMsg );
                        recvMsg = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch ( IOException ioex )
                {
                        DBError.throwSqlException( 6001,ioex );
                }

                if ( !recvMsg.checkCRC() )
                {
                        DBError.throwSqlException( 6002 );
                }

                int sqlcode = recvMsg.getSQLCODE();
                if ( sqlcode < 0 )
                {
                        DBError.throwSqlException( sqlcode );
                }
        }

        /**
         * 回滚事务
         *
         * @throws SQLException
         */

        public final synchronized void rollbackWork() throws SQLException
        {
                // Built and checksummed only on the first rollback; later calls resend it
                // unchanged.
                if ( !rollbackMsgInited )
                {
                        rollbackMsg = new DmMsg( Const.DM_FIX_MSG_LEN );
                        rollbackMsg.setCmd( Const.CMD_ROLLBACK );
                        rollbackMsg.setLength( 0 );

                        byte crc = rollbackMsg.calculateCRC();
                        rollbackMsg.setCRC( crc );
                        rollbackMsgInited = true;
                }
                DmMsg recvMsg = null;
                try
                {
                        dbAccess.send( rollbackMsg );
                        recvMsg = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch ( IOException ioex )
                {
                        DBError.throwSqlException( 6001, ioex );
                }

                if ( !recvMsg.checkCRC() )
                {
                        DBError.throwSqlException( 6002 );
                }

                int sqlcode = recvMsg.getSQLCODE();
                if ( sqlcode < 0 )
                {
                       DBError.throwSqlException( sqlcode );
                }
        }

        // 准备得到的handle 执行query 获得的DmdbInfo 和 DmdbField 类型的参数
        public final synchronized DmdbInfo executePrepared(int handle,long curPos,DmdbField[] in_Paras , DmdbInfo des)throws SQLException
        {
                // First pass sizes the body so the send buffer can be allocated once before
                // anything is written.
                int paramTotal = in_Paras.length;
                DmdbField in_Para = null;

                int msgLen = 0;
                try
                {
                        for(int i=0;i<paramTotal;i++)
                        {
                               in_Para = in_Paras[i];
                               boolean in_DataNull = in_Para.getIsInDataNull();
                               int ctype = in_Para.getCType();

                               // Each parameter takes 16 bytes of fixed fields: type, precision,
                               // scale and data length, 4 bytes each.
                               msgLen += 16;

                               // BLOB and TEXT values travel in separate PUT_DATA messages, and
                               // null values have no bytes, so neither adds to the body; two
                               // parameters, a 4-byte INT and a null VARCHAR, give 16 + 4 + 16 =
                               // 36.
                               if(ctype != DmdbType.DATA_BLOB && ctype != DmdbType.DATA_TEXT)
                               {
                                       int len = in_DataNull ? 0 : in_Para.getInValue().length;
                                       msgLen += len;
                               }
                        }
                }
                catch (SQLException sqlx)
                {
                       throw sqlx;
                }

                // The buffer holds the 39-byte header plus the computed body, and is never smaller
                // than 512 bytes. The length field carries only the body size.
                DmMsg sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,  msgLen + Const.MSG_HEAD_SIZE ) );
                sendMsg.setStmtId(handle);
                sendMsg.setCmd(Const.CMD_EXECUTE);
                // One row of parameter values is sent per execute.
                sendMsg.setRowCount(1);
                // The parameter count comes from the prepare descriptor, not from the length of
                // in_Paras.
                sendMsg.setParamNum (des.getParameterCount() );
                sendMsg.setCurPos(curPos);
                sendMsg.setLength(msgLen);

                // Parameter records are written one after another directly after the header, in
                // the same order as in_Paras.
                int offset = Const.MSG_HEAD_SIZE;

                int type;
                boolean in_DataNull;
                for (int i=0; i<paramTotal; i++)
                {
                        in_Para = in_Paras[i];
                        in_DataNull = in_Para.getIsInDataNull();
                        type = in_Para.getCType();

                        // A parameter whose type was never set is sent as VARCHAR.
                        if(type == DmdbType.DATA_UNKNOWN)
                        {
                                sendMsg.setInt( DmdbType.DATA_VARCHAR, offset );
                        }
                        else
                        {
                                sendMsg.setInt( type , offset );
                        }
                        offset += 4;

                        int prec;
                        if( type != DmdbType.DATA_UNKNOWN )
                        {
                                prec = in_Para.getPrecision();
                        }
                        else
                        {
                                // An untyped parameter uses its value's byte length as precision.
                                prec = in_Para.getInValue().length;
                        }
                        sendMsg.setInt( prec, offset );
                        offset += 4;
                        int scale;
                        if( type != DmdbType.DATA_UNKNOWN )
                        {
                                scale = in_Para.getScale();
                        }
                        else
                        {
                                // An untyped value's scale is the count of bytes after the first
                                // '.'; "12.345" has length 6 and '.' at index 2, giving scale 6 -
                                // 2 - 1 = 3, and a value with no '.' gets scale 0.
                                byte[] bs = in_Para.getInValue();
                                String str = new String(bs);
                                if(str.indexOf(".") == -1) {
                                        scale = 0;
                                }
                                else
                                {
                                        scale = in_Para.getInValue().length - str.indexOf(".") - 1;
                                }
                        }
                        sendMsg.setInt( scale, offset );
                        offset += 4 ;

                        int dataLen;
                        if ( in_DataNull )
                        {
                                // A null value is marked by DATA_NULL_LEN in the length field and
                                // has no data bytes after it.
                                dataLen = Const.DATA_NULL_LEN;
                        }
                        else
                        {
                                // BLOB and TEXT report length 0 here because their bytes are
                                // delivered separately.
                                dataLen = (type != DmdbType.DATA_BLOB && type != DmdbType.DATA_TEXT) ? in_Para.getInValue().length : 0;
                        }
                        sendMsg.setParamDataLength(dataLen, offset );
                        offset += 4 ;

                        if ( !in_DataNull )
                        {
                              // 字符及大字段参数单独分段发送
                              if (type == DmdbType.DATA_BLOB || type == DmdbType.DATA_TEXT)
                              {
                                      // The index is announced and the data streamed before the
                                      // execute message is sent, so the server already holds the
                                      // whole value when the execute arrives.
                                      sendParamPrepare(handle, false, i);
                                      sendInParam(handle, false, i, in_Para);
                              }
                              else
                              {
                                      // Inline values follow their 16-byte record directly, and
                                      // offset moves past them to the next record.
                                      sendMsg.setParamData(offset,in_Para.getInValue());
                                      offset += in_Para.getInValue().length;
                              }
                        }
                }

                // The CRC is taken once the whole body has been written.
                byte crc = sendMsg.calculateCRC();
                sendMsg.setCRC(crc);

                DmMsg recv = null;
                try
                {
                        dbAccess.send(sendMsg);
                        sendMsg = null;

                        recv = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException( 6001, ioex);
                }

                if ( !recv.checkCRC() )
                {
                        DBError.throwSqlException(6002);
                }

                int sqlcode = recv.getSQLCODE();
                if ( sqlcode < 0 )
                {
                        DBError.throwSqlException(sqlcode);
                }

                int rowNum;
                // The same three codes as in prepareSQL reset the code and report zero affected
                // rows.
                if (sqlcode > 0 && ( sqlcode == Const.EC_SET_TRAN_SUCCESS || sqlcode == Const.EC_SET_CURDB_SUCCESS || sqlcode == Const.EC_STMT_TIMEOUT) )
                {
                        //这些返回码下行数清零
                        sqlcode = 0;
                        rowNum = 0;
                }
                else
                {
                        rowNum = (int)recv.getRowCount( );
                        rowNum = rowNum > 0 ? rowNum : 0;
                }

                byte[] rowid = recv.getCurPos();
                des.setRowId( rowid );

                // A positive offset points to a 4-byte length followed by that many bytes of print
                // text; zero or less means there is no print text.
                int printMsgOff = recv.getOffsetOfPrintMsg( );
                if ( printMsgOff > 0 )
                {
                        int printMsgLen = recv.getInt( printMsgOff );
                        String s = recv.getString( printMsgOff+4, printMsgLen );
                        des.setPrintMsg( s );
                }

                // Row count stays at zero or above after clamping.
                des.setRowCount( rowNum );

                int retCmd = recv.getCmd( );
                // Replies other than a call or select return here with no result set, and no
                // output parameters are read from them.
                if ( retCmd != Const.RET_DML_CALL && retCmd != Const.RET_CALL && retCmd != Const.RET_DML_SELECT )
                {
                        des.setHasResultSet( false );
                        return des;
                }

                // 如果消息中带有结果集数据则保存
                if(retCmd == Const.RET_DML_SELECT || retCmd == Const.RET_DML_CALL)
                {
                        // SELECT and DML CALL replies may carry rows; RET_CALL skips this and goes
                        // straight to output parameters.
                        byte[] rows_data  = getRowsData(recv);
                        des.setHasResultSet( true );
                        des.setRowsData( rows_data );

                }

                // 处理存储过程的输出参数
                offset = Const.MSG_HEAD_SIZE;
                // Output values are read from the start of the body, which resets offset from the
                // input-writing pass.
                if( des.getOutParamCount() > 0 )
                {
                     int outParamNum = recv.getParamCount();

                     // The count of output values must equal the number the descriptor expects; a
                     // mismatch raises error 6001 wrapping an IOException.
                     if(outParamNum != des.getOutParamCount())
                     {
                            DBError.throwSqlException( 6001,new IOException("执行存储过程调用时，接收到的输出参数个数与描述的不同。") );
                     }

                     // foot maps the n-th output value to its parameter index: parameters IN, OUT,
                     // INOUT give foot = [1, 2].
                     int [] foot = new int[outParamNum];
                     int allParamCount  = des.getParameterCount();
                     int j=0;

                     for(int i=0; i<allParamCount; i++) {
                        type = des.getParamsInfo()[i].getInOutType();
                        if(type != Const.DM_PARA_IO_IN)    foot[j++]= i;
                     }

                     DmdbField[] allParams = des.getParamsInfo();
                     byte [] value = null;

                     for(int i=0;i<outParamNum;i++)
                     {
                              boolean isOutNull = false;

                              // Each output value is a 2-byte length followed by that many bytes.
                              int outParamValueLen = recv.getShort(offset);
                              offset += 2;

                              // DATA_NULL_LEN marks a null output: no bytes are read, an empty
                              // value is stored and the parameter is flagged null.
                              if(outParamValueLen == Const.DATA_NULL_LEN)
                              {
                                outParamValueLen = 0;
                                isOutNull = true;
                              }

                              value = recv.getBytes(offset, outParamValueLen);

                              // The previous output value is cleared before the new one is stored
                              // and marked bound.
                              allParams[foot[i]].clearOutParam();
                              allParams[foot[i]].setOutValue(value);
                              allParams[foot[i]].setOutDataBound(true);
                              if(isOutNull) allParams[foot[i]].setOutNull();

                              offset += outParamValueLen;

                     }
                 }

                 // 存储过程含有结果集
                 if ( retCmd == Const.RET_DML_CALL )
                 {
                     // For a procedure call with a result set, the column descriptors follow the
                     // output values at the current offset.
                     int colNum = recv.getColumnCount();
                     colNum = colNum > 0 ? colNum : 0;

                     des.setColumnCount(colNum);

                     int colStartOffset = offset;
                     if (colNum > 0)
                     {
                             offset = colStartOffset;

                             DmdbColumn[] columnsInfo = new DmdbColumn[colNum];

                             for (int i = 0;i < colNum; i++ )
                             {
                                     columnsInfo[i] = new DmdbColumn();
                             }

                             byte[] tmpBs = null;

                             int dataType;
                             int typePrec;
                             int typeScale;
                             short ioType;

                             boolean nullable;

                             short nameLen;
                             short  typeNameLen;
                             short tableLen;
                             short schemaLen;
                             short catalogLen;

                             String name;
                             String tableName;
                             String schemaName;
                             String catalogName;
                             String itemTypeName;

                             // Same descriptor layout as in prepareSQL: fixed part, then name,
                             // type name, table, schema and catalog strings.
                             for (int i = 0; i < colNum; i++ )
                             {
                                     dataType = recv.getdType(offset);
                                     typePrec = recv.getPrec(offset);
                                     typeScale = recv.getScale(offset);
                                     nullable = recv.getNullable(offset);

                                     ioType = recv.getParamType(offset);

                                     nameLen = recv.getNameLen(offset);
                                     typeNameLen = recv.getTypeNameLen(offset);
                                     tableLen = recv.getTableLen(offset);
                                     schemaLen = recv.getSchemaLen(offset);
                                     catalogLen = recv.getCatalogLen(offset);
                                     offset += Const.MSG_DES_ITEM_FIX_SIZE;

                                     tmpBs = recv.getName(offset, nameLen);

                                     name = (tmpBs == null) ? "" : new String(tmpBs);

                                     offset += nameLen;
                                     tmpBs = recv.getTypeName(offset, typeNameLen);
                                     itemTypeName = (tmpBs == null) ? "" : new String(tmpBs);

                                     offset += typeNameLen;
                                     tmpBs = recv.getTableName(offset, tableLen);

                                     tableName = (tmpBs == null) ? "" : new String(tmpBs);

                                     offset += tableLen;
                                     tmpBs = recv.getSchemaName(offset, schemaLen);

                                     offset += schemaLen;
                                     schemaName = (tmpBs == null) ? "" : new String(tmpBs);

                                     tmpBs = recv.getCatalogName(offset, catalogLen);

                                     offset += catalogLen;
                                     catalogName = (tmpBs == null) ? "" : new String(tmpBs);

                                     columnsInfo[i].setCType( dataType);
                                     columnsInfo[i].setJdbcSqlType( DmdbType.CTypeToJdbcType(dataType,itemTypeName) );
                                     // Here precision is stored as sent; no interval conversion or
                                     // REAL renaming is applied to these columns.
                                     columnsInfo[i].setPrecision( typePrec );

                                     columnsInfo[i].setJdbcPrecision( DmdbType.CPrecToJdbcPrec( DmdbType.CTypeToJdbcType(dataType,itemTypeName),typePrec ) );

                                     //字符类型精度是0
                                     if ( dataType == DmdbType.DATA_BLOB || dataType == DmdbType.DATA_TEXT ){
                                             typeScale = 0;
                                     }

                                     columnsInfo[i].setScale( typeScale );
                                     columnsInfo[i].setNullable( nullable );
                                     columnsInfo[i].setName( name );
                                     columnsInfo[i].setInOutType( ioType );
                                     columnsInfo[i].setTable( tableName );
                                     columnsInfo[i].setSchema( schemaName );

                                     columnsInfo[i].setCatalog( catalogName );
                             }

                             offset++;
                             des.setColumnsInfo( columnsInfo );
                             des.setHasResultSet( true );
                     }
                }
                return des;
        }

        // 发送参数数据前通知服务器该参数的序号
        private final void sendParamPrepare(int handle, boolean direct,int paramIndex ) throws SQLException {

                // 41 bytes is the header plus a 2-byte parameter index.
                int msgLen = 41;
                DmMsg sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,msgLen));
                sendMsg.setStmtId( handle );

                sendMsg.setCmd( Const.CMD_CREATE_BLOB );
                sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                sendMsg.setExecDirect( direct );
                byte crc = sendMsg.calculateCRC();
                sendMsg.setCRC( crc );

                // The zero-based index of the parameter whose data follows is written right after
                // the header.
                sendMsg.setShort( paramIndex, Const.MSG_HEAD_SIZE );

                DmMsg recvMsg = null;
                try
                {
                        dbAccess.send( sendMsg );
                        recvMsg = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException( 6001,ioex );
                }

                if ( !recvMsg.checkCRC() )
                {
                        DBError.throwSqlException(6002);
                }

                int sqlcode = recvMsg.getSQLCODE();
                if ( sqlcode < 0 )
                {
                        DBError.throwSqlException(sqlcode);
                }
        }

        // in_Para : 要发送数据的参数
        // paraIndex : 该参数在所有参数中的索引
        private final void sendInParam( int handle, boolean direct, int paraIndex,DmdbField in_Para ) throws SQLException
        {

                byte[] data = null;

                // A stream parameter is read from its stream; any other BLOB or TEXT value is sent
                // from its in-memory bytes.
                boolean isStream = in_Para.getUsingStream() ;

                if( isStream )
                {
                        int streamType = in_Para.getStreamType();

                        // 字符流单独处理
                        if (streamType == DmdbField.READER_TYPE )
                        {
                                // Character streams go through putCharacterMetaData, which encodes
                                // the characters to bytes and chunks by character count.
                                putCharacterMetaData( handle,direct,paraIndex,in_Para );
                                return;
                        }
                }

                byte isOver = 0;

                DmMsg sendMsg = null;
                DmMsg recvMsg = null;

                int leftDataLen = 0;
                int msgLen = 0;

                int n = 0 ;

                if( isStream )
                {
                        // 分割次数
                        n= (int)Math.floor ( in_Para.getStreamLen()/32320 ) ;

                        // 分割n段数据
                        if( n > 0 )
                        {
                                // 分段数据区的长度
                                msgLen = 32371 ;

                                // One full-chunk buffer of 32371 bytes is reused for every chunk:
                                // 51 bytes of header and chunk fields plus 32320 data bytes.
                                sendMsg = new DmMsg(msgLen);

                                sendMsg.setStmtId(handle);
                                sendMsg.setCmd( Const.CMD_PUT_DATA );
                                sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                                sendMsg.setExecDirect( direct );
                                byte crc = sendMsg.calculateCRC();
                                sendMsg.setCRC( crc );

                                // Chunk layout after the header: 2-byte parameter index at 39,
                                // last-chunk flag at 41, 4-byte size at 42 (data + 5), a byte 1 at
                                // 46, 4-byte data length at 47, data from 51.
                                sendMsg.setShort(paraIndex, Const.MSG_HEAD_SIZE);
                                sendMsg.setByte(isOver, 41);
                                sendMsg.setInt(32325, 42);

                                sendMsg.setByte(1 ,46);
                                sendMsg.setInt(32320, 47);

                                // Full chunks keep the last-chunk flag at 0; only the final
                                // message sent by sendBytesData sets it to 1.
                                for ( int i = 0; i < n; i++ )
                                {
                                      // Only the data area is rewritten per chunk; the header and
                                      // the CRC computed once above are reused.
                                      data = readStreamData( in_Para, 32320 );
                                      sendMsg.setBytes( data, 0,51,32320 );
                                      try
                                      {
                                              dbAccess.send( sendMsg );
                                              recvMsg = dbAccess.readPacket();
                                              connection.lastRecvMsgTime = System.currentTimeMillis();
                                      }
                                      catch (IOException ioex)
                                      {
                                              DBError.throwSqlException( 6001, ioex );
                                      }

                                      if ( !recvMsg.checkCRC() )
                                      {
                                              DBError.throwSqlException( 6002 );
                                      }

                                      int sqlcode = recvMsg.getSQLCODE();
                                      if ( sqlcode < 0 )
                                      {
                                              DBError.throwSqlException( sqlcode );
                                      }
                               }
                        }


                        // The remainder is below one chunk: a 70000-byte stream sends 2 full
                        // chunks of 32320 and leaves 70000 - 64640 = 5360 bytes.
                        leftDataLen = in_Para.getStreamLen() - ( n*32320 );

                        data = readStreamData( in_Para, leftDataLen);
                        try
                        {
                                // The stream is closed and cleared once all its bytes have been
                                // read, before the remainder is sent.
                                in_Para.getInputStream().close();
                                in_Para.setInputStream(null);
                        }
                        catch (IOException ioex)
                        {
                                DBError.throwSqlException( ioex );
                        }

                }
                else {
                        // Non-stream values are sent whole from the parameter's byte value.
                        data = in_Para.getInValue();
                }

                // Sends the remainder or the whole value; an exact multiple of 32320 leaves 0
                // bytes, which still goes out as an empty final message.
                sendBytesData( handle, direct,paraIndex,data );
        }

        private final byte[] readStreamData( DmdbField in_Para, int length )throws SQLException
        {
                byte[] metaData = new byte[0];

                int streamType = in_Para.getStreamType() ;

                // Only binary input streams are read here; any other stream type raises 6036
                // before anything is read.
                if(streamType != DmdbField.INPUT_STREAM_TYPE )
                {
                        // 这里只处理二进制流，其他类型直接抛异常。
                        DBError.throwSqlException(6036);
                }

                // The result always has exactly length bytes; if the stream ends early, the unread
                // tail stays zero as Java initializes new arrays.
                metaData = new byte[length];
                try
                {
                        InputStream in = in_Para.getInputStream();
                        // A read may return fewer bytes than asked; read on until length or the end.
                        for ( int n = 0, r; n < length && (r = in.read( metaData, n, length - n )) != -1; n += r )
                                ;
                }
                catch (IOException ioex)
                {
                        // On a read error the stream is closed and cleared before 6001 is raised;
                        // a failure while closing is ignored.
                        try
                        {
                                in_Para.getInputStream().close();
                                in_Para.setInputStream(null);
                        }
                        catch (IOException io)
                        {}
                        DBError.throwSqlException(6001, ioex );
                }

                return metaData;
        }

        // 分段发送clob的字符数据
        public final void putCharacterMetaData( int handle,boolean direct,int paraIndex,DmdbField in_Para) throws SQLException
        {

                byte[] data = null;
                byte isOver = 0;

                DmMsg sendMsg = null;
                DmMsg recvMsg = null;
                int leftDataLen = 0;

                int msgLen = 0;
                int n = 0 ;

                // Chunks are counted in characters, 16160 per chunk, half the 32320-byte data
                // area; a 40000-character stream gives 2 full chunks and leaves 7680 characters.
                n = (int)Math.floor ( in_Para.getStreamLen()/16160 ) ;

                // 分割n段数据
                if(n>0)
                {
                        // One reused buffer with room for 32320 data bytes; only the data length
                        // at 47 and the data area change between messages.
                        msgLen = 32371 ;
                        sendMsg = new DmMsg(msgLen);
                        sendMsg.setStmtId( handle );
                        sendMsg.setCmd( Const.CMD_PUT_DATA );
                        sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                        sendMsg.setExecDirect( direct );
                        byte crc = sendMsg.calculateCRC();
                        sendMsg.setCRC( crc );
                        sendMsg.setShort(paraIndex, Const.MSG_HEAD_SIZE);
                        sendMsg.setByte(isOver, 41);
                        // In these chunk messages the size at 42 stays 32325 while the data length
                        // at 47 follows realLen.
                        sendMsg.setInt(32325, 42);
                        sendMsg.setByte(1,46 );

                        // Holds the size of the last slice sent, and is also the step of the slice
                        // loop below.
                        int realLen = 0 ;

                        // Cleared before the first chunk so no surrogate left from an earlier
                        // parameter leaks into this one.
                        carriedHighSurrogate = 0;
                        for ( int i = 0 ; i < n ; i++ )
                        {
                                // Each full chunk asks for 16160 characters; a trailing high
                                // surrogate may be held back and written first in the next chunk.
                                data = readReaderData( in_Para, 16160 );

                                // The data length at 47 and the copy size follow the encoded byte
                                // count of this chunk. A chunk that encodes to more than the 32320
                                // bytes of room (more than two bytes a character, as in UTF-8)
                                // goes out in several messages.
                                for ( int off = 0; off < data.length; off += realLen )
                                {
                                        realLen = Math.min( data.length - off, 32320 );
                                        sendMsg.setInt(realLen, 47);

                                        sendMsg.setBytes(data, off, 51, realLen);
                                        try
                                        {
                                                dbAccess.send( sendMsg );
                                                recvMsg = dbAccess.readPacket();
                                                connection.lastRecvMsgTime = System.currentTimeMillis();
                                        }
                                        catch (IOException ioex)
                                        {
                                                DBError.throwSqlException( 6001, ioex );
                                        }

                                        if ( !recvMsg.checkCRC() )
                                        {
                                                DBError.throwSqlException( 6002 );
                                        }

                                        int sqlcode = recvMsg.getSQLCODE();
                                        if ( sqlcode < 0 )
                                        {
                                              DBError.throwSqlException( sqlcode );
                                        }
                                }
                         }

                        // Remaining characters, fewer than 16160, read after the full chunks.
                        leftDataLen = in_Para.getStreamLen() - ( n*16160 );

                        // The held-back surrogate, if any, is written first, so the last piece can
                        // hold one character more than asked.
                        data = readReaderData( in_Para, leftDataLen );

                        try
                        {
                                // The reader is closed and cleared once fully consumed, before the
                                // final message is sent.
                                in_Para.getReader().close();
                                in_Para.setReader(null);
                        }
                        catch (IOException ioex)
                        {
                                DBError.throwSqlException( 6001, ioex );
                        }
                }
                else
                {
                        // With fewer than 16160 characters the reader is not read here; the
                        // parameter's stored byte value is sent instead.
                        data = in_Para.getInValue();
                }

                // The final piece is sent whole in one message with the last-chunk flag set to 1.
                leftDataLen = data.length;
                isOver = 1;

                // 51 bytes of header and chunk fields plus the remaining bytes; the buffer is at
                // least the fixed size.
                msgLen = 51 + leftDataLen ;

                sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,msgLen));

                sendMsg.setStmtId( handle );
                sendMsg.setCmd( Const.CMD_PUT_DATA );
                sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                sendMsg.setExecDirect( direct );
                byte crc = sendMsg.calculateCRC();
                sendMsg.setCRC( crc );
                sendMsg.setShort(paraIndex, Const.MSG_HEAD_SIZE);
                sendMsg.setByte(isOver, 41);
                // For the final message the size at 42 is the data length plus 5 and the data
                // length at 47 matches it.
                sendMsg.setInt(leftDataLen+5, 42);
                sendMsg.setByte(1 ,46 );
                sendMsg.setInt( leftDataLen ,47);
                sendMsg.setBytes( data, 0,51, leftDataLen );
                try
                {
                        dbAccess.send( sendMsg );
                        recvMsg = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException( 6001, ioex );
                }

                if (!recvMsg.checkCRC())
                {
                        DBError.throwSqlException( 6002 );
                }

                int sqlcode = recvMsg.getSQLCODE();
                if ( sqlcode < 0 )
                {
                        DBError.throwSqlException( sqlcode );
                }
        }

        /**
         * 读取Reader数据
         *
         * @param iField (DmdbField) 参数对象
         * @param length (int) 数据长度
         * @throws SQLException
         * @return 从流数据获取的数据
         */

        private char carriedHighSurrogate;

        /**
         * Reads up to length characters from the field's Reader and returns them encoded with the
         * platform default charset by an OutputStreamWriter. Only a full 16160-character read
         * holds back a trailing high surrogate into carriedHighSurrogate, and the next call writes
         * it first: a chunk ending in a high surrogate yields 16159 characters and the next call's
         * output starts with that character. A short read returns fewer characters, never an
         * error. On an IOException the reader is closed and cleared, then 6001 is raised.
         */
        private final byte[] readReaderData( DmdbField iField , int length ) throws SQLException
        {
                byte[] metaData = null;

                // Sized for two bytes per requested character; the stream grows if the encoding
                // needs more.
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream( length*2 );

                OutputStreamWriter writer = new OutputStreamWriter(byteOut);

                // Each read fills charBuf from index 0, and the characters are written out before
                // the next read overwrites them.
                char[] charBuf = new char[length];

                int readCount = -1 ;
                int count = 0;
                int needChars = length ;
                int realLen = 0 ;

                Reader reader = iField.getReader();

                try
                {

                         // Reads until length characters have arrived or the Reader ends, so the
                         // result may hold fewer characters than asked for.
                         // A chunk does not end between the two halves of a pair: the high half
                         // of a full chunk's last pair goes out first in the next one.
                         if ( carriedHighSurrogate != 0 ) writer.write( carriedHighSurrogate );
                         carriedHighSurrogate = 0;
                         // Asks only for the characters still missing, so count never passes
                         // length.
                         while ( count < (length) && ( (readCount = reader.read(charBuf, 0, needChars)) != -1 ) ) {
                                realLen = Math.min(readCount, needChars);
                                count += realLen;
                                needChars = length - count;
                                // Holding back applies only to full 16160-character chunks, so the
                                // last, shorter piece never keeps a surrogate back.
                                if ( needChars == 0 && length == 16160 && Character.isHighSurrogate( charBuf[realLen - 1] ) )
                                        carriedHighSurrogate = charBuf[--realLen];
                                writer.write(charBuf, 0, realLen );
                                }

                        // Closing the writer flushes its buffered output into byteOut; without it
                        // toByteArray could miss the last characters.
                        writer.close();
                        metaData = byteOut.toByteArray();
                        byteOut.close();
                }
                catch (IOException ioex)
                {
                         try
                         {
                               reader.close();
                               iField.setReader(null);
                         }
                         catch (IOException io)
                         {}
                         DBError.throwSqlException( 6001, ioex );
                }

                return metaData ;
        }

        // 分段发送二进制数据
        private final void sendBytesData(int handle, boolean direct, int paraIndex, byte[] data) throws SQLException
        {
                // Data bytes per chunk message, the same 32320 the stream path uses.
                final int stream_data_unit = 32320;
                byte isOver = 0;

                // Number of full chunks: 100000 bytes give 3 chunks (96960 bytes) and a final
                // message of 3040 bytes.
                int n = ( int ) Math.floor ( data.length/stream_data_unit );
                int msgLen = 0 ;
                DmMsg sendMsg = null;
                DmMsg recvMsg = null;

                if ( n > 0 )
                {
                        // 51 bytes of header, index, flag and length fields plus one full data
                        // area.
                        msgLen = 51 + stream_data_unit ;
                        sendMsg = new DmMsg( Math.max( Const.DM_FIX_MSG_LEN,msgLen) );

                        sendMsg.setStmtId( handle );
                        sendMsg.setCmd( Const.CMD_PUT_DATA );
                        sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                        sendMsg.setExecDirect( direct );
                        byte crc = sendMsg.calculateCRC();
                        sendMsg.setCRC( crc );

                        sendMsg.setShort(paraIndex, Const.MSG_HEAD_SIZE);
                        sendMsg.setByte(isOver, 41);
                        // Full-chunk messages carry size 32325 at 42 and data length 32320 at 47,
                        // and both stay fixed across the loop.
                        sendMsg.setInt(stream_data_unit + 5, 42);

                        sendMsg.setByte( 1, 46 );
                        sendMsg.setInt( stream_data_unit,47 );

                        for ( int i = 0; i < n; i++ )
                        {
                                // Chunk i copies bytes from i * 32320; the header and CRC computed
                                // once above are reused for every chunk.
                                sendMsg.setBytes( data, i*stream_data_unit, 51, stream_data_unit );
                                try
                                {
                                        dbAccess.send( sendMsg );
                                        recvMsg = dbAccess.readPacket();
                                        connection.lastRecvMsgTime = System.currentTimeMillis();
                                }
                                catch ( IOException ioex )
                                {
                                        DBError.throwSqlException( 6001, ioex );
                                }

                                if ( !recvMsg.checkCRC() )
                                {
                                        DBError.throwSqlException( 6002 );
                                }

                                int sqlcode = recvMsg.getSQLCODE();
                                if ( sqlcode < 0 )
                                {
                                        DBError.throwSqlException(sqlcode);
                                }
                        }
                }

                 // The final message always goes out, even with 0 remaining bytes, since only it
                 // carries the last-chunk flag 1.
                 isOver = 1;
                 // Bytes after the full chunks: for an exact multiple of 32320 this is 0 and the
                 // final message has an empty data area.
                 int leftDataLen = data.length - ( n*stream_data_unit );

                 msgLen = 51 + leftDataLen;

                 sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,msgLen));

                 sendMsg.setStmtId( handle );
                 sendMsg.setCmd( Const.CMD_PUT_DATA );
                 sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                 sendMsg.setExecDirect( direct );

                 byte crc = sendMsg.calculateCRC();
                 sendMsg.setCRC( crc );
                 sendMsg.setShort(paraIndex, Const.MSG_HEAD_SIZE);
                 sendMsg.setByte(isOver, 41);
                 sendMsg.setInt(leftDataLen+5, 42);

                 sendMsg.setByte( 1, 46 );
                 sendMsg.setInt( leftDataLen ,47 );
                 // The tail is copied from the end of the last full chunk, at n * 32320.
                 sendMsg.setBytes( data, n*stream_data_unit, 51, leftDataLen );

                 try
                 {
                       dbAccess.send( sendMsg );
                       recvMsg = dbAccess.readPacket();
                       connection.lastRecvMsgTime = System.currentTimeMillis();
                 }
                 catch ( IOException ioex )
                 {
                         DBError.throwSqlException( 6001, ioex );
                 }

                 if ( !recvMsg.checkCRC() )
                 {
                         DBError.throwSqlException(6002);
                 }

                 int sqlcode = recvMsg.getSQLCODE();
                 if ( sqlcode < 0 )
                 {
                         DBError.throwSqlException(sqlcode);
                 }
         }


        // 从服务器分段获取二进制长数据
        public final synchronized byte[] getBlobData(int handle, boolean direct, byte[] dbid_bid, int startPos, int toGetLenInBytes) throws SQLException
        {
                // Collects each reply's slice in order; the slices are joined once the loop ends.
                Vector vec = new Vector(10);
                boolean isOver = false;
                int count = 0;

                DmMsg sendMsg = null;
                DmMsg recvMsg = null;
                // Request is the header plus a 16-byte locator at 39, remaining length at 55 and
                // read position at 59: 39 + 16 + 4 + 4 = 63 bytes.
                int msgLen = 63;
                byte[] aBlockData = null;

                // Loops until the server marks the data finished or toGetLenInBytes bytes have
                // been gathered.
                while ( !isOver && count < toGetLenInBytes )
                {
                        sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,msgLen));
                        sendMsg.setStmtId( handle );
                        sendMsg.setCmd( Const.CMD_GET_DATA );
                        sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                        sendMsg.setExecDirect( direct );
                        byte crc = sendMsg.calculateCRC();
                        sendMsg.setCRC(crc);
                        // Exactly the first 16 bytes of dbid_bid are copied as the locator.
                        sendMsg.setBytes(dbid_bid, 0, Const.MSG_HEAD_SIZE, 16);
                        // Each request asks for what is still missing, starting count bytes past
                        // startPos.
                        sendMsg.setInt((toGetLenInBytes - count), 55);
                        sendMsg.setInt((startPos + count), 59);

                        try
                        {
                                dbAccess.send( sendMsg );
                                recvMsg = dbAccess.readPacket();
                                connection.lastRecvMsgTime = System.currentTimeMillis();
                        }
                        catch (IOException ioex)
                        {
                                DBError.throwSqlException( 6001,ioex );
                        }

                        if ( !recvMsg.checkCRC() )
                        {
                                DBError.throwSqlException( 6002 );
                        }

                        int sqlcode = recvMsg.getSQLCODE();
                        if ( sqlcode < 0 )
                        {
                                DBError.throwSqlException( sqlcode );
                        }

                        // Reply layout: finished flag byte at 39, 4-byte block length at 40, block
                        // bytes from 44.
                        isOver = ( recvMsg.getByte(Const.MSG_HEAD_SIZE) == 1 );

                        int aBlockLen = recvMsg.getInt( 40 );
                        int copyLen = 0;

                        // A block longer than still needed is cut: wanting 100 with 90 held and a
                        // 30-byte block copies only 10.
                        if (count+aBlockLen > toGetLenInBytes)
                                copyLen = (toGetLenInBytes - count);
                        else
                                copyLen = aBlockLen;

                        aBlockData = recvMsg.getBytes( 44, copyLen);
                        vec.add(aBlockData);
                        count += copyLen;
                }

                // The result is sized by bytes actually gathered, which is less than asked if the
                // server finishes early.
                byte[] retData = new byte[count];
                int offset = 0;
                for (int i=0; i<vec.size(); i++)
                {
                        aBlockData = (byte[]) vec.get(i);
                        System.arraycopy(aBlockData, 0, retData, offset, aBlockData.length);
                        offset += aBlockData.length;
                }

                return retData;
        }

        // 从服务器获取结果集的行数据
        public final synchronized DmdbResultFromFetch fetch(int handle, int curPos,int rowNum, DmdbInfo des) throws SQLException
        {
                boolean isAll = false;
                // Asking for zero rows returns an empty, complete result without contacting the
                // server.
                if (rowNum == 0)
                {
                        Vector tuples = new Vector();
                        Vector rowIdVector = new Vector();

                        isAll = true;

                        return new DmdbResultFromFetch(tuples,rowIdVector,isAll,new HashMap());
                }

                Vector tuples = new Vector(rowNum);
                Vector rowIdVector = new Vector(rowNum);

                boolean isNull;
                // Keys are "row,column" strings, row numbered across all replies of this call,
                // e.g. "12,3"; only null cells get an entry.
                HashMap isNullHashtable = new HashMap();

                int fetchedRowCount = 0;

                int requiredFetchNum,recvFetchedRowCount;//recv返回的行数
                // Repeats until rowNum rows have arrived or a reply reports code 100.
                while ( fetchedRowCount < rowNum && !isAll )
                {

                        // Each request asks only for the rows still missing, starting at the
                        // current cursor position.
                        requiredFetchNum = rowNum - fetchedRowCount ;
                        int msgLen = Const.DM_FIX_MSG_LEN;

                        DmMsg sendMsg = new DmMsg( msgLen );
                        sendMsg.setCmd( Const.CMD_FETCH );
                        sendMsg.setStmtId( handle );
                        sendMsg.setRowCount( requiredFetchNum );
                        sendMsg.setCurPos( curPos );
                        sendMsg.setLength( 0 );

                        byte crc = sendMsg.calculateCRC();
                        sendMsg.setCRC( crc );

                        DmMsg recvMsg = null;

                        try
                        {
                                dbAccess.send( sendMsg );
                                recvMsg = dbAccess.readPacket();
                                connection.lastRecvMsgTime = System.currentTimeMillis();
                        }
                        catch (IOException ioex)
                        {
                                DBError.throwSqlException( 6001,ioex );
                        }

                        if ( !recvMsg.checkCRC() )
                        {
                                DBError.throwSqlException( 6002 );
                        }

                        int sqlcode = recvMsg.getSQLCODE();
                        if ( sqlcode < 0 )
                        {
                                DBError.throwSqlException(sqlcode);
                        }

                        // 没有更多数据
                        if ( sqlcode == 100 )
                        {
                                // Code 100 still lets this reply's rows be read below; it only
                                // stops further requests.
                                isAll = true;
                        }

                        int offset = Const.MSG_HEAD_SIZE;
                        // Row records follow the header back to back; each begins with its own
                        // length and field count.
                        recvFetchedRowCount = (int) recvMsg.getRowCount();

                        for (int i=0; i<recvFetchedRowCount; i++)
                        {
                                // Both shorts are masked with 0xffff to read them as unsigned, so
                                // values up to 65535 are not taken as negative.
                                int tupleLen = 0xffff & recvMsg.getShort(offset + Const.REC3_FLD_LEN);
                                int colCount = 0xffff & recvMsg.getShort(offset + Const.REC3_FLD_N_FIELDS);

                                Vector tuple = new Vector(colCount);

                                // rowid
                                byte[] rowId = recvMsg.getBytes(offset+Const.REC3_ROWID, Const.REC3_ROWID_SIZE);
                                // Each row's row id is kept in a vector parallel to tuples.
                                rowIdVector.add(rowId);
                                // Per-column length markers start right after the row id.
                                int afterRowid = offset+Const.REC3_ROWID+Const.REC3_ROWID_SIZE;

                                // bongle header area
                                int[] dataLen = new int[colCount];
                                // Total bytes taken by the markers, one or two per column.
                                int markLen = 0;

                                for (int j=0; j<colCount; j++)
                                {
                                        // null flag
                                        byte pos = recvMsg.getByte( afterRowid + markLen );
                                        // Bit 0x80 of the first marker byte flags a null cell; its
                                        // length is still read and its bytes still consumed.
                                        isNull = (pos & 0x80) == 0x80;
                                        if(isNull)
                                        {
                                                StringBuffer nullMark = new StringBuffer(10);
                                                nullMark.append(fetchedRowCount+i);
                                                nullMark.append(",");
                                                nullMark.append(j);

                                                isNullHashtable.put(nullMark.toString(), new Boolean(isNull));
                                        }

                                        // 长度占一个字节还是两个字节
                                        boolean oneByte = (pos & 0x40) == 0x40;

                                        // Bit 0x40 means a one-byte length held in the low 6 bits:
                                        // 0x43 gives 3 and 0xC0 gives a null of length 0.
                                        if (oneByte)
                                        {
                                                dataLen[j] = 0xff & (recvMsg.getByte(afterRowid + markLen) & 63);
                                                markLen ++;
                                        }
                                        else
                                        {
                                                int tmp = 0xff & (recvMsg.getByte(afterRowid + markLen) & 63);

                                                // Otherwise the length is the low 6 bits times 256
                                                // plus the next byte: 0x05 0x10 gives 5 * 256 + 16 =
                                                // 1296.
                                                dataLen[j] = tmp* 256 + (0xff & recvMsg.getByte(afterRowid + markLen + 1));

                                                markLen += 2;
                                        }
                                }
                                // Column data starts after all markers, in column order.
                                afterRowid += markLen;

                                // bongle data area
                                for (int j=0; j<colCount; j++)
                                {
                                        // Each column becomes a byte array of its marked length;
                                        // null cells give whatever bytes their length covers.
                                        byte[] value = recvMsg.getBytes(afterRowid, dataLen[j]);
                                        tuple.add(value);
                                        afterRowid += dataLen[j];
                                }

                                tuples.add(tuple);

                                // next
                                offset += tupleLen;
                        }
                        // Row numbers used in null keys continue from here on the next reply.
                        fetchedRowCount += recvFetchedRowCount;

                        requiredFetchNum = requiredFetchNum - recvFetchedRowCount;
                        // The cursor moves past the rows received so the next request continues
                        // after them.
                        curPos +=recvFetchedRowCount;
                }

                return new DmdbResultFromFetch(tuples,rowIdVector,isAll,isNullHashtable);
        }

        // 设置语句的游标名
        final synchronized void setCursorName(int handle, String cursorName) throws SQLException
        {
                // A null name raises 6036 before any message is built.
                if(cursorName == null)
                {
                          DBError.throwSqlException( 6036 );
                }

                // Body is the name in the platform default encoding plus a zero byte.
                int msgLen = Const.MSG_HEAD_SIZE + cursorName.getBytes().length +1;
                DmMsg sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,msgLen));
                sendMsg.setStmtId( handle );
                sendMsg.setCmd( Const.CMD_CURSOR_SET_NAME );

                sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                // Sent with the direct flag set, unlike the handle requests, which leave it unset.
                sendMsg.setExecDirect( true );
                sendMsg.setNTS( cursorName, Const.MSG_HEAD_SIZE );

                byte crc = sendMsg.calculateCRC();
                sendMsg.setCRC( crc );

                DmMsg recvMsg = null;

                try
                {
                      dbAccess.send( sendMsg );
                      recvMsg = dbAccess.readPacket();
                      connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException( 6001,ioex );
                }

                if ( !recvMsg.checkCRC() )
                {
                      DBError.throwSqlException( 6002 );
                }

                int sqlcode = recvMsg.getSQLCODE();
                if ( sqlcode < 0 )
                {
                      DBError.throwSqlException( sqlcode );
                }
        }

        // 获得执行计划解释结果
        private final byte[] explainSql(int handle, String sqlToExplain) throws SQLException
        {
                // A null, empty or blank statement raises 6003 without contacting the server.
                if ( sqlToExplain == null || sqlToExplain.trim().length() == 0 ) DBError.throwSqlException( 6003 );

                // The text is sent as a prepare of "EXPLAIN " followed by the given statement, in
                // direct mode.
                sqlToExplain = "EXPLAIN " + sqlToExplain;

                // Zero-terminated byte length: "EXPLAIN select 1" is 16 bytes plus 1.
                int NtsSqlLen = sqlToExplain.getBytes().length + 1;
                int msgLen = Const.MSG_HEAD_SIZE + NtsSqlLen;

                DmMsg sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,msgLen));
                sendMsg.setCmd( Const.CMD_PREPARE );
                sendMsg.setStmtId( handle );
                sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                sendMsg.setExecDirect( true );
                byte crc = sendMsg.calculateCRC();
                sendMsg.setCRC( crc );

                sendMsg.setMsgBodyLen( NtsSqlLen );
                sendMsg.setNTS( sqlToExplain ,Const.MSG_HEAD_SIZE );

                DmMsg recvMsg = null;
                try
                {
                        dbAccess.send( sendMsg );
                        recvMsg = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException( 6001,ioex );
                }

                if ( !recvMsg.checkCRC() )
                {
                        DBError.throwSqlException( 6002 );
                }

                int sqlcode = recvMsg.getSQLCODE();
                if ( sqlcode < 0 )
                {
                        DBError.throwSqlException( sqlcode );
                }

                // The whole reply body, of the length stated in its header, is returned as raw
                // bytes for the caller to decode.
                int len = recvMsg.getLength();
                return recvMsg.getBytes( Const.MSG_HEAD_SIZE,len );
        }

        public final synchronized byte[] getExplainInfo(String sqlToExplain) throws SQLException
        {
                // A temporary handle serves this one explain and is reclaimed in finally whether
                // or not the explain succeeded.
                int handle =  allocHandle();
                byte[] bs = null;
                try
                {
                     bs = explainSql(handle,sqlToExplain);
                }
                catch (SQLException e)
                {
                    throw e;
                }
                finally
                {
                    reclaimHandleInternal( handle );
                }
                return bs;
        }

        // 截断大字段，返回服务器给出的长度
        public final synchronized int text_truncate(int handle, boolean istext, byte[] locator, int length) throws SQLException
        {
                // Body is the locator followed by the 4-byte target length.
                int msgLen = Const.MSG_HEAD_SIZE + locator.length + 4;
                DmMsg sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,msgLen));

                // The same request layout serves character and binary objects; only the command
                // differs.
                if ( istext ) sendMsg.setCmd( Const.CMD_TEXT_TRUNCATE );
                else sendMsg.setCmd( Const.CMD_BLOB_TRUNCATE );

                sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                int offset = Const.MSG_HEAD_SIZE;
                sendMsg.setBytes( locator, 0, offset, locator.length );
                offset += locator.length;
                sendMsg.setInt(length, offset);
                offset += 4;

                byte crc = sendMsg.calculateCRC();
                DmMsg recv = null;

                try
                {
                        sendMsg.setCRC( crc );
                        dbAccess.send( sendMsg );
                        recv = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException( 6001,ioex );
                }

                if ( !recv.checkCRC() )
                {
                        DBError.throwSqlException( 6002 );
                }

                int sqlcode = recv.getSQLCODE();
                if ( sqlcode < 0 )
                {
                       DBError.throwSqlException( sqlcode );
                }

                // The first 4 bytes of the reply body hold the length the server reports after
                // truncation.
                return recv.getInt(Const.MSG_HEAD_SIZE);
         }

         public final synchronized int text_get_len(byte[] locator, boolean isText) throws SQLException
         {
                 // Body is the locator only; the length field below is set to its size directly.
                 int msgLen = Const.MSG_HEAD_SIZE + locator.length;
                 DmMsg sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,msgLen));
                 if(isText) sendMsg.setCmd( Const.CMD_TEXT_GET_LEN );
                 else sendMsg.setCmd( Const.CMD_BLOB_GET_LEN );

                 sendMsg.setLength( locator.length );
                 int offset = Const.MSG_HEAD_SIZE;
                 sendMsg.setBytes( locator, 0, offset, locator.length );
                 offset += locator.length;

                 byte crc = sendMsg.calculateCRC();
                 DmMsg recv = null;
                 try
                 {
                           sendMsg.setCRC( crc );
                           dbAccess.send( sendMsg );
                           recv = dbAccess.readPacket();
                           connection.lastRecvMsgTime = System.currentTimeMillis();
                 }
                 catch (IOException ioex)
                 {
                            DBError.throwSqlException( 6001,ioex );
                 }

                 if ( !recv.checkCRC() )
                 {
                            DBError.throwSqlException( 6002 );
                 }

                 int sqlcode = recv.getSQLCODE();
                 if ( sqlcode < 0 )
                 {
                           DBError.throwSqlException( sqlcode );
                 }

                 // The object's length is the first 4 bytes of the reply body.
                 return recv.getInt( Const.MSG_HEAD_SIZE );
         }

         public final synchronized int text_set_string(byte[] locator, byte[] buf, int start_pos,boolean isText) throws SQLException
         {
                 // The buffer is sent in pieces of at most this many bytes: with a limit of 1000,
                 // a 2500-byte buffer goes as 1000, 1000 and 500.
                 final int maxsize = Const.DM_MAX_BLOB_LEN_PER_MSG;
                 int len = buf.length;

                 int flag = 0;
                 int src_pos = 0;
                 int des_pos = start_pos;
                 int setBytelen = 0;
                 int setCharLen = 0;

                 // src_pos tracks the next byte of buf to send; des_pos the position inside the
                 // object where the next piece is written.
                 while ( len > 0 )
                 {
                         int bytelen = 0;

                         if ( len > maxsize )
                         {
                                 len -= maxsize;
                                 bytelen = maxsize;
                         }
                         else
                         {
                                 bytelen = len;
                                 len = 0;
                         }

                         byte[] tmpbuf = new byte[bytelen];

                         System.arraycopy( buf, src_pos, tmpbuf, 0, bytelen );
                         src_pos = src_pos + bytelen;
                         // send
                         int msgLen = Const.MSG_HEAD_SIZE + locator.length + 8 + bytelen;
                         // Body is the locator, the 4-byte destination position, the 4-byte piece
                         // length and the piece bytes.
                         DmMsg sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,msgLen));

                         if ( isText ) sendMsg.setCmd( Const.CMD_TEXT_SET_STR );
                         else sendMsg.setCmd( Const.CMD_BLOB_SET_BYTES );

                         sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                         int offset = Const.MSG_HEAD_SIZE;
                         sendMsg.setBytes( locator, 0, offset, locator.length );
                         offset += locator.length;
                         sendMsg.setInt(des_pos, offset);
                         offset += 4;
                         sendMsg.setInt(bytelen, offset);
                         offset += 4;
                         sendMsg.setBytes( tmpbuf, 0, offset, bytelen );
                         offset += bytelen;

                         byte crc = sendMsg.calculateCRC();
                         DmMsg recv = null;

                         try
                         {
                                   sendMsg.setCRC( crc );
                                   dbAccess.send( sendMsg );
                                   recv = dbAccess.readPacket();
                                   connection.lastRecvMsgTime = System.currentTimeMillis();
                         }
                         catch (IOException ioex)
                         {
                                   DBError.throwSqlException( 6001,ioex );
                         }

                         if ( !recv.checkCRC() )
                         {
                                   DBError.throwSqlException( 6002 );
                         }

                         int sqlcode = recv.getSQLCODE();
                         if ( sqlcode < 0 )
                         {
                                 DBError.throwSqlException( sqlcode );
                         }

                         // The reply's first int is the number of bytes written; -1 ends the loop
                         // early with the totals gathered so far.
                         int bufLen = recv.getInt( Const.MSG_HEAD_SIZE );
                         if ( bufLen == -1 )  break;
                         else {
                                 setBytelen += bufLen;
                                 offset = 43;
                                 if ( isText )
                                 {
                                         // For text the reply also gives at 43 the characters
                                         // written, which advance the destination position by
                                         // characters rather than bytes.
                                         int charlen = recv.getInt( offset );
                                         setCharLen += charlen;
                                         des_pos = start_pos + setCharLen ;
                                         offset += 4;
                                         // A flag of 1 at 47 moves both the destination and source
                                         // positions back by one before the next piece.
                                         flag = recv.getInt( offset  );
                                         if( flag == 1 )
                                         {
                                                 des_pos--;
                                                 src_pos--;
                                         }
                                 }
                                 else
                                 {
                                         // For binary data the next piece is written right after
                                         // the bytes reported so far.
                                         des_pos = start_pos + setBytelen ;
                                 }
                         }
                 }

                 // Text reports characters written and binary reports bytes written.
                 if ( isText )
                 {
                        return setCharLen;
                 }
                 else
                 {
                        return setBytelen;
                 }
         }

         public final synchronized String text_get_subString(byte[] locator, int start_pos, int length) throws SQLException
         {
                  final int maxsize = Const.DM_MAX_BLOB_LEN_PER_MSG;
                  int len = length;
                  String sub = "";
                  int sendLen = 0;
                  // Each request is the header, the locator, a start position and a length; its
                  // size does not change between pieces.
                  int msgLen = Const.MSG_HEAD_SIZE + locator.length + 8;

                  // The requested length is split into pieces of at most the per-message limit,
                  // and len shrinks by the amount asked, not by the amount returned.
                  while ( len > 0 )
                  {
                          if( len > maxsize ) sendLen = maxsize;
                          else sendLen = len;

                          len = len - sendLen;

                          DmMsg sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,msgLen));
                          sendMsg.setCmd( Const.CMD_TEXT_GET_SUB_STR );

                          sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                          int offset = Const.MSG_HEAD_SIZE;
                          sendMsg.setBytes( locator, 0, offset, locator.length );
                          offset += locator.length;
                          sendMsg.setInt(start_pos, offset);
                          offset += 4;
                          sendMsg.setInt(sendLen, offset);
                          offset += 4;

                          byte crc = sendMsg.calculateCRC();
                          DmMsg recv = null;

                          try
                          {
                                  sendMsg.setCRC( crc );
                                  dbAccess.send( sendMsg );
                                  recv = dbAccess.readPacket();
                                  connection.lastRecvMsgTime = System.currentTimeMillis();
                          }
                          catch (IOException ioex)
                          {
                                   DBError.throwSqlException( 6001,ioex );
                          }

                          if ( !recv.checkCRC() )
                          {
                                  DBError.throwSqlException( 6002 );
                          }

                          int sqlcode = recv.getSQLCODE();
                          if ( sqlcode < 0 )
                          {
                                   DBError.throwSqlException( sqlcode );
                          }

                          offset = Const.MSG_HEAD_SIZE;
                          // Reply body: 4-byte byte length, 4-byte character length, then that
                          // many bytes of text.
                          int byteLen = recv.getInt( offset );
                          offset += 4;
                          int charLen = recv.getInt( offset );
                          // The next piece starts after the characters actually returned, so
                          // positions count characters.
                          start_pos += charLen ;
                          offset += 4;
                          // Pieces are decoded with DmMsg.getString and appended in order.
                          sub += recv.getString(offset, byteLen);
                 }

                 return sub;
         }

         // 批量插入数据
         public final synchronized int bulk_insert(byte[] data) throws SQLException
         {
                DmMsg recv = null;

                // The caller's bytes are sent unchanged as the whole body.
                int msgLen = Const.MSG_HEAD_SIZE + data.length;
                DmMsg sendMsg = new DmMsg(Math.max( Const.DM_FIX_MSG_LEN,msgLen));
                sendMsg.setCmd(Const.CMD_BULK_INSERT);

                sendMsg.setLength( msgLen - Const.MSG_HEAD_SIZE );
                int offset = Const.MSG_HEAD_SIZE;
                sendMsg.setBytes( data, 0, offset, data.length );
                offset += data.length;

                byte crc = sendMsg.calculateCRC();
                try
                {
                        sendMsg.setCRC(crc);
                        dbAccess.send(sendMsg);
                        recv = dbAccess.readPacket();
                        connection.lastRecvMsgTime = System.currentTimeMillis();
                }
                catch (IOException ioex)
                {
                        DBError.throwSqlException(6001, ioex);
                }

                if (!recv.checkCRC())
                {
                        DBError.throwSqlException(6002);
                }

                int sqlcode = recv.getSQLCODE();
                if (sqlcode < 0)
                {
                        DBError.throwSqlException(sqlcode);
                }

                // The result is 0 whenever no exception was raised; the reply body is not read.
                return 0;
         }
}
