/*
 * Turns bytes into lowercase hex text, two characters per byte, high nibble first, by looking each
 * nibble up in a 16-entry digit table.
 */
package app.codec;

/**
 * 字节数组与十六进制字符串的转换。
 */
public abstract class HexUtil
{
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * 转成小写的十六进制字符串，每个字节两位
	 */
	public static String toHexString(byte[] data)
	{
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			// Java shifts a negative byte with its sign bits, so the mask keeps only the high
			// nibble: byte 0xAB gives 'a' here and 'b' on the next line.
			out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}
}
