/*
 * Sends the accept command that FriendReqProcessActivity builds through ChatMsgSender.acceptFriend
 * in doWork, then hands the Integer code to onAcceptResult.
 */
package com.selsatec.chat.logic.sns_friend;

import app.chat.notify.ChatMsgSender;
import app.util.BackgroundTask;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

class AcceptFriendTask extends BackgroundTask
{
	final FriendReqProcessActivity activity;

	@Override
	protected Integer doWork(Object... params) 
	{
		return ChatMsgSender.acceptFriend(activity, FriendReqProcessActivity.getProcessRequest(activity));
	}

	@Override
	protected void onResult(Object r)
	{
		onAcceptResult((Integer)r);
	}
	
	protected void onAcceptResult(Integer code) 
	{
		// Only code 0 counts as success. The requester uid becomes the activity result before
		// finish() closes the screen. Any other code leaves the screen open for another try.
		if(code == 0)
		{
			// 成功提交好友请求
			FriendReqProcessActivity.applyFriendResult(activity);
			activity.finish();
		} 
		else
		{
			WidgetUtils.showToast(activity, activity.getResString(R.string.sns_friend_request_process_form_send_request_failure_tip), WidgetUtils.ToastType.WARN);
		}
	}

	AcceptFriendTask(FriendReqProcessActivity activity)
	{
		this.activity = activity;
	}
}
