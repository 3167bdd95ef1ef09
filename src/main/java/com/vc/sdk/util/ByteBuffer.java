/*
 * A fixed-capacity byte store with one cursor shared by writes and Consume. The no-argument and
 * null-array constructors start a zeroed 512-byte array; the array constructor wraps the given
 * array as full content. length() reports the bytes past the cursor, and Data() copies the content
 * from index 0 regardless of the cursor.
 */
package com.vc.sdk.util;

public class ByteBuffer
{
	private byte[] buffer;
	private int curIndex;
	private int bufferSize;
	private static final int SIZE = 512;
	
	public ByteBuffer()
	{
		curIndex = 0;
		bufferSize = 0;
		
		buffer = new byte[SIZE];
		for(int i=0;i<SIZE;i++) buffer[i] = 0;
		
		curIndex = 0;
		bufferSize = 0;
	}
	
	public ByteBuffer(byte[] data)
	{
		buffer = null;
		curIndex = 0;
		bufferSize = 0;
		
		if(data == null)
		{
			buffer = new byte[SIZE];
			for(int i=0;i<SIZE;i++) buffer[i] = 0;
			
			curIndex = 0;
			bufferSize = 0;
		}
		else
		{
			// The caller's array is used directly; because bufferSize already equals its length,
			// any non-empty write here returns -2.
			buffer = data;
			curIndex = 0;
			bufferSize = data.length;
		}
		
	}
	
	public int length()
	{
		// For example, after writing 10 bytes both the cursor and bufferSize are 10, so this
		// returns 0.
		return (bufferSize - curIndex);
	}
	
	public byte[] Data()
	{
		byte[] bRet = new byte[bufferSize];
		System.arraycopy(buffer, 0, bRet, 0, bufferSize);
		return bRet;
	}
	
	public boolean Consume(int size)
	{
		boolean ret = false;
		// A size of zero or less, or more than length(), returns false and leaves the cursor
		// unchanged.
		if( (size>0) && length() >= size)
		{
			byte[] data = new byte[size];
			System.arraycopy(buffer, curIndex, data, 0, size);
			curIndex += size;
			ret = true;
		}
		return ret;
	}
	
	public int WriteByteBuffer(byte[] data)
	{
		int ret = 0;

		if( (data != null) && (data.length >= 1) )
		{
			// Never grows the array; a write that would take bufferSize past buffer.length
			// returns -2 without copying anything.
			if( (bufferSize + data.length) > buffer.length)
			{
				return -2;
			}
			else
			{
				System.arraycopy(data, 0, buffer, curIndex, data.length);
				curIndex += data.length;
				bufferSize += data.length;
			}
		}
		else
		{
			// Returns -1 for null or empty input, otherwise 0 on success.
			ret = -1;
		}

		return ret;
	}
}
