package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Body of a contact-card message (type 7), carried as JSON in the message text.
 * type: 0 = a user card, 1 = a group card; uid is the user or group id; desc is extra info.
 */
public class ContactMeta implements Serializable
{
	public static final int TYPE_USER = 0;
	public static final int TYPE_GROUP = 1;

	/**
	 * Gson reads these by field name, so renaming one breaks messages already sent. A missing type
	 * reads as 0, which is TYPE_USER.
	 */
	private int type;
	private String uid;
	private String nickName;
	private String desc;

	public ContactMeta()
	{
	}

	public ContactMeta(int type, String uid, String nickName, String desc)
	{
		this.type = type;
		this.uid = uid;
		this.nickName = nickName;
		this.desc = desc;
	}

	public static ContactMeta fromJSON(String json)
	{
		return new Gson().fromJson(json, ContactMeta.class);
	}

	public int getType()
	{
		return type;
	}

	public String getUid()
	{
		return uid;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getDesc()
	{
		return desc;
	}
}
