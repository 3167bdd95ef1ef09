// Stand-in for the AMap location SDK (com.amap.api.location), which is not available: answers
// from the device's last known position (android LocationManager) on the main thread, every
// interval ms until stopped (once only with setOnceLocation); without a position or permission
// the callback carries an error code.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient
{
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private AMapLocationListener listener;
	private boolean started;
	private final Runnable tick = this::deliver;

	public AMapLocationClient(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public void setLocationOption(AMapLocationClientOption option) { this.option = option; }

	public void setLocationListener(AMapLocationListener listener) { this.listener = listener; }

	public void startLocation()
	{
		started = true;
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stopLocation()
	{
		started = false;
		handler.removeCallbacks(tick);
	}

	public boolean isStarted() { return started; }

	public void onDestroy()
	{
		stopLocation();
		listener = null;
	}

	private void deliver()
	{
		if (!started || listener == null)
			return;
		listener.onLocationChanged(locate());
		if (started && !option.isOnceLocation())
			handler.postDelayed(tick, option.getInterval());
		else
			started = false;
	}

	private AMapLocation locate()
	{
		if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return error(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "no location permission");
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (lm != null)
		{
			for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
			{
				try
				{
					// The stub only reads fixes already cached on the device and never requests a
					// new one, unlike the AMap client, which actively locates; with nothing
					// cached, each tick gives error 14.
					Location l = lm.getLastKnownLocation(p);
					if (l != null && (best == null || l.getTime() > best.getTime()))
						best = l;
				}
				catch (RuntimeException ignored)
				{
				}
			}
		}
		return best == null ? error(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES, "no position yet") : new AMapLocation(best);
	}

	private static AMapLocation error(int code, String info)
	{
		AMapLocation a = new AMapLocation("lbs");
		a.setErrorCode(code);
		a.setErrorInfo(info);
		return a;
	}
}
