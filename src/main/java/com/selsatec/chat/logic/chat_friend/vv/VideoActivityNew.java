/*
 * Runs one side of a peer-to-peer voice or video call on top of VideoActivity. onCreate reads the
 * peer account, call type and caller or callee role from the intent, builds the screen, then
 * either answers the call (receiveAction) or places it (requestAction) through p2pController, and
 * registers itself for the controller's events. Those events arrive in onReceiveEvent and are
 * handed to a main-thread Handler keyed by status code. The voice-only checkbox sends an
 * instruction to the friend in the background, then switches the screen and chatType with
 * onAccepted (voice only) or onRejected (voice with video). Exit goes through a confirm dialog to
 * sendExitCall, and onDestroy closes the call using whatever chatType is current.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppInfoUtils;
import app.util.BackgroundTask;
import util.ActivityStack;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.vc.sdk.AccountManager;
import com.vc.sdk.activity.VideoActivity;
import com.vc.sdk.iface.IReceiveEventListener;
import com.vc.sdk.util.NetworkUtil;

import app.timer.CallTimer;

import ui.WindowFlagHelper;

import app.chat.notify.ChatMsgSender;

import app.voice2.VoiceCallListener;

import app.ui.helper.SoundPlayer;

/**
 * 本类是视频聊天功能模块的核心类，负责视频通话的主要逻辑的实现，包括来电接收、拨出电话、通话过程控制、
 * 语音和视频切换、摄像头切换等功能的实现。
 */
public class VideoActivityNew extends VideoActivity implements IReceiveEventListener, VoiceCallListener {
    // 是否为被叫（接收）方
    private boolean mReceive;
    /**
     * Log tag taken from the simple class name, "VideoActivityNew".
     */
    private final static String TAG = VideoActivityNew.class.getSimpleName();

    /**
     * Valid values are only 1 and 2: initIntentData ends the activity for any other value, and
     * switchChatType later rewrites the field when the user switches mode.
     */
    private int chatType = 0; // 通话类型（1 语音，2 视频）
    private long mToAccount; // 通话对方的账号
    private UserEntity mFriend = null;
    /**
     * Set in onPause and cleared in onResume; while it is true, onReceiveEvent drops incoming
     * events instead of queueing them.
     */
    private boolean mPaused = false; // 标识：Activity是否已暂停
    /**
     * Static, so the flag covers every instance: onCreate sets it, onDestroy clears it, and
     * isActive() reports it to other code.
     */
    private static boolean isRunning = false;

    private PowerManager powerManager = null;
    /**
     * Created in initViews; onResume acquires it and onPause releases it, so the two calls stay
     * paired across the visible lifetime.
     */
    private PowerManager.WakeLock wakeLock = null;

    // UI部分
    private CheckBox onlyVoiceSwitch = null;
    private View exitBtn = null;
    private TextView hintView = null;
    private ViewGroup mainLayout = null;
    private ViewGroup voiceOnlyHintLayout = null;
    private ViewGroup voiceAndVideoLayout = null;
    private ImageView switchCameraBtn;

    // 标识位：用于在语音<->视频切换时禁止触发 switchVoiceVideoBtn的状态改变事件监听器中的逻辑操作
    private boolean suppressSwitchEvent = false;
    // 通话计时器
    private TextView timerView = null;
    /**
     * Started in initViews; sendExitCall reads its duration for the call record, and onDestroy
     * stops it.
     */
    private CallTimer timer = null;

    /**
     * Created during field initialisation, which happens on the main thread, so handleMessage runs
     * there and may touch views or call finish().
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handler.handleMessage|current thread=" + Thread.currentThread());

            Bundle b = msg.getData();
            // The sender's account, put in by onReceiveEvent; it falls back to 0 if the bundle
            // lacks the key.
            long fromUserId = b.getLong("fromAccount", 0);    //用户ID

            // msg.what is the raw status code from onReceiveEvent; the cases below act only on the
            // codes that have log text or audio handling, and any other code is ignored.
            switch (msg.what) {
                // 与对方连接建立失败
                case -2:
                    Log.d(TAG, "【VV】与对方连接建立失败，通话结束...");
                    break;

                // Unlike case 8, this case checks myController first and returns early when it is
                // null, so audio is not started.
                case 7:
                    if (myController == null) {
                        Log.e(TAG, "》myController为Null？？");
                        return;
                    }
                    // Starts audio and then clears the microphone and sound flags on the
                    // controller, reversing what onCreate sets for the calling side.
                    audioStart();
                    myController.mMicphone = false;
                    myController.mSound = false;
                    break;

                case 8:
                    audioStart();
                    myController.mMicphone = false;
                    myController.mSound = false;
                    break;

                case 10:
                    Log.d(TAG, fromUserId + "拒绝了视频请求！");
                    // Here and in case 11, a refusal from the peer ends the screen, and onDestroy
                    // then closes the call.
                    finish();
                    break;

                case 11:
                    Log.d(TAG, fromUserId + "拒绝了语音请求！");
                    finish();
                    break;

                case 13:
                    Log.d(TAG, fromUserId + "暂停了视频！");
                    break;

                case 14:
                    Log.d(TAG, fromUserId + "已继续视频！");
                    break;

                case 15:
                    Log.d(TAG, fromUserId + "关闭了视频通话！");
                    break;

                case 18:
                    Log.d(TAG, fromUserId + "关闭了语音通话！");
                    break;

                case 29:
                    Log.d(TAG, fromUserId + "已切换到语音通话！");
                    break;

                case 30:
                    Log.d(TAG, fromUserId + "已切换到视频通话！");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Called only from initViews, after the views below have been looked up; the lookups must come
     * first or the listeners would be set on null fields.
     */
    private void bindListeners() {
        // 监听视频或仅语音图标按钮事件的监听器
        onlyVoiceSwitch.setOnCheckedChangeListener(this::onSwitchCheckedChanged);

        exitBtn.setOnClickListener(this::onExitButtonClick);

        // 绑定切换摄像头事件
        switchCameraBtn.setOnClickListener(this::onSwitchCameraClick);
    }

    /**
     * Both branches first use up a pending suppressSwitchEvent, so a checkbox change made by
     * onAccepted or onRejected is not echoed back to the friend as a new instruction.
     */
    private void onSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 仅语音
        if (isChecked) {
            if (suppressSwitchEvent) {
                suppressSwitchEvent = false;
                return;
            }

            sendSwitchToVoice();
        }
        // 语音 with 视频
        else {
            if (suppressSwitchEvent) {
                suppressSwitchEvent = false;
                return;
            }

            sendSwitchToVideo();
        }
    }

    private void onExitButtonClick(View v) {
        showExitDialog();
    }

    private void onSwitchCameraClick(View v) {
        switchCamera();
    }

    /**
     * Changes the call mode on the controller and records it in chatType; onDestroy later uses
     * that value to choose which closeAction mode to close.
     */
    private void switchChatType(boolean isVideo) {
        if (isVideo) {
            myController.switchVideoChat(mToAccount);
            chatType = 2;
        } else {
            myController.switchAudioChat(mToAccount);
            chatType = 1;
        }
    }

    /**
     * doWork runs off the main thread and returns ChatMsgSender.queryUserStatus's code for the
     * friend's uid; onResult casts that code back to Integer.
     */
    private void sendSwitchToVideo() {
        // 在后台向好友发送切换到音视频通话的指令
        new BackgroundTask() {
            @Override
            protected Integer doWork(Object... params) {
                return ChatMsgSender.queryUserStatus(VideoActivityNew.this, mFriend.getUser_uid());
            }

            @Override
            protected void onResult(Object result) {
                this.handleSendResult((Integer) result);
            }

            protected void handleSendResult(Integer code) {
                // Any non-zero code counts as a failure; the warning names the friend by display
                // name, uid and mail.
                if (code != 0)
                    WidgetUtils.showToast(VideoActivityNew.this, formatString(
                            R.string.video_call_send_voice_video_instruct_failure, mFriend.getNickNameWithRemark(), mFriend.getUser_uid(), mFriend.getUser_mail()), WidgetUtils.ToastType.WARN);

                // 无论发送是否成功，都切换到音视频界面
                onRejected(false);
            }
        }.execute();

    }

    /**
     * Same pattern as sendSwitchToVideo, but it runs ChatMsgSender.sendLogoutNotice and ends in
     * onAccepted(false) instead of onRejected(false).
     */
    private void sendSwitchToVoice() {
        // 在后台向好友发送切换到仅语音通话的指令
        new BackgroundTask() {
            @Override
            protected Integer doWork(Object... params) {
                return ChatMsgSender.sendLogoutNotice(VideoActivityNew.this, mFriend.getUser_uid());
            }

            @Override
            protected void onResult(Object result) {
                this.handleSendResult((Integer) result);
            }

            protected void handleSendResult(Integer code) {
                if (code != 0)
                    WidgetUtils.showToast(VideoActivityNew.this, formatString(
                            R.string.video_call_send_voice_instruct_failure, mFriend.getNickNameWithRemark(), mFriend.getUser_uid(), mFriend.getUser_mail()), WidgetUtils.ToastType.WARN);
                // 无论发送是否成功，都切换到仅语音界面
                onAccepted(false);
            }
        }.execute();
    }

    /**
     * Thin wrapper over getString with format arguments, used for the localised messages that take
     * the friend's details.
     */
    private String formatString(int s, Object... args) {
        return getString(s, args);
    }

    /**
     * 初始化界面。
     */
    private void initViews() {
        // The layout must be set before any findViewById call below, since each lookup searches
        // this content view.
        setContentView(R.layout.video_chatting_activity);
        setTitle(formatString(R.string.video_call_title, mFriend.getNickNameWithRemark()));
        timerView = findViewById(R.id.video_room_timerView);
        timer = new CallTimer(this) {
            @Override
            protected void updateTime(String formatTimeString) {
                timerView.setText(formatTimeString);
            }
        };
        // Starts as soon as the screen is built, before the call is connected, so the duration
        // counts from screen creation.
        timer.start();
        onlyVoiceSwitch = findViewById(R.id.video_room_videoOrOnlyVoiceSwitchBtn);
        exitBtn = findViewById(R.id.video_room_exitChattingBtn);
        hintView = findViewById(R.id.video_room_hintView);
        mainLayout = findViewById(R.id.video_room_videosAndSoOnMainLL);
        voiceOnlyHintLayout = findViewById(R.id.video_room_voiceOnlyHintRL);
        voiceAndVideoLayout = findViewById(R.id.video_room_voiceAndVideoRL);

        switchCameraBtn = findViewById(R.id.image_switch_camera);

        bindListeners();

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard light on. The lock is only created here;
        // onResume acquires it and onPause releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RainbowChat:My Lock VideoActivityNew");
    }

    /**
     * 获取当前Activity是否正在运行中的状态标识。
     *
     * @return true表示正在运行中
     */
    public static boolean isActive() {
        return isRunning;
    }

    /**
     * Positive-button handler of the exit dialog; both arguments are ignored.
     */
    private void onExitConfirm(DialogInterface dialogInterface, int i) {
        sendExitCall();
    }

    /**
     * 在UI上显示提示文字，可指定是否需要toast一次、播放一下声音提醒用户。
     *
     * @param hint
     * @param needNotice 是否toast一次
     * @param playSound  是否播放声音
     */
    public void setHint(String hint, boolean needNotice, boolean playSound) {
        //设置内容到视图控件
        hintView.setText(hint);

        // Shows the toast only when asked; onStatusChanged always passes false here, so status
        // changes never toast.
        if (needNotice) {
            WidgetUtils.showToast(this, hint, WidgetUtils.ToastType.INFO);
        }

        if (playSound) {
            SoundPlayer.playPromptSound(this);
        }
    }

    /**
     * IReceiveEventListener回调处理方法。
     *
     * @param p2p_msg_status
     * @param fromUserId
     * @param packet
     */
    @Override
    public void onReceiveEvent(int p2p_msg_status, long fromUserId, byte[] packet) {
        // Events arriving while paused are dropped, not queued. Each one becomes a Message whose
        // what is the status code and whose bundle carries fromAccount and the raw packet under
        // "detail".
        if (!mPaused) {
            Message msg = new Message();
            msg.what = p2p_msg_status;
            Bundle b = new Bundle();
            b.putLong("fromAccount", fromUserId);
            b.putByteArray("detail", packet);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    // ------------------------------------------------------------------------ 【实现VoiceCallListener回调接口部分】

    /**
     * 切换前后摄像头
     */
    public void switchCamera() {
        // Calls run() directly, so the camera switch happens on the caller's thread, not on a new
        // thread.
        new SwitchCameraRunnable(R.id.surface_local).run();
    }

    /**
     * 显示状态提示文字。
     *
     * @param hint
     * @param needNotice 是否播放声音
     */
    @Override
    public void onStatusChanged(String hint, boolean needNotice) {
        // needNotice is passed on as playSound, so this only ever plays the prompt sound and never
        // shows a toast.
        setHint(hint, false, needNotice);
    }

    /**
     * 切换到仅语音通话的界面。
     */
    @Override
    public void onAccepted(boolean isSwitchEvent) {
        // Set to true only for a mode change started by the peer, so that setChecked(true) below
        // is swallowed by onSwitchCheckedChanged and no instruction is sent back. A local tap
        // passes false and skips setChecked.
        this.suppressSwitchEvent = isSwitchEvent;

        localSurfaceView.setVisibility(View.GONE);
        switchChatType(false);

        // isSwitchEvent picks the text: true shows the "video closed" message, false shows the
        // "voice running" message.
        onStatusChanged(getString(isSwitchEvent ? R.string.video_call_voice_video_close
                : R.string.video_call_voice_running), false);
        mainLayout.setBackgroundColor(getResources().getColor(R.color.voip_video_chatting_onlyvoice_bg));
        voiceOnlyHintLayout.setVisibility(View.VISIBLE);
        voiceAndVideoLayout.setVisibility(View.GONE);

        if (isSwitchEvent)
            onlyVoiceSwitch.setChecked(true);
    }

    /**
     * 切换到音视频通话的界面。
     */
    @Override
    public void onRejected(boolean isSwitchEvent) {
        // Mirror of onAccepted: it shows the local preview, switches to video mode, and unchecks
        // the box only for a switch started by the peer.
        this.suppressSwitchEvent = isSwitchEvent;

        localSurfaceView.setVisibility(View.VISIBLE);
        switchChatType(true);

        onStatusChanged(this.getString(R.string.video_call_common_hint), false);
        mainLayout.setBackgroundColor(getResources().getColor(R.color.voip_video_chatting_main_bg));
        voiceOnlyHintLayout.setVisibility(View.GONE);
        voiceAndVideoLayout.setVisibility(View.VISIBLE);

        if (isSwitchEvent)
            onlyVoiceSwitch.setChecked(false);
    }

    /**
     * 显示退出通话的确认框。
     */
    public void showExitDialog() {
        // The negative button has no listener, so Cancel only closes the dialog and the call goes
        // on.
        AlertDialogHelper.AlertDialogBuilder mAlertDialogBuilder =
                new AlertDialogHelper.AlertDialogBuilder(this).setTitle(getResources().getString(R.string.general_prompt))
                        .setMessage(getResources().getString(R.string.video_call_exit_talking_confirm))
                        .setPositiveButton(getResources().getString(R.string.general_ok), (dialog, which) -> onExitConfirm(dialog, which))
                        .setNegativeButton(getResources().getString(R.string.general_cancel), null);
        // Shows the dialog; the call ends only if the user confirms, through onExitConfirm and
        // sendExitCall.
        mAlertDialogBuilder.show();
    }

    /**
     * 向好友发出结束视频通话的指令，并退出本界面。
     * 发送失败时仅给出提示，不影响本界面的退出。
     */
    public void sendExitCall() {
        // Runs on the calling thread, not in a BackgroundTask like the switch instructions.
        try {
            // The friend's uid and the local user's uid go to ChatMsgSender.sendNicknameUpdate,
            // and a return code of 0 is the only success case.
            int code = ChatMsgSender.sendNicknameUpdate(this
                    , mFriend.getUser_uid()
                    , MyApplication.getInstance().getHelper().getLocalUserInfo().getUser_uid());

            if (code == 0) {
                // Only on success is a call record sent, built from VoipRecordMeta with
                // timer.getDuration() as the length.
                ChatMsgSender.sendVoipRecord(MyApplication.getInstance()
                        , mFriend.getUser_uid()
                        , new VoipRecordMeta(1, 3, timer.getDuration())
                        , null);

                WidgetUtils.showToast(this, formatString(R.string.video_call_send_exit_instruct, mFriend.getNickNameWithRemark()), WidgetUtils.ToastType.OK);

                SoundPlayer.playPromptSound(this);
            } else {
                WidgetUtils.showToast(this, formatString(R.string.video_call_send_exit_instruct_failure, mFriend.getNickNameWithRemark(), mFriend.getUser_uid(), mFriend.getUser_mail())
                        , WidgetUtils.ToastType.WARN);
            }

            // 无论对方是否收到，本界面都要退出
            finish();
        } catch (Exception e) {
            // finish() is inside the try, so if an exception is thrown the activity stays open and
            // only the exception message is shown.
            WidgetUtils.showToast(this, e.getMessage(), WidgetUtils.ToastType.WARN);
        }
    }

    protected void initIntentData() {
        // 获取上个页面传过来的intent传值数据
        mReceive = super.getIntent().getBooleanExtra("receive", true);
        this.mToAccount = super.getIntent().getLongExtra("toAccount", 0);
        this.chatType = super.getIntent().getIntExtra("type", 0);

        Log.d(TAG, "【VV】@@@ myAccount=" + AccountManager.myAccount + ",toAccount="
                + this.mToAccount + ",mReceive=" + mReceive + ",chatType=" + this.chatType);

        // 检查通话类型是否有效
        if ((this.chatType != 2) && (this.chatType != 1)) {
            WidgetUtils.showToastLong(this, "无效的通话方式！", WidgetUtils.ToastType.ERROR);
            Log.e(TAG, "无效的通话方式，chatType=" + this.chatType);
            finish();
        }

        // The friend is looked up by the account as a string, for example 10086 becomes "10086"; a
        // missing friend also ends the activity.
        mFriend = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend("" + this.mToAccount);
        if ((mFriend) == null) {
            WidgetUtils.showToastLong(this, "无效的好友信息！", WidgetUtils.ToastType.ERROR);
            Log.e(TAG, "无效的好友信息，toFriend=" + mFriend);
            finish();
        }
    }

    // Activity处理方法
    @Override
    public void onBackPressed() {
        // Back is sent through the same confirm dialog as the exit button instead of closing
        // straight away.
        this.showExitDialog();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // Keyguard dismissal and keep-screen-on are set before super.onCreate, so an incoming call
        // can show its screen over the lock screen.
        WindowFlagHelper.setDismissKeyguard(this, true);
        WindowFlagHelper.setKeepScreenOn(this, true);

        // Registers with ActivityStack and marks the static running flag straight after the base
        // setup, before any early return, so onDestroy's unregister and reset always have a
        // matching registration.
        super.onCreate(savedInstanceState);

        ActivityStack.getInstance().register(this);
        isRunning = true;

        // 开启硬件加速
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        //加载intent进来的数据
        this.initIntentData();
        // Stops here if initIntentData called finish(), so views are never built for an invalid
        // type or an unknown friend.
        if (isFinishing())
            return;

        //UI初始化
        this.initViews();

        //voip部分初始化
        this.initGLSurfaceView(R.id.surface_remote);
        // The local surface is set up before the camera check below; onAccepted and onRejected
        // later only toggle its visibility.
        this.initLocalSurfaceView(R.id.surface_local);

        // 有多个摄像头时才显示切换摄像头按钮
        if (Camera.getNumberOfCameras() > 1) {
            // The switch-camera button is only made visible here, when the device reports more
            // than one camera.
            switchCameraBtn.setVisibility(View.VISIBLE);
        }

        // myController and myCamera are fields inherited from VideoActivity; if either is null the
        // screen closes before any call is placed.
        if (this.myController == null) {
            Log.e(TAG, "【VV】myController is null");
            finish();
            return;
        }

        this.myCamera = this.myController.getVcCamera();
        if (myCamera == null) {
            Log.e(TAG, "【VV】Create video failed because camera open failed.");
            finish();
            return;
        }

        // Starts at -1 so that only a 0 returned by receiveAction or requestAction counts as
        // success.
        int ret = -1;

        if (mReceive) {
            // The callee answers with its own account, the peer account, the current APN and the
            // call type, then starts audio at once.
            ret = this.p2pController.receiveAction(AccountManager.myAccount, this.mToAccount, NetworkUtil.getApn(this), this.chatType, 0);
            //初始化音频
            if (!audioStart()) {
                Toast.makeText(this, "audioStart fail!", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // The caller places the call and turns the controller's microphone and sound flags on.
            ret = this.p2pController.requestAction(AccountManager.myAccount, this.mToAccount, NetworkUtil.getApn(this), this.chatType);
            myController.mMicphone = true;
            myController.mSound = true;
        }

        // Any non-zero code from either action ends the screen before the event listener is
        // registered.
        if (ret != 0) {
            Toast.makeText(this, "request or receive fail,errorCode=" + ret, Toast.LENGTH_LONG).show();
            Log.e(TAG, "action fail, chatType=" + this.chatType);
            finish();
            return;
        }

        // Registered only after a successful action; from here on, controller events reach
        // onReceiveEvent.
        this.p2pController.registryRequestEventListener(this);
        registerOrientationListener();

        Log.d(TAG, "VideoChatActivity.onCreate...");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "VideoChatActivity.onDestroy begin");

        // The listener is removed first, then the call is closed in its current mode; only
        // chatType 1 or 2 leads to a closeAction call.
        if (this.p2pController != null) {
            this.p2pController.unRegistryRequestEventListener(this);

            if (this.chatType == 2) {
                this.p2pController.closeAction(AccountManager.myAccount, this.mToAccount, 2);
            } else if (this.chatType == 1) {
                this.p2pController.closeAction(AccountManager.myAccount, this.mToAccount, 1);
            }
        }

        // release() runs before super.onDestroy(), and the running flag and timer are reset before
        // the base class tears down.
        this.release();

        isRunning = false;

        if (this.timer != null)
            this.timer.stop();

        super.onDestroy();

        Log.d(TAG, "VideoChatActivity.onDestroy end");

        ActivityStack.getInstance().unregister(this);
    }

    //Activity处理方法
    @Override
    protected void onPause() {
        // Set before super.onPause(), so events that arrive during the pause are dropped right
        // away.
        mPaused = true;
        super.onPause();

        // Clearing the listener stops the app helper from sending voice-call callbacks to a paused
        // screen; onResume sets it back.
        MyApplication.getInstance().getHelper().setVoiceCallListener(null);
        // 释放屏幕唤醒锁
        wakeLock.release();
    }

    //Activity处理方法
    @Override
    protected void onResume() {
        // Cleared first so events are accepted again, then orientation tracking restarts and the
        // listener and wake lock are restored after super.onResume().
        mPaused = false;

        this.startOrientationListener();

        super.onResume();

        MyApplication.getInstance().getHelper().setVoiceCallListener(this);
        // Acquire here matches the release in onPause, so the screen stays on only while the call
        // screen is in front.
        wakeLock.acquire();
    }

    @Override
    protected void onStop() {
        // Only calls the base implementation; all teardown is in onPause and onDestroy.
        super.onStop();
    }
}
