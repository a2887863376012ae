/*
 * Splits a SQL string on its unquoted '?' placeholders. The constructor loads the driver and opens
 * a connection that it does not store, ignoring any failure. main hands test an insert statement.
 * test counts every '?', records the first non-blank character in upper case, and cuts the text
 * into the pieces between unquoted placeholders, keeping all results in locals.
 */
package dmdb.jdbc.test;

import java.sql.DriverManager;
import java.util.Vector;

public class testBulkInsert {
    public testBulkInsert() {
        String    dbName = "SYSTEM";
        String    schemaName = "SYSDBA";
        String    tabName = "abc";
        String   url    =  "jdbc:dmdb://203.0.113.30:12345";
        String   user   =  "SYSDBA";
        String   passwd =   user;

        try {
            Class.forName("dmdb.jdbc.driver.DmdbDriver");
            DriverManager.getConnection(url, user, passwd);
        }
        catch (Exception ex) {
        }

    }

    public static void main( String[] agrs)
    {
    	testBulkInsert insert = new testBulkInsert();
    	String sql = "insert into \"system\".\"sysdba\".list values('sdf?sdf',?,?)";
    	insert.test(sql);
    }

    void test(String sql) {
    	int statementQueryType = 0;
    	char firstCharOfStmt = 0;

    	char[] statementAsChars = sql.toCharArray();
    	int statementLength = statementAsChars.length;

    	int placeHolderCount = 0;

        // This count includes the '?' inside the quoted literal, so main's statement gives 3 while
        // only 2 are placeholders.
        for (int i = 0; i < statementLength; ++i) {
            switch (statementAsChars[i]) {
            case '?':
            	placeHolderCount++;
            	break;
            }

            if ((firstCharOfStmt == 0) && !Character.isWhitespace(statementAsChars[i])) {
            	firstCharOfStmt = Character.toUpperCase(statementAsChars[i]);
            }
        }

        final char quoteChar = '\'';
    	boolean inQuotes = false;
    	int lastParmEnd = 0, i;

    	// Split up the non-quoted portions
    	int numberOfBlobs = 0;
    	int numberOfClobs = 0;

        String[] staticSqlStrings = null;
        int[] parameterIndexToRsIndex = null;
        Vector v = new Vector();

        for (i = 0; i < sql.length(); ++i) {
            int c = statementAsChars[i];
            // Each quote flips the state, so an escaped '' flips twice and leaves it unchanged.
            if (c == quoteChar) {
                inQuotes = !inQuotes;
            }

            if (c == '?' && !inQuotes) {
                v.addElement(sql.substring(lastParmEnd, i));
                lastParmEnd = i + 1;
            }
        }

        v.addElement(sql.substring(lastParmEnd, sql.length()));

        // pieces of the statement between the unquoted placeholders
        staticSqlStrings = new String[v.size()];
        v.copyInto(staticSqlStrings);

        // main's statement yields the text up to values('sdf?sdf',, then ",", then ")". That makes
        // 3 pieces and 2 parameters.
        int numberOfParameters = staticSqlStrings.length - 1;
    	return;
    }

    class EndPoint{
    	int begin;
    	int end;
    	EndPoint(int b, int e)
    	{
    		begin = b;
    		end = e;
    	}
    }
}
