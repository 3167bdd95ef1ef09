/*
 * Reads this app's own package info for its version name and code. It returns "" and 0 when the
 * lookup throws, and "" when the name is null.
 */
package version;

import android.content.pm.PackageInfo;

import com.selsatec.chat.MyApplication;

/**
 * 本程序安装包的版本名和版本号。
 */
public abstract class AppVersion
{
	private static PackageInfo info()
	{
		try
		{
			MyApplication app = MyApplication.getInstance();
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String getVersionName()
	{
		PackageInfo pi = info();
		return pi == null || pi.versionName == null ? "" : pi.versionName;
	}

	public static int getVersionCode()
	{
		PackageInfo pi = info();
		return pi == null ? 0 : pi.versionCode;
	}
}
