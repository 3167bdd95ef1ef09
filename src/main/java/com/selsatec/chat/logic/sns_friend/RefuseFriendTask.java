/*
 * Sends the reject command that FriendReqProcessActivity builds through ChatMsgSender.rejectFriend
 * in doWork, then hands the Integer code to onRefuseResult.
 */
package com.selsatec.chat.logic.sns_friend;

import app.chat.notify.ChatMsgSender;
import app.util.BackgroundTask;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import java.text.MessageFormat;

class RefuseFriendTask extends BackgroundTask
{
	final FriendReqProcessActivity activity;

	@Override
	protected Integer doWork(Object... params) 
	{
		return ChatMsgSender.rejectFriend(activity, FriendReqProcessActivity.getProcessRequest(activity));
	}

	@Override
	protected void onResult(Object r)
	{
		onRefuseResult((Integer)r);
	}
	
	protected void onRefuseResult(Integer code) 
	{
		// Code 0 shows a success toast formatted with the sender's nickname and uid, sets
		// RESULT_OK with the sender uid, and closes the screen. Any other code shows a failure
		// toast with the same two values and keeps the screen open.
		if (code == 0)
		{
			WidgetUtils.showToast(activity
					, MessageFormat.format(activity.getResString(R.string.sns_friend_request_process_form_refuse_friend_request)
						, FriendReqProcessActivity.getRequestUser(activity).getNickname()
						, FriendReqProcessActivity.getRequestUser(activity).getUser_uid())
					, WidgetUtils.ToastType.OK);
			FriendReqProcessActivity.applyFriendResult(activity);
			activity.finish();
		} 
		else
		{
			WidgetUtils.showToast(activity
					, MessageFormat.format(activity.getResString(R.string.sns_friend_request_process_form_refuse_friend_request_failure)
						, FriendReqProcessActivity.getRequestUser(activity).getNickname()
						, FriendReqProcessActivity.getRequestUser(activity).getUser_uid())
					, WidgetUtils.ToastType.WARN);
		}
	}

	RefuseFriendTask(FriendReqProcessActivity activity)
	{
		this.activity = activity;
	}
}
