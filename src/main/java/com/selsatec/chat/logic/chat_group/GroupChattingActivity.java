package com.selsatec.chat.logic.chat_group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import app.chat.adapter.BaseChatAdapter;
import app.chat.filesend.FileSendHelper;
import app.chat.message.MessageResendHelper;
import app.chat.message.GroupChatSender;
import app.chat.message.MessageResender;
import app.ui.helper.ActivityIntents;
import app.ui.helper.AppPrefs;
import app.ui.helper.ReceiverUtils;
import chat.FindGroupTask;
import chat2.ChatPlusPanel;
import chat2.GroupTrackerCache;
import chatui.UnreadBadge;
import app.chat.types.ChatTypes;
import mention.AtHelper;
import media.MediaHandler;
import permission.PermissionHelper;

/**
 * Group chat screen, also used for the world chat. Layout, silence toggle, @ input and plus-menu
 * behavior differ by isWorldChat().
 */
public class GroupChattingActivity extends AbstractChattingActivity {

	private static final String TAG3 = GroupChattingActivity.class.getSimpleName();

	/* Messages */
	private ArrayListObservable messages;

	/* Adapter */
	private MessageAdapter adapter;

	/* States */
	private boolean silent = true; // 群消息提示状态（默认 true）

	/* Widgets */
	private TextView titleView;
	private ImageView silentIcon;
	private EditText messageEdit;

	private Button sendVoiceButton, openFaceButton, sendButton, plusButton, backButton;
	private LinearLayout operationLayout;
	private TextView prohibitText;
	private ListView listView;
	private ViewGroup userHintLayout = null;
	private ViewGroup silenceLayout = null;
	private CheckBox silenceCheckBox = null;
	private ViewGroup groupInfoLayout = null;
	private Button groupInfoButton = null;
	private UnreadBadge unreadBalloon = null;

	private LinearLayout rootLayout = null;

	private FaceBoardView faceBoard;

	private MediaHandler mediaHelper = null; // 照片、视频发送
	private SendVoiceDialog voiceDialog = null;

	private FrameLayout bottomContentLayout = null;
	private ChatPlusPanel plusMenu = null;   //底部面板

	private AtHelper atHelper = null;

	/* Observer Updaters */
	private UiObserver messageObserver = null;
	/**
	 * Built at field init, so it exists before onResume registers it with the chat receiver. Its
	 * body only touches adapter when it fires.
	 */
	private UiObserver refreshObserver = createRefreshObserver();

	private UiObserver createMessageObserver() {
		return new UiObserver() {
			@Override
			public void onObservableUpdate(Observable observable, final Object data) {
				// This dereferences adapter before the null checks below, so the observer must not
				// fire before initListView has built the adapter.
				adapter.notifyDataSetChanged();
				if (data == null) {
					return;
				}

				ArrayListObservable.UpdateDataToObserver changed = (ArrayListObservable.UpdateDataToObserver) data;
				Message entity = (Message) changed.getExtraData();
				// Our own outgoing messages always jump to the bottom, even if the user had
				// scrolled up.
				if (entity != null && entity.isOutgoing()) {
					if (adapter == null) { return; }
					adapter.scrollToBottom();
					return;
				}

				if (adapter.isScrollAtBottom()) {
					if (adapter == null) { return; }
					adapter.scrollToBottom();
				} else {
					// Only added items count toward the unread badge. Other change types while
					// scrolled up only refresh the list.
					if (changed.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add && unreadBalloon != null) {
						unreadBalloon.addCount(1);
					}
				}
			}
		};
	}

	private UiObserver createRefreshObserver() {
		return new UiObserver() {
			@Override
			protected void onObservableUpdate(Observable observable, final Object data) {
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * This reopens the message list and detaches messageObserver from it. onDestroy calls it so
	 * the shared list stops notifying this screen.
	 */
	private void bindMessages(String targetId) {
		messages = getHelper().getGroupMessagesProvider().getObservable(this, targetId);
		if (messages != null && messageObserver != null) {
			messages.removeObserver(messageObserver);
		}
	}

	private void showProhibitHint() {
		WidgetUtils.showToast(getActivity()
				, getResString(R.string.bbs_send_message_prohibit_hint)
				, WidgetUtils.ToastType.INFO);
	}

	private void initAtInput() {
		this.atHelper = new AtHelper(this, this.targetId);
		TextWatcher atWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (atHelper != null) {
					atHelper.afterTextChanged(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (atHelper != null) {
					atHelper.beforeTextChanged(s, start, count, after);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (atHelper != null) {
					atHelper.onTextChanged(s, start, before, count);
				}
			}
		};
		messageEdit.addTextChangedListener(atWatcher);

		AtHelper.Listener atListener = new AtHelper.Listener() {

			@Override
			public void onInsert(String atText, int pos, int delta) {
				// The @ helper reports the insert position and text. delta is not used here.
				messageEdit.getEditableText().insert(pos, atText);
			}

			@Override
			public void onDelete(int start, int len) {
				// This removes len-1 characters starting at start, since the end index is
				// start+len-1.
				messageEdit.getEditableText().replace(start, start + len - 1, "");
			}
		};
		this.atHelper.setListener(atListener);
	}

	private void initListeners() {
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppInfoUtils.hideKeyboard(getActivity(), messageEdit);
				faceBoard.hideBoard();
				if (!plusMenu.isVisible()) {
					// Opening the menu is deferred 50 ms, after the keyboard and face board start
					// hiding.
					bottomContentLayout.postDelayed(this::finishHide, 50);
				} else {
					hidePlusMenu();
				}
			}
			private void finishHide() {
				plusMenu.show();
				adapter.scrollToBottom();
			}
			private void hidePlusMenu() {
				plusMenu.hide();
				adapter.scrollToBottom();
			}
		});

		messageEdit.setOnClickListener(this::onMessageEditClick);

		messageEdit.setOnFocusChangeListener(this::onMessageEditFocus);

		// The send button and plus button swap: any text shows send, and empty input shows plus.
		messageEdit.addTextChangedListener(new TextWatcher() {
			private void refreshButtons() {
				String content = messageEdit.getText().toString();
				if (content != null && content.length() > 0) {
					sendButton.setVisibility(View.VISIBLE);
					plusButton.setVisibility(View.GONE);
				} else {
					sendButton.setVisibility(View.GONE);
					plusButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshButtons();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				refreshButtons();
			}

			@Override
			public void afterTextChanged(Editable editable) {
				refreshButtons();
			}
		});

		listView.setOnTouchListener(this::onListTouch);
	}

	private void initPlusMenu() {
		this.plusMenu = new ChatPlusPanel(this, this.bottomContentLayout) {

			@Override
			protected boolean isSingleChat() {
				// The world chat counts as a single chat here, so its menu has no "@" item.
				return GroupChattingActivity.this.isWorldChat();
			}

			// Each index matches a menu slot. Request codes 1015, 1011 and 1006 must match the
			// branches in onActivityResult. Unknown indexes return without hiding the menu.
			@Override
			protected void onItemSelected(int index) {
				Intent intent;
				switch (index) {
					case 1:
						mediaHelper.pickImage();
						break;
					case 2:
						mediaHelper.takePhoto();
						break;
					case 3:
						FileSendHelper.openFilePicker(GroupChattingActivity.this);
						break;
					case 4:
						PermissionHelper.requestPermissions(GroupChattingActivity.this, this::launchShortVideoPicker, null, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
						break;
					case 6:
						Intent locationIntent = ActivityIntents.createLocationIntent(GroupChattingActivity.this.getActivity());
						ActivityCompat.startActivityForResult(GroupChattingActivity.this.getActivity(), locationIntent, 1015, null);
						break;
					case 7:
						// Mode 2 with a friend filter, and mode 4 below with a group filter. Both
						// return through 1011 to onContactPicked.
						intent = ActivityIntents.createTargetChooseIntent(GroupChattingActivity.this.getActivity()
								, 2
								, null
								, TargetSourceFilterFactory.createFriendFilter(GroupChattingActivity.this.chatType, GroupChattingActivity.this.targetId)
								, null, null
								, null, null);
						ActivityCompat.startActivityForResult(GroupChattingActivity.this.getActivity(), intent, 1011, null);
						break;
					case 8:
						intent = ActivityIntents.createTargetChooseIntent(GroupChattingActivity.this.getActivity()
								, 4
								, null
								, null
								, TargetSourceFilterFactory.createGroupFilter(GroupChattingActivity.this.chatType, GroupChattingActivity.this.targetId)
								, null, null, null);
						ActivityCompat.startActivityForResult(GroupChattingActivity.this.getActivity(), intent, 1011, null);
						break;
					case 9:
						// This turns on @ mode only when atHelper exists, which is outside the
						// world chat.
						if (atHelper != null) {
							atHelper.setAtEnabled(true);
						}
						break;
					default:
						return;
				}
				hide();
			}

			private void launchShortVideoPicker(Observable observable, Object data) {
				Intent intent = ActivityIntents.createShortVideoIntent(GroupChattingActivity.this.getActivity());
				ActivityCompat.startActivityForResult(GroupChattingActivity.this.getActivity(), intent, 1006, null);
			}
		};
	}

	private void initFaceBoard() {
		openFaceButton = findViewById(R.id.multi_chatting_list_view_openFaceBtn);

		faceBoard = (FaceBoardView) findViewById(R.id.i_faceboard);
		faceBoard.setInputEt(messageEdit);

		super.setFaceOperationListener(this, this.faceBoard, this.messageEdit);
		faceBoard.setOnToolBoxListener(new FaceBoardView.ToolBoxListener() {

			@Override
			public void onToolBoxClosed() {
				adapter.scrollToBottom();
				openFaceButton.setBackgroundResource(R.drawable.bbs_chatting_face_btn);
			}

			@Override
			public void onToolBoxOpened() {
				plusMenu.hide();
				adapter.scrollToBottom();
				openFaceButton.setBackgroundResource(R.drawable.bbs_chatting_keyboard_btn);
			}
		});

		//点击表情按钮的动作
		openFaceButton.setOnClickListener(faceBoard.tabClickListener(1));
	}

	private void initListView() {
		// This gives the adapter a non-null list before initData replaces it with the managed one.
		if (messages == null) {
			messages = new ArrayListObservable();
		}

		unreadBalloon = new UnreadBadge(this, R.id.multi_chatting_list_view_unreadBallonBtn) {

			@Override
			protected void onBadgeClick() {
				if (adapter != null) {
					adapter.scrollToBottom();
				}
			}
		};

		adapter = new MessageAdapter(this, this.listView, this.chatType, this.targetId);
		listView.setAdapter(adapter);
	}

	private void subscribeProhibit() {
		GroupTrackerCache.getInstance().getTracker(targetId).setListener(this::onProhibitChanged);
	}

	/**
	 * Must run after initListView, because it uses adapter. When a highlighted message is found it
	 * keeps that position; otherwise it scrolls to the newest message.
	 */
	private void initData() {
		messageObserver = createMessageObserver();
		messages = getHelper().getGroupMessagesProvider().getObservable(this, targetId);
		messages.addObserver(messageObserver);
		adapter.setListData(messages.getDataList());
		adapter.notifyDataSetChanged();

		boolean found = highlightOnceMessage(this.listView);
		if (!found) {
			adapter.scrollToBottom();
		}
	}

	private void onMessageEditClick(View view) {
		adapter.scrollToBottom();
		faceBoard.hideBoard();
		plusMenu.hide();
	}

	private void onMessageEditFocus(View view, boolean focused) {
		if (focused) {
			faceBoard.hideBoard();
			plusMenu.hide();
		}
	}

	/**
	 * Any touch on the list dismisses the keyboard and both bottom panels. Returning false lets
	 * the list still scroll and handle clicks.
	 */
	private boolean onListTouch(View view, MotionEvent event) {
		int action = event.getAction();
		if(action == MotionEvent.ACTION_DOWN
			|| action == MotionEvent.ACTION_UP
			|| action == MotionEvent.ACTION_MOVE) {
			AppInfoUtils.hideKeyboard(GroupChattingActivity.this, messageEdit);
			plusMenu.hide();
			faceBoard.hideBoard();
		}
		return false;
	}

	private void onVoiceGranted(Observable observable, Object data) {
		adapter.scrollToBottom();
		if (this.voiceDialog == null) {
			this.voiceDialog = new SendVoiceDialog(GroupChattingActivity.this, targetId, ChatTypes.GROUP);
		}
		this.voiceDialog.show();
	}

	private void onSendVoiceClick(View view) {
		// Sending while prohibited only shows a hint. The recorder opens after the audio
		// permission is granted.
		if (!GroupTrackerCache.getInstance().getTracker(targetId).isProhibited()) {
			PermissionHelper.requestRecordAudioPermission(GroupChattingActivity.this, this::onVoiceGranted, null);
		} else {
			showProhibitHint();
		}
	}

	private void onSendClick(View view) {
		if (!GroupTrackerCache.getInstance().getTracker(targetId).isProhibited()) {
			// ResetObserver clears the input, quote and @ state after sending.
			sendFromInput(new ResetObserver(this));
		} else {
			showProhibitHint();
		}
	}

	private void onProhibitClick(View view) {
		showProhibitHint();
	}

	private void onBackClick(View view) {
		finish();
	}

	/**
	 * Checked means notification tone on, so silent is stored as false. The "-1" key is the
	 * world-chat slot, also read in onInitViews.
	 */
	private void onSilenceChanged(CompoundButton buttonView, boolean checked) {
		final Activity activity = getActivity();
		int rid;
		if (checked) {
			//如果消息免打扰按钮打开，则客户端将开启提示声，本地存储状态
			AppPrefs.setGroupSilent(getActivity(), false, "-1");
			silenceCheckBox.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_on);
			silenceCheckBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			rid = R.string.bbs_group_chatting_msg_tone_opend;
		} else {
			//如果消息免打扰按钮关闭，则客户端将关闭提示声，本地存储状态
			AppPrefs.setGroupSilent(getActivity(), true, "-1");
			silenceCheckBox.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_off);
			silenceCheckBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			rid = R.string.bbs_group_chatting_msg_tone_closed;
		}
		WidgetUtils.showToast(activity, getResString(rid), WidgetUtils.ToastType.OK);
	}

	private void onGroupInfoClick(View view) {
		startActivityForResult(ActivityIntents.createGroupSelectIntent(this, 1, targetId, GroupCache.isGroupOwner(targetId), null), 1007);
	}

	/**
	 * data is {flag, seconds}; other shapes are ignored. Flag 0 starts a prohibition showing 30, 1
	 * lifts it with a toast, and 2 updates the remaining seconds.
	 */
	private void onProhibitChanged(Observable observable, final Object data) {
		int[] values = (int[]) data;
		if (values != null && values.length == 2) {
			int flag = values[0];
			if (flag == 0) {
				prohibitText.setVisibility(View.VISIBLE);
				prohibitText.setText(String.valueOf(30));
			} else if (flag == 1) {
				prohibitText.setVisibility(View.GONE);
				WidgetUtils.showToast(GroupChattingActivity.this
						, getResString(R.string.bbs_send_message_prohibit_cancel)
						, WidgetUtils.ToastType.OK);
			} else if (flag == 2) {
				if (prohibitText.getVisibility() != View.VISIBLE) {
					prohibitText.setVisibility(View.VISIBLE);
				}
				int seconds = values[1];
				prohibitText.setText(String.valueOf(seconds));
			}
		}
	}

	/* Activity interface */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The chat type is set before super.onCreate, which runs the prepare/init hooks that read
		// it.
		this.chatType = 2;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPrepare() {
		super.onPrepare();
		// Index 0 is the group id and index 1 the display name.
		ArrayList<String> chatParams = ActivityIntents.parseChatParams(getIntent());
		this.targetId = chatParams.get(0);
		this.targetName = chatParams.get(1);
	}

	@Override
	protected void onInitViews() {
		sendVoiceButton.setOnClickListener(this::onSendVoiceClick);
		sendButton.setOnClickListener(this::onSendClick);
		prohibitText.setOnClickListener(this::onProhibitClick);
		backButton.setOnClickListener(this::onBackClick);
		// The world chat gets the silence toggle, and other groups get the group-info button.
		// Those views were hidden or shown the same way in onInitData.
		if (this.isWorldChat()) {
			silenceCheckBox.setChecked(!AppPrefs.isGroupSilent(GroupChattingActivity.this, "-1"));
			silenceCheckBox.setOnCheckedChangeListener(this::onSilenceChanged);
		} else {
			groupInfoButton.setOnClickListener(this::onGroupInfoClick);
		}

		initListeners();
		// This needs adapter, so onInitData must have run before this hook.
		super.setMessageLongClickListener(this, this.listView, this.adapter);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		super.onInitData(savedInstanceState);
		setContentView(R.layout.chatting_list_view_group);

		titleView = (TextView) findViewById(R.id.multi_chatting_list_view_titileView);
		silentIcon = (ImageView) findViewById(R.id.multi_chatting_list_view_silentIconView);

		messageEdit = (EditText) findViewById(R.id.multi_chatting_list_view_msgEdit);
		sendVoiceButton = (Button) findViewById(R.id.multi_chatting_list_view_sendVoiceBtn);
		operationLayout = (LinearLayout) findViewById(R.id.ll_operation);
		sendButton = (Button) findViewById(R.id.multi_chatting_list_view_sendBtn);
		plusButton = (Button) findViewById(R.id.multi_chatting_list_view_plusBtn);
		backButton = (Button) findViewById(R.id.multi_chatting_list_view_backBtn);
		prohibitText = (TextView) findViewById(R.id.multi_chatting_list_view_prohibitText);
		userHintLayout = (ViewGroup) findViewById(R.id.multi_chatting_list_view_userHintForBBS);
		silenceLayout = (ViewGroup) findViewById(R.id.multi_chatting_list_view_silenceLayout);
		silenceCheckBox = (CheckBox) findViewById(R.id.multi_chatting_list_view_silenceBtn);
		groupInfoLayout = (ViewGroup) findViewById(R.id.widget_title_viewGroupInfoLayout);
		groupInfoButton = (Button) findViewById(R.id.widget_title_right_viewGroupInfoBtn);

		if (this.isWorldChat()) {
			silenceLayout.setVisibility(View.VISIBLE);
			groupInfoLayout.setVisibility(View.GONE);
			userHintLayout.setVisibility(View.VISIBLE);
			// User type "0" in the world chat hides the input area entirely.
			if ("0".equals(MyApplication.getInstance().getHelper().getLocalUserInfo().getUserType())) {
				operationLayout.setVisibility(View.GONE);
			} else {
				operationLayout.setVisibility(View.VISIBLE);
			}
		} else {
			silenceLayout.setVisibility(View.GONE);
			groupInfoLayout.setVisibility(View.VISIBLE);
			userHintLayout.setVisibility(View.GONE);
			setTitleText(this.targetName);
		}

		// The list view must be found before initListView, and rootLayout and bottomContentLayout
		// before the media helper and plus menu that use them.
		listView = (ListView) findViewById(R.id.multi_chatting_list_view_listView);
		initListView();
		rootLayout = (LinearLayout) findViewById(R.id.multi_chatting_list_view_rootLL);
		bottomContentLayout = (FrameLayout) findViewById(R.id.multi_chatting_list_view_bottomContentFL);

		mediaHelper = new MediaHandler(GroupChattingActivity.this, rootLayout, targetId, ChatTypes.GROUP);
		initPlusMenu();
		initFaceBoard();

		initData();
		subscribeProhibit();
		//世界群不需要at功能
		if (!this.isWorldChat()) {
			initAtInput();
		}
	}

	protected void sendFromInput(UiObserver resetObserver) {
		String content = messageEdit.getText().toString();
		sendMessage(content, resetObserver);
	}

	/**
	 * 封装了消息发送的调用接口。
	 * @param content 要发送的消息内容
	 */
	public void sendMessage(String content, UiObserver resetExtras) {
		if (atHelper != null) {
			Log.i(TAG3, "@@ 当前被@的对象有：" + Arrays.toString(atHelper.getAtList().toArray()));
		}
		String targetId = GroupChattingActivity.this.targetId;
		// A null atList means no mentions, as in the world chat. The quote meta is null when
		// nothing is quoted.
		List<String> atList = (atHelper == null) ? null : atHelper.getAtList();
		com.selvanor.chat.im.dto.QuoteMeta quoteMetaForJSON = (messageSender == null) ? null : messageSender.buildQuoteMeta(chatType, targetId);
		GroupChatSender.sendText(GroupChattingActivity.this, targetId, content, atList, quoteMetaForJSON, resetExtras);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes must match those passed to startActivityForResult, including
		// 1015/1011/1006 from the plus menu.
		if (requestCode == 1001
			|| requestCode == 1002
		) {
			/* 照片、视频发送 */
			this.mediaHelper.handleResult(requestCode, resultCode, data);
		} else if (requestCode == 1004) {
			/* 文件发送 */
			FileSendHelper.onFileChooserResult(GroupChattingActivity.this, requestCode, resultCode, data, targetId, null, ChatTypes.GROUP);
		} else if (requestCode == 1007) {
			// These result codes from request 1007 close this chat.
			if (resultCode == 2001 || resultCode == 2002) {
				finish();
			}
		} else if (requestCode == 1006) {
			/* 小视频发送 */
			super.onShortVideoRecorded(data);
		} else if (requestCode == 1011) {
			super.onContactPicked(this, this.adapter, data);
		} else if (requestCode == 1012) {
			super.onForwardTargetPicked(this, this.adapter, data);
		} else if (requestCode == 1015) {
			super.onLocationPicked(this, data);
		} else if (requestCode == 1013) {
			if (this.atHelper != null) {
				this.atHelper.handleResult(this, this.adapter, this.targetId, data);
				// This reopens the keyboard after a picked @ target is inserted.
				scheduleKeyboardCallback(null);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (this.voiceDialog != null) {
			this.voiceDialog.dismiss();
		}
		if (this.adapter != null) {
			this.adapter.stopPlayback();
		}
		// This detaches messageObserver so the shared message list no longer updates a destroyed
		// screen.
		bindMessages(targetId);

		GroupTrackerCache.getInstance().getTracker(targetId).setListener(null);

		/* 世界群聊没有粘性@ */
		if (!isWorldChat()) {
			if (this.atHelper != null) {
				this.atHelper.clear();
			}
		}
		ReceiverUtils.unregisterReceiver(GroupChattingActivity.this, receiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getHelper().setCurrentChattingGroupId(null);
		// The world chat keeps its receiver listener while paused, and other groups drop it.
		if (!isWorldChat()) {
			getHelper().getChatEventNotifier().setRefreshObserver(null);
		}
		if (this.voiceDialog != null) {
			voiceDialog.hide();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This refreshes the list only when the stored silent flag changed, because the adapter
		// reads it through isSilent.
		boolean readSilent = AppPrefs.isGroupSilent(this, this.targetId);
		if (this.silent != readSilent) {
			this.silent = readSilent;
			adapter.notifyDataSetChanged();
		}
		this.silentIcon.setVisibility(
			AppPrefs.isGroupSilent(GroupChattingActivity.this, this.targetId)
			? View.VISIBLE
			: View.GONE
		);
		//开启当前实时消息显示
		getHelper().setCurrentChattingGroupId(this.targetId);
		//设置实时消息刷新
		getHelper().getChatEventNotifier().setRefreshObserver(refreshObserver);

		if (this.isWorldChat()) {
			// The world channel needs no joining: the server sends its messages to every online user.
		} else {
			// Non-world groups clear their unread count. The title comes from the locally stored
			// copy when one exists.
			getHelper().getAlarmCache().updateUnreadCount(9, this.targetId, 0, true);
			GroupEntity group = getHelper().getGroupsProvider().findGroup(this.targetId);
			if(group != null) {
				setTitleText(group.getG_name());
			}
		}
	}

	@Override
	protected BaseChatAdapter getChatAdapter() {
		return this.adapter;
	}

	private void setTitleText(String titleText) {
		this.targetName = titleText;
		this.titleView.setText(titleText);
	}

	@Override
	protected boolean canRevoke(Message entity) {
		// Types 90 and 91 can never be revoked.
		if(entity == null
			|| entity.getMsgType() == 90
			|| entity.getMsgType() == 91) {
			return false;
		}

		//群主可以撤回所有发送成功的或者收到的消息
		if(GroupCache.isGroupOwner(this.targetId)) {
			// The group owner may revoke any received message, or any own message with send status
			// 1, with no time limit.
			if((entity.isOutgoing() && entity.getSendStatus() == 1)
				|| !entity.isOutgoing()) {
				return true;
			}
		}

		// Other members may revoke only their own successfully sent messages, within the revoke
		// time window.
		if(entity.isOutgoing() && entity.getSendStatus() == 1) {
			return isWithinRevokeTime(entity);
		}

		return false;
	}

	@Override
	protected EditText getInputEditText() {
		return this.messageEdit;
	}

	@Override
	protected void refreshChatView() {
		this.adapter.notifyDataSetChanged();
	}

	@Override
	protected void registerReceivers() {
		super.registerReceivers();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				/*
					收到【群聊天界面标题的修改】广播的处理时，当前聊天界面如果正在显示的就是被修改
					的某个群时，则需立即修改标题显示中的群名称（注：广播是广播给所有的聊天界面，故
					不一定当前界面正好是要修改群名的那个聊天界面）。
				 */
				String targetId = intent.getStringExtra("gid");
				String newGroupName = intent.getStringExtra("newGroupName");
				Log.i(TAG3, "【群名称被修改】收到 (gid=" + targetId + "，newGroupName=" + newGroupName + ") 已被修改的广播通知！");

				// The broadcast reaches every chat screen, so the title changes only when the gid
				// matches this group.
				if(targetId != null && targetId.equals(GroupChattingActivity.this.targetId)) {
					setTitleText(newGroupName);
					Log.i(TAG3, "【好友备注更新】当前聊天界面标题更新成功！");
				}
			}
		};
		ReceiverUtils.registerReceiver(GroupChattingActivity.this, receiver);
	}

	private BroadcastReceiver receiver = null;

	/* Accessors for ResetObserver */

	static EditText getMessageEdit(GroupChattingActivity activity) {
		return activity.messageEdit;
	}

	static AtHelper getAtHelper(GroupChattingActivity activity) {
		return activity.atHelper;
	}

	private class MessageAdapter extends BaseChatAdapter {

		// 位置是否落在当前消息列表范围内
		public boolean isValidPosition(int position) {
			// True only for 0 <= position < list size. This guards against the list shrinking
			// under the ListView.
			if (getMessageList() != null && position >= 0) {
				int size = getMessageList().getDataList().size();
				if (position <= size - 1) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected ArrayListObservable getMessageList() {
			return messages;
		}

		protected boolean isSilent() {
			return silent;
		}

		@Override
		protected boolean shouldShowSenderName() {
			return true;
		}

		@Override
		protected void onListScrolledToEnd() {
			if (unreadBalloon != null) {
				unreadBalloon.reset();
			}
		}

		@Override
		protected void resendMessage(Message message) {
			if (message.isForwardOutgoing()) {
				MessageResendHelper.resendMessage((Activity) context, message, GroupChattingActivity.this.targetId, null);
			} else {
				MessageResender.resend((Activity) context, message, GroupChattingActivity.this.targetId);
			}
		}

		@Override
		protected void updateFileItem(int type, boolean success, String fileName, String fileMd5) {
			if (success) {
				if (type == 1) {
					GroupChatSender.sendImageMessage((Activity) context, GroupChattingActivity.this.targetId, fileName, fileMd5, null);
				} else if (type == 2) {
					GroupChatSender.sendVoiceMessage((Activity) context, GroupChattingActivity.this.targetId, fileName, fileMd5, null);
				}
			}
		}

		public MessageAdapter(Activity activity, ListView listView, int chatType, String targetId) {
			super(activity, listView, chatType, targetId, false);
		}

		@Override
		public int getItemViewType(int position) {
			if (isValidPosition(position)) {
				return super.getItemViewType(position);
			}
			// Out-of-range positions get view type -1 and a null view instead of indexing past the
			// list.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (isValidPosition(position)) {
				return super.getView(position, convertView, parent);
			}
			return null;
		}
	}

}
