package com.amap.api.services.core;

/* Stand-in for the AMap (Gaode) Android SDK class of the same name: only the members this app calls. */
public class AMapException extends Exception
{
	public static final int CODE_AMAP_SUCCESS = 1000;
}
