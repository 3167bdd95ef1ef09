/*
 * Provides the shared behaviour of a chat screen: a long-press menu on each message, message
 * revoke and delete, forwarding, contact cards, quoting, emoji input, location and short-video
 * sending, and one-off highlighting of a message. Subclasses supply the input box, the list
 * adapter and the view refresh through abstract methods, and they call the setup and
 * result-handling methods here. chatType picks the path in almost every method: 2 uses the group
 * message cache and group senders, while 0 and 1 share the one-to-one cache but use different
 * senders. A wake lock is taken in onResume and released in onPause, and both broadcast receivers
 * are registered in onInitData and unregistered in onDestroy.
 */
package com.selsatec.chat.logic.chat_root;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import app.chat.adapter.BaseChatAdapter;

import chatui.GroupOperationLogger;
import chatui.RevokeProgressDialog;
import chatui.QuoteView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.cache.MessageCache;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseConfirmDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.selvanor.framework.dto.DataFromServer;

import util.StringUtils;

import emoji.FaceSpanUtils;

import app.ui.helper.ActivityIntents;
import app.ui.helper.AppUtils;
import app.ui.helper.ReceiverUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.chat.message.GroupChatSender;
import app.chat.message.MessageResendHelper;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import app.chat.notify.ChatMsgSender;
import app.chat.notify.ChatMessageSender;

import popmenu.MenuItemBuilder;

import app.chat.send.ChatSender;
import app.chat.send.ForwardHelper;

import app.shortvideo.ShortVideoSender;

import app.util.AppInfoUtils;

/**
 * 聊天主类的基类，抽离公共代码逻辑。
 **/
public abstract class AbstractChattingActivity extends DataLoadableActivity {
	private static final String TAG = "AbstractChattingActivity";

	/** PowerService：电源管理器服务 */
	private PowerManager powerManager = null;
	/** 聊天界面显示期间保持屏幕常亮的电源锁 */
	private PowerManager.WakeLock wakeLock = null; 
	
	/**
	 * Menu item type codes. onMessageLongClick stores them on each MenuItemBuilder, and
	 * onPopMenuItemClick switches on them, so the two methods must keep using the same constants.
	 */
	protected final int MENU_COPY = 0x1;
	protected final int MENU_REVOKE = 0x2;
	protected final int MENU_DELETE = 0x3;
	protected final int MENU_FORWARD = 0x4;
	protected final int MENU_QUOTE = 0x5;
	/**
	 * Raw screen coordinates of the most recent ACTION_DOWN, written by dispatchTouchEvent. They
	 * place the long-press float menu under the finger.
	 */
	protected Point touchPoint = new Point();

	/** 聊天类型 */
	protected int chatType = -1;
	/** 对于点对点聊天，它的值就是聊天对方的ID，对于群聊，其值为groupId */
	public String targetId = null;
	/** 聊天对象的名称 */
	protected String targetName = null;
	/** 消息撤回指令发出后等待确认的任务 */
	protected RevokeProgressDialog pendingTask = null;
	/** 需要在消息列表中定位并高亮显示的消息指纹 */
    protected String highlightFingerPrint = null;
	/** 消息引用 */
	public QuoteView messageSender = null;
	/**
	 * 位置消息的地图预览图保存完成后，通知刷新消息列表，以便UI正确显示出地图预览图片。
	 */
	private BroadcastReceiver locationPreviewReceiver = null;
	/**
	 * 消息撤回指令已通过QoS确认送达的广播接收器。
	 */
	protected BroadcastReceiver revokeReceiver = null;

	/**
	 * The anonymous broadcast receivers use this static accessor to log with the same tag as the
	 * activity.
	 */
	static String getTag() {
		return TAG;
	}

	public boolean isWorldChat() {
		return GroupEntity.isWorldChat(this.targetId);
	}
	
	/**
	 * Gates the revoke menu entry. The message must allow revoking, must carry a protocol
	 * fingerprint, and must be within the two-minute window of isWithinRevokeTime.
	 */
	protected boolean canRevoke(Message message) {
		return message != null
			&& message.isRevokeEnabled()
			&& message.getFingerPrintOfProtocal() != null && isWithinRevokeTime(message);
	}

	/**
	 * Adapts the dialog's positive-button callback to deleteMessage. The dialog and the button
	 * index take no part in the deletion.
	 */
	private void onDeleteConfirmed(int chatType, String currentMessageFingerPrint, String targetid,
			DialogInterface paramDialogInterface, int paramInt) {
		deleteMessage(chatType, currentMessageFingerPrint, targetid);
	}


	/**
	 * 让输入框获得焦点，延时弹出软键盘，完成后回调指定的观察者。
	 *
	 * @see #getInputEditText()
	 */
	protected void scheduleKeyboardCallback(Observer callback) {
		// Focus is requested right away, but the keyboard is shown 200 ms later through the decor
		// view. If there is no input box, nothing is posted and the callback is never called.
		EditText editText = getInputEditText();
		if (editText != null) {
			editText.requestFocus();
			// 弹出输入键盘
			getWindow().getDecorView().postDelayed(() -> onKeyboardShown(editText, callback), 200);
		}
	}

	protected abstract EditText getInputEditText();

	/**
	 * Runs on the UI thread after the delay. The callback is invoked with null for both arguments,
	 * so a callback must not depend on them.
	 */
	private void onKeyboardShown(EditText editText, Observer callback) {
		AppInfoUtils.showKeyboard(this, editText);
		if (callback != null) {
			callback.update(null, null);
		}
	}
	
	/**
	 * 将聊天列表滚动到底部。
	 * 
	 * @param o
	 * @param data
	 */
	private void refreshChatList(Observable o, Object data) {
		// The parameters exist only so that this method can serve as an Observer body, as
		// sendQuoteMessage uses it. When no adapter exists yet, it does nothing.
		BaseChatAdapter adapter = getChatAdapter();
		if(adapter != null) {
			adapter.scrollToBottom();
		}
	}

	protected abstract BaseChatAdapter getChatAdapter();

	protected abstract void refreshChatView();

	private void onPopMenuItemClick(final ArrayList<MenuItemBuilder> menuItems, final Activity activity, final Message currentMessage,
			View itemView, int position) {
		// position is the index the float menu reports. It is used to look up the MenuItemBuilder
		// that was built in onMessageLongClick, and that item's type picks the action.
		MenuItemBuilder mib = menuItems.get(position);
		if(mib != null) {
			Intent intent;
			switch(mib.getType()) {
				case MENU_COPY:
					// 复制一份文字到剪切板
					AppInfoUtils.copyText(activity, currentMessage.getText());
					WidgetUtils.showToast(activity, getResString(R.string.abstract_chat_message_copy_sucess), WidgetUtils.ToastType.OK);
					break;
				case MENU_REVOKE:
					revokeMessage(chatType, currentMessage, targetId, targetName);
					break;
				case MENU_DELETE:
					// 显示系统询问对话框
					confirmDeleteMessage(chatType, currentMessage.getFingerPrintOfProtocal(), targetId);
					break;
				case MENU_FORWARD:
					// 打开消息转发选择界面
					intent = ActivityIntents.createTargetChooseIntent(getActivity(), 7, TargetSourceFilterFactory.createLatestChattingFilter(chatType, targetId), TargetSourceFilterFactory.createFriendFilter(chatType, targetId), TargetSourceFilterFactory.createGroupFilter(chatType, targetId), null, currentMessage, null);
					// Opens the target chooser and passes request code 1012. The current message
					// is handed to the chooser intent along with filters built from the current
					// chat.
					ActivityCompat.startActivityForResult(getActivity(), intent, 1012, null);
					break;
				case MENU_QUOTE:
					sendQuoteMessage(currentMessage);
					break;
	
				default:
					break;
			}	
		}
	}

	/**
	 * Builds the menu entries for the message that was long-pressed, in a fixed order: copy,
	 * revoke, delete, forward, quote. Each entry appears only when its condition holds, and the
	 * menu opens at touchPoint.
	 */
	private boolean onMessageLongClick(BaseChatAdapter adapter, Activity activity, AdapterView<?> parent, View view, int position, long id) {
		if (adapter.isValidPosition(position)) {
			Message currentMessage = (Message) adapter.getItems().get(position);
			if (currentMessage != null) {
				final ArrayList<MenuItemBuilder> menuList = new ArrayList<>();

				// 如果是文本消息，则允许复制
				if (currentMessage.getMsgType() == 0) {
					// Copy is offered only for msgType 0, the type this comment block treats as
					// text.
					menuList.add(new MenuItemBuilder()
							.setTitle(getResString(R.string.abstract_chat_message_popmenu_copy))
							.setType(MENU_COPY)
							.setIcon(R.drawable.chatting_popmenu_copy_ico));
				}

				// 是否支持当前消息撤回？
				if (canRevoke(currentMessage)) {
					menuList.add(new MenuItemBuilder()
							.setTitle(getResString(R.string.abstract_chat_message_popmenu_revoke))
							.setType(MENU_REVOKE)
							.setIcon(R.drawable.chatting_popmenu_revoke_ico));
				}

				// 是否可以删除？
				if (!currentMessage.isControl()) {
					menuList.add(new MenuItemBuilder()
							.setTitle(getResString(R.string.abstract_chat_message_popmenu_delete))
							.setType(MENU_DELETE)
							.setIcon(R.drawable.chatting_popmenu_delete_ico));
				}

				// 是否可以转发？
				if (currentMessage.isForwardEnabled()) {
					menuList.add(new MenuItemBuilder()
							.setTitle(getResString(R.string.abstract_chat_message_popmenu_forward))
							.setType(MENU_FORWARD)
							.setIcon(R.drawable.chatting_popmenu_forward_ico));
				}

				// 是否可以引用？
				if (currentMessage.isQuoteEnabled()) {
					menuList.add(new MenuItemBuilder()
							.setTitle(getResString(R.string.abstract_chat_message_popmenu_quote))
							.setType(MENU_QUOTE)
							.setIcon(R.drawable.chatting_popmenu_quote_ico));
				}

				// 在触摸位置弹出浮动菜单
				com.noober.floatmenu.FloatMenu menu = new com.noober.floatmenu.FloatMenu(activity, 118);
				// The click lambda captures menuList and currentMessage, so each menu acts on the
				// message it was opened for.
				menu.items(menuList);
				menu.setOnItemClickListener((itemView, tag) -> onPopMenuItemClick(menuList, activity, currentMessage, itemView, tag));

				menu.show(touchPoint);
			}
		}

		// Returns true even for an invalid position, so every long press on the list is consumed.
		return true;
	}

	/**
	 * @param currentMessage
	 * @return 消息发出时间在允许撤回的时限内时返回true
	 */
	public static boolean isWithinRevokeTime(Message currentMessage) {
		// Compares against device time. Example: a message dated 90,000 ms ago gives true, and one
		// dated 130,000 ms ago gives false. A date of 0 or below always gives false.
		long currentTimeMillis = System.currentTimeMillis();
		return currentMessage.getDate() > 0
				// 时间差不能超过2分钟
				&& ((currentTimeMillis - currentMessage.getDate()) < 120000L);
	}

	/**
	 * 【联系人分享】把名片发送给好友或群前的确认画面，仅供本类内部调用。
	 * 
	 * @param activity
	 * @param adapter
	 * @param chatType
	 * @param forName 好友名或群名
	 * @param forUid 好友uid或群id
	 * @param forImgFileName 好友头像文件名
	 * @param cm 要分享的名片
	 */
	private static void sendContactCard(Activity activity, BaseChatAdapter adapter, int chatType, final String forName, final String forUid, String forImgFileName, final ContactMeta cm) {
		// 内容预览的内容（仅显示用）
		final String previewContent = "["+ activity.getResources().getString(cm.getType()==0?R.string.general_card_user_desc:R.string.general_card_group_desc)+"]"+" "+cm.getNickName();
		
		// An anonymous confirm dialog. Its overrides load the target avatar, hide the keyboard,
		// and send the card through the sender that matches chatType.
		new TargetChooseConfirmDialog(activity, activity.getResources().getString(R.string.abstract_chat_message_send_to), forName, forUid, previewContent) {
			
			@Override
			protected void loadTargetImage(ImageView ivAvatar) {
				// chatType 2 loads the group avatar. Any other type loads a user avatar, and the
				// custom-avatar flag is true only when the image file name is a valid string.
				if(chatType == 2) {
					GroupAvatarLoader.loadGroupAvatar(Glide.with(activity), forUid, ivAvatar, 0, true, -1);
				}
				else {
					boolean customAvatarFlag = StringUtils.isValid(forImgFileName, true);
					GroupAvatarLoader.loadUserAvatar(activity, forUid, forImgFileName, ivAvatar, 25, R.drawable.default_avatar_yuan_50_3x, customAvatarFlag, false);
				}
			}

			@Override
			protected void onCancelInput(EditText editText) {
				AppInfoUtils.hideKeyboard(activity, editText);
			}

			@Override
			protected void onSendText(String text) {
				// Builds the observer with the dialog's createObserver, which is not overridden
				// here, and sends the card with the sender for chatType 0, 1 or 2. Any other
				// chatType sends nothing.
				Observer observer = createObserver(activity, chatType, forUid, forName, text);

				if(chatType == 0) {
					ChatMsgSender.sendContact(activity, forUid, cm, observer);
				}
				else if(chatType == 1) {
					ChatSender.sendContact(activity, forUid, forName, cm, observer);
				}
				else if(chatType == 2) {
					GroupChatSender.sendContact(activity, forUid, cm, observer);
				}
			}

			@Override
			protected void onSendFinished(EditText editText) {
				AppInfoUtils.hideKeyboard(activity, editText);
				// Scrolls the list of the screen that started the send, which need not be the chat
				// the card went to.
				adapter.scrollToBottom();
			}
		};
	}

	/**
	 * 【消息转发】转发给好友或群前的确认画面，仅供本类内部调用。
	 * 
	 * @param activity
	 * @param adapter
	 * @param chatType
	 * @param forName
	 * @param forUid
	 * @param forImgFileName 好友头像文件名
	 * @param beForwardMsg 准备转发的消息对象
	 */
	private static void forwardMessage(final Activity activity, BaseChatAdapter adapter, final int chatType, final String forName, final String forUid, String forImgFileName, final Message beForwardMsg) {
		// 内容预览的内容（仅显示用）
		final String previewContent = MessageExt.parseMessageContentPreview(activity,beForwardMsg.getText(),beForwardMsg.getMsgType());

		// Unlike sendContactCard, this dialog overrides createObserver. The cancel handler leaves
		// the keyboard alone, and completion shows a toast rather than scrolling a list.
		new TargetChooseConfirmDialog(activity, activity.getResources().getString(R.string.abstract_chat_message_forward_to), forName, forUid, previewContent) {
			@Override
			protected Observer createObserver(final Activity activity, final int chatType, final String targetId, final String targetName, final String text) {
				// When the send result is a Message, the observer marks it as a forwarded outgoing
				// message before passing control on.
				return (observable, data) -> {
					if(data != null && data instanceof Message) {
						Message message = (Message)data;
						// 标记为转发发出的消息
						message.setSendStatusSecondary(3);
						message.setForwardOutgoing(true);
					}

					// Calls the dialog superclass's sendToTarget with the text the user typed, so
					// that text is still sent after the forwarded message.
					super.sendToTarget(activity, chatType, targetId, targetName, text);
				};
			}

			@Override
			protected void onCancelInput(EditText editText) {
				//不需要隐藏键盘
			}

			@Override
			protected void loadTargetImage(ImageView ivAvatar) {
				if(chatType == 2) {
					GroupAvatarLoader.loadGroupAvatar(Glide.with(activity), forUid, ivAvatar, 0, true, -1);
				}
				else {
					boolean customAvatarFlag = StringUtils.isValid(forImgFileName, true);
					GroupAvatarLoader.loadUserAvatar(activity, forUid, forImgFileName, ivAvatar, 25, R.drawable.default_avatar_yuan_50_3x, customAvatarFlag, false);
				}
			}

			@Override
			protected void onSendFinished(EditText editText) {
				AppUtils.showToastMessage(activity, true, activity.getResources().getString(R.string.abstract_chat_message_forward_complete), 0);
			}

			@Override
			protected void onSendText(String text) {
				// The forwarded message goes out through a different helper for each chatType 0, 1
				// or 2. Other values send nothing.
				Observer observer = createObserver(activity, chatType, forUid, forName, text);

				if(chatType == 0) {
					ChatMessageSender.sendMessageWithObserver(activity, beForwardMsg, forUid, observer);
				}
				else if(chatType == 1) {
					ForwardHelper.forwardMessage(activity, beForwardMsg, forUid, forName, observer);
				}
				else if(chatType == 2) {
					MessageResendHelper.resendMessage(activity, beForwardMsg, forUid, observer);
				}
			}
		};
	}

	/**
	 * 高亮显示指定的消息，并将列表滚动到该消息所在的位置。
	 *
	 * @param listView
	 * @param messageEntry
	 * @return 如果成功高亮显示，则返回true，否则返回false
	 */
	protected boolean highlightFoundMessage(ListView listView, MessageCache.IndexedMessage messageEntry) {
		// A null entry, or an entry without a message, returns false and changes nothing. A null
		// ListView skips the scroll but still sets the highlight flag and refreshes.
		if(messageEntry != null && messageEntry.getMessage() != null) {
			// 滚动到本列表正确处
			if(listView != null)
				listView.setSelection(messageEntry.getIndex());

			// 设置该消息为“单次高亮显示”状态
			messageEntry.getMessage().setHighlightOnce(true);

			// 此行代码要保持在setHighlightOnce执行之后，刷新后待高亮的消息才会呈现高亮状态
			refreshChatView();

			return true;
		}
		return false;
	}

	/**
	 * 高亮显示由界面参数指定的消息。
	 */
	protected boolean highlightOnceMessage(ListView listView) {
		// Uses the fingerprint read from the launching intent in onPrepare. When that fingerprint
		// is null, the result is false.
		return highlightMessageByFingerprint(listView, highlightFingerPrint);
	}

	/**
	 * 在当前聊天的消息缓存中查找指定指纹的消息并高亮显示。
	 *
	 * @param listView
	 * @param fpForMessage
	 * @return 如果成功高亮显示，则返回true，否则返回false
	 */
	protected boolean highlightMessageByFingerprint(ListView listView, String fpForMessage) {
		// Any exception from the cache lookup is logged and turns into false, so a failed
		// highlight never breaks the screen.
		try {
			if(listView != null && fpForMessage != null) {
				if(targetId != null) {
					if (chatType == 0 || chatType == 1) {
						// chatType 0 and 1 both search the one-to-one message cache, keyed by
						// targetId. chatType 2 searches the group cache.
						MessageCache.IndexedMessage messageEntry = getHelper().getMessagesProvider().findMessageEntry(targetId, fpForMessage);
						return highlightFoundMessage(listView, messageEntry);
					} else if (chatType == 2) {
						MessageCache.IndexedMessage messageEntry = getHelper().getGroupMessagesProvider().findMessageEntry(targetId, fpForMessage);
						return highlightFoundMessage(listView, messageEntry);
					} else {
						Log.w(TAG, "无效的chatType=" + chatType + "，doHighlightOnceMessage无法继续！");
					}
				}
				else {
					Log.w(TAG,"doHighlightOnceMessage()时无法继续，无效的参数：chatType="+chatType+"，fpForMessage="+fpForMessage+"，"
							+ "forId="+targetId);
				}
			}
		}
		catch(Exception e) {
			Log.w(TAG, e);
		}

		return false;
	}

	/*=============================================================================*
	 *                            消息撤回/删除的相关方法                              *
	 *=============================================================================*/
	/**
	 * 弹出确认对话框，确认后删除指定的消息。
	 *
	 * @param chatType
	 * @param currentMessageFingerPrint
	 * @param targetId
	 */
	protected void confirmDeleteMessage(int chatType, String currentMessageFingerPrint, String targetId) {
		// Deletion runs only on the positive button. The negative button has no listener, so it
		// just closes the dialog.
		new AlertDialogHelper.AlertDialogBuilder(this).setTitle(R.string.general_are_u_sure)
				.setMessage(R.string.chat_message_delete_prompt)
				.setPositiveButton(R.string.general_yes, (dialog, which) -> onDeleteConfirmed(chatType, currentMessageFingerPrint, targetId, dialog, which))
				.setNegativeButton(R.string.general_no, null).show();
	}

	/**
	 * 撤回指定的消息（仅供本类内部调用）。
	 *
	 * @param chatType
	 * @param beRevokeMsg 准备撤回的消息
	 * @param targetId
	 * @param targetName
	 */
	protected void revokeMessage(int chatType, Message beRevokeMsg, String targetId, String targetName) {
		// The revoke window can be bypassed. In a group whose owner GroupCache reports for
		// targetId, revoking is allowed at any age, while other chats must pass
		// isWithinRevokeTime. If the message is null or too old, an alert is shown at the end;
		// otherwise the method returns without one.
		boolean isGroupChat = false;
		String title;
		String content;
		
		if(beRevokeMsg == null) {
			Log.w(TAG, "【消息撤回】doMessageRevoking中，message == null！");
			title = getResString(R.string.general_error);
			content = getResString(R.string.abstract_chat_message_canot_revoke);
		}
		else {
			// 群聊中满足GroupCache.isGroupOwner条件时不受撤回时限的限制
			if((chatType == 2 && GroupCache.isGroupOwner(targetId)) || isWithinRevokeTime(beRevokeMsg))
			{
				if(chatType == 2) {
					isGroupChat = true;
				}
				// The group path identifies the revoked message by its parent fingerprint, and the
				// other paths use its protocol fingerprint. startRevokeTask and the revoke
				// metadata both receive this one value.
				String fpForRevokeCMD = (chatType == 2?beRevokeMsg.getFingerPrintOfParent():beRevokeMsg.getFingerPrintOfProtocal());
				// The waiting dialog starts before the metadata is built. If buildRevokedMeta
				// returns null, the method returns with that dialog still open.
				startRevokeTask(fpForRevokeCMD);
				// A sender id and display name go into the metadata only for an incoming group
				// message. Outgoing messages and one-to-one chats pass null for both.
				RevokedMeta bm = GroupOperationLogger.buildRevokedMeta(
						fpForRevokeCMD,
						(isGroupChat && !beRevokeMsg.isOutgoing()?beRevokeMsg.getSenderId():null),
						(isGroupChat && !beRevokeMsg.isOutgoing()?beRevokeMsg.getSenderDisplayName():null));
				if(bm == null) {
					return;
				}

				// The revoke command gets a fingerprint of its own, separate from the fingerprint
				// of the message it revokes.
				String fpForCMD = Protocal.genFingerPrint();
				GroupOperationLogger.MessageBeRevoked beRevoke = GroupOperationLogger.MessageBeRevoked.create(chatType, targetId, beRevokeMsg);
				// The command is recorded in the tracker cache under fpForCMD before it is sent.
				// With no MessageBeRevoked, nothing is sent and an alert is shown.
				if(beRevoke != null) {
					// 记录撤回指令，并发出
					MyApplication.getInstance().getHelper().getTrackerCache().revokeStart(fpForCMD, beRevoke);
					if(chatType == 0) {
						ChatMsgSender.sendRevoke(this, fpForCMD, targetId, bm, null);
					}
					else if(chatType == 1) {
						ChatSender.sendRevokedMessage(this, fpForCMD, targetId, targetName, bm, null);
					}
					else if(chatType == 2) {
						GroupChatSender.sendRevoke(this, fpForCMD, targetId, bm, null);
					}
					else {
						Log.w(TAG, "【消息撤回】发送撤回指令，无效的chatType=" + chatType);
					}
				}
				else {
					Log.w(TAG, "【消息撤回】撤回指令发出前MessageBeRevoke.create后，messageBeRevoke==null!");
					WidgetUtils.showAlert(this, getResString(R.string.general_error), "无法撤回，请重启应用后再试！");
				}
				return;
			}

			// 超过时间，不允许再撤回
			title = getResString(R.string.general_prompt);
			// The value 2 is filled into the timeout message and matches the 120000 ms limit in
			// isWithinRevokeTime.
			content = MessageFormat.format(getResString(R.string.chat_message_has_timeout_for_revoke), Integer.valueOf(2));
		}
		
		// 显示提示消息对话框
		WidgetUtils.showAlert(this, title, content);
	}
	
	/*=============================================================================*
     *                             BE REVOKED的相关方法                             * 
     *=============================================================================*/
	/**
	 * 消息撤回指令发出后等待确认的任务，任务结束时关闭本界面。
	 */
	protected void startRevokeTask(String fpForMessage) {
		// At most one revoke dialog exists at a time. Any earlier one is hidden with its first
		// argument true and then dropped before the new one is created.
		if(pendingTask != null) {
			pendingTask.hideProgress(true, (String)null);
			pendingTask = null;
		}
		
		// When this dialog finishes, the whole chat activity is closed, unless it is already
		// finishing.
		pendingTask = new RevokeProgressDialog(this) {
			@Override
			protected void onFinished() {
				super.onFinished();
				if(!isFinishing())
					finish();
			}
		};
		pendingTask.showProgress(fpForMessage);
	}

	protected void cancelPendingTask(boolean forFinish, String fpForMessage) {
		// Called by revokeReceiver once the revoke is confirmed. It hides the dialog with its
		// first argument false and clears the field, and it does nothing when no task is pending.
		if(pendingTask != null) {
			pendingTask.hideProgress(false, fpForMessage);
			pendingTask = null;
		}
	}
	/*=============================================================================*
     *                             BE REVOKED的相关方法 END                       * 
     *=============================================================================*/
	
	

	protected void setMessageLongClickListener(Activity activity, final ListView listView, BaseChatAdapter adapter) {
		// Routes every long click on the list to onMessageLongClick with the given adapter and
		// activity.
		listView.setOnItemLongClickListener((parent, view, position, id) ->
				onMessageLongClick(
						adapter, activity, parent, view, position, id));
	}

	/**
	 * Each receiver is stored in a field, so onDestroy can unregister it with the matching helper:
	 * registerReceiver pairs with unregisterReceiver, and registerBroadcastReceiver pairs with
	 * unregisterBroadcastReceiver.
	 */
	protected void registerReceivers() {

		// 位置消息的地图预览图保存完成后刷新UI
		ReceiverUtils.registerReceiver(this, locationPreviewReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The file name is read only for logging. Any notification refreshes the whole
				// chat view.
				String suceeTemplateFileName = intent.getStringExtra("fname");
				Log.i(AbstractChattingActivity.getTag(), "【聊天界面-收到位置消息地图预览图"+suceeTemplateFileName+"保存完成的通知！】");
				AbstractChattingActivity.this.refreshChatView();
			}
		});
		
		/**
		 * 【消息撤回】撤回指令已通过QoS确认送达的广播。
		 * 参数fp_for_revoke_cmd是撤回指令的指纹，fp_for_message是被撤回的消息指纹。
		 */
		ReceiverUtils.registerBroadcastReceiver(this, revokeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Closes the pending revoke dialog and refreshes the list, so the revoked message
				// is redrawn.
				String fpForRevokeCMD = intent.getStringExtra("fp_for_revoke_cmd");
				String fpForMessage = intent.getStringExtra("fp_for_message");
				Log.i(AbstractChattingActivity.getTag(), "【消息撤回】收到 fpForMessage="+fpForMessage+"、fpForRevokeCMD="+fpForRevokeCMD+" 已通过QoS确认送达的广播通知！");
				AbstractChattingActivity.this.cancelPendingTask(false, fpForMessage);
				AbstractChattingActivity.this.refreshChatView();
			}
		});
	}

	/**
	 * 设置表情面板的操作监听：选中表情时插入到输入框，点击删除时模拟系统删除键。
	 *
	 * @param activity
	 * @param faceBoardView
	 * @param editText
	 */
	protected void setFaceOperationListener(Activity activity, FaceBoardView faceBoardView, EditText editText) {
		faceBoardView.setOnOperationListener(new FaceBoardView.FaceOperationListener() {

			@Override
			public void onFaceSelected(FaceEntity emoticon) {
				System.out.println("-----表情事件---好友聊天点击了iEmoji=" + emoticon.getDesc());

				// 创建SpannableString实例，并设置图片
				SpannableString ss = new SpannableString(emoticon.getDesc());
				// The emoji image is drawn at 1.2 times the input text size. Example: a text size
				// of 40 px gives 48 by 48.
				int imgSize = (int) (editText.getTextSize() * 1.2);
				Drawable drawable = FaceSpanUtils.createDrawable(activity, emoticon.getDesc(), imgSize, imgSize);

				// 设置图片给指定大小
				ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				// The image span covers the whole description text, so the text is stored in the
				// box and the image is drawn in its place.
				ss.setSpan(span, 0, emoticon.getDesc().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// 获取当前光标位置,在指定位置插入文字
				int index = editText.getSelectionEnd();
				Editable editable = editText.getText();
				// If the cursor is inside the text, the emoji is inserted there; otherwise it is
				// appended. The cursor then moves past it. Example: cursor 3 with a description of
				// length 4 leaves the cursor at 7.
				if(index < editable.length()) {
					editable.insert(index, ss);
				}
				else {
					editable.append(ss);
				}
				// 将带有图片的文字赋值给编辑框显示
				editText.setText(editable);
				// 设置光标显示的位置
				editText.setSelection(index + ss.length());
			}

			@Override
			public void onDeleteClick() {
				// Deletion is simulated by sending a down and then an up DEL key event to the
				// input box, so its normal delete handling also removes a whole emoji span.
				System.out.println("-----表情事件---点击了模拟系统删除键");

				// 发出按下删除按钮的事件
				editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				// 发出松开删除按钮的事件
				editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent iMessage) {
		// The position is recorded before the event is dispatched, so it is ready for any long
		// press that results. An exception during dispatch is logged and reported as not handled.
		if (iMessage.getAction() == MotionEvent.ACTION_DOWN) {
			touchPoint.x = (int)iMessage.getRawX();
			touchPoint.y = (int)iMessage.getRawY();
		}
		try {
			return super.dispatchTouchEvent(iMessage);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The wake lock is created here but not acquired; onResume acquires it and onPause
		// releases it.
		super.onCreate(savedInstanceState);
		
		// 得到电源管理器对象
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// 创建电源锁
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"ChatClient:My Lock");
		
		// The quote view is created once per activity. sendQuoteMessage depends on it being
		// non-null.
		messageSender = new QuoteView(this);
	}

	/**
	 * Reads the fingerprint of the message to highlight from the launching intent. It stays null
	 * when the extra is missing.
	 */
	@Override
	protected void onPrepare() {
		// 需要定位并高亮显示的消息的fingerprint
		highlightFingerPrint = super.getIntent().getStringExtra("__highlight_msg_fp__");
	}

	@Override
	protected void onInitData(Bundle data) {
		// Turns off load-on-create and registers the receivers that onDestroy later unregisters.
		setLoadOnCreate(false);

		registerReceivers();
	}

	@Override
	protected DataFromServer requestData(String... params) {
		// Returns no data, and onDataLoaded below is empty.
		return null;
	}

	@Override
	protected void onDataLoaded(Object result) {
	}

	/**
	 * The one-off highlight flag is cleared on the cached message first, so it is not still set
	 * when the chat is opened again.
	 */
	@Override
	protected void onDestroy() {
		// 取消消息的单次高亮状态
		clearHighlightOnceMessage();

		// 反注册广播接收器
		ReceiverUtils.unregisterReceiver(this, locationPreviewReceiver);
		ReceiverUtils.unregisterBroadcastReceiver(this, revokeReceiver);
		super.onDestroy();
	}

	/**
	 * 删除指定的消息（仅供本类内部调用）。
	 *
	 * @param chatType
	 * @param currentMessageFingerPrint
	 * @param forid
	 */
	protected void deleteMessage(int chatType, String currentMessageFingerPrint, String forid) {
		// Picks the one-to-one cache for chatType 0 and 1 and the group cache for 2. Any other
		// value logs and returns without deleting.
		MessageCache mc = null;
		if(chatType == 0 || chatType == 1) {
			mc = MyApplication.getInstance().getHelper().getMessagesProvider();
		}
		else if(chatType == 2) {
			mc = MyApplication.getInstance().getHelper().getGroupMessagesProvider();
		}
		else {
			Log.w(TAG, "无效的chatType=" + chatType + "，doMessageDelete无法继续！");
			return;
		}

		// Only a non-null result that reports the message as deleted leads to the follow-up
		// updates below.
		MessageCache.RemoveResult result = mc.removeMessage(this, forid, currentMessageFingerPrint, true);
		if(result != null && result.isDeleted())
		{
			// 对应的最近聊天记录类型
			int recentType = (chatType == 0 ? 4 : (chatType == 1 ? 8 : (chatType == 2 ? 9 : -1)));

			Log.i(TAG,"》》》》》》》》》》》》result.isLast()=" + result.isLast());
			// The recent-chat entry type comes from chatType: 0 gives 4, 1 gives 8, 2 gives 9.
			// When the last message is removed, the entry shows a preview of the previous message,
			// or empty text and time 0 if none remains.
			if(result.isLast()) {
				// 如果删除的是最后一条消息，则聊天列表上的最后聊天记录应更新为上一条消息
				Message newLast = result.getPrevious();

				MyApplication.getInstance().getHelper().getAlarmCache().updateAlarmContent(recentType, forid,
						newLast != null ? MessageExt.parseMessageContentPreview(this, newLast.getText(), newLast.getMsgType()) : "",
						newLast == null ? 0L : newLast.getDate(), true);
			}
			else {
				Message removed = result.getRemoved();
				Message next = result.getNext();

				// When the removed message showed the time header and a next message exists, the
				// header moves to that next message, so the time label stays in the list.
				if(removed.isShowTopTime() && next != null) {
					next.setShowTopTime(true);
				}
			}
		}
	}

	/**
	 * 引用指定的消息，并弹出输入键盘。
	 *
	 * @param message
	 */
	protected void sendQuoteMessage(Message message) {
		// Sets the quote for the current chat, then shows the keyboard and scrolls the list to the
		// bottom after the keyboard delay.
		QuoteView quoteView = this.messageSender;
		if(quoteView != null) {
			quoteView.setQuote(chatType, targetId, message);
			scheduleKeyboardCallback((observable, data) -> refreshChatList(observable, data));
		}
	}

	/**
	 * 取消消息的单次高亮显示状态。
	 */
	protected void clearHighlightOnceMessage() {
		try {
			// Runs only when both a highlight fingerprint and a target exist. Otherwise it logs a
			// warning, which happens whenever the screen was opened without a highlight request.
			// Exceptions are logged and ignored.
			if(highlightFingerPrint != null && targetId != null) {
				Message currentMessage = null;

				if (chatType == 0 || chatType == 1) {
					currentMessage = getHelper().getMessagesProvider().findMessage(targetId, highlightFingerPrint);
				} else if (chatType == 2) {
					currentMessage = getHelper().getGroupMessagesProvider().findMessage(targetId, highlightFingerPrint);
				} else {
					Log.w(TAG, "无效的chatType=" + chatType + "，undoHighlightOnceMessage无法继续！");
					return;
				}

				if (currentMessage != null) {
					// 将本条消息的“单次高亮显示”状态重置
					currentMessage.setHighlightOnce(false);
				}
			}
			else {
				Log.w(TAG,"undoHighlightOnceMessage()时无法继续，无效的参数：chatType="+chatType+"，fpForMessage="+highlightFingerPrint+"，forId="+targetId);
			}
		}
		catch(Exception e) {
			Log.w(TAG, e);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Releases the lock acquired in onResume, so the screen is kept on only while the chat is
		// in the foreground.
		wakeLock.release();
	}

	@Override
	protected void onResume() {
		// Paired with the release in onPause.
		super.onResume();

		// 界面显示期间保持屏幕亮着
		wakeLock.acquire();
	}




	/** The avatar file name kept with the stranger's (type 8) recent-chat entry, or null. */
	private String getStrangerAvatarFileName(String uid) {
		alarm.AlarmItem item = getHelper().getAlarmCache().getAlarm(8, uid);
		return item == null ? null : item.getAvatarFileName();
	}

	/**
	 * Sends a contact card to the current chat. whoTitle and whoUid start as the current target,
	 * and for chatType 0 they are replaced by the friend's data.
	 */
	protected void onContactPicked(Activity activity, BaseChatAdapter adapter, android.content.Intent data) {
		if(data != null) {
			String whoTitle = this.targetName;
			String whoUid = this.targetId;
			String imgFileName;

			// In a one-to-one friend chat, the friend must be in the friends list; otherwise the
			// method returns without any message. chatType 1 reads the avatar from the stranger
			// entry, and groups use no file name.
			if(this.chatType == 0) {
				UserEntity user = getHelper().getFriendsListProvider().getFriend(whoUid);
				if(user != null) {
					whoTitle = user.getNickNameWithRemark();
					whoUid = user.getUser_uid();
					imgFileName = user.getUserAvatarFileName();
				}
				else
					return;
			}
			else {
				imgFileName = (this.chatType == 1 ? getStrangerAvatarFileName(whoUid) : null);
			}

			// The card type is 1 when the picked target is a group (target chat type 2) and 0
			// otherwise. sendContactCard reads that type to choose the user or group description
			// in its preview.
			TargetEntity contactEntity = (TargetEntity) data.getSerializableExtra("selected_user");
			if(contactEntity != null) {
				// 构造“选中的目标”对象的名片
				ContactMeta contactMeta = new ContactMeta((contactEntity.getTargetChatType() != 2 ? 0 : 1)
						, contactEntity.getTargetId()
						, contactEntity.getTargetName()
						, contactEntity.getTargetOtherInfo());
				sendContactCard(activity, adapter, chatType, whoTitle, whoUid, imgFileName, contactMeta);
			}
			else {
				WidgetUtils.showAlert(getActivity(), getResString(R.string.general_prompt), getResString(R.string.general_invalid_data));
			}
		}
	}

	/**
	 * 选择【消息转发】的目标（群或好友）的回调处理。
	 *
	 * @param activity
	 * @param adapter
	 * @param data
	 */
	protected void onForwardTargetPicked(Activity activity, BaseChatAdapter adapter, android.content.Intent data) {
		// Both the picked target and the message to forward must be present in the result. If
		// either is missing, a warning is logged and an invalid-data alert is shown.
		if(data != null) {
			TargetEntity targetEntity = (TargetEntity) data.getSerializableExtra("selected_user");
			Message beForwardMsg = (Message)data.getSerializableExtra("extra_obj");

			if(targetEntity != null && beForwardMsg != null) {
				String whoTitle = targetEntity.getTargetName();
				String whoUid = targetEntity.getTargetId();
				String imgFileName;

				// The avatar source follows the target's chat type rather than the current chat's
				// type: a friend lookup for 0, the stranger entry for 1, and none for groups.
				if(targetEntity.getTargetChatType() == 0) {
					UserEntity user = getHelper().getFriendsListProvider().getFriend(whoUid);
					if(user != null) {
						whoTitle = user.getNickNameWithRemark();
						imgFileName = user.getUserAvatarFileName();
					}
					else
						return;
				}
				else {
					imgFileName = (targetEntity.getTargetChatType() == 1 ? getStrangerAvatarFileName(whoUid) : null);
				}

				// 弹出确认要转发给对象的dialog
				forwardMessage(activity, adapter, targetEntity.getTargetChatType(), whoTitle, whoUid, imgFileName, beForwardMsg);
			} else {
				Log.w(TAG, "无效的数据！（ue="+targetEntity+"、beForwardMsg="+beForwardMsg+"）");
				WidgetUtils.showAlert(getActivity(), getResString(R.string.general_prompt), getResString(R.string.general_invalid_data));
			}
		}
	}


	protected void onLocationPicked(Activity activity, Intent data) {
		// In a friend chat, the location is sent only while targetId is still a friend. Otherwise
		// it is dropped with no prompt.
		if(data != null) {
			// 好友聊天时必须是好友关系才能发送
			if(chatType == 0 && !getHelper().getFriendsListProvider().containsFriend(targetId)) {
				return;
			}

			LocationMeta filedata = (LocationMeta)data.getSerializableExtra("selected_location");
			if(filedata != null) {
				Log.d(TAG, "【好友聊天】马上发出位置消息指令：-> " + filedata.getLocationTitle() + " ," + filedata.getLocationContent()
						+ " ,经度：" + filedata.getLongitude() + "，纬度：" + filedata.getLatitude() + ", 图片："+filedata.getPrewviewImgFileName());

				// The sender is chosen by chatType. Values other than 0, 1 or 2 send nothing and
				// show no alert.
				if(chatType == 0) {
					ChatMsgSender.sendLocation(activity, targetId, filedata, null);
				}
				else if(chatType == 1) {
					ChatSender.sendLocation(activity, targetId, targetName, filedata, null);
				}
				else if(chatType == 2) {
					GroupChatSender.sendLocation(activity, targetId, filedata, null);
				}
			}
			else {
				WidgetUtils.showAlert(this, getResString(R.string.general_prompt), getResString(R.string.get_location_is_null));
			}
		}
	}

	/**
	 * 录制短视频完成后的回调方法。
	 * 注意：参数data有文件的时长属性duration和实际保存路径path属性。
	 * @param data
	 */
	protected void onShortVideoRecorded(android.content.Intent data) {
		// Duration defaults to 0 ms and the max-time flag to false when those extras are absent.
		// chatType is passed to ShortVideoSender as a string, and sending waits on its confirm
		// step.
		if(data != null) {
			String filePathToSend = data.getStringExtra("path");
			long duration = data.getLongExtra("duration", 0);
			boolean isRecordeMaxRecordedTime = data.getBooleanExtra("reachedMaxRecordTime", false);
			Log.i(TAG, "【短视频录制完成回调】录制完成(时长：" + duration + "ms)，存放路径为：" + filePathToSend);

			// 发送短视频消息
			new ShortVideoSender(this, String.valueOf(chatType), targetId, targetName, filePathToSend, duration, isRecordeMaxRecordedTime)
					.showSendConfirm();

		} else {
			Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
		}
	}
}
