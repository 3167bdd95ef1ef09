/*
 * Posts the app's system notifications, one method per event kind. Each call passes
 * Notifications.send a fixed id, a tap intent built by ActivityIntents, an icon, and ticker, title
 * and text strings. Most texts come from string resources filled in by MessageFormat.
 * cancelAllNotifications clears them by those same ids.
 */
package app.ui.helper;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.util.Notifications;
import util.StringUtils;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;

public abstract class NotificationHelper
{
	/**
	 * Cancels by id, so this list must match the ids passed to Notifications.send below. Id 8
	 * is not cancelled here.
	 */
	public static void cancelAllNotifications(Context context)
	{
		// getSystemService can return null, in which case nothing is cancelled.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null)
		{
			notificationManager.cancel(1);
			notificationManager.cancel(2);
			notificationManager.cancel(3);
			notificationManager.cancel(4);
			notificationManager.cancel(5);
			notificationManager.cancel(6);
			notificationManager.cancel(7);
			notificationManager.cancel(9);
			notificationManager.cancel(10);
			notificationManager.cancel(11);
			notificationManager.cancel(12);
		}
	}

	/**
	 * MessageFormat treats single quotes as escapes, so an apostrophe in any of these string
	 * resources must be doubled to appear in the output.
	 */
	public static void showRealtimeChatRequest(Context context, String user_uid, String nickname)
	{
		// Uses the chat intent variant with an extra true flag and the current time in
		// milliseconds, unlike the video request below, which uses the plain chat intent.
		Notifications.send(
				9,
				context,
				ActivityIntents.createChatIntent(context, user_uid, true, System.currentTimeMillis()),
				R.drawable.main_alarms_chat_opr_realtime_voice_icon,
				MessageFormat.format(context.getResources().getString(R.string.notification_real_time_chat_request_ticker_text), nickname),
				context.getResources().getString(R.string.notification_real_time_chat_request_info_title),
				MessageFormat.format(context.getResources().getString(R.string.notification_real_time_chat_request_info_text), nickname),
				true,
				true,
				true
		);

	}

	public static void showVideoChatRequest(Context context, String user_uid, String nickname)
	{

		Notifications.send(
				5,
				context,
				ActivityIntents.createChatIntent(context, user_uid),
				R.drawable.main_alarms_chat_opr_realtime_video_icon,
				MessageFormat.format(context.getResources().getString(R.string.notification_video_and_voice_chat_request_ticker_text), nickname),
				context.getResources().getString(R.string.notification_video_and_voice_chat_request_info_title),
				MessageFormat.format(context.getResources().getString(R.string.notification_video_and_voice_chat_request_info_text), nickname),
				true,
				true,
				true
		);

	}

	public static void showTextChatMessage(Context context, String fromUid, String nickname, String content)
	{
		// The ticker fills two placeholders, nickname then content, while the body shows content
		// unformatted; its last two flags are false, where the other kinds pass true.
		Notifications.send(
				7,
				context,
				ActivityIntents.createChatIntent(context, fromUid),
				R.drawable.main_alarms_chat_message_icon,
				MessageFormat.format(context.getResources().getString(R.string.notification_text_chatting_message_ticker_text), nickname, content),
				MessageFormat.format(context.getResources().getString(R.string.notification_text_chatting_message_info_title), nickname),
				content,
				true,
				false,
				false
		);
	}



	public static void showAddFriendRequest(Context context, UserEntity from)
	{
		// from must not be null, because its nickname is read for both ticker and text.
		Notifications.send(
				1,
				context,
				ActivityIntents.buildUserDetailIntent(context, from),
				R.drawable.main_alarms_sns_addfriendrequest_message_icon,
				MessageFormat.format(context.getResources().getString(R.string.notification_sns_add_friend_reauest_ticker_text), from.getNickname()),
				context.getResources().getString(R.string.notification_sns_add_friend_reauest_info_title),
				MessageFormat.format(context.getResources().getString(R.string.notification_sns_add_friend_reauest_info_text), from.getNickname()),
				true,
				true,
				false
		);


	}

	public static void showAddFriendRejected(Context context, UserEntity rejector)
	{
		Notifications.send(
				4,
				context,
				ActivityIntents.createUserInfoIntent(context, rejector),
				R.drawable.main_alarms_sns_addfriendreject2r_message_icon,
				MessageFormat.format(context.getResources().getString(R.string.notification_sns_add_friend_reject_ticker_text), rejector.getNickname()),
				context.getResources().getString(R.string.notification_sns_add_friend_reject_info_title),
				MessageFormat.format(context.getResources().getString(R.string.notification_sns_add_friend_reject_info_text), rejector.getNickname()),
				true,
				true,
				false
		);

	}

	public static void showAddFriendSuccess(Context context, String nickname, String user_Uid)
	{
		// The tap opens a chat by uid, unlike the request and rejection kinds, whose intents are
		// built from the user entity.
		Notifications.send(
				3,
				context,
				ActivityIntents.createChatIntent(context, user_Uid),
				R.drawable.main_alarms_sns_addfriendok_message_icon,
				MessageFormat.format(context.getResources().getString(R.string.notification_sns_add_friend_success_ticker_text), nickname),
				context.getResources().getString(R.string.notification_sns_add_friend_success_info_title),
				MessageFormat.format(context.getResources().getString(R.string.notification_sns_add_friend_success_info_text), nickname),
				true,
				true,
				false
		);
	}

	public static void showServerError(Context context, String message)
	{
		// An empty Intent names no target, and the message passed in becomes the body as is.
		Notifications.send(
				2,
				context,
				new Intent(),
				R.drawable.main_alarms_system_message_icon,
				context.getResources().getString(R.string.notification_sns_add_friend_response_from_server_error_ticker_text),
				context.getResources().getString(R.string.notification_sns_add_friend_response_from_server_error_info_title),
				message,
				true,
				true,
				false
		);
	}


	public static void showGroupJoined(Context context, String group_name, String group_id)
	{
		// Ticker, title and text are hard-coded literals with group_name in quotes, not string
		// resources.
		Notifications.send(
				12,
				context,
				ActivityIntents.createGroupChatIntent(context, group_id, group_name),
				R.drawable.main_alarms_sns_addgroupok_cmd_icon,
				"您已加入群聊\""+group_name+"\"",
				"已加入群聊",
				"您已加入群聊\""+group_name+"\"，点击进入...",
				true,
				true,
				false
		);
	}



	public static void showTempChatMessage(Context context,int msgContentType, String msgContentOriginal, String from_user_uid, String from_user_nickname)
	{
		// MessageExt reduces the raw content to a preview according to msgContentType before it is
		// shown.
		String msgContentPreview = MessageExt.parseMessageContentPreview(context, msgContentOriginal, msgContentType);


		Notifications.send(
				10,
				context,
				ActivityIntents.createTempChatIntent(context, from_user_uid, from_user_nickname),
				R.drawable.main_alarms_tenpchat_message_icon,
				context.getResources().getString(R.string.notification_temp_text_chatting_message_ticker_text),
				context.getResources().getString(R.string.notification_temp_text_chatting_message_info_title),
				MessageFormat.format(context.getResources().getString(R.string.notification_temp_text_chatting_message_info_text), from_user_nickname, msgContentPreview),
				true,
				true,
				false
		);

	}

	public static void showGroupChatMessage(Context context, boolean isBBS, int msgContentType, String msgContentOriginal, String from_user_nickname, String group_uid, String group_name)
	{
		String msgContentPreview = MessageExt.parseMessageContentPreview(context, msgContentOriginal, msgContentType);

		// isBBS picks resource strings for all three texts. Otherwise the ticker is a literal, the
		// title is the group name, and the text is the preview prefixed by the nickname and 说:
		// unless the nickname is empty. For example, nickname N and preview P give N 说:P, and an
		// empty nickname gives just P.
		boolean noFromName = StringUtils.isEmpty(from_user_nickname, true);
		Notifications.send(
				11,
				context,
				ActivityIntents.createGroupChatIntent(context, group_uid, group_name),
				R.drawable.main_alarms_bbschat_message_icon,
				(isBBS ? context.getResources().getString(R.string.notification_bbs_text_chatting_message_ticker_text) : "收到1条群聊消息!"),
				(isBBS ? context.getResources().getString(R.string.notification_bbs_text_chatting_message_info_title) : group_name),
				(isBBS ? MessageFormat.format(context.getResources().getString(R.string.notification_bbs_text_chatting_message_info_text), from_user_nickname, msgContentPreview) : ((noFromName?"":from_user_nickname+" 说:")+msgContentPreview)),
				true,
				true,
				false
		);

	}
}
