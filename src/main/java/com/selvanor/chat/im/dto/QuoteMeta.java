package com.selvanor.chat.im.dto;

import java.io.Serializable;

/**
 * The quote part of a chat message: the quoted message's fingerprint, sender, content and type,
 * and whether it has been revoked since (quote_status 1).
 */
public class QuoteMeta implements Serializable
{
	/**
	 * These fields are inherited by the message bodies and OfflineMsgDTO, so they also appear in
	 * the JSON of those classes.
	 */
	protected String quote_fp;
	protected String quote_sender_uid;
	protected String quote_sender_nick;
	protected int quote_status;
	protected String quote_content;
	protected int quote_type;

	/** Copies the quote fields of q (a null q clears them). */
	public void setQuoteMeta(QuoteMeta q)
	{
		// Copies field by field, so later changes to q do not show here.
		this.quote_fp = q == null ? null : q.quote_fp;
		this.quote_sender_uid = q == null ? null : q.quote_sender_uid;
		this.quote_sender_nick = q == null ? null : q.quote_sender_nick;
		// A null q resets the ints to 0, which reads as a quote that has not been revoked.
		this.quote_status = q == null ? 0 : q.quote_status;
		this.quote_content = q == null ? null : q.quote_content;
		this.quote_type = q == null ? 0 : q.quote_type;
	}

	public String getQuote_fp() { return quote_fp; }

	public void setQuote_fp(String quote_fp) { this.quote_fp = quote_fp; }

	public String getQuote_sender_uid() { return quote_sender_uid; }

	public void setQuote_sender_uid(String quote_sender_uid) { this.quote_sender_uid = quote_sender_uid; }

	public String getQuote_sender_nick() { return quote_sender_nick; }

	public void setQuote_sender_nick(String quote_sender_nick) { this.quote_sender_nick = quote_sender_nick; }

	public int getQuote_status() { return quote_status; }

	public void setQuote_status(int quote_status) { this.quote_status = quote_status; }

	public String getQuote_content() { return quote_content; }

	public void setQuote_content(String quote_content) { this.quote_content = quote_content; }

	public int getQuote_type() { return quote_type; }

	public void setQuote_type(int quote_type) { this.quote_type = quote_type; }
}
