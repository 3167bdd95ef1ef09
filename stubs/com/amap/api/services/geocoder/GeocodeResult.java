package com.amap.api.services.geocoder;

/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
public class GeocodeResult
{
}
