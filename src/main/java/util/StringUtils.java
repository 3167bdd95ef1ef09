/*
 * Lenient string helpers. The number parsers turn null, blank or malformed text into 0 or a
 * caller's default instead of throwing. Amounts and file sizes are formatted with US symbols, and
 * formatFileSize reuses formatAmount. The other helpers give random alphanumeric strings and page
 * counts, and isBlank, isValid and isInvalidFileName build on isEmpty(str, trim).
 */
package util;

/**
 * 字符串工具类。
 */
public abstract class StringUtils
{
	/** 数字文本转为long，空或格式不对时为0 */
	public static long toLong(String str)
	{
		try
		{
			// Trimming first lets " 42 " parse. A null str throws NullPointerException, which the
			// catch turns into 0, as it does for values outside long range.
			return Long.parseLong(str.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** 金额文本转为double，空或格式不对时为0 */
	public static double parseAmount(String str)
	{
		try
		{
			return Double.parseDouble(str.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** 数量文本转为int，空或格式不对时为0 */
	public static int parseQuantity(String str)
	{
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * 金额保留decimals位小数（四舍五入）；grouping为true时加千位分隔符
	 */
	public static String formatAmount(double amount, int decimals, boolean grouping)
	{
		// With decimals 2 and grouping the pattern is "#,##0.00", so 1234.5 becomes "1,234.50".
		// Decimals of 0 or less give no fraction part.
		String pattern = (grouping ? "#,##0" : "0") + (decimals > 0 ? "." + "0".repeat(decimals) : "");
		java.text.DecimalFormat f = new java.text.DecimalFormat(pattern,
				java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
		// DecimalFormat rounds half-even by default; HALF_UP makes 0.5 at zero decimals give "1"
		// rather than "0".
		f.setRoundingMode(java.math.RoundingMode.HALF_UP);
		return f.format(amount);
	}

	/** 由字母和数字组成的随机串 */
	public static String getRandomString(int length)
	{
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		java.security.SecureRandom r = new java.security.SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(r.nextInt(chars.length())));
		return sb.toString();
	}

	/** 数字文本转为int，空或格式不对时为defaultValue */
	public static int getIntValue(String str, int defaultValue)
	{
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/** 数字文本转为long，空或格式不对时为defaultValue */
	public static long getLongValue(String str, long defaultValue)
	{
		try
		{
			return Long.parseLong(str.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static long getLongValue(String str)
	{
		return toLong(str);
	}

	/** total条数据每页pageSize条时的页数 */
	public static int calcPageCount(int total, int pageSize)
	{
		// Ceiling division: 25 items at 10 per page give (25 + 9) / 10 = 3, and 0 items give 0.
		// pageSize must be positive.
		return (total + pageSize - 1) / pageSize;
	}

	/** 字节数转为可读的大小文字（B/KB/MB/GB），保留decimals位小数 */
	public static String formatFileSize(double bytes, int decimals)
	{
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		int i = 0;
		// Divides by 1024 until the value is under 1024 or TB is reached. For example, 1536 bytes
		// with 1 decimal become 1.5 and "1.5KB". Plain bytes always drop the decimals.
		while (bytes >= 1024 && i < units.length - 1)
		{
			bytes /= 1024;
			i++;
		}
		return formatAmount(bytes, i == 0 ? 0 : decimals, false) + units[i];
	}

	/** 同isEmpty(str, trim) */
	public static boolean isBlank(String str, boolean trim)
	{
		return isEmpty(str, trim);
	}

	/** 与isEmpty(str, trim)相反：非空（trim为true时还须含非空白字符） */
	public static boolean isValid(String str, boolean trim)
	{
		return !isEmpty(str, trim);
	}

	public static boolean isEmpty(String str)
	{
		return isEmpty(str, false);
	}

	/**
	 * @param trim 为true时仅含空白的字符串也视为空
	 */
	public static boolean isEmpty(String str, boolean trim)
	{
		return str == null || (trim ? str.trim() : str).length() == 0;
	}

	/**
	 * A file name (or path) that can't name a file: empty (blank when trim), or holding a character
	 * file systems refuse (\0 : * ? " < > |).
	 */
	public static boolean isInvalidFileName(String name, boolean trim)
	{
		if (isEmpty(name, trim))
			return true;
		for (char c : name.toCharArray())
			if (c == 0 || ":*?\"<>|".indexOf(c) >= 0)
				return true;
		return false;
	}
}
