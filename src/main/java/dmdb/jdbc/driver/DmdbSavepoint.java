/*
 * Represents a JDBC savepoint of one of two kinds. An unnamed savepoint gets a numeric id from a
 * counter shared by all instances, and a named one keeps only its name with the id left at -1.
 * Each getter throws when it is asked for the attribute the other kind carries. Package code
 * records release through the released flag.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.DBError;

import java.sql.SQLException;
import java.sql.Savepoint;

public class DmdbSavepoint implements Savepoint {

  /**
   * Shared by every instance, so ids increase across all connections.
   */
  private static int savepointCounter = 0;
  private boolean released = false;

  private static final int MAX_ID = 0x7fff_ffff;
  private static final int UNSET_ID = -1;
  static final int NAMED_SAVEPOINT_TYPE = 2;
  static final int UNNAMED_SAVEPOINT_TYPE = 1;
  static final int UNKNOWN_SAVEPOINT_TYPE = 0;

  private int savepointId = UNSET_ID;
  private String savepointName = null;
  private int savepointType = UNKNOWN_SAVEPOINT_TYPE;


    /**
     * Constructs a DmdbSavepoint object for an unnamed SAVEPOINT
     */
    public DmdbSavepoint() throws SQLException
    {
        savepointType = UNNAMED_SAVEPOINT_TYPE;
        savepointId = nextSavepointId();
        savepointName = null;
        released = false;
    }

  
   /**
    * A named savepoint has no numeric id.
    */
   public DmdbSavepoint(String s) throws SQLException
    {
        savepointType = NAMED_SAVEPOINT_TYPE;
        savepointId = UNSET_ID;   //Value not valid for a named Savepoint
        savepointName = s;
        released = false;
    }

    //------------------------- JDBC 3.0 API ----------------------------------

  public int getSavepointId() throws SQLException
  {
    if (savepointType == NAMED_SAVEPOINT_TYPE) {
          DBError.throwSqlException(6046);
    }
    return savepointId;
  }

  /**
   * An unnamed savepoint has no name, so error 6047 is raised.
   */
  public String getSavepointName() throws SQLException
  {
    if (savepointType == UNNAMED_SAVEPOINT_TYPE) {
          DBError.throwSqlException(6047);
    }
    return savepointName;
  }

    /* not a public method */
    int getType()
    {
        return savepointType;
    }

    /* not a public method */
    private int nextSavepointId()
    {
        savepointCounter = (savepointCounter + 1) % Integer.MAX_VALUE;
        return savepointCounter;
    }

    /* not a public method */
    void setReleasedFlagTrue()
    {
        released = true;
    }

    boolean getReleasedFlag()
    {
        return released;
    }
}
