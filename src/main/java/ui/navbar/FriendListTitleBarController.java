package ui.navbar;

import android.app.Activity;

import com.selsatec.chat.logic.contact.FriendListFragment;

/**
 * The title bar of the contacts tab: the quick-action menu of {@link DefaultTitleBarController};
 * keeps the contacts fragment for the screens it opens.
 */
public class FriendListTitleBarController extends DefaultTitleBarController
{
	/**
	 * Kept for subclasses; the menu itself is the default one.
	 */
	protected final FriendListFragment fragment;

	public FriendListTitleBarController(Activity activity, FriendListFragment fragment)
	{
		super(activity);
		this.fragment = fragment;
	}
}
