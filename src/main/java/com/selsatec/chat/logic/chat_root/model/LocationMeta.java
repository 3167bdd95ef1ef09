package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Body of a location message (type 8), carried as JSON in the message text: the place title and
 * address, its coordinates, and the file name of the uploaded map preview image.
 */
public class LocationMeta implements Serializable
{
	private String locationTitle;
	private String locationContent;
	private double latitude;
	private double longitude;
	/**
	 * Gson matches JSON keys to field names, so this exact spelling is the key the message
	 * carries.
	 */
	private String prewviewImgFileName;

	/**
	 * Missing coordinates read as 0.0, which cannot be told apart from a real 0.0.
	 */
	public static LocationMeta fromJSON(String json)
	{
		return new Gson().fromJson(json, LocationMeta.class);
	}

	public String getLocationTitle()
	{
		return locationTitle;
	}

	public void setLocationTitle(String locationTitle)
	{
		this.locationTitle = locationTitle;
	}

	public String getLocationContent()
	{
		return locationContent;
	}

	public void setLocationContent(String locationContent)
	{
		this.locationContent = locationContent;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public String getPrewviewImgFileName()
	{
		return prewviewImgFileName;
	}

	public void setPrewviewImgFileName(String prewviewImgFileName)
	{
		this.prewviewImgFileName = prewviewImgFileName;
	}
}
