package dmdb.jdbc.util;

import dmdb.jdbc.dbaccess.Const;

import java.math.BigDecimal;

/**
 * Conversions between values and the little-endian bytes of the wire (index 0 is the lowest byte).
 */
public class Convertion
{
	public static int fourByteToInt(byte[] bs)
	{
		return (bs[0] & 0xFF) | (bs[1] & 0xFF) << 8 | (bs[2] & 0xFF) << 16 | (bs[3] & 0xFF) << 24;
	}

	/**
	 * Takes a long so that callers may pass 0L or -1L; only the low 4 bytes are written.
	 */
	public static byte[] IntToByteArray(long v)
	{
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	public static byte[] shortToByteArray(short v)
	{
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	public static short twoByteToShort(byte[] bs)
	{
		return (short) ((bs[0] & 0xFF) | (bs[1] & 0xFF) << 8);
	}

	public static byte[] longToByteArray(long v)
	{
		byte[] bs = new byte[8];
		for (int i = 0; i < 8; i++)
			bs[i] = (byte) (v >> (8 * i));
		return bs;
	}

	public static long eightByteToLong(byte[] bs)
	{
		long v = 0;
		for (int i = 7; i >= 0; i--)
			v = (v << 8) | (bs[i] & 0xFF);
		return v;
	}

	public static byte[] floatToByteArray(float f)
	{
		return IntToByteArray(Float.floatToIntBits(f));
	}

	public static byte[] doubleToByteArray(double d)
	{
		return longToByteArray(Double.doubleToLongBits(d));
	}

	public static byte[] byteToByteArray(byte b)
	{
		return new byte[] { b };
	}

	/**
	 * Packed decimal as DmdbCallableStatement.readBigDecimal reads it: the text "0" + plain string,
	 * padded with '+' to an even length, two characters per byte, the first in the low nibble;
	 * '0'-'9' are 0-9, '.' 0xA, '+' 0xB, '-' 0xC.
	 */
	public static byte[] BigDecimalToByteArray(BigDecimal d)
	{
		String s = "0" + d.toPlainString();
		if ((s.length() & 1) == 1)
			s += "+";
		byte[] bs = new byte[s.length() / 2];
		for (int i = 0; i < bs.length; i++)
			bs[i] = (byte) (nibble(s.charAt(2 * i)) | nibble(s.charAt(2 * i + 1)) << 4);
		return bs;
	}

	private static int nibble(char c)
	{
		switch (c) {
		case '.': return 0x0A;
		case '+': return 0x0B;
		case '-': return 0x0C;
		default: return c - '0';
		}
	}

	/**
	 * The locator of a LOB value: the bytes after the flag byte and the 4-byte length.
	 */
	public static byte[] getMetaDataPointer(byte[] lob)
	{
		byte[] locator = new byte[lob.length - 5];
		System.arraycopy(lob, 5, locator, 0, locator.length);
		return locator;
	}

	/**
	 * The locator as sent with the LOB commands: an unchanged copy.
	 */
	public static byte[] setRowid(byte[] locator)
	{
		return locator.clone();
	}

	public static String bytesToHexString(byte[] bs)
	{
		StringBuffer sb = new StringBuffer(bs.length * 2);
		for (int i = 0; i < bs.length; i++) {
			sb.append(Character.toUpperCase(Character.forDigit((bs[i] >> 4) & 0x0F, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(bs[i] & 0x0F, 16)));
		}
		return sb.toString();
	}

	/**
	 * The 5-byte rowid at the start of an 8-byte current-position field.
	 */
	public static byte[] truncate_rowid(byte[] rowid)
	{
		byte[] bs = new byte[Const.REC3_ROWID_SIZE];
		System.arraycopy(rowid, 0, bs, 0, Const.REC3_ROWID_SIZE);
		return bs;
	}
}
