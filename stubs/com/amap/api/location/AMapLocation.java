// Stand-in for the AMap location SDK (com.amap.api.location), which is not available: a located
// position (coordinates, address fields and an error code; 0 = success), a plain object as Gson caches it.
package com.amap.api.location;

import android.location.Location;

/**
 * Unlike the AMap SDK class, which extends android.location.Location, this stub is a plain class
 * with its own fields, so it cannot be passed where a Location is wanted and keeps only latitude,
 * longitude, accuracy and time from one.
 */
public class AMapLocation
{
	public static final int LOCATION_SUCCESS = 0;
	/** 缺少定位权限 */
	public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
	/** 定位失败（无可用的定位结果） */
	public static final int ERROR_CODE_FAILURE_NOENOUGHSATELLITES = 14;

	private int errorCode = LOCATION_SUCCESS;
	private String errorInfo = "success";
	private String address, description, poiName, street, province, city, cityCode, district, adCode, buildingId;

	private String provider;
	private double latitude, longitude;
	private float accuracy;
	private long time;

	public AMapLocation(String provider)
	{
		this.provider = provider;
	}

	public AMapLocation(Location l)
	{
		this(l.getProvider());
		latitude = l.getLatitude();
		longitude = l.getLongitude();
		accuracy = l.getAccuracy();
		time = l.getTime();
	}

	public String getProvider() { return provider; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public float getAccuracy() { return accuracy; }
	public void setAccuracy(float accuracy) { this.accuracy = accuracy; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }

	public int getErrorCode() { return errorCode; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
	public String getErrorInfo() { return errorInfo; }
	public void setErrorInfo(String errorInfo) { this.errorInfo = errorInfo; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getPoiName() { return poiName; }
	public void setPoiName(String poiName) { this.poiName = poiName; }
	public String getStreet() { return street; }
	public void setStreet(String street) { this.street = street; }
	public String getProvince() { return province; }
	public void setProvince(String province) { this.province = province; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getCityCode() { return cityCode; }
	public void setCityCode(String cityCode) { this.cityCode = cityCode; }
	public String getDistrict() { return district; }
	public void setDistrict(String district) { this.district = district; }
	public String getAdCode() { return adCode; }
	public void setAdCode(String adCode) { this.adCode = adCode; }
	public String getBuildingId() { return buildingId; }
	public void setBuildingId(String buildingId) { this.buildingId = buildingId; }
}
