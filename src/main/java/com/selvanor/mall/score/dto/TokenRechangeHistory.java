/*
 * Records one token recharge as string fields with plain getters and setters. The amount, the
 * token count and the time are all kept as text, so any arithmetic or sorting must parse them
 * first, and nothing here checks them.
 */
package com.selvanor.mall.score.dto;

import java.io.Serializable;

/**
 * 一次积分充值记录：充值的积分数、金额、用户、时间及付款凭据。
 */
public class TokenRechangeHistory implements Serializable
{

	private String history_id;

	/**
	 * The user whose token balance this recharge belongs to.
	 */
	private String user_uid;
	/** 充值的积分数 */
	private String history_token;
	/** 付款金额 */
	private String history_amount;
	/** 充值时间 */
	private String create_time;
	/** 付款凭据 */
	private String pay_key;
	/** 附加信息（付款结果） */
	private String appender;

	public String getHistory_id()
	{
		return history_id;
	}

	public void setHistory_id(String history_id)
	{
		this.history_id = history_id;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	/**
	 * The token count is text; a caller adding it to a balance must parse it and handle a null or
	 * non-numeric value.
	 */
	public String getHistory_token()
	{
		return history_token;
	}

	public void setHistory_token(String history_token)
	{
		this.history_token = history_token;
	}

	/**
	 * The paid amount is held apart from history_token, and this class sets no rate between the
	 * two.
	 */
	public String getHistory_amount()
	{
		return history_amount;
	}

	public void setHistory_amount(String history_amount)
	{
		this.history_amount = history_amount;
	}

	public String getCreate_time()
	{
		return create_time;
	}

	public void setCreate_time(String create_time)
	{
		this.create_time = create_time;
	}

	/**
	 * pay_key holds the payment proof and appender holds the payment result text; each is set
	 * independently of the other.
	 */
	public String getPay_key()
	{
		return pay_key;
	}

	public void setPay_key(String pay_key)
	{
		this.pay_key = pay_key;
	}

	public String getAppender()
	{
		return appender;
	}

	public void setAppender(String appender)
	{
		this.appender = appender;
	}
}
