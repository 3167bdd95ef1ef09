/*
 * Runs runtime permission requests. requestPermissions checks every permission. If all are
 * granted, granted is notified at once with the permission array. Otherwise, on a
 * FragmentActivity, it adds a headless RequestFragment, which asks the system, removes itself and
 * reports the result. On any other activity, denied is notified straight away. The location and
 * call wrappers turn denied's String[] argument into a List, but granted still receives the
 * String[].
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Observer;

/**
 * 运行时权限申请：已授权时直接通知granted；否则向系统申请，结果到达后通知granted或denied（可为null）。
 */
public abstract class PermissionHelper
{
	/**
	 * One fixed tag is used for every request fragment.
	 */
	private static final String FRAGMENT_TAG = "__permission_request__";

	public static void requestCameraPermission(Activity activity, Observer granted, Observer denied)
	{
		requestPermissions(activity, granted, denied, Manifest.permission.CAMERA);
	}

	public static void requestRecordAudioPermission(Activity activity, Observer granted, Observer denied)
	{
		requestPermissions(activity, granted, denied, Manifest.permission.RECORD_AUDIO);
	}

	/** 定位权限；denied收到的是未获授权的权限名列表(List) */
	public static void requestLocationPermission(Activity activity, Observer granted, Observer denied)
	{
		// Only denied is wrapped. The array it gets, either from the non-FragmentActivity path or
		// from the system result, becomes a List.
		requestPermissions(activity, granted,
				denied == null ? null : (o, arg) -> denied.update(o, java.util.Arrays.asList((String[]) arg)),
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** 语音通话（麦克风）权限；denied收到的是未获授权的权限名列表(List) */
	public static void requestCallPermissions(Activity activity, Observer granted, Observer denied)
	{
		requestPermissions(activity, granted,
				denied == null ? null : (o, arg) -> denied.update(o, java.util.Arrays.asList((String[]) arg)),
				Manifest.permission.RECORD_AUDIO);
	}

	/** 视频通话（摄像头、麦克风）权限；denied收到的是未获授权的权限名列表(List) */
	public static void checkVideoCallPermissions(Activity activity, Observer granted, Observer denied)
	{
		requestPermissions(activity, granted,
				denied == null ? null : (o, arg) -> denied.update(o, java.util.Arrays.asList((String[]) arg)),
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	public static void requestPermissions(Activity activity, Observer granted, Observer denied, String... permissions)
	{
		// The flag starts true and is ANDed per permission, so an empty permission list counts as
		// granted.
		boolean all = true;
		for (String p : permissions)
			all &= ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
		if (all)
			notify(granted, permissions);
		else if (activity instanceof FragmentActivity)
		{
			RequestFragment f = new RequestFragment();
			// The fields are set before the fragment is added, so its onCreate finds them. They
			// are plain fields, not saved state.
			f.permissions = permissions;
			f.granted = granted;
			f.denied = denied;
			((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
					.add(f, FRAGMENT_TAG).commitNowAllowingStateLoss();
		}
		else
			notify(denied, permissions);
	}

	/**
	 * Observers are called with a null Observable, and a null observer is skipped.
	 */
	private static void notify(Observer o, Object arg)
	{
		if (o != null)
			o.update(null, arg);
	}

	/** 无界面的Fragment，只用来发出申请并接收结果 */
	public static class RequestFragment extends Fragment
	{
		String[] permissions;
		Observer granted, denied;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// A fragment recreated by the system has no fields set, because nothing was saved. It
			// has nothing to request, so it only removes itself.
			if (permissions == null)
				getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			else
				requestPermissions(permissions, 1);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults)
		{
			// An empty result array, as when the request is interrupted, counts as denied. Any one
			// refusal also makes all false.
			boolean all = grantResults.length > 0;
			for (int r : grantResults)
				all &= r == PackageManager.PERMISSION_GRANTED;
			// The fragment is removed before the observer runs, so a new request started from the
			// callback does not meet this one.
			getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			// The system's own permission array is passed on, not the array that was originally
			// requested.
			PermissionHelper.notify(all ? granted : denied, perms);
		}
	}
}
