package ui.alarm;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import alarm.AlarmItem;
import app.ui.helper.ActivityIntents;

/**
 * The world-chat (BBS) entry above the conversations list: a tap opens the world chat and clears
 * its unread mark; the red dot shows while the world chat has something unread.
 */
public class BbsAlarmViewHolder
{
	private final Fragment fragment;
	private final View entry;
	private final View dot;

	public BbsAlarmViewHolder(Fragment fragment, View rootView)
	{
		this.fragment = fragment;
		this.entry = rootView.findViewById(R.id.main_alarms_list_bbsView);
		this.dot = rootView.findViewById(R.id.main_alarms_list_bbsDotView);
		// Layouts without the entry view get no click handling; the dot is null-checked
		// separately.
		if (entry != null)
			entry.setOnClickListener(v -> {
				// The unread mark is cleared before the world chat opens, so the next bind hides
				// the dot.
				MyApplication.getInstance().getHelper().getBbsNotifier().setUnread(false);
				fragment.startActivity(ActivityIntents.createBbsIntent(fragment.getActivity(), 0, true));
			});
	}

	/** Shows the world chat's unread mark (called whenever the list summary changes). */
	public void bind(AlarmItem summary)
	{
		// The summary is not read. The dot follows only the BBS notifier's unread flag.
		if (dot != null)
			dot.setVisibility(MyApplication.getInstance().getHelper().getBbsNotifier().isUnread() ? View.VISIBLE : View.GONE);
	}

	public void refresh()
	{
		bind(MyApplication.getInstance().getHelper().getAlarmCache().getNotifier().getSummary());
	}
}
