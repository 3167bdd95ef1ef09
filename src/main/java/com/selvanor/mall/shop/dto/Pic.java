/*
 * Holds one picture path for a colour, relative to the picture root, in the same way as Feature.
 */
package com.selvanor.mall.shop.dto;

import java.io.Serializable;

/**
 * 商品某一颜色的一张图片。
 */
public class Pic implements Serializable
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
