/*
 * Holds one order or cart line: the item, the colour, the quantity and the unit price, all as
 * strings. getPurchase_amount returns the stored amount when one was set; otherwise it multiplies
 * the parsed price by the parsed quantity and formats the result through util.StringUtils.
 * isEvaludated reads is_evaluate, and only the string "1" counts as rated.
 */
package com.selvanor.mall.shop.dto;

import java.io.Serializable;

/**
 * 订单（或购物车）的一行：某商品某颜色的购买数量与单价；is_evaluate为"1"表示已评价。
 */
public class SODetail implements Serializable
{

	private String so_detail_id;

	private String order_id;

	private String device_id;

	private String color_id;
	/** 颜色名称 */
	private String color_desc;
	/** 数量 */
	private String purchase_quantity;
	/** 单价 */
	private String purchase_price;
	/** 金额；未设置时按单价×数量计算 */
	private String purchase_amount;
	/** 是否已评价 */
	private String is_evaluate;

	public String getSo_detail_id()
	{
		return so_detail_id;
	}

	public void setSo_detail_id(String so_detail_id)
	{
		this.so_detail_id = so_detail_id;
	}

	public String getOrder_id()
	{
		return order_id;
	}

	public void setOrder_id(String order_id)
	{
		this.order_id = order_id;
	}

	public String getDevice_id()
	{
		return device_id;
	}

	public void setDevice_id(String device_id)
	{
		this.device_id = device_id;
	}

	public String getColor_id()
	{
		return color_id;
	}

	public void setColor_id(String color_id)
	{
		this.color_id = color_id;
	}

	public String getColor_desc()
	{
		return color_desc;
	}

	public void setColor_desc(String color_desc)
	{
		this.color_desc = color_desc;
	}

	public String getPurchase_quantity()
	{
		return purchase_quantity;
	}

	public void setPurchase_quantity(String purchase_quantity)
	{
		this.purchase_quantity = purchase_quantity;
	}

	public String getPurchase_price()
	{
		return purchase_price;
	}

	public void setPurchase_price(String purchase_price)
	{
		this.purchase_price = purchase_price;
	}

	/**
	 * A stored amount wins even when it disagrees with price times quantity. Otherwise, for
	 * example, price "12.50" and quantity "3" give 37.5, which is passed to formatAmount together
	 * with 2 and false.
	 */
	public String getPurchase_amount()
	{
		if (purchase_amount != null)
			return purchase_amount;
		return util.StringUtils.formatAmount(util.StringUtils.parseAmount(purchase_price)
				* util.StringUtils.parseQuantity(purchase_quantity), 2, false);
	}

	/**
	 * Setting null makes the getter compute the amount from price and quantity again.
	 */
	public void setPurchase_amount(String purchase_amount)
	{
		this.purchase_amount = purchase_amount;
	}

	public String getIs_evaluate()
	{
		return is_evaluate;
	}

	public void setIs_evaluate(String is_evaluate)
	{
		this.is_evaluate = is_evaluate;
	}

	/** 是否已评价 */
	public boolean isEvaludated()
	{
		// Null, "0" or any other text reads as not rated; calling equals on the literal keeps a
		// null field from throwing.
		return "1".equals(is_evaluate);
	}
}
