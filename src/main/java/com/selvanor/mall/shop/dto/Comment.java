/*
 * Holds a buyer's rating of one purchased order line: the item, the order line, the score, the
 * text and the user, all as strings with no checks.
 */
package com.selvanor.mall.shop.dto;

import java.io.Serializable;

/**
 * 用户对已购商品的评价。
 */
public class Comment implements Serializable
{

	/**
	 * device_id names the item, while so_detail_id ties the rating to the order line on which it
	 * was bought.
	 */
	private String device_id;
	/** 被评价的订单明细 */
	private String so_detail_id;
	/** 评分（1-5） */
	private String eva_score;
	/** 评价内容 */
	private String eva_content;
	/** 评价者 */
	private String for_user_uid;

	public String getDevice_id()
	{
		return device_id;
	}

	public void setDevice_id(String device_id)
	{
		this.device_id = device_id;
	}

	public String getSo_detail_id()
	{
		return so_detail_id;
	}

	public void setSo_detail_id(String so_detail_id)
	{
		this.so_detail_id = so_detail_id;
	}

	/**
	 * The score is text, so a range check or an average needs parsing first; nothing here keeps it
	 * within 1 to 5.
	 */
	public String getEva_score()
	{
		return eva_score;
	}

	public void setEva_score(String eva_score)
	{
		this.eva_score = eva_score;
	}

	public String getEva_content()
	{
		return eva_content;
	}

	public void setEva_content(String eva_content)
	{
		this.eva_content = eva_content;
	}

	public String getFor_user_uid()
	{
		return for_user_uid;
	}

	public void setFor_user_uid(String for_user_uid)
	{
		this.for_user_uid = for_user_uid;
	}
}
