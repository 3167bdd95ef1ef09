package mention;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;

import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;

import java.util.ArrayList;
import java.util.List;

import app.chat.adapter.BaseChatAdapter;
import app.ui.helper.ActivityIntents;

/**
 * "@someone" input of a group chat. Typing "@" (or setAtEnabled(true) from the plus menu) opens
 * the group-member chooser (request 1013); handleResult then inserts "@nick " through the
 * listener and remembers the member's uid. Deleting one character of an inserted mention asks
 * the listener to remove the rest of it (onDelete(start, len): len is the whole mention's length,
 * of which the deleted character was one).
 */
public class AtHelper
{
	public static final int REQUEST_PICK_MEMBER = 1013;

	public interface Listener
	{
		/** Insert atText at pos; delta is atText's length. */
		void onInsert(String atText, int pos, int delta);

		/** Remove the rest of a mention that started at start and was len characters long. */
		void onDelete(int start, int len);
	}

	private static class Mention
	{
		final String uid;
		int start;
		final int len;

		Mention(String uid, int start, int len)
		{
			this.uid = uid;
			this.start = start;
			this.len = len;
		}
	}

	private final Activity activity;
	private final String gid;
	private Listener listener;
	private final List<Mention> mentions = new ArrayList<>();
	/** Where the "@" that opened the chooser was typed; -1 when opened from the menu. */
	private int atPos = -1;
	private int textLength = 0;
	private Mention pendingDelete = null;
	private boolean internalChange = false;

	public AtHelper(Activity activity, String gid)
	{
		this.activity = activity;
		this.gid = gid;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// internalChange is set while the listener edits the text, so those edits neither start
		// deletes nor open the chooser.
		if (!internalChange && before == 1 && count == 0)
		{
			for (Mention m : mentions)
			{
				// A single character was deleted inside a mention. The mention is dropped now, and
				// afterTextChanged asks the listener to remove what is left of it.
				if (start >= m.start && start < m.start + m.len)
				{
					pendingDelete = m;
					break;
				}
			}
			if (pendingDelete != null)
				mentions.remove(pendingDelete);
		}
		else if (before > 0)
		{
			// a range was removed or replaced: forget the mentions it touched
			for (int i = mentions.size() - 1; i >= 0; i--)
			{
				Mention m = mentions.get(i);
				// Checks overlap of the removed range [start, start+before) with the mention's
				// [m.start, m.start+len).
				if (m.start < start + before && start < m.start + m.len)
					mentions.remove(i);
			}
		}
		// Runs for internal edits too, so an insert shifts earlier-recorded mentions. For example,
		// typing one character at 3 moves a mention at 5 to 6.
		shift(start, count - before);
		// an "@" just typed (or at the end of pasted text) opens the member chooser
		if (!internalChange && count > 0 && s.charAt(start + count - 1) == '@')
			openChooser(start + count - 1);
	}

	public void afterTextChanged(Editable s)
	{
		// Kept because handleResult gets no text to measure.
		textLength = s.length();
		Mention m = pendingDelete;
		if (m != null && listener != null)
		{
			// Cleared before calling out, so the listener's own edit cannot repeat this delete.
			pendingDelete = null;
			internalChange = true;
			try
			{
				listener.onDelete(m.start, m.len);
			}
			finally
			{
				internalChange = false;
			}
		}
	}

	/** true: open the member chooser now (the "@someone" plus-menu item). */
	public void setAtEnabled(boolean enabled)
	{
		if (enabled)
			openChooser(-1);
	}

	public List<String> getAtList()
	{
		List<String> uids = new ArrayList<>();
		// Repeated members are listed once, in the order of their first mention.
		for (Mention m : mentions)
			if (!uids.contains(m.uid))
				uids.add(m.uid);
		return uids;
	}

	public void clear()
	{
		mentions.clear();
		atPos = -1;
		pendingDelete = null;
	}

	/** The result of the member chooser (request 1013): inserts the picked member. */
	public void handleResult(Activity activity, BaseChatAdapter adapter, String gid, Intent data)
	{
		TargetEntity target = data == null ? null : (TargetEntity) data.getSerializableExtra("selected_user");
		if (target == null || listener == null)
			return;
		String name = target.getTargetName() + " ";
		int start;
		String text;
		// If the chooser was opened by a typed "@" still inside the text, the name goes right
		// after it. Otherwise "@" and the name are appended at the end.
		if (atPos >= 0 && atPos < textLength)
		{
			start = atPos;
			text = name;
		}
		else
		{
			start = textLength;
			text = "@" + name;
		}
		// Reference comparison, true only in the first branch, where the existing "@" is skipped.
		int pos = start + (text == name ? 1 : 0);
		internalChange = true;
		try
		{
			listener.onInsert(text, pos, text.length());
		}
		finally
		{
			internalChange = false;
		}
		// Added after onInsert so that insert's shift does not move it. len counts "@", nick and
		// space: "Ann" gives 5.
		mentions.add(new Mention(target.getTargetId(), start, name.length() + 1));
		atPos = -1;
	}

	private void openChooser(int at)
	{
		atPos = at;
		Intent intent = ActivityIntents.createTargetChooseIntent(activity, 8, null, null, null,
				TargetSourceFilterFactory.createGroupMemberFilter(activity), null, gid);
		activity.startActivityForResult(intent, REQUEST_PICK_MEMBER);
	}

	/** Moves the mentions at or after pos by delta characters. */
	private void shift(int pos, int delta)
	{
		if (delta == 0)
			return;
		for (Mention m : mentions)
			if (m.start >= pos)
				m.start += delta;
	}
}
