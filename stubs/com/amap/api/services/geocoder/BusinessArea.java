// Stand-in for the AMap search SDK (com.amap.api.services), which is not available: a business area.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class BusinessArea
{
	private String name;
	private LatLonPoint centerPoint;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public LatLonPoint getCenterPoint() { return centerPoint; }
	public void setCenterPoint(LatLonPoint p) { centerPoint = p; }
}
