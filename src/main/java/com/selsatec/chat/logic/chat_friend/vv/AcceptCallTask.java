package com.selsatec.chat.logic.chat_friend.vv;

import android.util.Log;

import app.util.BackgroundTask;

import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.voice2.P2pManager;

/**
 * Accepts an incoming video call; it reads the activity's private state through static package
 * accessors.
 */
class AcceptCallTask extends BackgroundTask<Integer>
{
	private final VideoCallComeActivity outer;
	
	
	@Override
	protected void onPreExecute()
	{
		// The ringtone stops on the UI thread before work starts; the timer keeps running until
		// closeCall.
		try
		{
			//停止铃声播放
			if(VideoCallComeActivity.getRingtonePlayer(outer) != null)
				VideoCallComeActivity.getRingtonePlayer(outer).stop();
		}
		catch (Exception e)
		{
			Log.w(VideoCallComeActivity.getTag(), e);
		}
	}
	
	@Override
	protected Integer doWork(Object... paramVarArgs)
	{
		UserEntity inviterEntity = this.outer.getHelper().getFriendsListProvider().getFriend(VideoCallComeActivity.getPeerAccount(outer));
		// Launch mode 2 is the same value the caller passes to openIncomingVideo. peerAccount must
		// be a numeric uid or parseLong throws.
		P2pManager.startVideoCall(
				outer.getActivity() , 
				2 , 
				Long.parseLong(VideoCallComeActivity.getPeerAccount(outer)) ,
				inviterEntity != null ? inviterEntity.getNickname() : VideoCallComeActivity.getPeerAccount(outer));
		
		// This always returns 0, so the failure hint in onResult is never shown.
		return 0;
	}
	
	@Override
	protected void onResult(Integer resultCode)
	{
		outer.showHint(resultCode.intValue() == 0 ? 
						outer.getResString(R.string.video_call_come_received) : 
						outer.getResString(R.string.video_call_come_receive_failure), 
					false);
		
		// closeCall, not finish: accepting must not send a refuse notice.
		outer.closeCall();
	}
	
	AcceptCallTask(VideoCallComeActivity activity)
	{
		this.outer = activity;
	}
}
