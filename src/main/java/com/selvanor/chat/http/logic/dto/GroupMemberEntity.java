/*
 * A bean filled by Gson from server replies and also Java-serializable, with two UI flags kept out
 * of both.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

/**
 * 群成员：所在群、成员的uid、昵称、群内昵称和头像文件名；selected/editable只在选择成员的界面上使用。
 */
public class GroupMemberEntity implements Serializable
{
	/**
	 * Gson maps JSON keys to these field names as written, so renaming a field breaks parsing.
	 */
	private String g_id;
	private String user_uid;
	private String nickname;
	private String nickname_ingroup;
	private String userAvatarFileName;
	/**
	 * transient keeps selected and editable out of Gson JSON and Java serialization. After Java
	 * deserialization both are false, because field initializers do not run. An instance built by
	 * Gson goes through the default constructor, so editable starts true.
	 */
	private transient boolean selected = false;
	private transient boolean editable = true;

	public String getG_id()
	{
		return g_id;
	}

	public void setG_id(String g_id)
	{
		this.g_id = g_id;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getNickname_ingroup()
	{
		return nickname_ingroup;
	}

	public void setNickname_ingroup(String nickname_ingroup)
	{
		this.nickname_ingroup = nickname_ingroup;
	}

	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}
}
