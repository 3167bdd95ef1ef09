/*
 * Sends outgoing group chat messages of each kind and parses group payloads that arrive from the
 * server. Every public send method ends in sendGroupMessage. It checks membership, then builds a
 * MsgBody4Group on a background AsyncTask, serializes it with Gson and hands it to
 * ChatCodeProvider. On a zero result code it runs a per-type callback on the UI thread. The text,
 * location and contact callbacks store the outgoing record through GroupSystemMessages before
 * notifying the caller's Observer; the other kinds only forward a bare update. Type codes used: 0
 * text, 1 image, 2 voice, 5 file, 6 short video, 7 contact, 8 location, 91 revoke.
 */
package app.chat.message;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.im.dto.CMDBody4GroupNameChangedNotification;
import com.selvanor.chat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import app.chat.handler.ChatCodeProvider;

public abstract class GroupChatSender
{
	/**
	 * Tag returned by getTag and used for the send-failure log line.
	 */
	private static final String logTag = "k";
	
	/**
	 * Type 1: the local file path is the message content, and quoteMsgId also becomes the
	 * fingerprint of the outgoing body.
	 */
	public static void sendImageMessage(Activity context, String groupId, String localFile_waitingForSend, String quoteMsgId, Observer chatDataHelper)
	{
		sendGroupMessageWithType(context, groupId, 1, localFile_waitingForSend, null, quoteMsgId
            , (obs, obj)->notifyImageSent(chatDataHelper, obs, obj));
	}
	
	public static void sendLocation(Activity context, String groupId,LocationMeta lm,  Observer chatDataHelper)
	{
		// One fresh fingerprint is generated here and used both for the sent body and for the
		// locally stored record, so both carry the same value.
		String fingerPrint = Protocal.genFingerPrint();
		sendGroupMessageWithType(context, groupId, 8, new Gson().toJson(lm), null, fingerPrint, (obs, obj)->notifyLocationSent(context, groupId,lm,fingerPrint,chatDataHelper, obs, obj));
	}
	
	/**
	 * Sends to a fixed receiver of "0" and returns the result code unchanged; callers treat 0 as
	 * success and anything else as failure.
	 */
	private static int sendPacket(Context context, String dataContent, boolean QoS, String fingerPrint, int typeu)
	{
		int code = ChatCodeProvider.sendCommonData(context, "0"
				, dataContent, QoS, fingerPrint, typeu);
		
		return code;
	}
	
	/**
	 * A null or empty txt makes this return without sending, toasting or calling back. quoteMsgId
	 * is the body's fingerprint, while quote is the optional quoted-message metadata.
	 */
	private static void sendGroupMessage(Activity context, String groupId, int msgType, String txt, List<String> atUserUids, String quoteMsgId, QuoteMeta quote, Observer chatDataHelper)
	{
		if((txt != null && txt.length() > 0))
		{
			// The world channel is exempt from the membership check, so g can be null only when
			// groupId is the world channel.
			GroupEntity g = MyApplication.getInstanceFrom(context).getHelper().getGroupsProvider().findGroup(groupId);
			
			// 已不在该群中（世界频道除外）时不允许发送
			if(!GroupEntity.isWorldChat(groupId) && g == null)
			{
				WidgetUtils.showToast(context
						, "您已不在该群组中，无法发送消息哦！"
						, WidgetUtils.ToastType.WARN);
				return;
			}
			
			// doInBackground runs off the UI thread and onPostExecute runs on it; the Observer
			// passed to execute arrives as params[0].
			new AsyncTask()
			{
				private Observer obs = null;
				@Override
				protected Integer doInBackground(Object... params)
				{
					if(params != null)
						this.obs = (Observer)params[0];
					MsgBody4Group b = buildGroupMsgBody(context, quoteMsgId, msgType, groupId, txt, atUserUids);
					b.setQuoteMeta(quote);
					// true goes through as the QoS flag of the packet.
					int code = sendMsgBody(context, b, true, quoteMsgId);
					
					return code;
				}
				
				@Override
				protected void onPostExecute(final Object result)
				{
					handleResult((Integer) result);
				}
				
				// On failure no callback fires, so the text, location and contact kinds store no
				// local record.
				private void handleResult(Integer code)
				{
					//如果发送成功
					if(code == 0)
					{
						// 发出消息的数据操作回调
						if(this.obs != null)
							this.obs.update(null, null);

						// g is non-null here, since a null g for a non-world group returned before
						// the task started; the world channel gets no alarm entry from this path.
						if(!GroupEntity.isWorldChat(groupId))
						{
							AlarmCache.addGroupAlarm(context, msgType, groupId, g.getG_name(), txt);
						}
					}
					// 发送中出错了
					else
					{
						Log.e(getTag(), "网络发送数据失败，错误码：code="+code);
						WidgetUtils.showToast(context,context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
					}
				}
			}.execute(chatDataHelper);
		}
	}

	static MsgBody4Group buildGroupMsgBody(Context context, String quoteMsgId, int msgType, String groupId, String txt, List<String> atUserUids)
	{
		return buildGroupChatMsgBody(context,quoteMsgId,msgType, groupId,txt, atUserUids);
	}
	
	static int sendMsgBody(Context context, MsgBody4Group b, boolean autoGenerateMsgFingerPrintIfNull, String fingerPrint)
	{
		return sendGroupBody(context, b, autoGenerateMsgFingerPrintIfNull, fingerPrint);
	}
	
	private static void sendGroupMessageWithType(Activity context, String groupId, int msgType, String txt, List<String> atUserUids, String quoteMsgId, Observer chatDataHelper)
	{
		sendGroupMessage(context, groupId, msgType,txt, atUserUids, quoteMsgId, null, chatDataHelper);
	}

	/**
	 * A fresh fingerprint, held in quoteMsgId, identifies both the sent body and the stored
	 * record; q is attached to both as quote metadata.
	 */
	public static void sendText(Activity context, String groupId, String txt, List<String> atUserUids, QuoteMeta q, Observer chatDataHelper)
	{
		String quoteMsgId = Protocal.genFingerPrint();
		sendGroupMessage(context, groupId, 0, txt, atUserUids, quoteMsgId, q, (obs, obj)->notifyTextSent(txt, quoteMsgId, q, context, groupId, chatDataHelper, obs, obj));
	}

	public static void sendRevoke(Activity context, String revokedMsgFp, String groupId, RevokedMeta rm, Observer chatDataHelper)
	{
		// The fingerprint of the message being revoked is reused as the fingerprint of this
		// type-91 command, with the RevokedMeta as JSON content.
		sendGroupMessageWithType(context, groupId, 91, new Gson().toJson(rm), null, revokedMsgFp, (obs, obj)->notifyRevokeSent(chatDataHelper, obs, obj));
	}
	
	public static void sendShortVideo(Activity activity, String imChattingCacheId, FileMeta fm, String quoteMsgId, Observer e)
	{
		// imChattingCacheId is used as the group id, and the FileMeta travels as JSON.
		sendGroupMessageWithType(activity, imChattingCacheId, 6, new Gson().toJson(fm), null, quoteMsgId, (obs, obj)->notifyShortVideoSent(e, obs, obj));
	}
	
	public static void sendVoiceMessage(Activity activity, String groupId, String localVoice_waitingForSend, String quoteMsgId, Observer chatDataHelper)
	{
		// The content of a voice message is its local file path.
		sendGroupMessageWithType(activity, groupId, 2, localVoice_waitingForSend, null, quoteMsgId, (obs, obj)->notifyVoiceSent(chatDataHelper, obs, obj));
	}

	static String getTag()
	{
		return logTag;
	}

	/**
	 * Sender uid comes from the local user info and sender nickname from GroupCache for this
	 * group. An @-list becomes a String array, for example ["u1","u2"] gives {"u1","u2"}, and null
	 * stays null.
	 */
	private static MsgBody4Group buildGroupChatMsgBody(Context context, String fingerPrint, int msgType, String groupId,String txt, List<String> dataContent)
	{
		return MsgBody4Group.constructGroupChatMsgBody(msgType
				, MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo().getUser_uid()
				, GroupCache.getGroupNickname(context, groupId)
				, groupId ,txt, fingerPrint, dataContent!=null?dataContent.toArray(new String[] {}):null);
	}

	/**
	 * The record is built with the same fingerprint that was sent; storeParentedMessage then
	 * copies its protocol fingerprint into its parent field before storing it, and the stored
	 * record is passed to the Observer.
	 */
	private static void notifyContactSent(Activity context, String groupId, ContactMeta cm, String quoteMsgId, Observer live, Observable observable, Object extObj)
	{
		//sqlite存储消息记录
		Message e = MessageExt.createChatMsgEntity_OUTGO_CONTACT(cm, quoteMsgId);
		GroupSystemMessages.storeParentedMessage(context, groupId, e);

		// 发出消息到界面状态通知回调
		if (live != null)
			live.update(null, e);
	}

	/**
	 * observable and extObj are ignored; the Observer gets update(null, null) with no record.
	 */
	private static void notifyFileSent(Observer live, Observable observable, Object extObj)
	{
		// 文件消息发送回调
		if (live != null)
			live.update(null, null);
	}

	private static void notifyImageSent(Observer live, Observable observable, Object extObj)
	{
		// 图片消息发送回调
		if (live != null)
			live.update(null, null);
	}
	
	private static void notifyLocationSent(Activity context, String groupId,LocationMeta lm, String quoteMsgId, Observer live, Observable observable, Object extObj)
	{
		//sqlite存储消息记录
		Message e = MessageExt.createChatMsgEntity_OUTGO_LOCATION(lm, quoteMsgId);
		GroupSystemMessages.storeParentedMessage(context, groupId, e);

		// 发出消息到界面状态通知回调
		if (live != null)
			live.update(null, e);
	}

	/**
	 * The quote metadata is set on the record before it is stored, so the stored row keeps the
	 * quote.
	 */
	private static void notifyTextSent(String txt, String quoteMsgId, QuoteMeta q, Activity store, String groupId, Observer live, Observable subject, Object arg)
	{
		//sqlite存储消息记录
		Message e = MessageExt.createChatMsgEntity_OUTGO_TEXT(txt, quoteMsgId);
		e.setQuoteMeta(q);

		GroupSystemMessages.storeParentedMessage(store, groupId, e);

		// 发出消息的数据操作回调
		if (live != null)
			live.update(null, e);
	}

	/**
	 * Like the file, image, short-video and voice callbacks, this stores nothing and sends
	 * update(null, null).
	 */
	private static void notifyRevokeSent(Observer live, Observable observable, Object extObj)
	{
		// 消息撤回指令发送回调
		if (live != null)
			live.update(null, null);
	}

	private static void notifyShortVideoSent(Observer live, Observable observable, Object extObj)
	{
		// 短视频消息发送回调
		if (live != null)
			live.update(null, null);
	}

	private static void notifyVoiceSent(Observer live, Observable observable, Object extObj)
	{
		// 语音消息发送回调
		if (live != null)
			live.update(null, null);
	}

	/**
	 * Prints the raw payload to stdout, then lets Gson map the JSON fields onto MsgBody4Group; a
	 * null string yields null and malformed JSON throws a Gson syntax exception.
	 */
	public static MsgBody4Group parseGroupMessage(String messageFromServer)
	{
		System.out.println("!!!!!!收到服务端发过来的群聊聊天信息："+messageFromServer);
		return new Gson().fromJson(messageFromServer, MsgBody4Group.class);
	}

	/**
	 * Same parsing as parseGroupMessage, for the group-renamed command body.
	 */
	public static CMDBody4GroupNameChangedNotification parseGroupNameChanged(String messageFromServer)
	{
		System.out.println("!!!!!!收到服务端发过来的群聊指令gname_changed："+messageFromServer);
		return new Gson().fromJson(messageFromServer, CMDBody4GroupNameChangedNotification.class);
	}

	/**
	 * Same parsing, for the body telling this user they were invited into a group.
	 */
	public static CMDBody4MyselfBeInvitedGroupResponse parseMyselfBeInvited(String messageFromServer)
	{
		System.out.println("!!!!!!收到服务端发过来的群聊指令be_invited："+messageFromServer);
		return new Gson().fromJson(messageFromServer, CMDBody4MyselfBeInvitedGroupResponse.class);
	}

	/**
	 * The whole body is serialized to JSON and sent with packet type code 44.
	 */
	private static int sendGroupBody(Context context, MsgBody4Group b, boolean autoGenerateMsgFingerPrintIfNull, String fingerPrint)
	{
		return sendPacket(context,new Gson().toJson(b),autoGenerateMsgFingerPrintIfNull,fingerPrint, 44);
	}

	public static void sendContact(Activity context, String groupId, ContactMeta cm, Observer chatDataHelper)
	{
		// As with location, one fresh fingerprint serves both the sent body and the stored contact
		// record.
		String fingerPrint = Protocal.genFingerPrint();
		sendGroupMessageWithType(context, groupId, 7, new Gson().toJson(cm), null, fingerPrint, (obs, obj)->notifyContactSent(context, groupId, cm, fingerPrint, chatDataHelper, obs, obj));
	}

	public static void sendFile(Activity context, String groupId,FileMeta fm, String quoteMsgId, Observer chatDataHelper)
	{
		// The FileMeta goes as JSON with quoteMsgId as fingerprint; no local record is stored in
		// the callback.
		sendGroupMessageWithType(context, groupId, 5, new Gson().toJson(fm), null, quoteMsgId, (obs, obj)->notifyFileSent(chatDataHelper, obs, obj));
	}
}
