/*
 * A plain bean that Gson fills by field name from the version-check reply.
 */
package com.selvanor.chat.common.dto;

/**
 * 服务端对版本检查的应答：是否需要更新，以及最新安装包的版本号、文件大小和下载地址。
 */
public class AutoUpdateInfoFromServer
{
	/**
	 * Defaults to false, so an instance built without server data, such as the fallback in
	 * parseAutoUpdateInfo, reports that no update is needed.
	 */
	private boolean needUpdate = false;
	/**
	 * The version code, size and URL are kept as the strings received. Any numeric comparison is
	 * left to the caller.
	 */
	private String latestClientAPKVercionCode;
	private String latestClientAPKFileSize;
	private String latestClientAPKURL;

	public boolean isNeedUpdate()
	{
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate)
	{
		this.needUpdate = needUpdate;
	}

	public String getLatestClientAPKVercionCode()
	{
		return latestClientAPKVercionCode;
	}

	public void setLatestClientAPKVercionCode(String latestClientAPKVercionCode)
	{
		this.latestClientAPKVercionCode = latestClientAPKVercionCode;
	}

	public String getLatestClientAPKFileSize()
	{
		return latestClientAPKFileSize;
	}

	public void setLatestClientAPKFileSize(String latestClientAPKFileSize)
	{
		this.latestClientAPKFileSize = latestClientAPKFileSize;
	}

	public String getLatestClientAPKURL()
	{
		return latestClientAPKURL;
	}

	public void setLatestClientAPKURL(String latestClientAPKURL)
	{
		this.latestClientAPKURL = latestClientAPKURL;
	}
}
