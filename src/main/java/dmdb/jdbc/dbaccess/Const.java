/*
 * Compile-time int constants shared by the driver's protocol code: command and return codes,
 * encoded value sizes, byte offsets in the message header, login message, column descriptor items
 * and record layout, plus assorted markers. As static final primitives set from constants, they
 * are inlined into the classes that use them, so a changed value takes effect only after those
 * classes are recompiled.
 */
package dmdb.jdbc.dbaccess;

/**
 * <p/>
 * 定义了访问DM数据库服务器的常量
 * <p/>
 * 
 */

public class Const {

	/**
	 * 缺省端口
	 * <p>编译期间确定，不可更改</p>
	 */
	public static final int DEFAULTPORT = 12345;

	public static final int DM_FIX_MSG_LEN = 512;
	public static final int NAMELEN = 128;
	public static final int DM_PAGE_SIZE = 4096;

	/**
	 * 1048576 bytes is 1 MiB, which is 256 pages of DM_PAGE_SIZE.
	 */
	public static final int TUPLE_BUF_LEN = 1048576;

	public static final int MSG_MAX_LEN = 32758;

	public static final int NET_PACKET_SIZE = 8192;

	public static final int MAX_METADATA_LEN = 32320;

	public static final int MAX_STMT_NUM = 2000;
	public static final int MAX_CONNECT_NUM = 256;

	public static final int DES_MSG_MAX_ERR_LEN = 512;

	public final static int MAXCOLUMNINORDERBY = 64;

	/* The number of columns to support GROUP BY */
	public final static int MAXCOLUMNSINGROUPBY = 64;

	public static final int DM_MAX_BLOB_LEN_PER_MSG = 16000;

	// ------------------------------------------
	// Cmd Type
	// ------------------------------------------
	/* user manager */
	public static final int CMD_LOGIN = 1;
	/**
	 * No two command codes are equal: they run 1 to 27 without gaps, then 33 to 39 and 41.
	 */
	public static final int CMD_LOGOUT = 2;
	/* statement */
	public static final int CMD_STMT_ALLOCATE = 3;
	public static final int CMD_STMT_FREE = 4;

	/* query 处理 */
	public static final int CMD_PREPARE = 5;
	public static final int CMD_EXECUTE = 6;
	public static final int CMD_FETCH = 7;

	/* 数据处理 */
	public static final int CMD_COMMIT = 8;
	public static final int CMD_ROLLBACK = 9;

	public static final int CMD_GET_SQLSATE = 10;

	/* 取消操作 */
	public static final int CMD_CANCLE = 11;

	/* 定位 */
	public static final int CMD_POSITION = 12;

	public static final int CMD_UNPREPARE = 13;
	public static final int CMD_PUT_DATA = 14;
	public static final int CMD_GET_DATA = 15;

	public static final int CMD_CREATE_BLOB = 16;

	public static final int CMD_CLOSE_STMT = 17;

	/* statement sock断开 */
	public static final int CMD_TIME_OUT = 18;
	
	/* for cursor */
	public static final int CMD_CURSOR_PREPARE = 19;
	public static final int CMD_CURSOR_EXECUTE = 20;
	
	/*for explain*/
	public static final int CMD_EXPLAIN = 21;
	public static final int CMD_PLAN_START = 22;
	public static final int CMD_PLAN_ADD_ERRCODES = 23;
	public static final int CMD_PLAN_DEL_ERRCODES = 24;
	
	/* for substr */
	public static final int CMD_PUT_SUBSTR = 25;
	public static final int CMD_GET_SUBSTR = 26;
	
	/* for set cursor name */
	public static final int CMD_CURSOR_SET_NAME = 27;
	
	/* for bulk insert */
	public static final int CMD_BULK_INSERT = 41;
	
	
	//==============blob and clob=====

	public static final int CMD_BLOB_SET_BYTES =33 ;

	public static final int CMD_TEXT_GET_LEN = 34 ;

	public static final int CMD_TEXT_GET_SUB_STR = 35 ;

	public static final int CMD_TEXT_SET_STR = 36 ;

	public static final int CMD_BLOB_TRUNCATE = 37 ;

	public static final int CMD_TEXT_TRUNCATE = 38;

	public static final int CMD_BLOB_GET_LEN = 39;


	// ------------------------------------------
	// Ret Type
	// ------------------------------------------
	public static final int RET_BASE = 127;

	/* call with return */
	public static final int RET_CALL = 153;

	/* execute CMD_EXECUTE SQL语句类型 */
	public static final int RET_DML_SELECT = 160;
	/**
	 * Every return code here (153, 160, 162, 200, 201) is above RET_BASE of 127, well clear of the
	 * command codes, which end at 41.
	 */
	public static final int RET_DML_CALL = 162;


	/* fetch */
	public static final int RET_DML_CURSOR_UPDATE = 200;
	public static final int RET_DML_CURSOR_DELETE = 201;

	// -------------------------------------------
	// sizeof
	// ------------------------------------------
	public static final int BYTE_SIZE = 1;
	public static final int USINT_SIZE = 2;
	public static final int ULINT_SIZE = 4;
	public static final int DMBOOL_SIZE = 4;
	public static final int DDWORD_SIZE = 8;
	public static final int TIME_SIZE = 12;
	public static final int LINT64_SIZE = 8;
	public static final int DEC_SIZE = 64;
	public static final int REC3_ROWID_SIZE = 5;
	public static final int IYM_SIZE = 12;
	public static final int IDT_SIZE = 24;
	public static final int DATA_BLOB_LEN = 18;
	public static final int DATA_TEXT_LEN = 18;


	// ------------------------------------------
	// MSG HEAD FIXPOS
	// ------------------------------------------
	public static final int MSG_HEAD_STMTID = 0;
	/**
	 * The gap from each offset to the next is 4 bytes for the statement id, 2 for the command, 4
	 * for the length, and 2 each for the column and parameter counts.
	 */
	public static final int MSG_HEAD_CMD = 4;
	public static final int MSG_HEAD_LEN = 6;
	public static final int MSG_HEAD_COLNUM = 10;
	public static final int MSG_HEAD_PARANUM = 12;
	public static final int MSG_HEAD_ROWNUM = 14;

	/**
	 * ROWNUM at 14 leaves an 8-byte gap before SQLCODE at 22; SQLCODE and EXEC then each take 4
	 * bytes.
	 */
	public static final int MSG_HEAD_SQLCODE = 22;

	public static final int MSG_HEAD_EXEC = 26;

	public static final int MSG_HEAD_CURPOS = 30;

	/**
	 * CURPOS spans the 8 bytes from 30 to 37, and CRC at 38 is one byte short of MSG_HEAD_SIZE,
	 * the 39-byte total.
	 */
	public static final int MSG_HEAD_CRC = 38;
	public static final int MSG_HEAD_SIZE = 39;

	// -------------------------------------------
	// 用户管理常量
	// ------------------------------------------

	public static final int SESS3_CLT_UNKNOWN = -1;
	/**
	 * SESS3_CLT_ODBC and SESS3_CLT_JDBC both equal 0, so a value of 0 cannot tell them apart, and
	 * they cannot both be case labels in one switch.
	 */
	public static final int SESS3_CLT_ODBC = 0;
	public static final int SESS3_CLT_SQL3 = 1;
	public static final int SESS3_CLT_JDBC = 0;


	// CMD_LOGIN
	public static final int MSG_LOGIN_USERNANE = 0;
	/**
	 * The user name area spans offsets 0 to 128, which is 129 bytes or NAMELEN plus one. The
	 * password takes another 129 bytes, putting the flag at 258, and the 4-byte flag makes the
	 * login message 262 bytes.
	 */
	public static final int MSG_LOGIN_PSWD = 129;
	public static final int MSG_LOGIN_FLAG = MSG_LOGIN_PSWD + 129;
	public static final int MSG_LOGIN_SIZE = MSG_LOGIN_FLAG + 4;




	/* pos */
	public static final int MSG_POSITION_SIZE = 8;

	// -------------------------------------------
	// 描述信息常量
	// ------------------------------------------
	public static final int MSG_DSE_ITEM_TYPE_DTYPE = 0;
	/**
	 * After three 4-byte values at 0, 4 and 8 and the nullable field at 12, the gaps are 4, 2, 4
	 * and 2, then 2 for each of the five name lengths, ending at the 34-byte fixed size.
	 */
	public static final int MSG_DSE_ITEM_TYPE_PREC = 4;
	public static final int MSG_DSE_ITEM_TYPE_SCALE = 8;
	public static final int MSG_DES_ITEM_NULLABLE = 12;
	public static final int MSG_DES_ITEM_INDICATOR = 16;
	public static final int MSG_DES_ITEM_UNNAMED = 18;
	public static final int MSG_DES_ITEM_IO_TYPE = 22;
	public static final int MSG_DES_ITEM_NAME_LEN = 24;
	public static final int MSG_DES_ITEM_TYPE_NAME_LEN = 26;
	public static final int MSG_DES_ITEM_TABLE_NAME_LEN = 28;
	public static final int MSG_DES_ITEM_SCHEMA_NAME_LEN = 30;
	public static final int MSG_DES_ITEM_CATALOG_NAME_LEN = 32;
	public static final int MSG_DES_ITEM_FIX_SIZE = 34;

	// ------------------------------------------
	// 错误描述代码
	// ------------------------------------------
	// 设置当前数据库成功
	public static final int EC_SET_CURDB_SUCCESS = 200;
	// 设置事务无需更改
	public static final int EC_SET_TRAN_SUCCESS = 201;

	/* 语句超时 */
	public static final int EC_STMT_TIMEOUT = -3023;

	// ------------------------------------------
	// 字段位置定义  数据结构记录格式
	// ------------------------------------------
	public static final int REC3_FLD_LEN = 0;
	/**
	 * The length, previous and next fields take 2 bytes each and the flag at 6 takes 1. The field
	 * count and extra size take 2 each, placing the row id at 11, and REC3_ROWID_SIZE gives its
	 * width as 5.
	 */
	public static final int REC3_FLD_PREV = 2;
	public static final int REC3_FLD_NEXT = 4;
	public static final int REC3_FLD_FLAG = 6;
	public static final int REC3_FLD_N_FIELDS = 7;
	public static final int REC3_EXTRA_SIZE = 9;
	public static final int REC3_ROWID = 11;

	// ------------------------------------------
	// 其他共用常量
	// ------------------------------------------
	public static final int MSG_PARA_TAG = 1;
	// 结束标记
	public static final int MSG_OVER = 1;
	// 开始标记
	public static final int MSG_BEGIN = 2;
	// 数据为NULL
	public static final int DATA_NULL_LEN = -2;

	// 参数输入类型
	public static final int DM_PARA_IO_IN = 0;
	public static final int DM_PARA_IO_OUT = 1;
	public static final int DM_PARA_IO_INOUT = 2;

	/**
	 * The two offsets are 4 bytes apart, the same width as ULINT_SIZE.
	 */
	public static final int MSG_SELBUF_COLNUM = 4;
	public static final int MSG_SELBUF_SIZE = 8;

}
