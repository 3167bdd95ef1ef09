package com.amap.api.maps.model;

/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
public class Marker
{
	private LatLng position;
	private boolean visible = true;

	public Marker(MarkerOptions options) { this.position = options.position; }

	public LatLng getPosition() { return position; }
	public void setPosition(LatLng position) { this.position = position; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
}
