/*
 * File helpers rooted at the external storage directory. The constructor stores that root with a
 * trailing slash, and the instance methods resolve names against it. write2SDFromInput creates the
 * directory and the file, then copies a stream in 4 KB chunks. The static read method takes a full
 * path and loads the whole file into memory.
 */
package com.vc.sdk.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil
{
	private int FILESIZE = 4 * 1024;
	private String SDPATH;

	public FileUtil()
	{
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public String getSDPATH()
	{
		return SDPATH;
	}

	public File createSDFile(String fileName) throws IOException
	{
		File file = new File(SDPATH + fileName);
		// The result of createNewFile is ignored, so an existing file is returned as is and is
		// then overwritten by FileOutputStream.
		file.createNewFile();
		return file;
	}

	// 创建目录
	public File createSDDir(String dirName)
	{
		File dir = new File(SDPATH + dirName);
		dir.mkdirs();

		return dir;
	}

	public boolean isFileExist(String fileName)
	{
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	public File write2SDFromInput(String path, String fileName, InputStream input)
	{
		File file = null;
		OutputStream output = null;

		try
		{
			createSDDir(path);
			file = createSDFile(path + File.separator + fileName);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[FILESIZE];
			int temp;
			// Copying stops on the first read result of zero or less; the input stream is not
			// closed here.
			while ((temp = input.read(buffer)) > 0)
			{
				output.write(buffer, 0, temp);
			}
			output.flush();
		}
		catch (Exception e)
		{
			// Errors are only printed, so the returned File may be null or only partly written.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (output != null)
					output.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return file;
	}
	
	public static byte[] read(String fileName)
	{
		InputStream input = null;
		try
		{
			input = new FileInputStream(fileName);
			byte[] buf = new byte[1024];
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			for(int len;(len=input.read(buf))!=-1;)
				{
					bout.write(buf, 0, len);
				}
	        		
			byte[] data = bout.toByteArray();
			bout.close();
			input.close();
			return data;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	    // Returns null when the file cannot be opened or read.
	    return null;
	 }
}
