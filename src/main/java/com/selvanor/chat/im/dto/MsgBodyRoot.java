package com.selvanor.chat.im.dto;

import com.google.gson.Gson;

/**
 * The JSON body of a chat packet: ty = message type, f = sender uid, t = receiver uid (or group id),
 * m = content, plus the quote fields.
 */
public class MsgBodyRoot extends QuoteMeta
{
	protected int ty;
	protected String f;
	protected String t;
	protected String m;

	/** Parses a body as sent by a peer; null for null or empty input. */
	public static MsgBodyRoot parseFromSender(String json)
	{
		// Malformed JSON makes Gson throw. Only the base fields are read, so nickName, parentFp
		// and at of subclasses are dropped.
		return new Gson().fromJson(json, MsgBodyRoot.class);
	}

	public int getTy() { return ty; }

	public String getF() { return f; }

	public String getT() { return t; }

	public String getM() { return m; }

	@Override
	public String toString()
	{
		return new Gson().toJson(this);
	}
}
