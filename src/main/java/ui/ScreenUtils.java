package ui;

import android.app.Activity;

/**
 * Screen measures.
 */
public abstract class ScreenUtils
{
	/** Height of the status bar in pixels (0 when unknown). */
	public static int getBarHeight(Activity activity)
	{
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// The identifier is 0 when the platform has no such resource, which yields a height of 0.
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}
}
