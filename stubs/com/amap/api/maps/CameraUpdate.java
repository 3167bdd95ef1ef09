/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdate
{
	final CameraPosition position;

	CameraUpdate(CameraPosition position) { this.position = position; }
}
