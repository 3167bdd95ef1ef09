// Stand-in for the video-call SDK's network helper (com.vc.sdk.util.NetworkUtil), which is not
// available: answers from the device's ConnectivityManager.
package com.vc.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
{
	/** 无网络 */
	public static final int APN_NONE = 0;
	public static final int APN_WIFI = 1;
	public static final int APN_MOBILE = 2;

	/** 当前是否有可用的网络连接 */
	public static boolean isNetSupport(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** 当前接入方式：APN_WIFI、APN_MOBILE或APN_NONE */
	public static int getApn(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected())
			return APN_NONE;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? APN_WIFI : APN_MOBILE;
	}

	private static NetworkInfo activeNetwork(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
