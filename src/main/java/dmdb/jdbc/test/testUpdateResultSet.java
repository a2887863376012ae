/*
 * Opens an updatable, forward-only cursor over table tt, moves to its first row, and uses the
 * cursor's name in a positioned UPDATE ... WHERE CURRENT OF statement to set col2 on that row
 * through a second statement. The connection is closed when all of this succeeds.
 */
package dmdb.jdbc.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class testUpdateResultSet
{
    public static void main(String[] args)
    {
        String url = "jdbc:dmdb://203.0.113.5:12345";
        String user = "SYSDBA";
        String passwd = user;

        Connection con = null;
        try
        {
            Class.forName("dmdb.jdbc.driver.DmdbDriver");
        } catch (ClassNotFoundException cnfe)
        {
            cnfe.printStackTrace();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            con = DriverManager.getConnection(url, user, passwd);

            // CONCUR_UPDATABLE is what makes a positioned update through this cursor possible.
            Statement stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            ResultSet rs = stmt.executeQuery("select * from tt;");
            // The cursor must rest on a row before WHERE CURRENT OF can refer to it; the return
            // value is not checked, so an empty table leaves no current row.
            rs.next();
            String cursorName = rs.getCursorName();
            PreparedStatement statement1 = con.prepareStatement("update tt set col2=?"
                    + " where current of " + cursorName + " ;");
            // A bound value is not parsed as SQL, so the single quotes are stored as part of the
            // text.
            statement1.setString(1, "'ddd'");
            statement1.executeUpdate();
            con.close();
        } catch (SQLException sqlex)
        {
            System.out.println(sqlex.getMessage());
        } catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }
    }
}
