package com.selvanor.chat.im.dto;

/** Add-friend request command (typeu 5 to the server): who asks whom, with a note. */
public class CMDBody4AddFriendRequest
{
	/**
	 * The user who asks; friendUserUid is the user being asked, and desc the note sent along.
	 */
	private String localUserUid;
	private String friendUserUid;
	private String desc;

	public String getLocalUserUid() { return localUserUid; }

	public void setLocalUserUid(String localUserUid) { this.localUserUid = localUserUid; }

	public String getFriendUserUid() { return friendUserUid; }

	public void setFriendUserUid(String friendUserUid) { this.friendUserUid = friendUserUid; }

	public String getDesc() { return desc; }

	public void setDesc(String desc) { this.desc = desc; }
}
