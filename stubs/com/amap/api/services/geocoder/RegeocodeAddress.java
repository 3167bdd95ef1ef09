// Stand-in for the AMap search SDK (com.amap.api.services), which is not available: a reverse-geocoded address.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub has only these fields, unlike the SDK's address, which also gives the street number
 * and roads through getStreetNumber and getRoads.
 */
public class RegeocodeAddress
{
	private String formatAddress, province, city, cityCode, district, adCode, township, neighborhood, building;
	private List<BusinessArea> businessAreas = new ArrayList<>();
	private List<PoiItem> pois = new ArrayList<>();

	public RegeocodeAddress()
	{
	}

	/** An address known only by its text (the stand-in geocoder gives the coordinates as text). */
	public RegeocodeAddress(String formatAddress)
	{
		this.formatAddress = formatAddress;
	}

	public String getFormatAddress() { return formatAddress; }
	public void setFormatAddress(String s) { formatAddress = s; }
	public String getProvince() { return province; }
	public void setProvince(String s) { province = s; }
	public String getCity() { return city; }
	public void setCity(String s) { city = s; }
	public String getCityCode() { return cityCode; }
	public void setCityCode(String s) { cityCode = s; }
	public String getDistrict() { return district; }
	public void setDistrict(String s) { district = s; }
	public String getAdCode() { return adCode; }
	public void setAdCode(String s) { adCode = s; }
	public String getTownship() { return township; }
	public void setTownship(String s) { township = s; }
	public String getNeighborhood() { return neighborhood; }
	public void setNeighborhood(String s) { neighborhood = s; }
	public String getBuilding() { return building; }
	public void setBuilding(String s) { building = s; }
	public List<BusinessArea> getBusinessAreas() { return businessAreas; }
	public void setBusinessAreas(List<BusinessArea> l) { businessAreas = l; }
	public List<PoiItem> getPois() { return pois; }
	public void setPois(List<PoiItem> l) { pois = l; }
}
