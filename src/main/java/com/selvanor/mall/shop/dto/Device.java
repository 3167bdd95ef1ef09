/*
 * Holds one shop item: text fields for name, description, prices and tags, plus one Feature
 * picture. Prices and codes are strings, so sale_price and reference_price must be parsed before
 * they are compared or used to show a discount. A price must also be read together with
 * sale_currency_type to know its currency. The two info fields each pack several entries into one
 * string split by |.
 */
package com.selvanor.mall.shop.dto;

import java.io.Serializable;

/**
 * 商城的一种商品（设备）：名称、说明、售价及币种、参考价、适用性别、卖点与基本信息（以|分隔的多条）和一张特色图片。
 */
public class Device implements Serializable
{

	/**
	 * The key of the item; Comment and SODetail refer to an item through a field with the same
	 * name, device_id.
	 */
	private String device_id;
	/** 商品名称 */
	private String device_short_name;
	/** 商品说明 */
	private String device_desc;
	/** 售价 */
	private String sale_price;
	/** 售价币种：0为美元，1为人民币 */
	private String sale_currency_type;
	/** 参考价（原价） */
	private String reference_price;
	/** 适用性别：1为男，0为女 */
	private String for_sex;
	/** 卖点，多条以|分隔 */
	private String device_sale_info;
	/** 基本信息，多条以|分隔 */
	private String device_basic_info;
	/** 特色图片 */
	private Feature feature;

	public String getDevice_id()
	{
		return device_id;
	}

	public void setDevice_id(String device_id)
	{
		this.device_id = device_id;
	}

	public String getDevice_short_name()
	{
		return device_short_name;
	}

	public void setDevice_short_name(String device_short_name)
	{
		this.device_short_name = device_short_name;
	}

	public String getDevice_desc()
	{
		return device_desc;
	}

	public void setDevice_desc(String device_desc)
	{
		this.device_desc = device_desc;
	}

	public String getSale_price()
	{
		return sale_price;
	}

	public void setSale_price(String sale_price)
	{
		this.sale_price = sale_price;
	}

	public String getSale_currency_type()
	{
		return sale_currency_type;
	}

	public void setSale_currency_type(String sale_currency_type)
	{
		this.sale_currency_type = sale_currency_type;
	}

	public String getReference_price()
	{
		return reference_price;
	}

	public void setReference_price(String reference_price)
	{
		this.reference_price = reference_price;
	}

	/**
	 * for_sex is compared as text: "1" is men, "0" is women, and any other value matches neither.
	 */
	public String getFor_sex()
	{
		return for_sex;
	}

	public void setFor_sex(String for_sex)
	{
		this.for_sex = for_sex;
	}

	/**
	 * Split on | to get the entries; for example, "Light|Waterproof" gives two. With String.split,
	 * the bar must be escaped as \\| because it is a regex operator.
	 */
	public String getDevice_sale_info()
	{
		return device_sale_info;
	}

	public void setDevice_sale_info(String device_sale_info)
	{
		this.device_sale_info = device_sale_info;
	}

	public String getDevice_basic_info()
	{
		return device_basic_info;
	}

	public void setDevice_basic_info(String device_basic_info)
	{
		this.device_basic_info = device_basic_info;
	}

	/**
	 * May be null when no feature picture was set; the path inside it is relative to the picture
	 * root.
	 */
	public Feature getFeature()
	{
		return feature;
	}

	public void setFeature(Feature feature)
	{
		this.feature = feature;
	}
}
