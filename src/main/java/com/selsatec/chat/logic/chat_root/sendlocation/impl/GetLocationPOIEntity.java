/*
 * A POI item that also carries a separately set address text, which the list adapter shows in
 * place of the province, city, district and snippet join.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.impl;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class GetLocationPOIEntity extends PoiItem {

    public String getLocationContent() {
        return locationContent;
    }

    public void setLocationContent(String locationContent) {
        this.locationContent = locationContent;
    }

    private String locationContent = null;

    public GetLocationPOIEntity(String s, LatLonPoint latLonPoint, String s1, String s2) {
        super(s, latLonPoint, s1, s2);
    }
}
