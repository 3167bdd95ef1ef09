/*
 * Sets up a tab's title bar and its pop-up menu; the button appears only after setup is called.
 * Each tap builds a new PopupMenu, fills it through onCreateMenu and sends clicks to onMenuItem.
 * String resource ids serve as both item id and title, so a subclass adds an item in onCreateMenu
 * and handles the same id in onMenuItem, passing other ids to super.
 */
package ui.navbar;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.AboutActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.logic.search.SearchMainActivity;

import app.ui.helper.ActivityIntents;

/**
 * The title bar of a top-level tab: no back button, and a right "+" button whose menu offers the
 * quick actions (scan a QR code, add a friend, my QR card, search, help, about); subclasses add
 * their own items.
 */
public class DefaultTitleBarController
{
	protected final Activity activity;

	public DefaultTitleBarController(Activity activity)
	{
		this.activity = activity;
	}

	protected CustomeTitleBar getTitleBar()
	{
		// Null when the activity is not an ActivityRoot; setup then does nothing.
		return activity instanceof ActivityRoot ? ((ActivityRoot) activity).getTitleBar() : null;
	}

	public void setup()
	{
		CustomeTitleBar titleBar = getTitleBar();
		if (titleBar == null)
			return;
		titleBar.setLeftBackButtonVisible(false);
		// The shared right button is reused for this tab's menu, so its text, visibility and click
		// listener replace any values set on it before.
		Button more = titleBar.getRightGeneralButton();
		more.setText(R.string.navbar_more);
		more.setVisibility(View.VISIBLE);
		more.setOnClickListener(v -> showMenu(v));
	}

	/** The menu of the right button; its items call {@link #onMenuItem(int)}. */
	public PopupMenu showMenu(View anchor)
	{
		PopupMenu menu = new PopupMenu(activity, anchor);
		onCreateMenu(menu.getMenu());
		// The listener's return value tells whether the click was handled, so an unknown id gives
		// false.
		menu.setOnMenuItemClickListener(item -> onMenuItem(item.getItemId()));
		menu.show();
		return menu;
	}

	protected void onCreateMenu(Menu menu)
	{
		// Every item uses order 0, so items appear in the order they are added, and items a
		// subclass adds after super.onCreateMenu come last.
		menu.add(0, R.string.navbar_menu_scan, 0, R.string.navbar_menu_scan);
		menu.add(0, R.string.navbar_menu_add_friend, 0, R.string.navbar_menu_add_friend);
		menu.add(0, R.string.navbar_menu_my_qrcode, 0, R.string.navbar_menu_my_qrcode);
		menu.add(0, R.string.navbar_menu_search, 0, R.string.navbar_menu_search);
		menu.add(0, R.string.navbar_menu_help, 0, R.string.navbar_menu_help);
		menu.add(0, R.string.main_about_title, 0, R.string.main_about_title);
	}

	protected boolean onMenuItem(int itemId)
	{
		if (itemId == R.string.navbar_menu_scan)
			QRCodeScanActivity.startScan(activity);
		else if (itemId == R.string.navbar_menu_add_friend)
			activity.startActivity(ActivityIntents.createAddFriendIntent(activity));
		else if (itemId == R.string.navbar_menu_my_qrcode)
		{
			// The intent may be null. Then nothing starts, but the item still counts as handled.
			Intent intent = ActivityIntents.createMyQrCodeIntent(activity);
			if (intent != null)
				activity.startActivity(intent);
		}
		else if (itemId == R.string.navbar_menu_search)
			activity.startActivity(new Intent(activity, SearchMainActivity.class));
		else if (itemId == R.string.navbar_menu_help)
			activity.startActivity(ActivityIntents.createHelpIntent(activity, 0, false));
		else if (itemId == R.string.main_about_title)
			activity.startActivity(new Intent(activity, AboutActivity.class));
		else
			return false;
		// Reached only when one of the branches above matched.
		return true;
	}
}
