package com.selsatec.chat.logic.search.model;

import java.io.Serializable;

/**
 * One conversation found by a chat-record search: its type (0 friend, 1 group), the friend uid or
 * group id, how many messages matched, and the date, text and fingerprint of the (latest) match.
 */
public class MsgSummaryContentDTO implements Serializable
{
	/**
	 * 0 for a friend chat, 1 for a group chat; it decides whether dataId holds a friend uid or a
	 * group id.
	 */
	private int chatType;
	/**
	 * Number of matching messages in this conversation; date, text and fp describe only one of
	 * them.
	 */
	private int resultCount;
	private String dataId;
	private long date;
	private String text;
	private String fp;

	public int getChatType() { return chatType; }

	public void setChatType(int chatType) { this.chatType = chatType; }

	public int getResultCount() { return resultCount; }

	public void setResultCount(int resultCount) { this.resultCount = resultCount; }

	public String getDataId() { return dataId; }

	public void setDataId(String dataId) { this.dataId = dataId; }

	public long getDate() { return date; }

	public void setDate(long date) { this.date = date; }

	public String getText() { return text; }

	public void setText(String text) { this.text = text; }

	public String getFp() { return fp; }

	public void setFp(String fp) { this.fp = fp; }

	@Override
	public String toString()
	{
		return "chatType=" + chatType + ", dataId=" + dataId + ", resultCount=" + resultCount + ", date=" + date + ", text=" + text + ", fp=" + fp;
	}
}
