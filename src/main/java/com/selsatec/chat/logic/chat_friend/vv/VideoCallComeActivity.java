package com.selsatec.chat.logic.chat_friend.vv;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.helper.ActivityIntents;
import app.ui.helper.SoundPlayer;
import app.util.BackgroundTask;
import app.util.CountdownTimer;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import ui.WindowFlagHelper;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.chat.notify.ChatMsgSender;

import permission.PermissionHelper;

/**
 * 视频-接收方
 */
public class VideoCallComeActivity  extends DataLoadableActivity
{
	private static final String TAG = VideoCallComeActivity.class.getSimpleName();
	
	/**
	 * Friend uid taken from the launching intent in onPrepare; it is read before the layout is
	 * built in onInitData.
	 */
	private String peerAccount = null;
	private TextView nickNameView = null;
	private TextView hintView = null;
	private View acceptButton = null;
	private View rejectButton = null;
	private ImageView avatarView = null;
	private MediaPlayer ringtonePlayer = null;
	
	/**
	 * Single-use 30-second answer window. Once fired or cancelled it is set to null, so later stop
	 * calls skip it.
	 */
	private CountdownTimer askTimer = new CountdownTimer(30000)
	{	
		@Override
		protected void onFinish()
		{
			WidgetUtils.showToastLong(VideoCallComeActivity.this.getActivity() ,
					getResString(R.string.video_call_come_ask_time_out), 
					ToastType.WARN);
			
			// Timeout closes without a refuse notice; the caller side runs its own 30-second
			// invite timer.
			closeCall();
		}
	};
	
	/**
	 * 主叫方取消视频邀请时的处理.
	 */
	private Observer connectionObserver = (o, arg) ->
	{
		showHint(getResString(R.string.video_call_come_cancle_ask) , false);	
		// closeCall, not finish: the caller already cancelled, so sending a refuse notice back
		// would be redundant.
		closeCall();
	};
	
	/**
	 * Static accessors let AcceptCallTask, a separate class in the same package, read private
	 * state.
	 */
	static String getPeerAccount(VideoCallComeActivity activity)
	{
		return activity.peerAccount;
	}
	
	static MediaPlayer getRingtonePlayer(VideoCallComeActivity activity)
	{
		return activity.ringtonePlayer;
	}
	
	static String getTag()
	{
		return TAG;
	}
	
	/**
	 * 发送拒绝接听通知（发送给主叫方的）.
	 */
	private void sendRefuse()
	{
		new BackgroundTask<Integer>()
		{
			@Override
			protected Integer doWork(Object... paramVarArgs)
			{
				// This looks up the friend's info by uid; if the friend is not found, the uid
				// itself is used.
				UserEntity inviterEntity = getHelper().getFriendsListProvider().getFriend(peerAccount);
				return ChatMsgSender.sendUnblockUser(
						getActivity(), 
						inviterEntity != null ? inviterEntity.getUser_uid() : peerAccount, 
						getHelper().getLocalUserInfo().getUser_uid());
			}

			@Override
			protected void onResult(Integer resultCode)
			{
				// A result of 0 means the refuse notice went out; only then is a call record
				// written.
				if(resultCode.intValue() == 0)
				{
					showHint(getResString(R.string.video_call_come_refuse_invite), false);
					
					//插入拒绝接听记录
					ChatMsgSender.sendVoipRecord(MyApplication.getInstance(), 
							peerAccount, 
							new VoipRecordMeta(1, 1)
							, null);
				}
				else
				{
					showHint(getResString(R.string.video_call_come_send_refuse_failure) ,false);
				}
			}
			
		}.execute();
	}
	
	@Override
	public void finish()
	{
		// Every finish path, including back and the reject button, sends a refuse notice through
		// stopRinging(false).
		stopRinging(false);
		super.finish();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The cancel observer is a single slot that is set here and cleared in onPause.
		getHelper().getRealTimeNotifier().setVoiceHangupObserver(connectionObserver);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		getHelper().getRealTimeNotifier().setVoiceHangupObserver(null);
	}
	
	/**
	 * 停止声音和计时器，并直接结束当前界面（不发送拒绝通知）.
	 */
	public void closeCall()
	{
		stopRinging(true);
		// super.finish() skips the override so that stopRinging is not run twice and no refuse
		// notice is sent.
		super.finish();
	}
	
	/**
	 * 停止声音和计时器的运行.
	 * 
	 * @param alreadySent true表示不用重复发送拒绝邀请通知，false表示要发送拒绝通知
	 */
	public void stopRinging(boolean alreadySent)
	{
		// The timer is nulled after cancel, so a repeated call cannot cancel it twice.
		if(askTimer != null)
		{
			askTimer.cancel();
			askTimer = null;
		}
		
		//停止铃声播放
		try
		{ 
			if(ringtonePlayer != null)
				ringtonePlayer.stop();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		
		//发送拒绝通知
		if(!alreadySent)
			sendRefuse();
	}
	
	public void showHint(String text, boolean playEndSound)
	{
		if(playEndSound)
			SoundPlayer.playEndSound(getActivity());
		
		hintView.setText(text);
	}
	
   
	@Override
	protected void onAfterCreate()
	{
	}

	@Override
	protected void onPrepare()
	{
		// This runs before onInitData, which uses peerAccount for the avatar, nickname and
		// ringtone.
		peerAccount = ActivityIntents.parseVideoCallComeIntent(getIntent());
	}

	@Override
	protected void onInitViews()
	{
		acceptButton.setOnClickListener((v)-> onAcceptClicked(v));
		rejectButton.setOnClickListener((v)-> onRejectClicked(v));
	}
	
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		setContentView(R.layout.video_call_come_activity_v9);
		
		setTitle(getResString(R.string.video_call_come_asking));
		
		nickNameView = (TextView)findViewById(R.id.video_call_come_friendNickNameView);
		hintView = (TextView)findViewById(R.id.video_call_come_hintView);
		acceptButton = findViewById(R.id.video_call_come_acceptBtn);
		rejectButton = findViewById(R.id.video_call_come_rejectBtn);
		avatarView = (ImageView) this.findViewById(R.id.voipcall_avatarView);
		
		//--------------------------------------显示用户头像 start
		UserEntity info = getHelper().getFriendsListProvider().getFriend(peerAccount);
		if(info != null)
		{
			GroupAvatarLoader.loadUserAvatar(
					this, 
					info.getUser_uid(), 
					info.getUserAvatarFileName(), 
					avatarView, 
					60, 
					R.drawable.default_avatar_yuan_50_3x,
					true,false);
			
			nickNameView.setText(info.getNickname());
		}
		//--------------------------------------显示用户头像 end
		
		showHint(getResString(R.string.video_call_come_invite_to), false);

		//默认播放铃声
		ringtonePlayer = SoundPlayer.playCalling(this, peerAccount);
		
		setLoadOnCreate(false);//不用异步加载
		
		// Registered last, after views exist; a denial rejects the call.
		registerPermissionListeners();//注册动态权限监听
	}
	
	@Override
	protected DataFromServer requestData(String... params)
	{
		return null;
	}

	@Override
	protected void onDataLoaded(Object dataObj)
	{
		;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window flags are set before super.onCreate so the incoming-call screen can wake and show
		// over the lock screen.
		WindowFlagHelper.setKeepScreenOn(VideoCallComeActivity.this, true);
		WindowFlagHelper.setShowWhenLocked(VideoCallComeActivity.this, true);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 接受通话按钮点击监听.
	 */
	private void onAcceptClicked(View acceptButton)
	{
		new AcceptCallTask(this).execute();
	}
	
	/**
	 * 拒绝通话按钮点击监听.
	 */
	private void onRejectClicked(View acceptButton)
	{
		finish();
	}
	
	/**
	 * 注册动态运行时权限请求的监听器
	 */
	private void registerPermissionListeners()
	{
		Observer deniedCallback = (o, arg)->onPermissionDenied(o, arg);
		Observer grantedCallback = (o, arg)->onPermissionGranted(o, arg);
		
		PermissionHelper.checkVideoCallPermissions(getActivity(), 
				grantedCallback, 
				deniedCallback);
	}
	
	private static void onPermissionGranted(Observable observable, Object obj)
	{
	}
	
	/**
	 * 权限被拒绝时自动结束通话
	 */
	private void onPermissionDenied(Observable observable, Object obj)
	{
		List<String> deniedList = (List<String>) obj;
		String denied = MessageFormat.format(getResString(R.string.rb_permission_fail_to_cancel), deniedList);
		Log.w(TAG , "[动态权限onDenied]"+ denied);
		
		WidgetUtils.showToastLong(getActivity(), denied, ToastType.WARN);
		
		// This goes through the reject path, so a refuse notice is sent to the caller.
		onRejectClicked(rejectButton);
	}

}
