package ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Result hook of the own-profile screen for the screens it opens besides photos/voices (request
 * codes other than 1 and 2). No such screen exists in this build (changing the avatar is not part
 * of it), so results are only recorded: {@link #getLastRequestCode()}.
 */
public class ActivityViewHelper
{
	private final Activity activity;
	private final View rootView;
	/**
	 * Stays -1 until the first result arrives.
	 */
	private int lastRequestCode = -1;

	public ActivityViewHelper(Activity activity, View rootView)
	{
		this.activity = activity;
		this.rootView = rootView;
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code and data are ignored; only the request code is kept.
		lastRequestCode = requestCode;
	}

	public int getLastRequestCode()
	{
		return lastRequestCode;
	}
}
