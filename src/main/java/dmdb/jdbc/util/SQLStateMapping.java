package dmdb.jdbc.util;

/**
 * One error code and its SQL state.
 */
public class SQLStateMapping
{
	public int err;
	public String SQLState;

	public SQLStateMapping(int err, String SQLState)
	{
		this.err = err;
		this.SQLState = SQLState;
	}
}
