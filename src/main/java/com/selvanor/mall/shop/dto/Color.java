/*
 * Describes one colour option of a shop item: an id, a display name and the list of pictures shown
 * for that colour.
 */
package com.selvanor.mall.shop.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 商品的一种颜色及其图片。
 */
public class Color implements Serializable
{

	private String color_id;
	/** 颜色名称 */
	private String color_desc;
	/** 该颜色的图片 */
	private ArrayList<Pic> picsOfColor;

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

	/**
	 * Returns the stored list itself, or null if none was set, so changing the list changes this
	 * colour's pictures.
	 */
	public ArrayList<Pic> getPicsOfColor()
	{
		return picsOfColor;
	}

	public void setPicsOfColor(ArrayList<Pic> picsOfColor)
	{
		this.picsOfColor = picsOfColor;
	}
}
