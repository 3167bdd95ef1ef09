package ui.navbar;

import android.app.Activity;
import android.view.Menu;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;

/**
 * The title bar of the conversations tab: the quick-action menu plus "clear all chats" (after a
 * confirmation), which empties the conversation list and the world-chat unread flag.
 */
public class AlarmsTitleBarController extends DefaultTitleBarController
{
	public AlarmsTitleBarController(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void onCreateMenu(Menu menu)
	{
		super.onCreateMenu(menu);
		// The string id also serves as the item id, which is what onMenuItem matches on.
		menu.add(0, R.string.navbar_menu_clear_alarms, 0, R.string.navbar_menu_clear_alarms);
	}

	@Override
	protected boolean onMenuItem(int itemId)
	{
		if (itemId != R.string.navbar_menu_clear_alarms)
			return super.onMenuItem(itemId);
		// Clearing happens only on OK; Cancel just closes the dialog. The cast needs the host to
		// be a FragmentActivity. The view model comes from that activity, so it is the same
		// instance every fragment of the activity gets.
		new AlertDialogHelper.AlertDialogBuilder(activity)
				.setTitle(R.string.general_are_u_sure)
				.setMessage(R.string.navbar_menu_clear_alarms)
				.setPositiveButton(R.string.general_ok, (d, w) -> new ViewModelProvider((FragmentActivity) activity)
						.get(AlarmsViewModel.class).clearAllAlarmsAndBBSUnread())
				.setNegativeButton(R.string.general_cancel, null)
				.show();
		return true;
	}
}
