package com.amap.api.maps.model;

/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
public class MarkerOptions
{
	LatLng position;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) { this.position = position; return this; }
	/**
	 * Ignored here, unlike the real MarkerOptions.
	 */
	public MarkerOptions anchor(float u, float v) { return this; }
	public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
	public MarkerOptions draggable(boolean draggable) { return this; }
	public MarkerOptions zIndex(float zIndex) { return this; }
}
