package dmdb.jdbc.util;

/**
 * A range of error codes, low to high inclusive, and their SQL state.
 */
public class SQLStateRange
{
	public int low;
	public int high;
	public String SQLState;

	public SQLStateRange(int low, int high, String SQLState)
	{
		this.low = low;
		this.high = high;
		this.SQLState = SQLState;
	}
}
