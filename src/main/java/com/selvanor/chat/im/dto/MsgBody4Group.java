package com.selvanor.chat.im.dto;

/**
 * Body of a group chat message (typeu 44 out, 45 in): t is the group id, nickName the sender's
 * nickname in the group, parentFp the fingerprint of the sender's original message, at the @-uids.
 */
public class MsgBody4Group extends MsgBodyRoot
{
	/** Message type of a system line. */
	public static final int TYPE_SYSTEM = 90;

	protected String nickName;
	protected String parentFp;
	protected String[] at;

	/**
	 * parentFp and at may be null, as system lines pass. The array is kept as passed, not copied.
	 */
	public static MsgBody4Group constructGroupChatMsgBody(int ty, String fromUid, String nickName, String gid, String content, String parentFp, String[] at)
	{
		MsgBody4Group b = new MsgBody4Group();
		b.ty = ty;
		b.f = fromUid;
		b.nickName = nickName;
		b.t = gid;
		b.m = content;
		b.parentFp = parentFp;
		b.at = at;
		return b;
	}

	/** A system line (type 90) of group gid, sent by nobody ("0"). */
	public static MsgBody4Group constructGroupSystenMsgBody(String gid, String text)
	{
		// Sender uid "0" marks a line from nobody; there is no quote, parent fingerprint or @
		// list.
		return constructGroupChatMsgBody(TYPE_SYSTEM, "0", "", gid, text, null, null);
	}

	public String getNickName() { return nickName; }

	public String getParentFp() { return parentFp; }

	/**
	 * Returns the stored array itself.
	 */
	public String[] getAt() { return at; }
}
