package ui.navbar;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.chat.R;

import app.ui.helper.ActivityIntents;

/**
 * The title bar of the groups tab: no back button (the tab is a top-level screen) and a right
 * button that starts creating a group chat; its result (1016) goes to the groups fragment.
 */
public class GroupsTitleBarController
{
	protected final Activity activity;
	protected final Fragment fragment;

	public GroupsTitleBarController(Activity activity, Fragment fragment)
	{
		this.activity = activity;
		this.fragment = fragment;
	}

	protected CustomeTitleBar getTitleBar()
	{
		return activity instanceof ActivityRoot ? ((ActivityRoot) activity).getTitleBar() : null;
	}

	/** Hides the back button; screens that keep their own back button override this. */
	protected void resetLeftBack()
	{
		if (getTitleBar() != null)
			getTitleBar().setLeftBackButtonVisible(false);
	}

	public void setup()
	{
		// Runs before the null check below because it checks the title bar itself.
		resetLeftBack();
		if (getTitleBar() == null)
			return;
		Button create = getTitleBar().getRightGeneralButton();
		create.setText(R.string.groups_create_group);
		create.setVisibility(View.VISIBLE);
		// Started from the fragment so that the result for request code 1016 is delivered to the
		// fragment's onActivityResult.
		create.setOnClickListener(v -> fragment.startActivityForResult(
				ActivityIntents.createGroupSelectIntent(activity, 0, null, true, null), 1016));
	}
}
