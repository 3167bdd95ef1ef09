/*
 * Checks, in order, whether the user is already a friend and whether the friend limit is reached,
 * and stops with a toast or a dialog at the first check that applies. Otherwise it asks for a note
 * in a dialog whose field is prefilled from the local user's nickname. Pressing send starts a
 * background task that hands the uid and note to ChatMsgSender and shows a toast chosen from the
 * returned code.
 */
package friendreq;

import android.app.Activity;
import android.widget.EditText;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;

import app.chat.notify.ChatMsgSender;
import app.util.BackgroundTask;

/**
 * Sends an add-friend request (IM command 5 to the server) after asking for a short note; refused
 * locally when the user is already a friend or the local user's friend limit is reached.
 */
public abstract class FriendRequestHelper
{
	public static void addFriend(final Activity activity, final String uid, final String nickname, int maxFriend)
	{
		f0.AuthSession session = MyApplication.getInstanceFrom(activity).getHelper();
		// The friend check comes before the limit check, so a user who is already a friend gets
		// the "already" toast even when the list is full.
		if (session.getFriendsListProvider().containsFriend(uid))
		{
			WidgetUtils.showToast(activity, MessageFormat.format(activity.getString(R.string.sns_friend_request_process_form_tip), nickname)
					, WidgetUtils.ToastType.INFO);
			return;
		}
		// The limit is reached when the count equals maxFriend: with maxFriend 1 and one friend,
		// the dialog shows and no request is sent.
		if (session.getFriendsListProvider().friendCount() >= maxFriend)
		{
			new AlertDialogHelper.AlertDialogBuilder(activity)
					.setTitle(MessageFormat.format(activity.getString(R.string.sns_friend_request_process_form_only_one_friend_tip), maxFriend))
					.setMessage(MessageFormat.format(activity.getString(R.string.sns_friend_request_process_form_only_one_friend_message), maxFriend))
					.setPositiveButton(R.string.general_ok, null).show();
			return;
		}
		UserEntity me = session.getLocalUserInfo();
		final EditText noteView = new EditText(activity);
		// Without local user info the nickname placeholder is filled with an empty string.
		noteView.setText(MessageFormat.format(activity.getString(R.string.friendreq_default_note), me == null ? "" : me.getNickname()));
		new AlertDialogHelper.AlertDialogBuilder(activity)
				.setTitle(MessageFormat.format(activity.getString(R.string.friendreq_title), nickname))
				.setView(noteView)
				.setPositiveButton(R.string.friendreq_send, (dialog, which) -> new BackgroundTask<Integer>() {
					@Override
					protected Object doWork(Object... params)
					{
						// The note is whatever the field holds when the task runs, after the user
						// pressed send.
						return ChatMsgSender.addFriend(activity, uid, noteView.getText().toString());
					}

					@Override
					protected void onResult(Integer code)
					{
						// Only a code of exactly 0 counts as sent; null or any other value shows
						// the failure tip.
						boolean sent = code != null && code == 0;
						WidgetUtils.showToast(activity, activity.getString(sent ? R.string.friendreq_sent : R.string.sns_friend_request_process_form_send_request_failure_tip)
								, sent ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.WARN);
					}
				}.execute())
				.setNegativeButton(R.string.general_cancel, null)
				.show();
	}
}
