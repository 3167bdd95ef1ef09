package com.selvanor.chat.im.dto;

/** Body of a friend chat message (typeu 3). */
public class MsgBody4Friend extends MsgBodyRoot
{
	/**
	 * The quote fields stay unset; call setQuoteMeta on the result to add a quote.
	 */
	public static MsgBody4Friend constructFriendChatMsgBody(String fromUid, String toUid, String content, int ty)
	{
		MsgBody4Friend b = new MsgBody4Friend();
		b.f = fromUid;
		b.t = toUid;
		b.m = content;
		b.ty = ty;
		return b;
	}
}
