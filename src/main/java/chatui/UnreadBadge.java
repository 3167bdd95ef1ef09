/*
 * Counts new messages in a badge view found by id. addCount adds to the count and reset zeroes it,
 * both redrawing the badge, and a tap runs onBadgeClick before resetting. addUnread and
 * clearUnread only forward to those two methods. Without the view the count is still kept.
 */
package chatui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * 聊天列表右下角的"新消息"气泡：列表不在底部时收到的新消息计数；有计数时显示，点击交给onBadgeClick
 * （通常滚到最新消息）并清零。
 */
public abstract class UnreadBadge
{
	private final TextView view;
	private int count = 0;

	public UnreadBadge(Activity activity, int viewId)
	{
		view = activity.findViewById(viewId);
		if (view != null)
			view.setOnClickListener(v -> {
				onBadgeClick();
				reset();
			});
		refresh();
	}

	protected abstract void onBadgeClick();

	public int getCount()
	{
		return count;
	}

	public void addCount(int n)
	{
		count += n;
		refresh();
	}

	public void addUnread(int n)
	{
		addCount(n);
	}

	public void reset()
	{
		count = 0;
		refresh();
	}

	public void clearUnread()
	{
		reset();
	}

	private void refresh()
	{
		if (view == null)
			return;
		// Counts above 99 show as "99+", and a count of zero or less hides the badge.
		view.setText(count > 99 ? "99+" : String.valueOf(count));
		view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
