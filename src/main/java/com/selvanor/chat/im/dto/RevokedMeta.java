package com.selvanor.chat.im.dto;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Content of a revoke (type 91): who revoked (uid, nickName), the fingerprint of the revoked
 * message, whose message it was (beUid, beNickName) and its original text.
 */
public class RevokedMeta implements Serializable
{
	private String uid;
	private String nickName;
	private String fpForMessage;
	private String beUid;
	private String beNickName;
	private String originalContent;

	public RevokedMeta()
	{
	}

	/**
	 * Leaves beUid, beNickName and originalContent null; set them separately.
	 */
	public RevokedMeta(String uid, String nickName, String fpForMessage)
	{
		this.uid = uid;
		this.nickName = nickName;
		this.fpForMessage = fpForMessage;
	}

	public static String toJSON(RevokedMeta m)
	{
		// A null m gives the text "null".
		return new Gson().toJson(m);
	}

	/** Null for null, empty or malformed JSON. */
	public static RevokedMeta fromJSON(String json)
	{
		// Any runtime failure of the parse ends in null, the same result as null or empty input,
		// so callers cannot tell the two apart.
		try
		{
			return new Gson().fromJson(json, RevokedMeta.class);
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	public String getUid() { return uid; }

	public String getNickName() { return nickName; }

	public String getFpForMessage() { return fpForMessage; }

	public String getBeUid() { return beUid; }

	public void setBeUid(String beUid) { this.beUid = beUid; }

	public String getBeNickName() { return beNickName; }

	public void setBeNickName(String beNickName) { this.beNickName = beNickName; }

	public String getOriginalContent() { return originalContent; }

	public void setOriginalContent(String originalContent) { this.originalContent = originalContent; }

	@Override
	public String toString()
	{
		return toJSON(this);
	}
}
