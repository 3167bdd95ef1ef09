/*
 * Shows the incoming voice-call prompt from one friend, rings, and reports the user's answer.
 * onCreate builds the views, starts the ring and subscribes to the peer's cancel notice, and
 * show() then asks for call permissions. Rejecting goes through dismiss(), which sends an abort to
 * the peer. Accepting, a peer cancel or a permission-driven reject end through endCall() or
 * dismiss(), which both unsubscribe, stop the ring and clear the static showing flag. Subclasses
 * react through the four empty protected hooks.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.util.CountdownTimer;
import app.util.BackgroundTask;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.chat.notify.ChatMsgSender;

import app.chat.notify.ChatCodeUtils;

import app.ui.helper.SoundPlayer;

import permission.PermissionHelper;

/**
 * 收到好友实时语音聊天请求时弹出的来电对话框。
 */
public class VoiceCallComeDialog extends AppCompatDialog {
	private static final String TAG = "VoiceCallComeDialog";

	private Activity activity = null;
	/** 发起实时语音聊天的那一方的UserAuthID（唯一uid） */
	private String peerId = null;
	private TextView nickNameView = null;
	private ViewGroup rejectButton = null;
	private ViewGroup acceptButton = null;
	/** 头像view */
	private ImageView avatarView = null;
    private MediaPlayer ringPlayer = null;
	/**
	 * Static, so it is shared by every instance: set true in onCreate and false in finishCall, and
	 * read through isCallDialogShowing.
	 */
	private static boolean showing = false;;

	/**
	 * Empty hooks for subclasses: onRejected runs after the dialog is dismissed, onAccepted right
	 * after the accept task is started, and onAcceptDone or onAcceptFailed from that task's
	 * result.
	 */
	protected void onRejected(){}
	protected void onAccepted(){}
	protected void onAcceptFailed(){}
	protected void onAcceptDone(){}

	/**
	 * Registered with the real-time notifier while the dialog is up, so a cancel from the peer
	 * reaches onCancelled.
	 */
	private Observer cancelObserver = new Observer() {
		public void update(Observable observable, Object data) {
			onCancelled(observable, data);
		}
	};


	public VoiceCallComeDialog(Activity activity, String peerId)  {
		super(activity, R.style.voice_call_dialog);
		this.activity = activity;
		this.peerId = peerId;
	}

	public static boolean isCallDialogShowing(){
		return showing;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showing = true;
		setUp();
		try{
			// Lets the window extend past the screen bounds; a failure is only logged, so
			// registerCallListener still runs.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} 
		catch(Exception e){
			Log.w(TAG, e);
		}
		// Pairs with clearCallListener, which sets the notifier's observer back to null on every
		// exit path.
		registerCallListener();
	}

	@Override
    public void show(){
	    super.show();
	    requestPermissions();
    }

    /**
     * 请求权限，被拒绝时自动拒绝本次通话。
     */
    private void requestPermissions() {
        Observer onPermissionDenied = (o, arg) -> {
            onPermissionDenied(o, arg);
        };
        // The granted callback does nothing, so only a denial changes the flow.
        PermissionHelper.requestCallPermissions(activity, (o, arg) -> onPermissionGranted(o, arg) , onPermissionDenied);
    }

    private void onPermissionDenied(Observable o, Object arg){
        // The denial callback passes the missing permission names as a List, which is formatted
        // into the warning text.
        List neededPermissionNames = (List) arg;
        String tip = MessageFormat.format(activity.getResources().getString(R.string.rb_permission_fail_to_cancel), neededPermissionNames);
        Log.w(TAG, "[动态权限onDenied]"+tip);
        WidgetUtils.showToastLong(activity, tip, WidgetUtils.ToastType.WARN);
        // Rejects through the same click handler as the user would, so the abort and the call
        // record are sent too.
        this.rejectButton.performClick();
    }

    private static void  onPermissionGranted(Observable o, Object arg){
        // 权限已授予，无需额外处理
    }


    private boolean respondToRequest(boolean accept)
    {
        UserEntity fu = MyApplication.getInstanceFrom(activity).getHelper().getFriendsListProvider().getFriend(peerId);
        String resultTag = accept ? "[Accepted.]" : "[Refused.]";
        // An unknown friend (null) is treated like an online one; false is returned only when the
        // friend is known and offline, and then the dialog stays open.
        if (fu == null || fu.isOnline()) {
            if (accept) {
                new BackgroundTask() {
                    @Override
                    protected void onResult(Object data) {
                        handleResult((Integer)data);
                    }

                    @Override
                    protected void onPreExecute() {
                        try {
                            if(ringPlayer != null)
                                ringPlayer.stop();
                        }
                        catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }

                    @Override
                    protected Integer doWork(Object... params) {
                        // The friend lookup result is not used and 0 is returned unconditionally,
                        // so handleResult takes the success branch.
                        MyApplication.getInstanceFrom(activity).getHelper().getFriendsListProvider().getFriend(peerId);
                        return 0;
                    }

                    protected void handleResult(Integer code) {
                        if (code == 0) {
                            Log.d(TAG, resultTag);
                            onAcceptDone();
                            // endCall rather than dismiss, so an accepted call does not send an
                            // abort to the peer.
                            endCall();
                        } else {
                            showTip(activity.getString(R.string.real_time_chat_be_request_agree_faild));
                            endCall();
                            onAcceptFailed();
                        }
                    }
                }.execute();
            } else {
                // Rejecting uses the overridden dismiss, which sends the abort through
                // finishCall(false).
                dismiss();
            }
        } else {
            WidgetUtils.showToast(activity, nickNameView.getText() + " is offline.", WidgetUtils.ToastType.INFO);
            return false;
        }
        return true;
    }

    private void finishCall(boolean finishNotSendReject)
    {
        // Nulled after cancelling, so a later finishCall skips it.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        try {
            if(ringPlayer != null)
                ringPlayer.stop();
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }
        // Only dismiss passes false; endCall passes true for cases where the call ended without a
        // refusal.
        if(!finishNotSendReject){
            cancelRequest();
        }
        System.out.println("DDDDDDDDDDDD_finish时finishNotSendReject？"+finishNotSendReject);
        showing = false;
    }

    protected void clearCallListener()
    {
        MyApplication.getInstanceFrom(activity).getHelper().getRealTimeNotifier().setVoiceCallObserver(null);
    }

    protected void registerCallListener()
    {
        MyApplication.getInstanceFrom(activity).getHelper().getRealTimeNotifier().setVoiceCallObserver(cancelObserver);
    }

    /**
     * Clears the listener first so a cancel notice cannot re-enter during teardown.
     */
    public void endCall(){
        clearCallListener();
        finishCall(true);
        super.dismiss();
    }

    @Override
    public void dismiss() {
        clearCallListener();
        finishCall(false);
        super.dismiss();
    }

    /**
     * When the countdown runs out, it shows a timeout warning and calls dismiss, which also sends
     * the abort to the peer.
     */
    private CountdownTimer timeoutTimer = new CountdownTimer(30*1000){
        @Override
        protected void onFinish() {
            WidgetUtils.showToastLong(activity, activity.getString(R.string.real_time_chat_be_request_timeout), WidgetUtils.ToastType.WARN);
            dismiss();
        }
    };

	private void cancelRequest() {
		new BackgroundTask() {
            @Override
            protected void onResult(Object data) {
                handleResult((Integer)data);
            }

			@Override
			protected Integer doWork(Object... params) {
				// Sends the abort for this peer with the local user's uid; a code of 0 means it
				// was sent, and anything else shows the failure tip.
				return ChatCodeUtils.sendAbortRequest(activity, peerId, MyApplication.getInstanceFrom(activity).getHelper().getLocalUserInfo().getUser_uid(), false, -1);
			}
			
			protected void handleResult(Integer code) {
				if(code == 0) {
					showTip(activity.getString(R.string.real_time_chat_be_request_abort));
				} else {
					showTip(activity.getString(R.string.real_time_chat_be_request_abort_faild));
				}
			}
		}.execute();
	}

	private void setUp()
	{
		initViews();
		bindListeners();
	}

	private void bindListeners()
	{
		rejectButton.setOnClickListener(VoiceCallComeDialog.this::onRejectClick);
		acceptButton.setOnClickListener(VoiceCallComeDialog.this::onAcceptClick);
	}

	private void initViews()
	{
		setContentView(R.layout.voice_call_come_dialog);
		// Only the buttons close the dialog; taps outside it are ignored.
		setCanceledOnTouchOutside(false);

		nickNameView = super.findViewById(R.id.chatting_real_time_voice_request_come_dialog_nickNameView);
		rejectButton = super.findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn);
		acceptButton = super.findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn);
		 
		avatarView = super.findViewById(R.id.chatting_real_time_voice_request_come_dialog_target_avatarView);
		/** 显示好友头像 */
		UserEntity fu = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(peerId);
		// The avatar and nickname are filled only for a known friend; the offline toast in
		// respondToRequest reads the nickname back from this view.
		if(fu != null){
			GroupAvatarLoader.loadUserAvatar(activity, fu.getUser_uid(), fu.getUserAvatarFileName(), avatarView, 50, R.drawable.default_avatar_yuan_100_3x, true, false);
			nickNameView.setText(fu.getNickname());
		}

        // Kept so finishCall and the accept task can stop the ring; errors when stopping are
        // logged and do not block the rest of the teardown.
        ringPlayer = SoundPlayer.playCallingAlt(activity, peerId);
	}
	
	private void onRejectClick(View v)
	{
		// A false return means the peer was offline and nothing was sent, so the hook and the call
		// record are skipped.
		if (!respondToRequest(false))
			return;

		onRejected();

        // Records the refused call in the chat with this peer once the dialog is gone.
        ChatMsgSender.sendVoipRecord(MyApplication.getInstance(), peerId, new VoipRecordMeta(0, 1), null);
	}


	private void onAcceptClick(View v)
	{
        // On success the accept task stops the ring and later closes the dialog; onAccepted does
        // not wait for that result.
        if (!respondToRequest(true))
            return;

        onAccepted();

	}
	
	/**
	 * 对方取消了实时语音聊天请求。
	 * 
	 * @param observable
	 * @param data
	 */
	private void onCancelled(Observable observable, Object data) {
		// endCall, not dismiss: the peer cancelled, so no abort is sent back.
		showTip(activity.getString(R.string.real_time_chat_be_request_cancel));
		endCall();

	}

	/**
	 * Plays the end sound before the toast; it is used by the cancel, abort and accept-failure
	 * paths.
	 */
	public void showTip(String msg){
        SoundPlayer.playEndSound(activity);
		WidgetUtils.showToast(activity, msg, WidgetUtils.ToastType.INFO);
	}

}
