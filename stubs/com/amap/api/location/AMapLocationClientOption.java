// Stand-in for the AMap location SDK (com.amap.api.location), which is not available: the options
// (kept, but only "once" changes what the stand-in client does).
package com.amap.api.location;

public class AMapLocationClientOption
{
	public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

	public enum AMapLocationProtocol { HTTP, HTTPS }

	private static AMapLocationProtocol protocol = AMapLocationProtocol.HTTP;
	private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
	/**
	 * Only the mode, interval and once flag can be read back in this stub; the other settings are
	 * stored without getters, unlike the SDK's option class, which offers isGpsFirst,
	 * isNeedAddress and getHttpTimeOut.
	 */
	private boolean gpsFirst, needAddress = true, onceLocation, onceLocationLatest, sensorEnable, wifiScan = true, mockEnable;
	private long httpTimeOut = 30000, interval = 2000;

	public static void setLocationProtocol(AMapLocationProtocol p) { protocol = p; }
	public static AMapLocationProtocol getLocationProtocol() { return protocol; }
	public AMapLocationClientOption setLocationMode(AMapLocationMode m) { locationMode = m; return this; }
	public AMapLocationMode getLocationMode() { return locationMode; }
	public AMapLocationClientOption setGpsFirst(boolean b) { gpsFirst = b; return this; }
	public AMapLocationClientOption setHttpTimeOut(long ms) { httpTimeOut = ms; return this; }
	public AMapLocationClientOption setInterval(long ms) { interval = ms; return this; }
	public long getInterval() { return interval; }
	public AMapLocationClientOption setNeedAddress(boolean b) { needAddress = b; return this; }
	public AMapLocationClientOption setOnceLocation(boolean b) { onceLocation = b; return this; }
	public boolean isOnceLocation() { return onceLocation; }
	public AMapLocationClientOption setOnceLocationLatest(boolean b) { onceLocationLatest = b; return this; }
	public AMapLocationClientOption setSensorEnable(boolean b) { sensorEnable = b; return this; }
	public AMapLocationClientOption setWifiScan(boolean b) { wifiScan = b; return this; }
	public AMapLocationClientOption setMockEnable(boolean b) { mockEnable = b; return this; }
}
