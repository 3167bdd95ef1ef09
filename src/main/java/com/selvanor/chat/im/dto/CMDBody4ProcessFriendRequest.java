package com.selvanor.chat.im.dto;

/** Accept (typeu 8) or reject (typeu 9) of a friend request: the local user answers srcUserUid. */
public class CMDBody4ProcessFriendRequest
{
	/**
	 * The same body serves accept and reject; only the command type tells them apart.
	 */
	private String localUserUid;
	private String localUserNickName;
	/**
	 * The user who sent the original request and now gets the answer.
	 */
	private String srcUserUid;

	public String getLocalUserUid() { return localUserUid; }

	public void setLocalUserUid(String localUserUid) { this.localUserUid = localUserUid; }

	public String getLocalUserNickName() { return localUserNickName; }

	public void setLocalUserNickName(String localUserNickName) { this.localUserNickName = localUserNickName; }

	public String getSrcUserUid() { return srcUserUid; }

	public void setSrcUserUid(String srcUserUid) { this.srcUserUid = srcUserUid; }
}
