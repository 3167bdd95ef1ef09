package com.selsatec.chat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * One row of the target chooser: a friend, a stranger, a group or a group member, and what the
 * chooser hands back as "selected_user". targetChatType: 0 = friend, 1 = guest, 2 = group.
 */
public class TargetEntity implements Serializable
{
	private int targetChatType;
	/**
	 * All fields must stay serializable types, since the entity travels inside an Intent.
	 */
	private String targetId;
	private String targetName;
	private String targetOtherInfo;
	private String userAvatarFileName;
	/**
	 * Checked state in the chooser list. It is serialized with the rest, so a returned entity
	 * carries it too.
	 */
	private boolean selected;

	public int getTargetChatType()
	{
		return targetChatType;
	}

	public void setTargetChatType(int targetChatType)
	{
		this.targetChatType = targetChatType;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}

	public String getTargetName()
	{
		return targetName;
	}

	public void setTargetName(String targetName)
	{
		this.targetName = targetName;
	}

	public String getTargetOtherInfo()
	{
		return targetOtherInfo;
	}

	public void setTargetOtherInfo(String targetOtherInfo)
	{
		this.targetOtherInfo = targetOtherInfo;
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
}
