package common;

import android.widget.PopupWindow;

/**
 * Common set-up of full-screen popups.
 */
public abstract class PopupWindowHelper
{
	/** Lets the popup cover the whole window (also under the status bar) and close on outside taps. */
	public static void setup(PopupWindow popup)
	{
		// Without this the popup is kept inside the screen area and cannot reach under the status
		// bar.
		popup.setClippingEnabled(false);
		popup.setOutsideTouchable(true);
	}
}
