/*
 * Stores and reads strings in one private SharedPreferences file.
 */
package location;

import android.content.Context;

/**
 * 位置相关的本地缓存（如最近一次定位结果的JSON，键"locationInfo"）。
 */
public abstract class PreferenceUtil
{
	private static final String FILE = "location_prefs";

	public static void save(Context context, String key, String value)
	{
		// apply writes in the background, so a getString right after already sees the value in
		// memory.
		context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/** @return 保存的值，没有时为null */
	public static String getString(Context context, String key)
	{
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, null);
	}
}
