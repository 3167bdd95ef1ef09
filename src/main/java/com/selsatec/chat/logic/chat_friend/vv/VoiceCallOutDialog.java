package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.CountdownTimer;
import app.util.BackgroundTask;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

import app.chat.notify.ChatMsgSender;

import app.chat.notify.ChatCodeUtils;

import app.ui.helper.SoundPlayer;

import app.voice2.P2pManager;

/**
 * 通知对方（好友）我想与之进行实时语音聊天。
 *
 */
public abstract class VoiceCallOutDialog extends Dialog {
    /**
     * The log tag is only "a". Filter on that value.
     */
    private static final String TAG = "a";

    private Activity activity = null;
    /**
     * 对方的usetUid
     */
    private String peerId = null;

    private TextView nickNameView = null;
    private View endButton = null;
    /**
     * 头像view
     */
    private ImageView avatarView = null;
    private MediaPlayer ringPlayer = null;

    /**
     * Registered with the P2pController in initViews and removed in cleanup. setIgnoreEvents mutes
     * it between those two points.
     */
    private VideoCallOutActivity.P2pEventListener requestListener = null;

    protected abstract void onRefused();

    protected abstract void onAccepted();

    /**
     * Only set as the response observer between registerListener and unregisterListener, so
     * responses that arrive after closing are not delivered.
     */
    private Observer responseObserver = new Observer() {
        public void update(Observable observable, Object data) {
            onResponse(observable, data);
        }
    };

    public VoiceCallOutDialog(Activity activity, String peerId) {
        super(activity, R.style.voice_call_dialog);
        this.activity = activity;
        this.peerId = peerId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp();
        try {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // Runs after setUp, so requestListener already exists and its events are switched back on
        // here.
        registerListener();
    }

    private void setUp()
    {
        initViews();
        bindListeners();
    }


    protected void bindListeners() {
        endButton.setOnClickListener(VoiceCallOutDialog.this::onEndClick);
    }


    private void initViews()
    {
        setContentView(R.layout.voice_call_out_dialog);
        setCanceledOnTouchOutside(false);

        nickNameView = super.findViewById(R.id.chatting_real_time_voice_request_out_dialog_nickNameView);
        endButton = super.findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn);

        avatarView = super.findViewById(R.id.chatting_real_time_voice_request_out_dialog_target_avatarView);

        /** 显示好友头像 */
        UserEntity fu = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(peerId);
        if (fu != null) {
            GroupAvatarLoader.loadUserAvatar(activity, fu.getUser_uid(), fu.getUserAvatarFileName(), avatarView, 50, R.drawable.default_avatar_yuan_100_3x, true, false);

            nickNameView.setText(fu.getNickname());
        }

        // 注册监听实时语音聊天请求反馈：即本地用户主动发起请求后，等待socket反馈
        requestListener = new VideoCallOutActivity.P2pEventListener(activity);
        P2pManager.getInstance(activity).getP2pController()
                .registryRequestEventListener(requestListener);

        // The ringtone may be null. cleanup checks for that and wraps stop in a try.
        ringPlayer = SoundPlayer.playCallingAlt(activity, peerId);

        //实时语音聊天窗口显示出来后就发起与好友建立实时语音聊天的请求。
        sendRequest();
    }

    private void onEndClick(View v) {

        // The hook runs first, then dismiss sends the cancel and the peer record (0, 0).
        onRefused();

        dismiss();
        //主动点了挂断，取消请求并通知对方已取消
    }

    /**
     * 好友响应了你的实时语音聊天请求（即好友同意或拒绝）。
     *
     * @param data    feedback反馈码值为1：好友接受了你的语音聊天请求，0：好友拒绝
     */
    private void onResponse(Observable observable, Object data) {
        // 0 means refused and 1 means accepted. Any other code takes dismiss, which also sends a
        // cancel.
        int code = (int) data;
        if (code == 0) {
            showTip(activity.getString(R.string.real_time_chat_request_be_refused));
            onRefused();
        }
        else if (code == 1) {
            showTip(activity.getString(R.string.real_time_chat_request_be_agree));
            Log.d("BBBBBBBB","好友同意了你的实时语音聊天请求！");
            onAccepted();
        }
        else {
            WidgetUtils.showToast(activity, MessageFormat.format("Obtained the feedback,but responseCode={0},unkown parameter!", code), WidgetUtils.ToastType.INFO);
            dismiss();
            return;
        }
        // Only codes 0 and 1 reach this line. endCall closes without sending a cancel, because the
        // peer has already answered.
        endCall();
    }

    //----------请求发送者取消主动让好友跟自己进行实时语音的请求

    private void cancelRequest(boolean notifyPeer) {
        new BackgroundTask() {
            @Override
            protected void onResult(Object data) {
                handleResult((Integer)data);
            }

            @Override
            protected Integer doWork(Object... params) {
                return ChatCodeUtils.sendCancelRequest(activity, peerId, MyApplication.getInstanceFrom(activity).getHelper().getLocalUserInfo().getUser_uid());
            }

            protected void handleResult(Integer code) {
                if (code == 0) {
                    showTip(activity.getString(R.string.real_time_chat_request_canceled));

                    // The record (0, 0) is sent only after the cancel itself returned 0. If the
                    // cancel fails, the peer gets no record.
                    if(notifyPeer)//通知对方我已经取消
                        ChatMsgSender.sendVoipRecord(MyApplication.getInstance(), peerId, new VoipRecordMeta(0, 0), null);
                } else {
                    Log.w(VideoCallOutActivity.class.getSimpleName(), "Canceled request is failed to send.");
                    WidgetUtils.showToast(activity, activity.getString(R.string.real_time_chat_request_canceled_request_send_faild), WidgetUtils.ToastType.WARN);
                }
            }
        }.execute();
    }


    //----------给好友发起实时语音聊天请求

    /**
     * 通知对方（好友）我想与之进行实时语音聊天
     */
    private void sendRequest() {
        new BackgroundTask() {
            @Override
            protected void onResult(Object data) {
                handleResult((Integer)data);
            }

            @Override
            protected Integer doWork(Object... params) {
                // 发送实时语音聊天请求数据包
                return ChatCodeUtils.queryAudioCode(activity, peerId, MyApplication.getInstanceFrom(activity).getHelper().getLocalUserInfo().getUser_uid(), false, -1);
            }

            protected void handleResult(Integer code) {
                if (code == 0) {
                    Log.d(TAG, "Request has been sent out,please wait...");
                } else {
                    showTip(activity.getString(R.string.real_time_chat_request_send_faild));
                    // A failed send still goes through dismiss, so a cancel is attempted for a
                    // request that may never have arrived.
                    dismiss();
                }
            }
        }.execute();
    }

    /**
     * 30*1000 ms = 30 s. The record VoipRecordMeta(0, 2) is written here directly.
     */
    private CountdownTimer timeoutTimer  = new CountdownTimer(30*1000){
        @Override
        protected void onFinish() {
            // 超时后记录一条超时通话并自动关闭
            ChatMsgSender.sendVoipRecord(MyApplication.getInstance(), peerId, new VoipRecordMeta(0, 2), null);
            WidgetUtils.showToastLong(activity, activity.getString(R.string.real_time_chat_request_timeout), WidgetUtils.ToastType.WARN);
            // false is passed so the cancel does not add a second record (0, 0) after the timeout
            // record.
            dismissInternal(false);
        }
    };

    /**
     * finishNotSendReject true skips the cancel. notifyPeer is used only when the cancel is sent.
     */
    public void cleanup(boolean finishNotSendReject, boolean notifyPeer)
    {
        P2pManager.getInstance(activity).getP2pController()
                .unRegistryRequestEventListener(requestListener);

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            // Set to null so a second cleanup does not cancel the timer again.
            timeoutTimer = null;
        }
        try {
            if(ringPlayer != null)
                ringPlayer.stop();
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }
        if(!finishNotSendReject){
            cancelRequest(notifyPeer);
        }
    }

    protected void unregisterListener()
    {
        (MyApplication.getInstanceFrom(activity).getHelper().getRealTimeNotifier()).setRealTimeVoiceCallOutObserver(null);
        if(requestListener != null){
            // The listener is muted before cleanup unregisters it, so events in that window are
            // dropped.
            requestListener.setIgnoreEvents(true);
        }

    }

    protected void registerListener()
    {
        (MyApplication.getInstanceFrom(activity).getHelper().getRealTimeNotifier()).setRealTimeVoiceCallOutObserver(responseObserver);
        if(requestListener != null){
            requestListener.setIgnoreEvents(false);
        }

    }

    /**
     * @param notifyCancelEvent 取消请求成功后是否通知对方本次请求已取消
     */
    protected void dismissInternal(boolean notifyCancelEvent)
    {
        unregisterListener();
        cleanup(false, notifyCancelEvent);
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // A plain dismiss cancels the request and also sends the record (0, 0) to the peer.
        dismissInternal(true);
    }

    /**
     * Used after the peer answers: listeners are removed and the timer and ringtone stop, with no
     * cancel and no record.
     */
    public void endCall(){
        unregisterListener();
        cleanup(true, false);
        super.dismiss();
    }

    public void showTip(String msg){
        SoundPlayer.playEndSound(activity);
        WidgetUtils.showToast(activity, msg, WidgetUtils.ToastType.INFO);
    }

}
