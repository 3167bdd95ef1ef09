package com.amap.api.maps;

/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
public class UiSettings
{
	/**
	 * All ignored here; the real UiSettings toggles map controls.
	 */
	public void setZoomControlsEnabled(boolean enabled) { }
	public void setMyLocationButtonEnabled(boolean enabled) { }
	public void setScaleControlsEnabled(boolean enabled) { }
	public void setTiltGesturesEnabled(boolean enabled) { }
}
