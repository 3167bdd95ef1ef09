/*
 * Controls a voice call from an Activity's call panel. The constructor finds the views and wires
 * the end button to a confirmation dialog. startCall initializes audio and either receives or
 * requests the call. On success it marks the static inCall flag, shows the panel, starts the timer
 * and registers itself for P2P events. Events from onReceiveEvent go through messageHandler: code
 * 8 starts audio, and code 18 means the peer hung up, so the call stops. endCall sends a call
 * record with the timer's duration and then calls stopCall for teardown.
 */
package app.voice2;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper.AlertDialogBuilder;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.vc.core.P2PController;
import com.vc.core.VcController;
import com.vc.sdk.AccountManager;
import com.vc.sdk.iface.ILoginEventListener;
import com.vc.sdk.iface.IReceiveEventListener;
import com.vc.sdk.util.NetworkUtil;

import app.timer.CallTimer;

import app.chat.notify.ChatMsgSender;

import app.executor.BackgroundExecutor;

import java.text.MessageFormat;

/**
 * 本类完成实时语音通话的相关控制。
 */
public class RealTimeVoiceWrapper extends RealTimeVoiceProvider
		implements IReceiveEventListener, VoiceCallHost
{
	private final static String TAG = "f";

	private boolean incoming;
	// 通话类型
	private int chatType = 1;
	private long peerAccount;

	private ImageView avatarView = null;
	private TextView timerView = null;
	private ViewGroup operationLayout = null;
	private View endButton = null;

	private CallTimer timer = null;
	private VideoLoginListener loginListener = null;

	/**
	 * Static, so isActive reports a call on any instance, not only this one.
	 */
	private static boolean inCall = false;
	
	/**
	 * Created without a Looper, so messages are handled on the thread that built the wrapper,
	 * whichever thread calls onReceiveEvent.
	 */
	private Handler messageHandler = new Handler()
	{		
		@Override
		public void handleMessage(Message msg)
		{
			Log.d(TAG, "handler.handleMessage|current thread="+Thread.currentThread());
			
			Bundle data = msg.getData();
			// A missing fromAccount reads as 0.
			long fromuserid = data.getLong("fromAccount", 0);
			switch (msg.what)
			{
				case 20:
					Log.d(TAG, "Promt: P2P is ok, enjoy it.");
					break;
				case -2:
					Log.d(TAG, "DEBUG: 与对方p2p连接失败!");
					break;
				case 29:
					Log.d(TAG, fromuserid+"已切换到语音通话！");
					break;
				case 8:
					// An outgoing call starts audio here, once the peer has accepted. The mic and
					// sound flags set true in startCall are then cleared.
					startAudio();

					myController.mMicphone = false;
					myController.mSound = false;
					Log.d(TAG, "DEBUG："+fromuserid+"接受了请求，语音通话中...");
					break;
				// 对方已结束通话
				case 18:
					UserEntity u = MyApplication.getInstanceFrom(activity)
							.getHelper().getFriendsListProvider().getFriend(fromuserid+"");
					WidgetUtils.showToast(activity, MessageFormat.format(activity.getString(R.string.real_time_chat_has_been_end)
							, (u!=null?(u.getNickname()+" "):"")), WidgetUtils.ToastType.INFO);

					// Passing false sends no closeAction back to a peer that has already hung up.
					// No call record is sent, because only endCall sends one.
					stopCall(false);
			default:
				break;
			}
		}
	};
	
	public RealTimeVoiceWrapper(Activity activity)
	{
		super(activity);

		this.loginListener = new VideoLoginListener();

		// initViews must run before bindListeners, because endButton is looked up there.
		initViews();
		bindListeners();
	}

	private void bindListeners()
	{
		endButton.setOnClickListener(this :: onEndClicked);
	}

	/**
	 * 实始化界面布局.
	 */
	private void initViews()
	{
		avatarView = ((ImageView)activity.findViewById(R.id.chatting_list_view_realtime_voice_avatarView));
		timerView = ((TextView)activity.findViewById(R.id.chatting_list_view_realtime_voice_timerView));
		operationLayout = ((ViewGroup)activity.findViewById(R.id.chatting_list_view_realtime_voice_opr_sublayout));
		endButton = activity.findViewById(R.id.chatting_list_view_realtime_voice_endBtn);
		timer = new CallTimer(activity)
		{
			@Override
			protected void updateTime(String time)
			{
				timerView.setText(time);
			}
		};
	}

	public static boolean isActive()
	{
		return inCall;
	}

	private void onEndClicked(View v)
	{
		showEndConfirm(true);
	}

	/**
	 * 加载对方的头像.
	 */
	private void loadAvatar(UserEntity ue)
	{
		GroupAvatarLoader.loadUserAvatar(activity
				, ue.getUser_uid(), ue.getUserAvatarFileName()
				, avatarView, 40, R.drawable.default_avatar_yuan_40_3x, true, false);
	}

	/**
	 * 确定要终止（挂断）语音通话.
	 */
	private void onConfirmEnd(boolean bySelfRquest, DialogInterface dialog, int whichButton)
	{
		// The dialog and button index are ignored.
		endCall(bySelfRquest);
	}

	/**
	 * 通话结束后的清理工作.
	 */
	private void stopCall(boolean bySelfRquest)
	{
		Log.d(TAG, "RealTimeVoiceWrapper.stop begin");

		// Teardown order: hide the panel, drop the login listener, tell the peer only when this
		// side hung up, stop receiving events, release audio, clear inCall, stop the timer.
		operationLayout.setVisibility(View.GONE);

		// 注销登录监听
		P2PController.getInstance().setLoginEventListener(null);

		// 让对方一起断开
		if(bySelfRquest)
			P2pManager.getInstance(activity).getP2pController().closeAction(AccountManager.myAccount, peerAccount, 1);

		// 注销收包监听器
		if(P2pManager.getInstance(activity).getP2pController() != null)
			P2pManager.getInstance(activity).getP2pController().unRegistryRequestEventListener(this);

		// The base release unregisters the headset receiver, uninitializes the controller and
		// turns the speakerphone on.
		release();

		inCall = false;

		timer.stop();

		Log.d(TAG, "RealTimeVoiceWrapper.stop end");
	}

	@Override
	public void startCall(boolean isIncomingChat, String peerUid, int chatType)
	{
		this.incoming = isIncomingChat;
		// A non-numeric peerUid throws here, before init2 has run, so nothing needs undoing.
		this.peerAccount = Long.parseLong(peerUid);

		init2();

		int result = 0;

		if(isIncomingChat)
		{
			result = P2pManager.getInstance(activity).getP2pController()
					.receiveAction(AccountManager.myAccount
							, peerAccount
							, NetworkUtil.getApn(activity)
							, this.chatType, 0);
			// An incoming call starts audio at once. A failure only shows a toast, and the call
			// goes on.
			boolean okAudioStart = startAudio();
			if(!okAudioStart)
			{
				Toast.makeText(activity, "audioStart fail!", Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			result = P2pManager.getInstance(activity).getP2pController()
					.requestAction(AccountManager.myAccount
							, peerAccount
							, NetworkUtil.getApn(activity)
							, this.chatType);

			// An outgoing call does not start audio here; it waits for event 8.
			myController.mMicphone = true;
			myController.mSound = true;
		}

		//底层建立通话
		if(result != 0)
		{
			Log.e(TAG,"Request or receive fail,errorCode="+result);
			Log.e(TAG,"action fail, chatType="+this.chatType);
			// On failure, release undoes init2. inCall stays false, and no listeners are
			// registered.
			release();
			return;
		}
		else
		{
			// Sets the static flag through this, so every instance sees it.
			this.inCall = true;
			this.operationLayout.setVisibility(View.VISIBLE);

			UserEntity ue = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(peerUid);
			// The avatar load is posted to the main thread. If the friend is not found, no avatar is
			// loaded.
			if (ue != null)
				BackgroundExecutor.runOnMainThread(() -> loadAvatar(ue));

			// The timer's duration is what endCall reports in the call record.
			timer.start();

			// 注册登录监听
			P2PController.getInstance().setLoginEventListener(loginListener);
			// 本界面的P2P事件监听（收到对方挂断事件时回调到本界面）
			P2pManager.getInstance(activity).getP2pController().registryRequestEventListener(this);
		}
	}

	@Override
	public void endCall(boolean bySelfRquest)
	{
		// Does nothing when no call is active. The duration is read before stopCall stops the
		// timer.
		if(isCalling())
		{
			ChatMsgSender.sendVoipRecord(MyApplication.getInstance()
					, String.valueOf(peerAccount)
					, new VoipRecordMeta(0, 3, timer.getDuration())
					, null);

			stopCall(bySelfRquest);
		}
	}

	@Override
	public ViewGroup getOperationLayout()
	{
		return this.operationLayout;
	}

	@Override
	public boolean isCalling()
	{
		return isActive();
	}

	/**
	 * 用户登陆的回调监听.
	 */
	private class VideoLoginListener implements ILoginEventListener
	{
		@Override
		public void onLoginFail(long userid, byte[] data)
		{
			Log.e(TAG, "【VV1_for_RealtimeVoice】上报服务器失败（后台登陆重试）!");
		}

		@Override
		public void onLoginSucc(long userId, byte[] netaddress)
		{
			Log.i(TAG, "【VV1_for_RealtimeVoice】上报服务器成功（后台登陆重试）.");

			AccountManager.myAccount = userId;

			// 通话中时检查网络是否可用
			if(isActive())
			{
				// The result is discarded.
				NetworkUtil.isNetSupport(activity);
			}
		}
	}

	/**
	 * 实时语音（或音视频底层）收包回调
	 */
	@Override
	public void onReceiveEvent(int eventCode, long userid, byte[] data)
	{
		// The detail bytes are packed into the message, but handleMessage reads only fromAccount.
		Message msg = new Message();
		msg.what = eventCode;

		Bundle bundle = new Bundle();
		bundle.putLong("fromAccount", userid);
		bundle.putByteArray("detail", data);
		msg.setData(bundle);

		messageHandler.sendMessage(msg);
	}

	/**
	 * 本方挂断确认框。
	 */
	public void showEndConfirm(boolean bySelfRquest)
	{
		// The dialog appears only during a call. Its yes button leads through onConfirmEnd to
		// endCall.
		if(this.isCalling())
		{
			new AlertDialogBuilder(this.activity)
					.setTitle(this.activity.getString(R.string.general_prompt))
					.setMessage(this.activity.getString(R.string.real_time_chat_end_chatting))
					.setPositiveButton(R.string.general_yes
							, (dialog, whichButton) -> onConfirmEnd(bySelfRquest, dialog, whichButton))
					.setNegativeButton(this.activity.getString(R.string.general_no), null).show();
		}
	}
}
