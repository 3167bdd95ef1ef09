/*
 * Decides video support by matching the Build manufacturer and model, ignoring case, against a
 * fixed set of pairs. A match gives DEVICE_NOT_SUPPORT; anything else gives DEVICE_SUPPORT.
 */
package com.vc.sdk.util;

import android.util.Log;

public class DeviceUtil
{
	private static String TAG = "DeviceUtil";
	
	public static final int DEVICE_SUPPORT = 0;
	public static final int DEVICE_NOT_SUPPORT = 1;
	public static final int SDK_NOT_SUPPORT = 2;
	
	public static int getDeviceVideoSupport()
	{
		int ret = DEVICE_SUPPORT;
		
		String model = android.os.Build.MODEL;
		String version = android.os.Build.VERSION.INCREMENTAL;
		String manufacturer = android.os.Build.MANUFACTURER;
		
		Log.d(TAG, "Model: " + model + "\nVersion: " + version + "\nManufacturer: " + manufacturer);
		
		// && binds tighter than ||, so each line is one manufacturer-and-model pair.
		if(manufacturer.equalsIgnoreCase("HUAWEI") && model.equalsIgnoreCase("C8500") ||
		   manufacturer.equalsIgnoreCase("Samsung") && model.equalsIgnoreCase("GT-I5508") ||
		   manufacturer.equalsIgnoreCase("FIH") && model.equalsIgnoreCase("SH8128U"))
		{
			ret = DEVICE_NOT_SUPPORT;
			Log.d(TAG, "DEVICE_NOT_SUPPORT");
		}
		
		return ret;
	}

}
