/*
 * Computes message digests, MD5 in particular, over an InputStream. getDigest turns an unknown
 * algorithm name into an IllegalArgumentException. updateDigest feeds the stream to the digest in
 * 1024-byte chunks, and digestStream then calls digest() to finish it. md5Hex hex-encodes those
 * bytes through HexUtil. The stream is read to its end but is not closed here.
 */
package app.hash;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.codec.HexUtil;

/**
 * 计算档案的MD5工具类。
 */
public abstract class DigestUtil
{
	public static byte[] digestStream(MessageDigest md, InputStream dataStream) throws IOException
	{
		return updateDigest(md, dataStream).digest();
	}

	public static MessageDigest getDigest(final String algorithm)
	{
		try
		{
			return MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 初始化MD5计算类
	 */
	public static MessageDigest getMd5Digest()
	{
		return getDigest("MD5");
	}

	/**
	 * 计算参数InputStream的MD5值（已转成十六进制）
	 */
	public static String md5Hex(InputStream dataStream) throws IOException
	{
		return HexUtil.toHexString(md5Bytes(dataStream));
	}

	/**
	 * 计算参数InputStream的MD5值（返回byte[]）
	 */
	public static byte[] md5Bytes(InputStream dataStream) throws IOException
	{
		return digestStream(getMd5Digest(), dataStream);
	}

	public static MessageDigest updateDigest(MessageDigest md, InputStream inputStream) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read = 0;
		// A read that returns 0 bytes adds nothing; only -1 ends the loop.
		while (-1 < (read = inputStream.read(buffer, 0, buffer.length)))
		{
			md.update(buffer, 0, read);
		}
		return md;
	}
}
