package dmdb.jdbc.util;

import java.util.StringTokenizer;

public class StringUtil
{
	/**
	 * Splits s at every character of delims; empty tokens are dropped.
	 */
	public static String[] split(String s, String delims)
	{
		StringTokenizer st = new StringTokenizer(s, delims);
		String[] parts = new String[st.countTokens()];
		for (int i = 0; i < parts.length; i++)
			parts[i] = st.nextToken();
		return parts;
	}

	/**
	 * True if s, after leading whitespace, starts with prefix, ignoring case.
	 */
	public static boolean startsWithIgnoreCaseAndWs(String s, String prefix)
	{
		int i = 0;
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		return s.regionMatches(true, i, prefix, 0, prefix.length());
	}

	/**
	 * The first non-whitespace character upper-cased, or 0 if there is none.
	 */
	public static char firstNonWsCharUc(String s)
	{
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i)))
				return Character.toUpperCase(s.charAt(i));
		}
		return 0;
	}
}
