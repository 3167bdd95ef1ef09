// Stand-in for the AMap search SDK (com.amap.api.services), which is not available: a place.
package com.amap.api.services.core;

import android.os.Parcel;
import android.os.Parcelable;

public class PoiItem implements Parcelable
{
	private final String poiId, title, snippet;
	private final LatLonPoint latLonPoint;
	private String adCode, adName, businessArea, cityCode, cityName, provinceName;

	public PoiItem(String poiId, LatLonPoint latLonPoint, String title, String snippet)
	{
		this.poiId = poiId;
		this.latLonPoint = latLonPoint;
		this.title = title;
		this.snippet = snippet;
	}

	public String getPoiId() { return poiId; }
	public LatLonPoint getLatLonPoint() { return latLonPoint; }
	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }
	public String getAdCode() { return adCode; }
	public void setAdCode(String s) { adCode = s; }
	public String getAdName() { return adName; }
	public void setAdName(String s) { adName = s; }
	public String getBusinessArea() { return businessArea; }
	public void setBusinessArea(String s) { businessArea = s; }
	public String getCityCode() { return cityCode; }
	public void setCityCode(String s) { cityCode = s; }
	public String getCityName() { return cityName; }
	public void setCityName(String s) { cityName = s; }
	public String getProvinceName() { return provinceName; }
	public void setProvinceName(String s) { provinceName = s; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Only these ten fields travel through a Parcel in this stub, and createFromParcel reads
		// them back in the same order; the SDK's PoiItem carries more, such as its phone number
		// and distance, which this stub lacks.
		dest.writeString(poiId);
		dest.writeParcelable(latLonPoint, flags);
		dest.writeString(title);
		dest.writeString(snippet);
		dest.writeString(adCode);
		dest.writeString(adName);
		dest.writeString(businessArea);
		dest.writeString(cityCode);
		dest.writeString(cityName);
		dest.writeString(provinceName);
	}

	public static final Creator<PoiItem> CREATOR = new Creator<PoiItem>()
	{
		public PoiItem createFromParcel(Parcel in)
		{
			PoiItem p = new PoiItem(in.readString(), in.readParcelable(LatLonPoint.class.getClassLoader()), in.readString(), in.readString());
			p.adCode = in.readString();
			p.adName = in.readString();
			p.businessArea = in.readString();
			p.cityCode = in.readString();
			p.cityName = in.readString();
			p.provinceName = in.readString();
			return p;
		}

		public PoiItem[] newArray(int size) { return new PoiItem[size]; }
	};
}
