/*
 * Runs a one-to-one chat screen with a peer who is not yet a friend: it shows the conversation,
 * sends text, voice, media, files and location, and hands the user over to the peer's profile once
 * they have become friends. onCreate fixes chatType at 1. onPrepare reads the peer from the
 * intent. onInitData inflates the layout, builds the adapter, plus menu and face board, and
 * subscribes to the peer's message list. onInitViews then wires the listeners, so it relies on the
 * views found in onInitData. Messages flow from the provider's ArrayListObservable into
 * ChattingListAdapter, and every send path first passes through promptIfAlreadyFriend.
 */
package com.selsatec.chat.logic.chat_guest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;

import app.chat.adapter.BaseChatAdapter;
import app.chat.filesend.FileSendHelper;
import app.chat.send.ChatSender;
import app.chat.send.ForwardHelper;
import app.chat.send.MessageResendHelper;
import app.ui.helper.ActivityIntents;
import app.ui.helper.AppPrefs;

import chat2.ChatPlusPanel;
import chatui.QuoteView;
import chatui.UnreadBadge;

import app.chat.types.ChatTypes;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import friendreq.FriendRequestHelper;
import media.MediaHandler;
import permission.PermissionHelper;

public class TempChattingActivity extends AbstractChattingActivity
{
	private Button backButton = null;
	private Button seeMoreButton = null;
	private TextView nickNameView;
	private TextView titleHintView;
	private ImageView silentIconView;
	private ListView listView;
	
	/**
	 * Counts incoming messages that arrive while the list is scrolled up; the adapter clears it
	 * when the list reaches its end.
	 */
	private UnreadBadge unreadBalloonButton = null;

	private LinearLayout rootLayout = null;
	private MediaHandler mediaSender = null;
	private SendVoiceDialog sendVoiceDialog = null; // 录音
	private FrameLayout bottomContentLayout = null;
	private Button openFaceButton;
	private Button plusButton;
	private Button sendButton;
	private FaceBoardView faceBoardView;
	private EditText messageEdit;
	private Button sendVoiceButton;

	private ChatPlusPanel plusMenu = null;
	/**
	 * Starts as an empty placeholder so the adapter has a list; refreshChatView2 then replaces it
	 * with the provider's observable for the peer. The adapter reads this field on each call, so
	 * it always sees the current instance.
	 */
	private ArrayListObservable messageList = null;
	private ChattingListAdapter chatAdapter;
	/**
	 * Added to messageList in refreshChatView2 and removed in onDestroy through
	 * detachMessageObserver.
	 */
	private UiObserver messageObserver = null;
	private String peerAccount = null;
	private String peerNickName = null;
	private int sourceType = 0;

	/**
	 * Built at field initialisation, before chatAdapter exists; it touches the adapter only when
	 * notified, which happens after onResume registers it.
	 */
	private UiObserver renewActivityChatListener = createRefreshObserver();

	/**
	 * Keeps the list in step with the message list and decides where to scroll. Outgoing messages
	 * always jump to the end. Incoming ones follow the end only if the user is already there;
	 * otherwise each added row adds one to the badge. For example, three incoming adds while the
	 * user reads older history leave the badge at 3.
	 */
	private UiObserver createMessageObserver()
	{
		return new UiObserver()
		{
			@Override
			public void onObservableUpdate(Observable o, Object event)
			{
				// Redraws before inspecting the event, so even a null event (a plain refresh)
				// updates the rows.
				chatAdapter.notifyDataSetChanged();
				if (event == null)
				{
					return;
				}

				// Any non-null event is assumed to be an UpdateDataToObserver; any other type
				// would throw ClassCastException here.
				ArrayListObservable.UpdateDataToObserver updateEvent = (ArrayListObservable.UpdateDataToObserver) event;
				Message message = (Message) updateEvent.getExtraData();
				if (message != null && message.isOutgoing())
				{
					// 发出去的消息，直接跳到末尾
					if (chatAdapter != null)
					{
						chatAdapter.scrollToBottom();
					}
				}
				else
				{
					// For incoming or non-message updates, the view keeps following the end only
					// if it is already at the bottom.
					if (chatAdapter.isScrollAtBottom())
					{
						if (chatAdapter != null)
						{
							chatAdapter.scrollToBottom();
						}
					}
					// 代表有新消息而且没滚到底部,增加未读计数
					else
					{
						// Only additions raise the badge; updates to existing rows, such as a
						// status change, do not.
						if (updateEvent.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add)
						{
							if (unreadBalloonButton != null)
							{
								unreadBalloonButton.addUnread(1);
							}
						}
					}
				}
			}
		};

	}

	// 创建并返回刷新listView的Observer（onResume时注册，onPause时注销）
	private UiObserver createRefreshObserver()
	{
		return new UiObserver()
		{
			@Override
			public void onObservableUpdate(Observable o, Object event)
			{
				chatAdapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	protected void refreshChatView()
	{
		chatAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the peer's observable again and stores it in messageList before removing the
	 * observer. The removal reaches the observer added in refreshChatView2 only if the provider
	 * returns that same observable for this peer.
	 */
	private void detachMessageObserver(String peerTarget)
	{
		messageList = getHelper().getMessagesProvider().getObservable(this, peerTarget);
		if (messageList != null && messageObserver != null)
		{
			messageList.removeObserver(messageObserver);
		}
	}

	/**
	 * 跳转到好友属性界面
	 */
	private void openProfile()
	{
		Intent intent = ActivityIntents.createFriendInfoIntent(TempChattingActivity.this, peerAccount);
		this.startActivity(intent);
	}

	/**
	 * Wires the input row and the list. The listeners read plusMenu and faceBoardView only when an
	 * event fires, by which point onInitData has created them.
	 */
	private void bindInputListeners()
	{
		// 加号按钮
		plusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Closes the keyboard and the face board first, so that only one bottom panel is
				// open at a time.
				AppInfoUtils.hideKeyboard(getActivity(), messageEdit);
				faceBoardView.hideBoard();
				if (!plusMenu.isVisible())
				{
					// Showing the menu 50 ms later, through the bottom layout's message queue,
					// gives the keyboard hide a moment to take effect before the panel opens and
					// the list scrolls.
					bottomContentLayout.postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							refreshAfterDismiss();
						}

					}, 50);
				}
				else
				{
					// A second press while the menu is open closes it, so the button works as a
					// toggle.
					plusMenu.hide();
				}

			}

			private void refreshAfterDismiss()
			{
				plusMenu.show();
				chatAdapter.scrollToBottom();
			}
		});

		messageEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onMsgEditClick(v);
			}
		});

		messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				onMsgEditFocusChange(v, hasFocus);
			}
		});

		// All three callbacks run the same check, so the final state depends only on the text left
		// after the edit.
		messageEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateSendButtons();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				updateSendButtons();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				updateSendButtons();
			}

			// 有输入内容时显示发送按钮，否则显示加号按钮
			private void updateSendButtons()
			{
				// Example: typing "a" swaps the plus button for send; deleting back to an empty
				// string swaps them back.
				String chatTxt = messageEdit.getText().toString();
				if (chatTxt != null && chatTxt.length() > 0)
				{
					sendButton.setVisibility(View.VISIBLE);
					plusButton.setVisibility(View.GONE);
				}
				else
				{
					sendButton.setVisibility(View.GONE);
					plusButton.setVisibility(View.VISIBLE);
				}
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				// onListTouch always returns false, so the ListView still scrolls and handles taps
				// after the panels close.
				return onListTouch(arg0, arg1);
			}
		});
	}

	/**
	 * 初始化messageEdit下面的加号按钮，点开之后出来的功能菜单
	 */
	private void initPlusMenu()
	{
		// Builds the plus panel inside bottomContentLayout and reports a single chat. Each
		// selection maps a menu index to a picker or a send flow.
		plusMenu = new ChatPlusPanel(TempChattingActivity.this, bottomContentLayout)
		{
			@Override
			protected boolean isSingleChat()
			{
				return true;
			}

			@Override
			protected void onItemSelected(int menuIndex)
			{
				// If the peer is already a friend, the dialog is shown instead, nothing is
				// launched and the menu stays open.
				if (promptIfAlreadyFriend())
				{
					return;
				}

				// Indexes 1 to 3 hand off to the media handler or the file picker. Index 4 waits
				// for camera permission, 6 opens location with request 1015, and 7 and 8 open the
				// target chooser with request 1011. Index 7 uses mode 2 with a friend filter built
				// from this chat type and target; index 8 uses mode 4 with no filter.
				switch (menuIndex)
				{

				case 1:
					// 相册
					mediaSender.pickImage();
					break;
				case 2:
					// 拍照
					mediaSender.takePhoto();
					break;
				case 3:
					// 文件
					FileSendHelper.openFilePicker(getActivity());
					break;
				case 4:
					// 摄像
					PermissionHelper.requestCameraPermission(getActivity(), new Observer()
					{
						@Override
						public void update(Observable o, Object arg)
						{
							// Runs only when the permission helper notifies this observer; the
							// recording comes back as request 1006 in onActivityResult.
							launchVideoRecorder(o, arg);
						}

					}, null);
					break;
				case 6:
					Intent intent = ActivityIntents.createLocationIntent(TempChattingActivity.this);
					ActivityCompat.startActivityForResult(getActivity(), intent, 1015, null);
					break;
				case 7:
					Intent cIntent = ActivityIntents.createTargetChooseIntent(getActivity(), 2, null,
							TargetSourceFilterFactory.createFriendFilter(TempChattingActivity.this.chatType,
									TempChattingActivity.this.targetId), null, null, null, null);
					ActivityCompat.startActivityForResult(getActivity(), cIntent, 1011, null);
					break;
				case 8:
					Intent nIntent = ActivityIntents.createTargetChooseIntent(getActivity(), 4, null, null, null,
							null, null, null);
					ActivityCompat.startActivityForResult(getActivity(), nIntent, 1011, null);
					break;
				default:
					// An index with no case, such as 5, returns before hide(), so the menu stays
					// open.
					return;
				}

				// 处理完成后隐藏菜单
				hide();
			}

			private void launchVideoRecorder(Observable o, Object arg)
			{
				Intent cameraIntent = ActivityIntents.createShortVideoIntent(getActivity());
				ActivityCompat.startActivityForResult(getActivity(), cameraIntent, 1006, null);
			}

		};
	}

	/**
	 * Ties the face board to the message edit. Opening the toolbox hides the plus menu, so
	 * initPlusMenu must run first, as it does in onInitData. Opening swaps the face button to the
	 * keyboard icon, and closing swaps it back.
	 */
	private void initFaceBoard()
	{
		openFaceButton = (Button) findViewById(R.id.temp_chatting_list_view_openFaceBtn);
		faceBoardView = (FaceBoardView) this.findViewById(R.id.i_faceboard);
		faceBoardView.setInputEt(messageEdit);
		super.setFaceOperationListener(this, faceBoardView, messageEdit);
		faceBoardView.setOnToolBoxListener(new FaceBoardView.ToolBoxListener()
		{
			@Override
			public void onToolBoxOpened()
			{
				plusMenu.hide();
				chatAdapter.scrollToBottom();
				openFaceButton.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}

			@Override
			public void onToolBoxClosed()
			{
				chatAdapter.scrollToBottom();
				openFaceButton.setBackgroundResource(R.drawable.chat_face_btn);
			}
		});
		openFaceButton.setOnClickListener(faceBoardView.tabClickListener(1));

	}

	/**
	 * Must run after listView is found. The adapter takes chatType and targetId, which onCreate
	 * and onPrepare set.
	 */
	private void initChatAdapter()
	{
		if (messageList == null)
		{
			messageList = new ArrayListObservable();
		}
		unreadBalloonButton = new UnreadBadge(this, R.id.temp_chatting_list_view_unreadBallonBtn)
		{
			@Override
			protected void onBadgeClick()
			{
				if (chatAdapter != null)
				{
					chatAdapter.scrollToBottom();
				}
			}
		};
		chatAdapter = new ChattingListAdapter(this, listView, chatType, targetId);
		listView.setAdapter(chatAdapter);

	}

	// 显示聊天列表
	private void refreshChatView2()
	{
		// Subscribes to the peer's message list and gives its data to the adapter. If
		// highlightOnceMessage reports that a message was highlighted, the list keeps that
		// position; otherwise it opens at the newest message.
		nickNameView.setText(peerNickName);
		messageObserver = createMessageObserver();
		messageList = getHelper().getMessagesProvider().getObservable(this, peerAccount);
		messageList.addObserver(messageObserver);
		chatAdapter.setListData(messageList.getDataList());
		chatAdapter.notifyDataSetChanged();

		if (!highlightOnceMessage(listView))
		{
			chatAdapter.scrollToBottom();
		}
	}

	/**
	 * 判断该聊天对象是否已经是好友
	 */
	private boolean isAlreadyFriend()
	{
		// Queries the friends list provider on each call, so a friendship made during the chat is
		// noticed on the next send attempt.
		boolean isFriend = false;
		isFriend = getHelper().getFriendsListProvider().containsFriend(peerAccount);
		return isFriend;
	}

	/**
	 * 如果是好友，则提示
	 */
	private boolean promptIfAlreadyFriend()
	{
		// Returns true after showing a dialog with the nickname formatted into it; callers then
		// abandon their action. Confirming opens the peer's profile and closes this screen.
		if (isAlreadyFriend())
		{
			AppInfoUtils.hideKeyboard(getActivity(), messageEdit);
			WidgetUtils.showConfirmDialog(this,
					MessageFormat.format(getResString(R.string.temp_chat_has_already_be_friend_confirm), peerNickName),
					getResString(R.string.temp_chat_has_already_be_friend_confirm_title), new Observer()
					{
						@Override
						public void update(Observable o, Object arg)
						{
							onFriendConfirmed(arg);
						}
					}, null);

			return true;
		}

		return false;
	}

	// 已经是好友时的提示框回调
	private void onFriendConfirmed(Object arg)
	{
		// The profile is started before finish(), so the user lands on it rather than on the
		// previous screen.
		openProfile();
		finish();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// event handlers
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void onMsgEditClick(View v)
	{
		// 将界面滚动到最后位置
		chatAdapter.scrollToBottom();
		// 隐藏表情和其他
		faceBoardView.hideBoard();
		plusMenu.hide();
	}

	private void onMsgEditFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
		{
			faceBoardView.hideBoard();
			plusMenu.hide();
		}
	}

	/**
	 * Down, up and move events close the keyboard and both panels; any other action is ignored.
	 */
	private boolean onListTouch(View view, MotionEvent event)
	{
		// 处理listView被触摸的事件
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			// 隐藏键盘操作
			AppInfoUtils.hideKeyboard(this, messageEdit);
			plusMenu.hide();
			faceBoardView.hideBoard();
			break;
		}

		return false;
	}

	private void openChatDetail(View v)
	{
		// Passes the title text rather than peerNickName; the two match once refreshChatView2 has
		// set the title.
		startActivity(ActivityIntents.createChatInfoIntent(getActivity(), peerAccount, nickNameView.getText().toString()));
	}

	/**
	 * 显示发送语音的对话框
	 */
	private void showSendVoiceDialog(Observable o, Object arg)
	{
		// The dialog is created once and reused. onPause hides it and onDestroy dismisses it.
		chatAdapter.scrollToBottom();
		if (sendVoiceDialog == null)
		{
			sendVoiceDialog = new SendVoiceDialog(getActivity(), peerAccount, ChatTypes.GUEST);
		}
		sendVoiceDialog.show();
	}

	/**
	 * Checks friendship first, then asks for the record-audio permission; the dialog opens only
	 * from the permission callback.
	 */
	private void onSendVoiceClick(View v)
	{
		// 已经是好友时提示，不再发送
		if (promptIfAlreadyFriend())
		{
			return;
		}

		// 判断语音发送权限
		PermissionHelper.requestRecordAudioPermission(getActivity(), new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				showSendVoiceDialog(o, arg);
			}

		}, null);
	}

	private void onTextSent(Observable o, Object arg)
	{
		// Clearing the text also fires the TextWatcher, which brings the plus button back.
		messageEdit.setText("");
		QuoteView quote = messageSender;
		if (quote != null)
		{
			quote.clearQuote();
		}
	}

	/**
	 * Sends the edit's text with any quoted message, then clears both through onTextSent once
	 * ChatSender reports back to the observer.
	 */
	private void onSendClick(View v)
	{
		// 已经是好友时提示，不再发送
		if (promptIfAlreadyFriend())
		{
			return;
		}
		// 如果有引用消息则要传递， 并清除引用消息
		sendCurrentText(new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				onTextSent(o, arg);
			}
		});
	}

	// 发送文本消息
	public void sendTextMessage(String content, Observer textSendResultObserver)
	{
		// Quote metadata is built from chatType and targetId only when a quote view exists;
		// otherwise null is sent.
		QuoteView quote = messageSender;
		ChatSender.sendTextMessage(this, peerAccount, peerNickName, content,
				(quote != null) ? quote.buildQuoteMeta(chatType, targetId) : null, textSendResultObserver);
	}

	protected void sendCurrentText(Observer textSendResultObserver)
	{
		// There is no empty check here; the send button is visible only while the text is
		// non-empty.
		sendTextMessage(messageEdit.getText().toString(), textSendResultObserver);
	}

	private void onBackClick(View v)
	{
		finish();
	}

	private void onAddFriendClick(View v)
	{
		// The request carries no source; the local user's friend limit (default 1) is checked instead.
		FriendRequestHelper.addFriend(getActivity(), peerAccount, peerNickName,
				util.StringUtils.getIntValue(getLocalUserInfo() == null ? "1" : getLocalUserInfo().getMaxFriend(), 1));
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// private class
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private class ChattingListAdapter extends BaseChatAdapter
	{

		public ChattingListAdapter(Activity activity, ListView listView, int chatType, String targetId)
		{
			super(activity, listView, chatType, targetId, false);
		}

		/**
		 * Returns the field's value at call time, so the adapter follows whichever observable
		 * messageList currently holds.
		 */
		@Override
		protected ArrayListObservable getMessageList()
		{
			return messageList;
		}

		@Override
		protected void onListScrolledToEnd()
		{
			// Reaching the end of the list means every new message has been seen, so the badge is
			// reset.
			if (unreadBalloonButton != null)
			{
				unreadBalloonButton.clearUnread();
			}
		}

		@Override
		protected void resendMessage(Message msg)
		{
			// A failed forward is sent again through ForwardHelper to this peer; any other failed
			// message goes through MessageResendHelper.
			if (msg.isForwardOutgoing())
			{
				// 失败的转发，要另外处理
				ForwardHelper.forwardMessage((Activity) context, msg, peerAccount, peerNickName, null);
			}
			else
			{
				MessageResendHelper.resendMessage((Activity) context, msg, peerAccount, peerNickName);
			}
		}

		@Override
		protected void updateFileItem(int type, boolean isAdd, String filePath, String fileId)
		{
			// Only additions act: type 1 sends a picture and type 2 sends a voice message.
			// Removals and other types do nothing.
			if (isAdd)
			{
				if (type == 1)
				{
					ChatSender.sendPictureMessage((Activity) context, peerAccount, peerNickName, filePath, fileId, null);
				}
				else if (type == 2)
				{
					ChatSender.sendVoice((Activity) context, peerAccount, peerNickName, filePath, fileId, null);
				}
			}
		}
	}

	@Override
	protected BaseChatAdapter getChatAdapter()
	{
		return chatAdapter;
	}

	@Override
	protected EditText getInputEditText()
	{
		return messageEdit;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// life cycle
	////////////////////////////////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	@Override
	protected void onPrepare()
	{
		// The intent list holds the account at index 0, the nickname at 1 and an Integer source
		// type at 2; a null at index 2 would fail when unboxed. targetId and targetName take the
		// peer's values so the base class and the adapter address this peer.
		super.onPrepare();

		ArrayList<Object> info = ActivityIntents.parseTempChatIntent(this.getIntent());
		peerAccount = (String) info.get(0);
		peerNickName = (String) info.get(1);
		sourceType = (Integer) info.get(2);
		targetId = peerAccount;
		targetName = peerNickName;
	}

	@Override
	protected void onInitViews()
	{
		// One listener is shared by the nickname, the title hint and the see-more button; each
		// opens the chat detail screen.
		View.OnClickListener detailsListener = new View.OnClickListener()

		{

			@Override
			public void onClick(View v)
			{
				openChatDetail(v);

			}
		};

		nickNameView.setOnClickListener(detailsListener);
		titleHintView.setOnClickListener(detailsListener);
		seeMoreButton.setOnClickListener(detailsListener);
		// sendVoiceButton
		sendVoiceButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onSendVoiceClick(view);
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSendClick(v);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackClick(v);
			}
		});

		View.OnClickListener addFreindListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onAddFriendClick(v);
			}
		};

		Button temp_chatting_list_view_hint_addFriendBtn = (Button) findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn);
		temp_chatting_list_view_hint_addFriendBtn.setOnClickListener(addFreindListener);
		bindInputListeners();
		// Needs chatAdapter, which onInitData creates, so it must not run before onInitData.
		super.setMessageLongClickListener(this, listView, chatAdapter);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		super.onInitData(savedInstanceState);

		// The layout must be set before any findViewById below; every lookup depends on it.
		this.setContentView(R.layout.chatting_list_view_guest);
		messageEdit = (EditText) this.findViewById(R.id.temp_chatting_list_view_msgEdit);
		sendVoiceButton = (Button) findViewById(R.id.temp_chatting_list_view_sendVoiceBtn);
		sendButton = (Button) findViewById(R.id.temp_chatting_list_view_sendBtn);
		plusButton = (Button) findViewById(R.id.temp_chatting_list_view_plusBtn);
		nickNameView = (TextView) findViewById(R.id.temp_chatting_list_view_nickNameView);
		backButton = (Button)findViewById(R.id.temp_chatting_list_view_backBtn);
		seeMoreButton = (Button)findViewById(R.id.temp_chatting_list_view_seeMoreBtn);
		titleHintView = (TextView)findViewById(R.id.temp_chatting_list_view_titleHintView);
		silentIconView = (ImageView)findViewById(R.id.temp_chatting_list_view_silentIconView);
		listView = (ListView)findViewById(R.id.temp_chatting_list_view_listView);
		// Runs after listView is found, because the adapter attaches to it.
		initChatAdapter();
		rootLayout = (LinearLayout) findViewById(R.id.chatting_list_view_rootLL);
		bottomContentLayout = (FrameLayout) findViewById(R.id.temp_chatting_list_view_bottomContentFL);
		// The media handler is bound to peerAccount, which onPrepare must already have set.
		mediaSender = new MediaHandler(this, rootLayout, peerAccount, ChatTypes.GUEST);

		// 初始化Messageedit下面的加号按钮，点开之后出来的功能菜单
		initPlusMenu();
		initFaceBoard();
		// Runs last, because it needs the adapter, nickNameView and the highlight target in
		// listView.
		refreshChatView2();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches results by request code: 1006 comes from the video recorder, 1011 from menu
		// items 7 and 8, and 1015 from menu item 6. Any other code is handled only by super.
		if (requestCode == 1001 || requestCode == 1002)
		{
			// 拍照/相册
			mediaSender.handleResult(requestCode, resultCode, data);
		}
		else if (requestCode == 1004)
		{
			// 文件发送
			FileSendHelper.onFileChooserResult(this, requestCode, resultCode, data, peerAccount,
					peerNickName, ChatTypes.GUEST);
		}
		else if (requestCode == 1006)
		{
			super.onShortVideoRecorded(data);
		}
		else if (requestCode == 1011)
		{
			super.onContactPicked(this, chatAdapter, data);
		}
		else if (requestCode == 1012)
		{
			super.onForwardTargetPicked(this, chatAdapter, data);
		}
		else if (requestCode == 1015)
		{
			super.onLocationPicked(this, data);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so it is already 1 when the base setup runs and when anything
		// that setup triggers reads it.
		chatType = 1;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{

		// Closes the voice dialog and stops audio playback, then unsubscribes from the message
		// list before the base teardown.
		if (sendVoiceDialog != null)
		{
			sendVoiceDialog.dismiss();
		}

		if (chatAdapter != null)
		{
			chatAdapter.stopPlayback();
		}

		detachMessageObserver(peerAccount);
		super.onDestroy();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Undoes onResume, so this peer is no longer marked as the current chat and refresh events
		// stop reaching this screen while it is paused.
		getHelper().setCurrentChattingUid(null);
		getHelper().getChatEventNotifier().setRefreshObserver(null);

		// 隐藏录音框
		if (sendVoiceDialog != null)
		{
			sendVoiceDialog.hide();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The silent icon is shown only when message notifications for this peer are turned off.
		silentIconView.setVisibility(AppPrefs.isMsgNotify(this, peerAccount) ? View.GONE : View.VISIBLE);
		// 标记正在聊天的访客
		getHelper().setCurrentChattingUid(peerAccount);
		// 注册刷新聊天界面的Observer
		getHelper().getChatEventNotifier().setRefreshObserver(renewActivityChatListener);
		// 清除该访客相关的通知
		getHelper().getAlarmCache().updateUnreadCount(8, peerAccount, 0, true);

	}

}
