package dmdb.jdbc.util;

import dmdb.jdbc.dbaccess.DBError;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Turns JDBC escape syntax into plain SQL: {d '...'}, {t '...'}, {ts '...'}, {fn f(...)},
 * {call p(...)}, {? = call f(...)}, {oj ...} and {escape '...'}. Escapes may nest; text inside
 * single or double quotes is copied unchanged.
 */
public class EscapeProcessor
{
	public EscapeProcessor()
	{
	}

	public String escapeSQL(String sql) throws SQLException
	{
		if (sql == null)
			return null;
		// One buffer per open brace; a closing brace converts the innermost body into its parent.
		ArrayList<StringBuffer> open = new ArrayList<StringBuffer>();
		StringBuffer cur = new StringBuffer(sql.length());
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				// A doubled quote inside a literal closes and reopens it, which copies the same text.
				int end = sql.indexOf(c, i + 1);
				if (end < 0)
					end = sql.length() - 1;
				cur.append(sql, i, end + 1);
				i = end;
			} else if (c == '{') {
				open.add(cur);
				cur = new StringBuffer();
			} else if (c == '}') {
				if (open.isEmpty())
					DBError.throwSqlException(6036);
				String body = convert(cur.toString());
				cur = open.remove(open.size() - 1);
				cur.append(body);
			} else {
				cur.append(c);
			}
		}
		if (!open.isEmpty())
			DBError.throwSqlException(6036);
		return cur.toString();
	}

	private static String convert(String body) throws SQLException
	{
		String s = body.trim();
		int n = 0;
		while (n < s.length() && Character.isLetter(s.charAt(n)))
			n++;
		String key = s.substring(0, n);
		String rest = s.substring(n).trim();
		if (s.startsWith("?") || key.equalsIgnoreCase("call"))
			return s;
		if (key.equalsIgnoreCase("d"))
			return "DATE " + rest;
		if (key.equalsIgnoreCase("t"))
			return "TIME " + rest;
		if (key.equalsIgnoreCase("ts"))
			return "TIMESTAMP " + rest;
		if (key.equalsIgnoreCase("fn") || key.equalsIgnoreCase("oj"))
			return rest;
		if (key.equalsIgnoreCase("escape"))
			return "ESCAPE " + rest;
		DBError.throwSqlException(6036);
		return null;
	}
}
