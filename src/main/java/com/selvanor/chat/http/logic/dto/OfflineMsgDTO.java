/*
 * Holds one offline message kept by the server for a one-to-one or group chat, as plain get/set
 * fields plus the quote fields inherited from QuoteMeta. Whether friend_user_uid or the group
 * fields (group_id, group_name, parent_fp, be_at) apply depends on chat_type, where only "2" means
 * group chat. Nothing in the class checks or links these fields, so whoever fills it must set the
 * group that matches chat_type. Every value except msg_type is text, including the millisecond
 * time, and toString prints only a subset of the fields.
 */
package com.selvanor.chat.http.logic.dto;

import com.selvanor.chat.im.dto.QuoteMeta;

/**
 * 服务端暂存的一条离线消息（单聊或群聊），带消息的引用信息。
 */
public class OfflineMsgDTO extends QuoteMeta
{
	/** 聊天类型：2为群聊，其它为单聊 */
	private String chat_type;
	/** 消息类型（MsgType） */
	private int msg_type;
	/** 发送者uid */
	private String user_uid;
	/** 发送者昵称 */
	private String nickName;
	/** 接收者uid（单聊） */
	private String friend_user_uid;
	/** 群id（群聊） */
	private String group_id;
	/** 群名称（群聊） */
	private String group_name;
	/** 消息内容 */
	private String msg_content;
	/** 消息指纹 */
	private String msg_content2;
	/** 群聊消息的父指纹 */
	private String parent_fp;
	/** 群聊消息中被@的用户uid */
	private String[] be_at;
	/** 消息时间（毫秒） */
	private String history_time2;

	/**
	 * chat_type is a string, so a group check must compare against "2" as text; any other value,
	 * null included, counts as one-to-one.
	 */
	public String getChat_type()
	{
		return chat_type;
	}

	public void setChat_type(String chat_type)
	{
		this.chat_type = chat_type;
	}

	/**
	 * Holds a MsgType code, such as 0 for text or 91 for a revoke; the value is not checked here.
	 */
	public int getMsg_type()
	{
		return msg_type;
	}

	public void setMsg_type(int msg_type)
	{
		this.msg_type = msg_type;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getNickName()
	{
		return nickName;
	}

	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}

	public String getFriend_user_uid()
	{
		return friend_user_uid;
	}

	public void setFriend_user_uid(String friend_user_uid)
	{
		this.friend_user_uid = friend_user_uid;
	}

	public String getGroup_id()
	{
		return group_id;
	}

	public void setGroup_id(String group_id)
	{
		this.group_id = group_id;
	}

	public String getGroup_name()
	{
		return group_name;
	}

	public void setGroup_name(String group_name)
	{
		this.group_name = group_name;
	}

	public String getMsg_content()
	{
		return msg_content;
	}

	public void setMsg_content(String msg_content)
	{
		this.msg_content = msg_content;
	}

	public String getMsg_content2()
	{
		return msg_content2;
	}

	public void setMsg_content2(String msg_content2)
	{
		this.msg_content2 = msg_content2;
	}

	public String getParent_fp()
	{
		return parent_fp;
	}

	public void setParent_fp(String parent_fp)
	{
		this.parent_fp = parent_fp;
	}

	/**
	 * The getter and setter hand over the array itself, so changing its elements after a set or
	 * get changes what this object holds.
	 */
	public String[] getBe_at()
	{
		return be_at;
	}

	public void setBe_at(String[] be_at)
	{
		this.be_at = be_at;
	}

	/**
	 * The time stays text; to sort or compare messages, parse it as a long count of milliseconds
	 * first.
	 */
	public String getHistory_time2()
	{
		return history_time2;
	}

	public void setHistory_time2(String history_time2)
	{
		this.history_time2 = history_time2;
	}

	@Override
	public String toString()
	{
		// Leaves out msg_content, nickName, friend_user_uid, group_name, be_at and the quote
		// fields, so the output shows who, when and which message, but not its text.
		return "OfflineMsgDTO{chat_type=" + chat_type + ", msg_type=" + msg_type + ", user_uid=" + user_uid
				+ ", group_id=" + group_id + ", msg_content2=" + msg_content2 + ", history_time2=" + history_time2 + "}";
	}
}
