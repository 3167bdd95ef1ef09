/*
 * Holds the delivery address and contact of one order as plain string fields with getters and
 * setters, with no checks on format. The name is split into surname and given name, and the
 * country is stored as a code rather than a name. Because every field is text, values such as
 * postcodes and phone numbers keep exactly what was entered.
 */
package com.selvanor.mall.shop.dto;

import java.io.Serializable;

/**
 * 订单的收货人信息。
 */
public class SOConsigneeInfo implements Serializable
{
	/** 姓 */
	private String consignee_surname;
	/** 名 */
	private String consignee_name;
	/** 国家（代码） */
	private String country_of_consignee;
	/** 城市 */
	private String city_of_consignee;
	/** 地址 */
	private String addr_of_consignee;
	/** 邮编 */
	private String code_of_consignee;
	/** 邮箱 */
	private String mail_of_consignee;
	/** 电话 */
	private String phone_of_consignee;
	/** 备注 */
	private String appender;

	/**
	 * Surname and given name are stored separately; a full name for display must be joined by the
	 * caller, in the order the caller needs.
	 */
	public String getConsignee_surname()
	{
		return consignee_surname;
	}

	public void setConsignee_surname(String consignee_surname)
	{
		this.consignee_surname = consignee_surname;
	}

	public String getConsignee_name()
	{
		return consignee_name;
	}

	public void setConsignee_name(String consignee_name)
	{
		this.consignee_name = consignee_name;
	}

	/**
	 * Holds a country code, not a country name.
	 */
	public String getCountry_of_consignee()
	{
		return country_of_consignee;
	}

	public void setCountry_of_consignee(String country_of_consignee)
	{
		this.country_of_consignee = country_of_consignee;
	}

	public String getCity_of_consignee()
	{
		return city_of_consignee;
	}

	public void setCity_of_consignee(String city_of_consignee)
	{
		this.city_of_consignee = city_of_consignee;
	}

	public String getAddr_of_consignee()
	{
		return addr_of_consignee;
	}

	public void setAddr_of_consignee(String addr_of_consignee)
	{
		this.addr_of_consignee = addr_of_consignee;
	}

	/**
	 * Keeping the postcode as text preserves leading zeros, so "01234" stays five characters.
	 */
	public String getCode_of_consignee()
	{
		return code_of_consignee;
	}

	public void setCode_of_consignee(String code_of_consignee)
	{
		this.code_of_consignee = code_of_consignee;
	}

	public String getMail_of_consignee()
	{
		return mail_of_consignee;
	}

	public void setMail_of_consignee(String mail_of_consignee)
	{
		this.mail_of_consignee = mail_of_consignee;
	}

	/**
	 * Kept as text, so a leading + or leading zeros remain as entered.
	 */
	public String getPhone_of_consignee()
	{
		return phone_of_consignee;
	}

	public void setPhone_of_consignee(String phone_of_consignee)
	{
		this.phone_of_consignee = phone_of_consignee;
	}

	/**
	 * A free note for the delivery; this differs from the appender in TokenRechangeHistory, which
	 * holds a payment result.
	 */
	public String getAppender()
	{
		return appender;
	}

	public void setAppender(String appender)
	{
		this.appender = appender;
	}
}
