package com.selvanor.chat.im.dto;

import com.google.gson.Gson;

/** Notice (typeu 51) that group gid was renamed, with the line to show in the chat. */
public class CMDBody4GroupNameChangedNotification
{
	private String gid;
	/**
	 * There are no setters, so only deserialization fills these; the field names are the JSON keys
	 * as spelled.
	 */
	private String nnewGroupName;
	private String notificationContent;

	public String getGid() { return gid; }

	public String getNnewGroupName() { return nnewGroupName; }

	public String getNotificationContent() { return notificationContent; }

	@Override
	public String toString()
	{
		return new Gson().toJson(this);
	}
}
