package dmdb.jdbc.driver;

import java.sql.SQLException;

/**
 * The prepared statement DmdbConnection hands out when maxCachedPstmtSize is 100. It runs on the
 * connection's shared handle when one is stored and free (DmdbStatement.initializeState), and
 * DmdbStatement.close keeps its handle as the shared one when maxCachedPstmtLogicalClose is 1000.
 */
public class DmdbStaticPreparedStatement extends DmdbPreparedStatement {

	public DmdbStaticPreparedStatement(DmdbConnection conn, String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		super(conn, sql, true, resultSetType, resultSetConcurrency, resultSetHoldability);
	}
}
