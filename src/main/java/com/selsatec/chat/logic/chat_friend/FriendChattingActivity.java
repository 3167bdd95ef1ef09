/*
 * Runs the one-to-one chat screen for a single friend. It reads the friend uid and notification
 * launch data from the intent, finds the views, and builds the message adapter. It then binds the
 * adapter to that friend's observable message list, so updates either scroll the list or raise the
 * unread badge. Input listeners switch between the send and plus buttons as text changes, and
 * close the keyboard, face board and bottom toolbox against each other. Toolbox actions, voice
 * recording and calls ask for permissions first, and pickers they launch report back through
 * request codes in onActivityResult. onResume registers call, refresh and online-status observers
 * with the helper, and onPause and onDestroy undo them.
 */
package com.selsatec.chat.logic.chat_friend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.util.AppInfoUtils;
import app.util.UiObserver;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftMainPopup;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallOutDialog;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.QuoteMeta;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.chat.adapter.BaseChatAdapter;
import app.chat.filesend.FileSendHelper;
import media.MediaHandler;
import app.chat.notify.ActionEventObserver;
import app.chat.notify.ChatMsgSender;
import app.chat.notify.ChatMessageSender;
import app.chat.notify.GiftReceivedObserver;
import app.chat.notify.MessageResendUtils;
import app.chat.notify.VideoCallRequestObserver;
import app.chat.notify.VoiceCallRequestObserver;
import app.chat.types.ChatTypes;
import permission.PermissionHelper;
import app.ui.helper.ActivityIntents;
import app.ui.helper.AppPrefs;
import app.ui.helper.ReceiverUtils;
import app.voice2.RealTimeVoiceWrapper;
import app.voice2.VoiceCallHost;
import chatui.UnreadBadge;
import toolbox.ToolBoxHandlerImpl;

/**
 * 单聊页面。
 */
public class FriendChattingActivity extends AbstractChattingActivity {
    /**
     * Log tag used by the nickname broadcast receiver.
     */
    private static final String TAG = "FriendChattingActivity";

    // ===== UI 组件 =====
    private ListView listView;
    private EditText msgEdit;
    private Button plusBtn, sendBtn;
    private Button openFaceBtn; // 打开表情、工具箱
    private FaceBoardView faceBoard; // 表情、工具箱面板
    private Button voiceRecordBtn = null; // 语音录制按钮
    private ImageView silentIconView;
    private TextView nickNameView, liveStatusView;
	private Button backToFriendsBtn =null;
    private Button seeMoreBtn = null;
    // 未读消息角标
    private UnreadBadge unreadBalloon = null;

    /**
     * Built in setupAdapter. Many listeners call it without a null check, so it must exist before
     * those listeners can fire.
     */
    private MessageListAdapter chatAdapter;

    // ===== 业务属性 =====
    private MediaHandler mediaHandler = null;           // 媒体处理
    private SendVoiceDialog sendVoiceDialog = null;     // 语音录制面板
    private FrameLayout bottomContentLayout = null;
    // 底栏工具箱
    private ToolBoxHandlerImpl toolBoxHandler = null;
    private GiftMainPopup giftPopup = null;             // 礼物面板

    private LinearLayout rootLayout = null;
    /**
     * Set from the launch intent in onPrepare and copied into targetId, so both hold the same uid.
     * It keys the friend lookup, the message list, the sends, the calls and the broadcast filter.
     */
    private String friendUid = null;

    // 桌面通知启动的参数
    private boolean fromNotification = false;
    /**
     * Compared with the current time in onInitData. A gap of more than 26000 ms marks a
     * notification-started call request as expired.
     */
    private long requestTime = 0; // 单位：毫秒

    // 消息列表数据
    private ArrayListObservable messageObservable = null;
    private UiObserver messageObserver = null;

    // 好友在线状态观察者
    private final UiObserver liveStatusObserver = createStatusObserver();

    // 备注修改广播
    private BroadcastReceiver nicknameReceiver = null;

    /**
     * 观察者 - 礼物。
     */
    private Observer connectionObserver = new GiftReceivedObserver(this);

    // 语音通话会话管理器
    private VoiceCallHost callSession = null;

    // 语音通话请求观察者
    private Observer voipObserver = null;

    // 视频通话请求观察者
    private final Observer statusObserver = new VideoCallRequestObserver(this);

    // 消息列表刷新观察者
    private UiObserver chatObserver = createAdapterObserver();

    /**
     * Stores the title in the inherited targetName as well as the title view, so both stay in
     * step. Called from loadFriendInfo and from the nickname broadcast.
     */
    private void setTitleText(String title) {
        this.targetName = title;
        nickNameView.setText(title);
    }

    /**
     * Opens the chat info screen with request code 1017. onActivityResult finishes this chat when
     * that screen returns result code 2002.
     */
    public static void startChatForResult(Activity from, String fuid, String f_nickName) { from.startActivityForResult(ActivityIntents.createChatInfoIntent(from, fuid, f_nickName), 1017); }

    // ===== 静态跳转方法 =====

    public static void startChat(Activity context, String friend_uid, String friend_nickname_with_remark) {
        // Only the uid goes into the intent. The nickname argument is not used, because the title
        // is read later from the friend cache in loadFriendInfo.
        context.startActivity(ActivityIntents.createChatIntent(context, friend_uid));
    }
    /**
     * The video call starts only after both CAMERA and RECORD_AUDIO are granted. The voice call
     * path below needs RECORD_AUDIO alone.
     */
    private void requestVideoCall(){ PermissionHelper.requestPermissions(this, this::onVideoCallPermissionGranted, null, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO); }
    private void requestVoipPermission(){ PermissionHelper.requestPermissions(this, this::onVOIPPermissionRequest, null, android.Manifest.permission.RECORD_AUDIO); }
    /**
     * Passes onTextSent as the send callback, so the input box and quote are cleared only when the
     * sender reports back.
     */
    private void sendCurrentInputText() { sendCurrentInput(this::onTextSent); }

    /**
     * 设置输入相关监听器。
     * <p>
     * 包含：工具箱按钮、输入框点击/焦点/文字变化、消息列表触摸事件。
     */
    private void setupInputListeners() {
        // 打开工具箱按钮
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏系统键盘和表情面板
                AppInfoUtils.hideKeyboard(FriendChattingActivity.this.getActivity(), msgEdit);
                // Hiding the face board before toggling the toolbox keeps at most one bottom panel
                // on screen.
                faceBoard.hideBoard();
                // When the toolbox is closed, it opens 50 ms later so that the soft keyboard has
                // time to hide first. The layout is posted to, so the activity must still be
                // attached.
                if(!toolBoxHandler.isOpen()){
                    bottomContentLayout.postDelayed(
                            this::openToolBox, 50);
                } else {
                    closeToolBox();
                }
            }

            // Scrolls after showing the panel so the newest message stays visible above it.
            private void openToolBox() {
                toolBoxHandler.show();
                chatAdapter.scrollToBottom();
            }

            private void closeToolBox() {
                toolBoxHandler.hide();
                // 滚动聊天消息列表
                chatAdapter.scrollToBottom();
            }
        });

        // 消息输入框的点击、焦点、文字变化监听
        msgEdit.setOnClickListener(v -> {
            // 滚动聊天消息列表
            chatAdapter.scrollToBottom();
            // 隐藏表情、工具箱面板
            faceBoard.hideBoard();
            // 隐藏底栏工具箱面板
            toolBoxHandler.close();
        });
        // Focus gain closes both panels the same way a click does, but does not scroll the list.
        msgEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // 隐藏表情、工具箱面板
                faceBoard.hideBoard();
                // 隐藏底栏工具箱面板
                toolBoxHandler.close();
            }
        });
        // All three callbacks re-read the whole current text, so the button state always matches
        // the box. For example, typing "a" shows send and hides plus, and deleting it brings plus
        // back.
        msgEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateButtons();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtons();
            }

            // Any non-empty content counts, including a single space, so " " already shows the
            // send button.
            private void updateButtons(){
                String content = msgEdit.getText().toString();
                if (content != null && content.length() > 0) {
                    sendBtn.setVisibility(View.VISIBLE);
                    plusBtn.setVisibility(View.GONE);
                }
                else{
                    sendBtn.setVisibility(View.GONE);
                    plusBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // 消息列表的触摸监听，点击收起键盘、工具箱、表情面板
        listView.setOnTouchListener((v, event) -> {
            // Touches that press, lift or drag on the list all collapse the keyboard and both
            // panels.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    // 隐藏系统键盘
                    AppInfoUtils.hideKeyboard(FriendChattingActivity.this, msgEdit);
                    // 隐藏底栏工具箱面板
                    toolBoxHandler.close();
                    // 隐藏表情、工具箱面板
                    faceBoard.hideBoard();
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the ListView still scrolls and
            // handles item clicks.
            return false;
        });
    }

    // 底栏工具箱
    private void setupToolBox() {
        // Maps each toolbox item id to an action. Only ids 1 to 10 are handled, and every handled
        // id closes the toolbox after its action.
        toolBoxHandler = new ToolBoxHandlerImpl(FriendChattingActivity.this, bottomContentLayout) {
            @Override
            protected void onItemSelected(int resId) {
                // Only items 8, 9 and 10 fill this in; the other items start their own flows.
                Intent intent = null;
                switch (resId) {
                    case 1:
                        // Image pick and photo capture go through mediaHandler. Results with
                        // request codes 1001 and 1002 are routed back to it in onActivityResult.
                        mediaHandler.pickImage();
                        break;
                    case 2:
                        mediaHandler.takePhoto();
                        break;
                    case 3:
                        requestVoipPermission();
                        break;
                    case 4:
                        requestVideoCall();
                        break;
                    case 5:
                        // Opens the gift popup, the same popup showPlusPanel builds lazily.
                        showPlusPanel(); // 礼物
                        break;
                    case 6:
                        FileSendHelper.openFilePicker(FriendChattingActivity.this); // 文件
                        break;
                    case 7:
                        // The short video recorder opens only once CAMERA and RECORD_AUDIO are
                        // granted. It returns with request code 1006.
                        PermissionHelper.requestPermissions(FriendChattingActivity.this, (observable, data) -> openShortVideo(observable, data), null, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO); // 小视频
                        break;
                    case 8: // 位置
                        intent = ActivityIntents.createLocationIntent(FriendChattingActivity.this);
                        // The location picker result comes back as request code 1015 and goes to
                        // onLocationPicked.
                        ActivityCompat.startActivityForResult(FriendChattingActivity.this.getActivity(), intent, 1015, null);
                        break;
                    case 9:
                        // Chooser mode 2 uses a friend filter built from this chat's type and
                        // target. Mode 4 below has no filter. Both use request code 1011, so
                        // onContactPicked handles both results.
                        intent = ActivityIntents.createTargetChooseIntent(
                                FriendChattingActivity.this.getActivity(), 2, null,
                                TargetSourceFilterFactory.createFriendFilter(FriendChattingActivity.this.chatType,
                                        FriendChattingActivity.this.targetId),
                                null, null, null, null);
                        ActivityCompat.startActivityForResult(FriendChattingActivity.this.getActivity(), intent, 1011, null);
                        break;
                    case 10:
                        intent = ActivityIntents.createTargetChooseIntent(
                                FriendChattingActivity.this.getActivity(), 4, null,
                                null,
                                null, null, null, null);
                        ActivityCompat.startActivityForResult(FriendChattingActivity.this.getActivity(), intent, 1011, null);
                        break;
                    default:
                        // An unknown id returns before close(), so the toolbox stays open.
                        return;
                }
                // 选择后收起工具箱
                close();
            }

            // 打开短视频
            private void openShortVideo(Observable observable, Object data){
                // The permission callback's arguments are ignored; the grant alone triggers the
                // launch.
                ActivityCompat.startActivityForResult(FriendChattingActivity.this.getActivity(),
                        ActivityIntents.createShortVideoIntent(FriendChattingActivity.this),
                        1006, null);
            }
        };
    }

    // 表情面板
    private void setupFaceBoard() {
        // 1. 初始化 views
        openFaceBtn = (Button) findViewById(R.id.chatting_list_view_openFaceBtn);
        // Linking the board to msgEdit lets faces chosen on the board land in the input box.
        faceBoard = findViewById(R.id.i_faceboard);
        faceBoard.setInputEt(msgEdit);

        super.setFaceOperationListener(this, faceBoard, msgEdit);

        // 2. 注册面板开关监听
        faceBoard.setOnToolBoxListener(new FaceBoardView.ToolBoxListener() {
            @Override
            public void onToolBoxClosed() {
                chatAdapter.scrollToBottom();
                openFaceBtn.setBackgroundResource(R.drawable.chat_face_btn);
            }

            @Override
            public void onToolBoxOpened() {
                // Opening the face board closes the bottom toolbox, so only one panel is shown.
                // The button icon switches to a keyboard while the board is open and back to the
                // face icon when it closes.
                toolBoxHandler.close();
                chatAdapter.scrollToBottom();
                openFaceBtn.setBackgroundResource(R.drawable.chat_keyboard_btn);
            }
        });

        // 3. 按钮点击 → 直接传 tabIndex 给 FaceBoardView
        openFaceBtn.setOnClickListener(faceBoard.tabClickListener(1));
    }

    // 消息列表适配器
    private void setupAdapter() {
        // Keeps an existing list. Otherwise it makes an empty placeholder, so the adapter has data
        // before loadFriendInfo binds the real list.
        if (messageObservable == null) {
            messageObservable = new ArrayListObservable();
        }

        // Tapping the badge jumps to the newest message. The null check covers taps before the
        // adapter below is assigned.
        unreadBalloon = new UnreadBadge(this, R.id.chatting_list_view_unreadBallonBtn) {
            @Override
            protected void onBadgeClick() {
                if (chatAdapter != null) {
                    chatAdapter.scrollToBottom();
                }
            }
        };

        // The adapter reads its data through getMessageList, which returns the current field each
        // time. Replacing messageObservable later is therefore seen without rebuilding the
        // adapter.
        chatAdapter = new MessageListAdapter(this, listView, this.chatType, this.targetId);
        listView.setAdapter(chatAdapter);
    }

    /**
     * 消息列表适配器
     */
    private class MessageListAdapter extends BaseChatAdapter {
        public MessageListAdapter(Activity context, ListView listView, int type, String chatId) {
            super(context, listView, type, chatId, false);
        }

        @Override
        protected ArrayListObservable getMessageList() {
            // Reads the outer field at call time rather than a captured copy.
            return FriendChattingActivity.this.messageObservable;
        }

        @Override
        protected void onVoipRecordClick(VoipRecordMeta recordMeta) {
            // A record with voip type 0 redials a voice call; any other value starts a video call.
            // Both paths go through the permission requests first.
            if (recordMeta.getVoipType()==0) {
                requestVoipPermission();
            }
            else {
                requestVideoCall();
            }
        }

        @Override
        protected void onListScrolledToEnd() {
            // Reaching the end of the list clears the unread badge.
            if (FriendChattingActivity.this.unreadBalloon != null) {
                FriendChattingActivity.this.unreadBalloon.reset();
            }
        }

        @Override
        protected void resendMessage(Message msg) {
            // 区分转发消息和普通消息的重发逻辑
            if (msg.isForwardOutgoing()) {
                // Forwarded outgoing messages are sent again through ChatMessageSender with no
                // callback. All other messages go through MessageResendUtils.
                ChatMessageSender.sendMessageWithObserver(FriendChattingActivity.this, msg, this.chatId, null);
            } else {
                MessageResendUtils.resendMessage(FriendChattingActivity.this, msg, this.chatId);
            }
        }

        @Override
        protected void updateFileItem(int msgType, boolean success, String id, String remoteUrl) {
            // A failed upload sends nothing. Only msgType 1 (image) and 2 (voice) produce a
            // message, and any other type is dropped.
            if (success) {
                if (msgType==1) {
                    // Sends to friendUid, which onPrepare makes equal to the adapter's chatId.
                    ChatMsgSender.sendImage(FriendChattingActivity.this, FriendChattingActivity.this.friendUid, id, remoteUrl, null);
                }
                else if (msgType==2) {
                    ChatMsgSender.sendVoice(FriendChattingActivity.this, FriendChattingActivity.this.friendUid, id, remoteUrl, null);
                }
            }
        }
    }

    /**
     * Looks the friend up in the local cache. If the friend is missing, a dialog opens whose only
     * button finishes the screen; messageObserver then stays null and the placeholder list stays
     * bound. Otherwise it sets the title and status and binds the friend's message list.
     */
    private void loadFriendInfo() {
        // 从好友缓存加载好友信息
        UserEntity friendInfo = getHelper().getFriendsListProvider().getFriend(friendUid);
        if (friendInfo == null) {
            // 本地好友信息为空，提示后关闭界面
            new AlertDialogHelper.AlertDialogBuilder(getActivity()).setTitle(getResString(R.string.general_prompt)).setMessage(
                    getString(R.string.chat_has_been_not_lover_hint, friendUid)).setPositiveButton(
                    getResString(R.string.general_got_it), (dialog, which) -> onUnavailableConfirmed(dialog, which)).show();
        } else {
            // 设置标题栏
            setTitleText(friendInfo.getNickNameWithRemark());
            // 显示好友在线状态
            updateOnlineStatus(friendUid, friendInfo.isOnline());
            // 绑定好友消息
            messageObserver = createMessageObserver();
            // Swaps the placeholder for the provider's list of this friend, then attaches the
            // observer so later changes refresh the adapter and scroll or count.
            messageObservable = getHelper().getMessagesProvider().getObservable(this, friendInfo.getUser_uid());
            messageObservable.addObserver(messageObserver);

            // 准备消息列表
            chatAdapter.setListData(messageObservable.getDataList());//让adapter知道真实的数据源在哪里
            // The adapter was just pointed at the new list, so it must redraw before any scroll
            // position is chosen.
            chatAdapter.notifyDataSetChanged();
            // When highlightOnceMessage returns false, the list jumps to the newest message
            // instead.
            if (!highlightOnceMessage(listView)) {
                chatAdapter.scrollToBottom();
            }
        }
    }

    /**
     * 单聊消息观察者。
     * <ul>
     * <li>outgoing → 滚到底</li>
     * <li>incoming + 在底部 → 滚到底</li>
     * <li>incoming + 不在底部 → 新增时角标 +1</li>
     * </ul>
     *
     * @return 消息观察者实例
     */
    private UiObserver createMessageObserver() {
        // Each update first redraws the list. An outgoing message always scrolls to the bottom. An
        // incoming message scrolls only if the list is already at the bottom; otherwise an add
        // raises the badge.
        return new UiObserver() {
            @Override
            protected void onObservableUpdate(Observable o, Object arg1) {
                // 刷新消息列表
                chatAdapter.notifyDataSetChanged();
                // A null argument only redraws; there is nothing to scroll for and nothing to
                // count.
                if (null == arg1) return;

                // Assumes any non-null argument is an ArrayListObservable update record carrying
                // the message as its extra data.
                final ArrayListObservable.UpdateDataToObserver updateInfo = (ArrayListObservable.UpdateDataToObserver) arg1;
                Message message = (Message) updateInfo.getExtraData();

                // A null message is treated as incoming, so it follows the scroll-or-count branch.
                if (message != null && message.isOutgoing()) {
                    // 自己发送的消息 → 滚到底
                    if (chatAdapter == null) return;
                    chatAdapter.scrollToBottom();
                } else {
                    // 收到对方的消息
                    if (!chatAdapter.isScrollAtBottom()) {
                        // 不在底部 → 未读角标 +1
                        if (updateInfo.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
                            // Only add updates count. For example, three incoming adds while the
                            // user is scrolled up show 3 on the badge, and other update types
                            // leave it unchanged.
                            if (unreadBalloon != null) {
                                unreadBalloon.addCount(1);
                            }
                        }
                    } else {
                        // 在底部 → 滚到底
                        if (chatAdapter == null) return;
                        chatAdapter.scrollToBottom();
                    }
                }
            }
        };
    }

    // 适配器观察者：刷新消息列表
    private UiObserver createAdapterObserver() {
        return new UiObserver() {
            @Override
            public void onObservableUpdate(Observable o, Object arg1) {
                // Redraws without scrolling or touching the badge.
                chatAdapter.notifyDataSetChanged();
            }
        };
    }

    // 好友在线状态观察者
    private UiObserver createStatusObserver() {
        // Online and offline events arrive for any user. updateOnlineStatus ignores every uid
        // except friendUid.
        return new ActionEventObserver() {
            @Override
            protected void onEventOn(String senderFlag, String userUid) {
                updateOnlineStatus(userUid, true);
            }
            @Override
            protected void onEventOff(String senderFlag, String userUid) {
                updateOnlineStatus(userUid, false);
            }
        };
    }

    /**
     * 解除消息观察者
     */
    private void switchMessageObservable(String friendUid) {
        // Fetches the provider's list for the given uid, detaches the message observer from it,
        // and stops the online-status observer. Called from onDestroy with the current friend.
        messageObservable = getHelper().getMessagesProvider().getObservable(this, friendUid);
        if (messageObservable != null && messageObserver != null) {
            messageObservable.removeObserver(messageObserver);
        }
        // 停止监听好友在线状态变化
        UserEntity.removeLiveStatusChangeObs(liveStatusObserver);
    }

    /**
     * 发送消息（支持引用）。
     *
     * @param msg    消息内容
     * @param quote  是否附带引用
     * @param observer 发送结果回调
     */
    public void sendMessage(String msg, boolean quote, Observer observer) {
        // A quote is built only when one is requested and messageSender exists. Otherwise the text
        // goes out with a null quote.
        QuoteMeta quoteMeta = null;
        if (quote && messageSender != null) {
            quoteMeta = messageSender.buildQuoteMeta(chatType, targetId);
        }
        // Sends to targetId, which onPrepare sets to friendUid.
        ChatMsgSender.sendText(FriendChattingActivity.this, targetId, msg, quoteMeta, observer);
    }

    protected void sendCurrentInput(Observer observer) {
        // Sends the raw box text with no trimming, and always asks for a quote.
        String msg = msgEdit.getText().toString();
        sendMessage(msg, true, observer);
    }

    @Override
    protected BaseChatAdapter getChatAdapter() {
        return chatAdapter;
    }

    @Override
    protected EditText getInputEditText() {
        return msgEdit;
    }

    @Override
    protected void registerReceivers() {
        // 注册父类广播
        super.registerReceivers();
        // 注册备注修改广播
        nicknameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both extras may be absent. A missing uid never matches, so the title is left as
                // it is.
                String friendUid = intent.getStringExtra("friend_uid");
                String friendNicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");

                Log.i(TAG, "【好友备注更新】收到 " +
                        "(friendUid=" + friendUid + "，" +
                        "friendNicknameWithRemark=" + friendNicknameWithRemark +
                        ") " + "已修改完成的广播通知！");

                // Broadcasts for other friends are only logged.
                if(friendUid != null && friendUid.equals(FriendChattingActivity.this.friendUid)) {
                    // 通知中的好友uid与当前聊天的好友一致时，实时更新标题
                    setTitleText(friendNicknameWithRemark);
                    Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
                }
            }
        };
        // Paired with the unregister call in onDestroy.
        ReceiverUtils.registerReceiver(this, nicknameReceiver);
    }

    @Override
    protected void refreshChatView() {
        chatAdapter.notifyDataSetChanged();
    }

    public void showPlusPanel() {
        // The popup is built once, registers its observer and loads gifts on the first call. Later
        // calls only show it again, anchored to plusBtn at bottom centre.
        if (giftPopup == null) {
            giftPopup = new GiftMainPopup(false, this, friendUid);
            giftPopup.registerObserver();
            giftPopup.loadGifts();
        }
        giftPopup.showAtLocation(plusBtn,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 从启动 Intent 中读取好友uid和桌面通知参数。
     */
    @Override
    protected void onPrepare() {
        super.onPrepare();
        // The parsed list must hold the uid, the notification flag and the request time, in that
        // order, as String, Boolean and Long. The two casts then unbox the flag and the time, so
        // both must be non-null.
        ArrayList list = ActivityIntents.parseChatIntentExtras(getIntent());
        friendUid = (String) list.get(0);
        fromNotification = (Boolean) list.get(1);
        requestTime = (Long) list.get(2);
        // targetId becomes the friend uid. targetName is cleared until loadFriendInfo or a
        // nickname broadcast sets the title.
        targetId = friendUid;
        targetName = null;
    }

    /**
     * 绑定控件事件。
     */
    @Override
    protected void onInitViews() {
        // 标题点击
        View.OnClickListener titleActionListener = v -> onTitleClick(v);
        // The status text, the nickname and the more button all open the chat info screen.
        liveStatusView.setOnClickListener(titleActionListener);
        nickNameView.setOnClickListener(titleActionListener);
        seeMoreBtn.setOnClickListener(titleActionListener);

        // 发送按钮
        sendBtn.setOnClickListener(v -> onSendClick(v));
        // The back button goes through the overridden finish, which may first ask to end a voice
        // call.
        backToFriendsBtn.setOnClickListener(v -> onBackClick(v));
        voiceRecordBtn.setOnClickListener(v -> onVoiceButtonClick(v));
        // Uses faceBoard, toolBoxHandler and chatAdapter, so it needs onInitData to have run
        // first.
        setupInputListeners();

        // 消息列表的长按监听
        super.setMessageLongClickListener(this, listView, chatAdapter);
    }

    /**
     * 初始化控件和数据。
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // The layout is set after the superclass step and before any view lookups.
        super.onInitData(savedInstanceState);

        setContentView(R.layout.chatting_list_view_friend);

        msgEdit = findViewById(R.id.chatting_list_view_msgEdit);
        voiceRecordBtn = findViewById(R.id.chatting_list_view_voiceRecordBtn);
        sendBtn = findViewById(R.id.chatting_list_view_sendBtn);
        plusBtn = findViewById(R.id.chatting_list_view_plusBtn);
        nickNameView = findViewById(R.id.chatting_list_view_nickNameView);
        silentIconView = findViewById(R.id.chatting_list_view_silentIconView);
        liveStatusView = findViewById(R.id.chatting_list_view_liveStatusView);
        backToFriendsBtn = findViewById(R.id.chatting_list_view_backToFriendsBtn);
        seeMoreBtn = findViewById(R.id.chatting_list_view_seeMoreBtn);
        rootLayout = findViewById(R.id.chatting_list_view_rootLL);
        bottomContentLayout = findViewById(R.id.chatting_list_view_bottomContentFL);
        // Every view must be found before setupAdapter and loadFriendInfo, which use listView and
        // the title views.
        listView = findViewById(R.id.chatting_list_view_listView);

        // 设置列表适配器
        setupAdapter();
        // 加载好友信息并绑定消息
        loadFriendInfo();

        // 语音通话会话
        callSession = new RealTimeVoiceWrapper(this);
        // 语音通话请求观察者
        voipObserver = new VoiceCallRequestObserver(FriendChattingActivity.this, callSession.getOperationLayout(), callSession);

        // 由桌面通知启动
        if (fromNotification) {
            // 请求时间超过26秒则认为是无效请求
            if ((System.currentTimeMillis() - requestTime) > 26000) {
                // For example, a request 10000 ms old is within 26000, so the call prompt opens
                // straight away. A request 30000 ms old instead shows this dialog, whose positive
                // button sends a timeout text to the friend. A gap of exactly 26000 ms still
                // counts as valid.
                new AlertDialogHelper.AlertDialogBuilder(getActivity()).setTitle(getResString(R.string.general_prompt)).setMessage(
                        getResString(R.string.real_time_chat_be_request_from_notification_timeout_hint)).setPositiveButton(
                                getResString(R.string.real_time_chat_be_request_from_notification_timeout_hint_btn)
                        , (dialog, which) -> onRequestTimeoutConfirmed(dialog, which)).setNegativeButton(
                        getResString(R.string.general_cancel), null).show();
            } else {
                // 立即显示语音呼叫提示
                if (voipObserver != null) {
                    // Calls the call-request observer directly, with no observable and the friend
                    // uid as data.
                    voipObserver.update(null, friendUid);
                }
            }
        }

        // Built for this friend and the friend chat type. Toolbox items 1 and 2 and request codes
        // 1001 and 1002 depend on it.
        mediaHandler = new MediaHandler(this, rootLayout, friendUid, ChatTypes.FRIEND_CHAT);

        // The toolbox is built after mediaHandler, which its items call. The face board is built
        // next, and its open listener closes the toolbox.
        setupToolBox();
        setupFaceBoard();
    }

    private void onTitleClick(View v) {
        // Passes the title shown right now, which may already include a remark updated by
        // broadcast.
        startChatForResult(getActivity(), friendUid, nickNameView.getText().toString());
    }

    private void onSendClick(View v) {
        sendCurrentInputText();
    }

    private void onBackClick(View v) { finish(); }
    private void onVoiceButtonClick(View v) {
        // The recording panel opens only after the record-audio permission callback runs.
        PermissionHelper.requestRecordAudioPermission(getActivity(), (observable, data) -> onVoiceRecordPermissionRequest(observable, data), null);
    }

    private void onVideoCallPermissionGranted(Observable observable, Object data) {
        startVideoCall();
    }

    private void onVOIPPermissionRequest(Observable observable, Object data) {
        startVoipCall();
    }

    // 文本发送后清空输入框和引用
    private void onTextSent(Observable observable, Object data) {
        // Clearing the box also fires the text watcher, so the send button hides and plus returns.
        // messageSender.clear() then drops any pending quote.
        msgEdit.setText("");
        if (messageSender != null) messageSender.clear();
    }

    // 视频通话：语音会话进行中时不允许发起
    private void startVideoCall() {
        // A video call is refused while the voice session reports isCalling().
        if (callSession != null && callSession.isCalling()) {
            new AlertDialogHelper.AlertDialogBuilder(getActivity()).setTitle(getResString(R.string.general_faild)).setMessage(
                    getResString(R.string.real_time_chat_request_at_real_time_voice_chating_for_source)).setPositiveButton(
                    getResString(R.string.general_got_it), null).show();
            return;
        }
        startActivity(ActivityIntents.createVideoCallOutIntent(this, friendUid));
    }

    // 语音通话
    private void startVoipCall() {
        // The friend is looked up fresh, but the busy check comes first. A missing friend only
        // shows a warning toast.
        UserEntity friendInfo = getHelper().getFriendsListProvider().getFriend(friendUid);
        boolean isBusy = (callSession != null && callSession.isCalling());

        if(isBusy) {
            new AlertDialogHelper.AlertDialogBuilder(getActivity()).setTitle(getResString(R.string.general_faild)).setMessage(
                    getResString(R.string.real_time_chat_request_at_real_time_voice_chating_for_source)).setPositiveButton(
                    getResString(R.string.general_got_it), null).show();
        } else {
            if(friendInfo != null) {
                new VoiceCallOutDialog(getActivity(), friendUid) {
                    @Override
                    protected void onRefused() {
                        // do nothing here
                    }
                    // Only an accepted dialog starts the voice session. A refusal does nothing.
                    @Override
                    protected void onAccepted() {
                        // 发起语音会话
                        callSession.startCall(true, friendUid, -1);
                    }
                }.show();
            } else {
                WidgetUtils.showToast(getActivity(), getResString(R.string.general_invalid_data), WidgetUtils.ToastType.WARN);
            }
        }
    }

    private void onVoiceRecordPermissionRequest(Observable observable, Object data) {
        // 获得权限后打开录语音面板
        chatAdapter.scrollToBottom();
        // The recording panel is created once and reused; onPause hides it and onDestroy dismisses
        // it.
        if (sendVoiceDialog == null) {
            sendVoiceDialog = new SendVoiceDialog(FriendChattingActivity.this, friendUid, ChatTypes.FRIEND_CHAT);
        }
        sendVoiceDialog.show();
    }

    private void onUnavailableConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Sends the timeout notice with no quote and no callback. The screen stays open.
     */
    private void onRequestTimeoutConfirmed(DialogInterface dialog, int which) {
        // 发条消息告知对方
        sendMessage(getResString(R.string.real_time_chat_be_request_from_notification_timeout_hint_message), false, null);
    }

    /**
     * 刷新在线状态。
     *
     * @param friendOrMyUid 刷新在线状态的好友uid
     * @param isOnline 是否在线
     */
    private void updateOnlineStatus(String friendOrMyUid, boolean isOnline) {
        // Null or other uids are ignored, so status events about anyone else leave the label
        // unchanged.
        if (friendOrMyUid != null && friendOrMyUid.equals(friendUid)) {
            if (isOnline) {
                liveStatusView.setText(R.string.chat_activity_livestatus_onlie_desc);
                WidgetUtils.setTextViewDrawable(getActivity(), R.drawable.sns_friend_list_form_item_status_online_ico2,
                        liveStatusView);
            } else {
                liveStatusView.setText(R.string.chat_activity_livestatus_offline_desc);
                WidgetUtils.setTextViewDrawable(getActivity(), R.drawable.sns_friend_list_form_item_status_offline_ico2,
                        liveStatusView);
            }
        }
    }

    /**
     * The back button, the unavailable-friend dialog and result code 2002 all come through here.
     * During a voice call, the user must confirm before the call is ended and the screen closes.
     */
    @Override
    public void finish() {
        // 如果当前正在语音通话中，先提示用户
        if(callSession!=null && callSession.isCalling()) {
            new AlertDialogHelper.AlertDialogBuilder(FriendChattingActivity.this).setTitle(
                    R.string.general_prompt).setMessage(getString(
                    R.string.real_time_chat_end_chatting)).setPositiveButton(R.string.general_yes,
                    (dialog, which) -> onFinishConfirmed(dialog, which)).setNegativeButton(
                    getString(R.string.general_no), null).show();
        } else {
            super.finish();
        }
    }

    private void onFinishConfirmed(DialogInterface dialog, int which) {
        // 结束正在进行的语音会话
        callSession.endCall(true);
        // Calls super.finish directly, so the busy check above is not run again.
        super.finish();
    }

    /**
     * 刷新好友在线状态显示。
     */
    private void refreshOnlineStatus() {
        // A friend missing from the cache is shown as offline rather than left with an older
        // status.
        final UserEntity friendInfo = getHelper().getFriendsListProvider().getFriend(friendUid);
        if (friendInfo != null) {
            updateOnlineStatus(friendUid, friendInfo.isOnline());
        } else {
            updateOnlineStatus(friendUid, false); // 将显示“离线”
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes each result by its request code: 1001/1002 media, 1003 gift refresh, 1004 file
        // send, 1006 short video, 1011 contact card, 1015 location, 1012 forwarding and 1017 the
        // chat info screen. Other codes are left to the superclass.
        if (requestCode == 1001 || requestCode == 1002) {
            mediaHandler.handleResult(requestCode, resultCode, data);
        }
        else if(requestCode == 1003) {
            if (giftPopup != null) {
                giftPopup.refreshView();
            }
        }
        else if(requestCode == 1004) {
            FileSendHelper.onFileChooserResult(this, requestCode, resultCode, data,
                    this.friendUid, null,
                    ChatTypes.FRIEND_CHAT);
        }
        else if(requestCode == 1006){
            super.onShortVideoRecorded(data);
        }
        else if(requestCode == 1011) {
            super.onContactPicked(this, this.chatAdapter, data);
        }
        else if (requestCode == 1015) {
            super.onLocationPicked(this, data);
        }
        // 转发目标选择结果
        else if (requestCode == 1012) {
            super.onForwardTargetPicked(this, this.chatAdapter, data);
        }
        // 返回主界面
        else if(requestCode == 1017) {
            // Only result code 2002 from the chat info screen closes this chat; other results
            // leave it open.
            if(resultCode == 2002) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // chatType is set before super.onCreate, so anything the superclass runs during creation
        // already sees the friend chat type.
        chatType = 0;

        super.onCreate(savedInstanceState);

        // 设置礼物观察者
        getHelper().getRealTimeNotifier().setRealTimeVideoObserver(connectionObserver);

        // 注册礼物观察者
        if (giftPopup != null) {
            giftPopup.registerObserver();
        }
    }

    @Override
    protected void onDestroy() {

        // 结束正在进行的语音会话
        callSession.endCall(true);

        // 关闭语音录制面板
        if(sendVoiceDialog != null) {
            sendVoiceDialog.dismiss();
        }
        // 关闭语音播放
        if (chatAdapter != null) {
            chatAdapter.stopPlayback();
        }

        // 解除消息观察者
        switchMessageObservable(friendUid);

        // 取消礼物观察者
        getHelper().getRealTimeNotifier().setRealTimeVideoObserver(null);
        // 解除礼物观察者
        if (giftPopup != null) {
            // Paired with the registration made when the gift popup was first built.
            giftPopup.unregisterObserver();
        }

        // 解注册备注修改广播
        ReceiverUtils.unregisterReceiver(this, nicknameReceiver);

        // All observer and receiver cleanup runs before the superclass tears down.
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Each registration made in onResume is cleared here, so no call or refresh callbacks
        // reach this screen while it is in the background.
        super.onPause();

        // 清除当前聊天对象
        getHelper().setCurrentChattingUid(null);
        // 取消视频通话请求观察者
        getHelper().getRealTimeNotifier().setContactObserver(null);
        // 取消语音通话请求观察者
        getHelper().getRealTimeNotifier().setVideoStateObserver(null);
        // 取消消息列表刷新观察者
        getHelper().getChatEventNotifier().setRefreshObserver(null);

        // 隐藏语音录制面板
        if(sendVoiceDialog != null) {
            // Hides rather than dismisses, so the same panel can be shown again after resume.
            sendVoiceDialog.hide();
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume. It sets this friend as the current chat, registers the call and
        // refresh observers, adds the online-status observer, resets this friend's unread count to
        // 0 and re-reads the online status from the cache.
        super.onResume();

        // The silent icon shows when the friend's messages are set not to notify, and is hidden
        // otherwise.
        silentIconView.setVisibility(AppPrefs.isMsgNotify(this, friendUid) ? View.GONE : View.VISIBLE);

        // 设置当前聊天对象
        getHelper().setCurrentChattingUid(friendUid);
        // 注册视频通话请求观察者
        getHelper().getRealTimeNotifier().setContactObserver(statusObserver);
        // 注册语音通话请求观察者
        getHelper().getRealTimeNotifier().setVideoStateObserver(voipObserver);

        // 监听好友在线状态变化
        UserEntity.addLiveStatusChangeObs(liveStatusObserver);

        // 注册消息列表刷新观察者
        getHelper().getChatEventNotifier().setRefreshObserver(chatObserver);

        // 清除未读数
        getHelper().getAlarmCache().updateUnreadCount(4, friendUid, 0, true);

        // 刷新好友在线状态显示
        refreshOnlineStatus();
    }
}
