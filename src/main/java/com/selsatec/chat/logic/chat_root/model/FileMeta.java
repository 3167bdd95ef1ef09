package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Body of a file (type 5) or short-video (type 6) message, carried as JSON in the message text.
 * filePath is the local path on this device (the receiver replaces it with its own download path).
 */
public class FileMeta implements Serializable
{
	private String fileName;
	private String fileMd5;
	/**
	 * Gson reads fields by name. A missing length reads as 0.
	 */
	private long fileLength;
	private String filePath;

	public FileMeta()
	{
	}

	public FileMeta(String fileName, String fileMd5, long fileLength, String filePath)
	{
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}

	/**
	 * A null json string gives null.
	 */
	public static FileMeta fromJSON(String json)
	{
		return new Gson().fromJson(json, FileMeta.class);
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileMd5()
	{
		return fileMd5;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * Returns this so a parsed body can be repointed in one chain, e.g.
	 * fromJSON(text).setFilePath(localPath).
	 */
	public FileMeta setFilePath(String filePath)
	{
		this.filePath = filePath;
		return this;
	}
}
