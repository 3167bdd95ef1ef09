/*
 * Reads device and app facts from Android system services and keeps string preferences in a
 * private SharedPreferences file named by the constructor. The installation id is the only value
 * it creates itself. It is generated once and persisted through the same preference helpers, so
 * later calls return the stored value.
 */
package app.device.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceInfo {
	private String prefsName;
	private Context context;

	/**
	 * paramString is the SharedPreferences file name used by every preference read and write.
	 */
	public DeviceInfo(Context paramContext, String paramString) {
		this.context = paramContext;
		this.prefsName = paramString;
	}

	public final String getAndroidId() {
		return Settings.Secure.getString(this.context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the app label from the package manager, or null if the package lookup fails.
	 */
	public final String getAppName() {
		try {
			PackageManager pm = this.context.getPackageManager();
			String packageName = this.context.getPackageName();
			int flags = 0;
			ApplicationInfo appInfo = pm.getPackageInfo(packageName, flags).applicationInfo;
			CharSequence appName = appInfo.loadLabel(pm);
			return appName.toString();
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return null;
	}

	/**
	 * The first call creates a random UUID, commits it and reads it back, so the result is the
	 * persisted value; later calls return it directly until the preferences are cleared.
	 */
	public final String getInstallationId() {
		String str2 = getPreference("InstallationGUID", null);
		if (str2 != null)
			return str2;

		String str1 = UUID.randomUUID().toString();
		savePreference("InstallationGUID", str1);

		str2 = getPreference("InstallationGUID", null);

		return str2;
	}

	public final String getMacAddress2() {
		WifiInfo wifiinfo = ((WifiManager) context
				.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		return wifiinfo.getMacAddress();
	}

	public final int getPhoneType2() {
		return ((TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE; paramString2 is returned when the key is absent.
	 */
	public final String getPreference(String paramString1, String paramString2) {
		return this.context.getSharedPreferences(this.prefsName, 0).getString(
				paramString1, paramString2);
	}

	public final String getSimOperatorName2() {
		return ((TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE))
				.getSimOperatorName();
	}

	/**
	 * Counts networks in CONNECTED or CONNECTING state and returns true for one or more; an empty
	 * array gives false. Example: Wi-Fi CONNECTING plus mobile DISCONNECTED gives i = 1, so true.
	 */
	public final boolean isNetworkConnected() {
		NetworkInfo[] arrayOfNetworkInfo = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getAllNetworkInfo();
		int i = 0;
		int j = arrayOfNetworkInfo.length;
		for (int k = 0;; k++) {
			if (k >= j)
				return i > 0;

			NetworkInfo.State state = arrayOfNetworkInfo[k].getState();
			if ((NetworkInfo.State.CONNECTED != state)
					&& (NetworkInfo.State.CONNECTING != state))
				continue;

			i++;
		}
	}

	/**
	 * commit writes synchronously, so a following getPreference sees the value; its boolean result
	 * is ignored.
	 */
	public final void savePreference(String paramString1, String paramString2) {
		SharedPreferences.Editor localEditor = this.context
				.getSharedPreferences(this.prefsName, 0).edit();
		localEditor.putString(paramString1, paramString2);
		localEditor.commit();
	}
}
