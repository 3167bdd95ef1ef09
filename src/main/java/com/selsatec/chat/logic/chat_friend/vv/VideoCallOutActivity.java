package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.helper.ActivityIntents;
import app.ui.helper.SoundPlayer;
import app.util.BackgroundTask;
import app.util.CountdownTimer;
import app.util.UiObserver;
import app.voice2.P2pManager;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.vc.sdk.iface.IReceiveEventListener;

import ui.WindowFlagHelper;

import java.text.MessageFormat;
import java.util.Observable;

import app.chat.notify.ChatMsgSender;

/**
 * 视频-发起方
 */
public class VideoCallOutActivity extends DataLoadableActivity
{
	private static final String TAG = VideoCallOutActivity.class.getSimpleName();
	
	/** 对方的uid */
	private String peerAccount = null;
	private TextView nickNameView = null;
	private TextView hintView = null;
	private View endButton = null;
	private ImageView avatarView = null;
	private MediaPlayer ringtonePlayer = null;
	
	/**
	 * 邀请30秒后，如果还没有应答，就自动结束当前界面.
	 */
	private CountdownTimer inviteTimer = new CountdownTimer(30000)
	{	
		@Override
		protected void onFinish()
		{
			//插入未接听记录
			ChatMsgSender.sendVoipRecord(MyApplication.getInstance(), 
					peerAccount, 
					new VoipRecordMeta(1, 2)
					, null);
			
			WidgetUtils.showToastLong(VideoCallOutActivity.this ,
					getResString(R.string.video_call_out_invite_time_out), 
					ToastType.WARN);
			
			// hangUp sends no cancel notice; the receiver times out on its own 30-second timer.
			hangUp();
		}
	};
	
	/**
	 * 处理被叫方对视频邀请的应答
	 */
	private UiObserver responseObserver = new UiObserver()
	{
		@Override
		public void onObservableUpdate(Observable o, Object result)
		{
			// The responseObserver uses three result codes: 0 refused, 1 accepted, and anything
			// else unknown, shown in a dialog.
			int it = (Integer)result;
			if(it == 0)// 好友拒绝了你的视频
			{
				showHint(getResString(R.string.video_call_out_invite_refused), true);
				WidgetUtils.showToast(VideoCallOutActivity.this, 
						getResString(R.string.video_call_out_invite_refused), 
						ToastType.INFO);
			}
			else if(it == 1)//好友同意了你的视频
			{
				Log.d(TAG, "好友同意了你的视频请求！");
				
				//打开视频聊天界面
				UserEntity friend = getHelper().getFriendsListProvider().getFriend(peerAccount);
				P2pManager.openIncomingVideo(
						VideoCallOutActivity.this , 
						2 , 
						Long.parseLong(peerAccount) ,
						friend != null ? friend.getNickname() : peerAccount
				);

			}
			else
			{
				WidgetUtils.showAlert(getActivity(), null, MessageFormat.format(getResString(R.string.video_call_out_respone_unkown), it));
			}
			
			// Every outcome ends this screen without a cancel notice, since the callee has already
			// answered.
			hangUp();
		}
	};
	
	/**
	 * P2P点对点事件监听器.
	 */

	private P2pEventListener p2pListener = null;
	
	static String getTag()
	{
		return TAG;
	}
	
	/**
	 * 发送取消邀请通知（发送给被叫方的）.
	 */
	private void sendCancelInvite()
	{		
		new BackgroundTask<Integer>() {
	
			@Override
			protected Integer doWork(Object... paramVarArgs) 
			{
				UserEntity inviteeInfo = getHelper().getFriendsListProvider().getFriend(peerAccount);
				return ChatMsgSender.sendBlockUser(
						getActivity(), 
						inviteeInfo != null ? inviteeInfo.getUser_uid() : peerAccount, 
						getHelper().getLocalUserInfo().getUser_uid());
			}

			@Override
			protected void onResult(Integer resultCode) 
			{
				// The "cancelled" record (1, 0) is written only when the cancel notice was sent.
				if(resultCode.intValue() == 0)
				{
					showHint(getResString(R.string.video_call_out_cancle_invite), false);
					
					//插入执行了取消操作的记录
					ChatMsgSender.sendVoipRecord(MyApplication.getInstance(), 
							peerAccount, 
							new VoipRecordMeta(1, 0)
						, null);
				}
				else
				{
					Log.w(VideoCallOutActivity.class.getSimpleName(), getResString(R.string.video_call_out_send_cancle_failure));
					WidgetUtils.showToast(VideoCallOutActivity.this, 
							getResString(R.string.video_call_out_send_cancle_failure), 
							ToastType.WARN);
				}
			}
		}.execute();

	}
	
	@Override
	public void finish()
	{
		// Back or the end button: stops the call and tells the callee that the invite was
		// cancelled.
		stopCall(false);
		super.finish();
	}
	
	@Override
	protected void onResume()
	{
		// Set before super.onResume, and cleared in onPause, so responses are handled only while
		// this screen is in the foreground.
		getHelper().getRealTimeNotifier().setVideoCallOutObserver(responseObserver);
		if(p2pListener != null)
		{
			p2pListener.setIgnoreEvents(false);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		getHelper().getRealTimeNotifier().setVideoCallOutObserver(null);
		if(p2pListener != null)
		{
			// Events are still received by the p2p layer but dropped while paused, rather than
			// unregistered.
			p2pListener.setIgnoreEvents(true);
		}
		super.onPause();
	}
	
	/**
	 * 停止声音和计时器，并直接结束当前界面（不发送取消通知）.
	 */
	public void hangUp()
	{
		stopCall(true);
		// super.finish() skips the override so stopCall is not repeated and no cancel notice is
		// sent.
		super.finish();
	}
	
	/**
	 * 停止声音和计时器的运行.
	 * 
	 * @param alreadySent true表示不用发送取消通知，false表示要发送取消通知
	 */
	public void stopCall(boolean alreadySent)
	{
		// Unregistering first stops p2p events from reaching a closing screen; stopCall may run
		// more than once.
		P2pManager.getInstance(VideoCallOutActivity.this).getP2pController()
		.unRegistryRequestEventListener(p2pListener);
		
		if(inviteTimer != null)
		{
			inviteTimer.cancel();
			inviteTimer = null;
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
		
		//发送取消通知
		if(!alreadySent)
			sendCancelInvite();
	}
	
	public void showHint(String text, boolean playEndSound)
	{
		if(playEndSound)
			SoundPlayer.playEndSound(this);
		
		hintView.setText(text);
	}

	//发送邀请
	private void sendInvite()
	{
		
		// This uses a plain AsyncTask, unlike the other tasks here, which are BackgroundTask.
		new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... paramVarArgs) 
			{
				UserEntity inviteeInfo = getHelper().getFriendsListProvider().getFriend(peerAccount);
				return ChatMsgSender.sendAliasUpdate(
						getActivity(), 
						inviteeInfo != null ? inviteeInfo.getUser_uid() : peerAccount, 
						getHelper().getLocalUserInfo().getUser_uid());
			}

			@Override
			protected void onPostExecute(Integer resultCode) 
			{
				handleResult(resultCode);
			}
			
			protected void handleResult(Integer resultCode)
			{
				if(resultCode.intValue() == 0)
					showHint(getResString(R.string.video_call_out_wait_respone), false);
				else
				{
					showHint(getResString(R.string.video_call_out_send_invite_failure), false);
					WidgetUtils.showToast(getActivity(), 
							getResString(R.string.video_call_out_send_invite_failure), 
							ToastType.WARN);
					// A failed invite ends the screen without a cancel notice, since the callee
					// never got one.
					hangUp();
				}
			}
		}.execute();
	}
   
	@Override
	protected void onAfterCreate() {
	}

	@Override
	protected void onPrepare() {
		// This runs before onInitData, so peerAccount is set before the invite is sent.
		peerAccount = ActivityIntents.parseVideoCallOutIntent(getIntent());
	}

	@Override
	protected void onInitViews() {
		endButton.setOnClickListener((v)->this.onEndClicked(v));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		WindowFlagHelper.setKeepScreenOn(VideoCallOutActivity.this, true);
		WindowFlagHelper.setShowWhenLocked(VideoCallOutActivity.this, true);
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		setContentView(R.layout.video_call_out_activity_v9);
		
		setTitle(getResString(R.string.video_call_out_inviting));
		
		nickNameView = (TextView)findViewById(R.id.video_call_out_friendNickNameView);
		hintView = (TextView)findViewById(R.id.video_call_out_hintView);
		endButton = findViewById(R.id.video_call_out_endBtn);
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
					R.drawable.default_avatar_yuan_100_3x, 
					true,false);
			
			nickNameView.setText(info.getNickname());
		}
		//--------------------------------------显示用户头像 end
		
		//注册p2p点对点消息监听器
		this.p2pListener = new P2pEventListener(this);
		P2pManager.getInstance(VideoCallOutActivity.this).getP2pController()
			.registryRequestEventListener(p2pListener);
		
		//默认播放铃声
		ringtonePlayer = SoundPlayer.playCalling(this, peerAccount);
		
		//发起邀请
		sendInvite();
		
		setLoadOnCreate(false);//不用异步加载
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
	
	private void onEndClicked(View endBtn)
	{
		finish();
	}
	

    /**
     * P2P点对点事件监听器.
     */
    public static class P2pEventListener implements IReceiveEventListener
	{
		private boolean ignoreEvents = false;
		private Handler eventHandler = null;
		private Activity activity = null;

		public P2pEventListener(Activity activity)
		{
			this.activity = activity;
			
			this.eventHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// The value is read under the key "fromAccount"; the switch below only logs.
					long toAccount = msg.getData().getLong("fromAccount" , 0);
					// 20 is handled as connection success and -2 as connection failure; other
					// types are ignored.
					switch (msg.what)
					{
						// p2p连接成功事件
						case 20:
							Log.d(VideoCallOutActivity.getTag() , "DEBUG: 与对方p2p连接成功!");
							break;
						// p2p连接失败事件
						case -2:
							Log.d(VideoCallOutActivity.getTag() , "DEBUG: 与对方p2p连接失败!");
							break;
					}
				}
			};
		}

		public void setIgnoreEvents(boolean b)
		{
			this.ignoreEvents = b;
		}

		/**
		 * @param eventType 事件类型
		 * @param friendId 消息关系的好友id
		 * @param msgDatas 消息内容的byte数据
		 */
		@Override
		public void onReceiveEvent(int eventType, long friendId, byte[] msgDatas)
		{
			// Events arriving while ignoreEvents is set are dropped, not queued.
			if(ignoreEvents)
			{
				//do nothing
			}
			else
			{
				Message msg = new Message();
				msg.what = eventType;
				Bundle b = new Bundle();
				b.putLong("fromAccount", friendId);
				b.putByteArray("detail", msgDatas);
				msg.setData(b);
				// The event is handed to the handler, which was created on the thread that built
				// this listener, here the UI thread in onInitData.
				eventHandler.sendMessage(msg);
			}
		}
	}
}
