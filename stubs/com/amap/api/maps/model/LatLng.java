package com.amap.api.maps.model;

/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
public class LatLng
{
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
