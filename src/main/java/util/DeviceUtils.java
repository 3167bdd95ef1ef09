package util;

import android.os.Build;

/** Facts about the device the app runs on. */
public abstract class DeviceUtils
{
	/** A suffix for log tags naming the device model, e.g. "[Pixel 6]". */
	public static String getTagSuffix()
	{
		// Build.MODEL is set by the device maker and may contain spaces.
		return "[" + Build.MODEL + "]";
	}

	/** Android 10 (Q) or later: files of other apps are reached through Uris (scoped storage). */
	public static boolean isAboveAndroidQ()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
}
