/*
 * Holds one fetch's rows: the tuples, one rowid per row, whether all rows have now been fetched,
 * and the set of null cells. The constructor puts empty containers in place of null arguments, so
 * the getters never hand back a null Vector or map. A cell counts as null when its "row,column"
 * key is present in the isNull map; the stored values are never read.
 */
package dmdb.jdbc.driver;

import java.util.HashMap;
import java.util.Vector;

public class DmdbResultFromFetch
{
    private Vector tuples;
    private Vector rowIds;

    private boolean isAll;
    private HashMap isNull;

    /**
     * Non-null arguments are kept as the same references, not copied, so later changes by the
     * caller show through the getters.
     */
    public DmdbResultFromFetch(Vector tuples, Vector rowId, boolean isAll, HashMap isNull)
    {
    	if (tuples != null) { this.tuples = tuples; }
        else { this.tuples = new Vector(); }
        if (rowId != null) { rowIds = rowId; }
        else { rowIds = new Vector(); }
        this.isAll = isAll;

        if (isNull != null) { this.isNull = isNull; }
        else { this.isNull = new HashMap(); }
    }

    // null cells are keyed as "row,column"
    final public boolean getIsNull(int row, int column)
    {
    	// For example, row 3 and column 2 build the key "3,2"; the indices are matched exactly as
    	// given, with no change of base.
    	StringBuffer nullMark = new StringBuffer(10);
    	nullMark.append(row);
    	nullMark.append(",");
    	nullMark.append(column);

    	return isNull.containsKey(nullMark.toString());

    }

    final public boolean getIsAll()				{ return isAll;  }
    final public Vector getTuples()			{ return tuples; }
    /**
     * row must be a valid index into rowIds, or Vector.get throws, and each element must be a byte
     * array for the cast to succeed.
     */
    final public byte[] getRowId(int row)			{ return (byte[])rowIds.get(row); }
}
