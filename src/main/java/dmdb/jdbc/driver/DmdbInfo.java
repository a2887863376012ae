/*
 * Carries what a statement description or execution returns: column and parameter descriptors,
 * their counts, the row count, a result-set flag, a rowid, a printed message, a reference handle,
 * the SQL code and the raw row bytes. The counting methods walk paramsInfo up to parameterCount,
 * so paramsInfo must hold at least that many entries whenever parameterCount is above zero. An
 * in-out parameter is counted both as input and as output.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.Const;

public class DmdbInfo {
    private DmdbColumn[] columnsInfo			= null;
    private DmdbParameter[] paramsInfo 			= null;
    private int columnCount						= 0;
    private int parameterCount					= 0;
    private int rowCount						= 0;
    private byte rowId[];
    private boolean hasResultSet				= false;
    private String printMsg						= null;
    private int refHandle;
    private int sqlCode							= 0;
    /**
     * Starts as an empty array, so getRowsData returns non-null before setRowsData is called.
     */
    private byte[] rowsData						= new byte[0];

    final public void setColumnsInfo(DmdbColumn[] columnsInfo)	{ this.columnsInfo = columnsInfo;}
    final public DmdbColumn[] getColumnsInfo()	{ return columnsInfo;}

    final public void setParamsInfo(DmdbParameter[] paramsInfo)	{ this.paramsInfo = paramsInfo;}
    final public DmdbParameter[] getParamsInfo()	{ return paramsInfo;}

    final public void setColumnCount(int columnCount)	{this.columnCount = columnCount;}
    final public int getColumnCount()			{return columnCount;}

    final public void setParameterCount(int parameterCount){this.parameterCount = parameterCount;}
    final public int getParameterCount()		{ return parameterCount;}
    /**
     * For example, parameters with modes IN, OUT and INOUT give an input count of 2, and the
     * output count below is also 2.
     */
    final public int getInParamCount()
    {
        int count = 0;
        // in-out type 1 is an out-only parameter
        for (int i = 0; i < parameterCount; i++)
            if (paramsInfo[i].getInOutType() != Const.DM_PARA_IO_OUT)     { count++;    }
        return count;
    }

    final public int getOutParamCount()
    {
        int count = 0;
        // in-out type 0 is an in-only parameter
        for (int i = 0; i < parameterCount; i++)
            if (paramsInfo[i].getInOutType() != Const.DM_PARA_IO_IN)     { count++;    }
        return count;
    }

    /**
     * Keeps parameter order and returns the same DmdbParameter objects, not copies, so binding a
     * value through the returned array changes paramsInfo too.
     */
    final public DmdbField[] getInParams()
    {
        int count = getInParamCount();
        DmdbField[] inParams = new DmdbField[count];

        int j = 0;
        for (int i = 0; i < parameterCount; i++)
            if (paramsInfo[i].getInOutType() != Const.DM_PARA_IO_OUT)
            {
                inParams[j] = paramsInfo[i];
                j++;
            }

        return inParams;

    }

    final public void setRowCount(int rowCount)	{this.rowCount = rowCount;}
    final public int getRowCount()				{return rowCount;}

    final public boolean getHasResultSet()			{return hasResultSet;}
    final public void setHasResultSet(boolean hasResultSet){this.hasResultSet = hasResultSet;}

    final public  void setRowId(byte[] rowid)		{rowId = rowid;}
    final public  byte[] getRowId()				{ return rowId;}

    final public  void setPrintMsg(String PrintMsg)		{printMsg = PrintMsg;}
    final public  String getPrintMsg()				{return printMsg;}

    final public void setRefHandle(int refHandle)		{this.refHandle = refHandle;}
    final public int getRefHandle()						{return refHandle;}

    final public void setSQLCode(int code)						{sqlCode = code;}
    final public int getSQLCode()								{return sqlCode;}

    final public void setRowsData(byte[] data)					{rowsData = data;}
    final public byte[] getRowsData() 		    				{return rowsData;}

}
