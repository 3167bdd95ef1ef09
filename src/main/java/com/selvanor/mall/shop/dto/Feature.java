/*
 * Wraps the path of an item's feature picture, which must be joined to the picture root before the
 * image is loaded.
 */
package com.selvanor.mall.shop.dto;

import java.io.Serializable;

/**
 * 商品的一张特色图片。
 */
public class Feature implements Serializable
{
	/** 图片路径（相对于图片根地址） */
	private String pic_path;

	public String getPic_path()
	{
		return pic_path;
	}

	public void setPic_path(String pic_path)
	{
		this.pic_path = pic_path;
	}
}
