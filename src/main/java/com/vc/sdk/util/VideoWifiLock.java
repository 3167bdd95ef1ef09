/*
 * Wraps one Wi-Fi lock of the given type and tag, created on the first lock() call and reused
 * afterwards. lock() acquires only when the lock is not held, and unlock() releases only when it
 * is held, so repeated calls do not stack.
 */
package com.vc.sdk.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class VideoWifiLock {

	private Context context;
	private WifiManager.WifiLock _wifiLock = null;
	private int lockType;
	private String lockTag;
	
	public VideoWifiLock(Context c, int type, String lTag) {
		context = c;
		lockType = type;
		lockTag = lTag;
	}
	
	public boolean isLocked() {
		if (_wifiLock != null && _wifiLock.isHeld())
			return true;
		return false;
	}
	
	public boolean lock() {
		if (_wifiLock == null) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			_wifiLock = wm.createWifiLock(lockType, lockTag);
		}
		if (_wifiLock != null) {
			if(!_wifiLock.isHeld())
				_wifiLock.acquire();
			return true;
		}
		return false;
	}
	
	public void unlock() {
		if (isLocked()) {
			_wifiLock.release();
		}
	}
}
