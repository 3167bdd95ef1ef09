package com.amap.api.maps.model;

/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
public class CameraPosition
{
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom)
	{
		this.target = target;
		this.zoom = zoom;
	}
}
