/*
 * Holds one sales order: header fields as strings, the order lines in soDetails and the delivery
 * address in soConsigneeInfo. Status and currency are codes compared as text. No method ties
 * order_total to order_amount plus fare_amount, so whoever fills the order must keep them
 * consistent; for example, 10.00 of goods and 2.50 of fare give a total of 12.50. The payment
 * fields stay null until they are set, and nothing checks that they match the status.
 */
package com.selvanor.mall.shop.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 销售订单：状态0为待付款、1为已付款、2为已发货、3为已收货（可评价）；币种0为美元、1为人民币。
 */
public class SO implements Serializable
{

	/**
	 * The key of the order; SODetail has an order_id field that refers back to it.
	 */
	private String order_id;
	/** 订单签名（付款时作为发票号） */
	private String sign;
	/** 下单用户 */
	private String for_user_uid;
	/** 订单类型 */
	private String order_type;
	/** 订单状态 */
	private String order_status;
	/** 币种 */
	private String order_currency;
	/** 商品金额 */
	private String order_amount;
	/** 运费 */
	private String fare_amount;
	/** 总金额 */
	private String order_total;
	/** 承运方式 */
	private String transfer_id;
	/** 付款方式 */
	private String pay_type;
	/** 付款时间 */
	private String pay_time;
	/** 付款凭据 */
	private String pay_key;
	/** 下单时间 */
	private String create_time;
	/** 订单明细 */
	private ArrayList<SODetail> soDetails;
	/** 收货人 */
	private SOConsigneeInfo soConsigneeInfo;

	public String getOrder_id()
	{
		return order_id;
	}

	public void setOrder_id(String order_id)
	{
		this.order_id = order_id;
	}

	/**
	 * Used as the invoice number when paying, so it must be filled before payment.
	 */
	public String getSign()
	{
		return sign;
	}

	public void setSign(String sign)
	{
		this.sign = sign;
	}

	public String getFor_user_uid()
	{
		return for_user_uid;
	}

	public void setFor_user_uid(String for_user_uid)
	{
		this.for_user_uid = for_user_uid;
	}

	public String getOrder_type()
	{
		return order_type;
	}

	public void setOrder_type(String order_type)
	{
		this.order_type = order_type;
	}

	/**
	 * Any value outside "0" to "3", null included, matches no known state.
	 */
	public String getOrder_status()
	{
		return order_status;
	}

	public void setOrder_status(String order_status)
	{
		this.order_status = order_status;
	}

	public String getOrder_currency()
	{
		return order_currency;
	}

	public void setOrder_currency(String order_currency)
	{
		this.order_currency = order_currency;
	}

	public String getOrder_amount()
	{
		return order_amount;
	}

	public void setOrder_amount(String order_amount)
	{
		this.order_amount = order_amount;
	}

	public String getFare_amount()
	{
		return fare_amount;
	}

	public void setFare_amount(String fare_amount)
	{
		this.fare_amount = fare_amount;
	}

	/**
	 * Returns whatever was set; the total is not computed from the amount and the fare.
	 */
	public String getOrder_total()
	{
		return order_total;
	}

	public void setOrder_total(String order_total)
	{
		this.order_total = order_total;
	}

	public String getTransfer_id()
	{
		return transfer_id;
	}

	public void setTransfer_id(String transfer_id)
	{
		this.transfer_id = transfer_id;
	}

	public String getPay_type()
	{
		return pay_type;
	}

	public void setPay_type(String pay_type)
	{
		this.pay_type = pay_type;
	}

	public String getPay_time()
	{
		return pay_time;
	}

	public void setPay_time(String pay_time)
	{
		this.pay_time = pay_time;
	}

	/**
	 * pay_key, pay_time and pay_type are null until payment data is set on the order.
	 */
	public String getPay_key()
	{
		return pay_key;
	}

	public void setPay_key(String pay_key)
	{
		this.pay_key = pay_key;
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
	 * Returns the list itself, or null, so any change to it changes this order's lines.
	 */
	public ArrayList<SODetail> getSoDetails()
	{
		return soDetails;
	}

	public void setSoDetails(ArrayList<SODetail> soDetails)
	{
		this.soDetails = soDetails;
	}

	/**
	 * Null until a consignee is set, so a reader must check before using its fields.
	 */
	public SOConsigneeInfo getSoConsigneeInfo()
	{
		return soConsigneeInfo;
	}

	public void setSoConsigneeInfo(SOConsigneeInfo soConsigneeInfo)
	{
		this.soConsigneeInfo = soConsigneeInfo;
	}
}
