package dmdb.jdbc.util;

public class Comparison
{
	/**
	 * The 0-based index of the first occurrence of pattern in data, or -1.
	 */
	public static int getIndexOfByteArray(byte[] pattern, byte[] data)
	{
		for (int i = 0; i + pattern.length <= data.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}
}
