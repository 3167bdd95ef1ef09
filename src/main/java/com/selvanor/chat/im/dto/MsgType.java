package com.selvanor.chat.im.dto;

/** Message type (msgType / ty) of a chat message; the chat list gives each one a row type. */
public interface MsgType
{
	int TYPE_TEXT = 0;
	int TYPE_IMAGE = 1;
	int TYPE_VOICE = 2;
	int TYPE_GIFT$SEND = 3;
	int TYPE_GIFT$GET = 4;
	int TYPE_FILE = 5;
	int TYPE_SHORTVIDEO = 6;
	int TYPE_CONTACT = 7;
	int TYPE_LOCATION = 8;
	int TYPE_VOIP$RECORD = 9;
	/**
	 * Same value as MsgBody4Group.TYPE_SYSTEM; change both together.
	 */
	int TYPE_SYSTEAM$INFO = 90;
	int TYPE_REVOKE = 91;
}
