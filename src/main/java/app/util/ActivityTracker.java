/*
 * Tracks the foreground activity through lifecycle callbacks: onActivityResumed stores it,
 * onActivityDestroyed clears it when it is the same one, and the other callbacks do nothing. The
 * static weak reference does not keep the activity alive.
 */
package app.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 记住当前在前台（最近一次onResume）的界面，供需要界面窗口的对话框使用。由Application.onCreate调用install。
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks
{
	private static WeakReference<Activity> current = new WeakReference<Activity>(null);
	public static void install(Application app)
	{
		app.registerActivityLifecycleCallbacks(new ActivityTracker());
	}

	/** @return 前台界面；没有时为null */
	public static Activity getCurrentActivity()
	{
		Activity a = current.get();
		// An activity that is finishing counts as absent, since dialogs should not be shown on it.
		return (a == null || a.isFinishing()) ? null : a;
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		current = new WeakReference<Activity>(activity);
	}

	/**
	 * The reference is kept on pause, so a paused activity is still returned until another
	 * resumes.
	 */
	@Override
	public void onActivityPaused(Activity activity)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		// Clears only when the destroyed activity is the stored one, so an older activity's
		// destroy cannot clear a newer one.
		if (current.get() == activity)
			current = new WeakReference<Activity>(null);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}
}
