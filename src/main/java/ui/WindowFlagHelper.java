/*
 * Sets window flags on an Activity's window. The on/off setters share setFlag, which adds or
 * clears a single flag. The status-bar method can only turn transparency on.
 */
package ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.WindowManager;

/**
 * 窗口标志的设置。
 */
public abstract class WindowFlagHelper
{
	/**
	 * 状态栏透明，内容延伸到状态栏下
	 */
	public static void setStatusBarTransparent(Activity activity, boolean transparent)
	{
		// Passing false does nothing, so this method never restores the status bar. The added flag
		// lets the window draw the status bar background, which setStatusBarColor then sets to
		// transparent.
		if (transparent)
		{
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
	}

	private static void setFlag(Activity activity, int flag, boolean on)
	{
		if (on)
			activity.getWindow().addFlags(flag);
		else
			activity.getWindow().clearFlags(flag);
	}

	/** 保持屏幕常亮 */
	public static void setKeepScreenOn(Activity activity, boolean on)
	{
		setFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, on);
	}

	/** 锁屏时也显示本界面 */
	public static void setShowWhenLocked(Activity activity, boolean on)
	{
		setFlag(activity, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, on);
	}

	/** 显示本界面时解除（非安全）锁屏 */
	public static void setDismissKeyguard(Activity activity, boolean on)
	{
		setFlag(activity, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, on);
	}
}
