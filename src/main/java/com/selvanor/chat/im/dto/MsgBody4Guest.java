package com.selvanor.chat.im.dto;

/** Body of a stranger (temporary) chat message (typeu 42 out, 43 in); carries the sender's nickname. */
public class MsgBody4Guest extends MsgBodyRoot
{
	protected String nickName;

	/**
	 * Unlike a friend body, each message carries the sender's nickname.
	 */
	public static MsgBody4Guest constructGuestChatMsgBody(int ty, String fromUid, String fromNickName, String toUid, String content)
	{
		MsgBody4Guest b = new MsgBody4Guest();
		b.ty = ty;
		b.f = fromUid;
		b.nickName = fromNickName;
		b.t = toUid;
		b.m = content;
		return b;
	}

	public String getNickName() { return nickName; }
}
