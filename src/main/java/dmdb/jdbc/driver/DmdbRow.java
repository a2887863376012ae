package dmdb.jdbc.driver;

import java.util.Vector;

/*
 * This class contains the row data and the rowId. A vector of this type is
 * passed to create a resultset.
 */
public class DmdbRow extends DmdbField
{

	private  byte[] rowId;
	private Vector values;
	private Vector isNullFlags;
	DmdbRow()
	{
	}

	DmdbRow(byte[] rowId, Vector values, Vector isNull)
	{
		this.rowId = rowId;
		this.values = values;
		this.isNullFlags = isNull;	
	}
	
	public byte[] getValue(int i)
	{
		return (values != null ? (byte[])values.elementAt(i) : null);
	}
	
	public byte[] getRowID()
	{
		return rowId;
	}
	
	public boolean getIsNull(int i)
	{
		if(isNullFlags==null)
			return false;
		Boolean b = (Boolean)isNullFlags.elementAt(i);
		return b.booleanValue();
	}
	
}
