/*
 * Sends temporary chat messages to strangers from the main thread. Each public sender picks a
 * numeric message type and a content string, which is plain text, a file name, or a meta object
 * turned into JSON by Gson. All of them go through sendMessageAsync. That method drops empty
 * content and contacts who are already friends. It then builds a MsgBody4Guest as the local user
 * on a background AsyncTask and posts it as JSON through ChatCodeProvider. Back on the main
 * thread, a result code of 0 runs the caller's observer and records a stranger alarm; any other
 * code logs the failure and shows an error toast.
 */
package app.chat.send;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.chat.handler.ChatCodeProvider;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 发送逻辑辅助类。
 *
 * 本类是{@link IncomingMessageHandler}的补充类，它提供发送临时聊天消息的常规业务：
 * <ul>
 *   <li>发送文字消息</li>
 *   <li>发送撤回指令</li>
 *   <li>...</li>
 * </ul>
 *
 * 本类的方法全部都是一些异步UI调用，因此需要在主线程中调用。
 *
 *
 */
public abstract class ChatSender
{
	private static final String LOG_TAG = "k";
	
	/**
	 * 异步发送消息。
	 *
	 * @param chatType 聊天类型
	 * @param friendUID 聊天对象ID
	 * @param forward 消息的引用内容，没有时为null
	 * @param callback 发送成功后的回调
	 */
	private static void sendMessageAsync(final Activity chattingContext
			, final int chatType
			, final String friendUID
			, final String friendNickName
			, final String dataContent
			, final String fingerPrint
			, final QuoteMeta forward
			, final Observer callback)
	{
		// Null or empty content returns silently: no toast is shown, no task starts, and the
		// callback never runs.
		if(dataContent == null || dataContent.length() <= 0)
			return;

		// 检查对方是否已经是好友
        boolean isAlreadyFriend = MyApplication.getInstanceFrom(chattingContext).getHelper()
		                                 .getFriendsListProvider()
		                                 .containsFriend(friendUID);
        // 该好友已经是自己好友了，不能再通过陌生人”临时聊天“发消息
        if(isAlreadyFriend)
        {
        	// A friend must be messaged through normal chat, so the send stops here with a warning
        	// toast; a null nickname is shown as the literal "He/She" in the formatted text.
        	WidgetUtils.showToast(chattingContext
					, MessageFormat.format(chattingContext.getString(R.string.temp_chat_has_already_be_friend)
							, (null == friendNickName ? "He/She" : friendNickName))
					, WidgetUtils.ToastType.WARN);
			return;
        }
        
        // doInBackground builds and posts the body off the UI thread, then onPostExecute calls
        // handleResult back on the main thread, which is why the toasts and callbacks sit in
        // handleResult.
        AsyncTask<Object, Object, Integer> t = new AsyncTask<Object, Object, Integer>()
        {
			// Filled from the first execute argument rather than captured from the enclosing
			// method, so it holds whatever observer is passed to t.execute below.
			private Observer callback = null;
			
			@Override
			protected Integer doInBackground(Object... arg0)
			{
				// t.execute(callback) always yields a one-element array holding the observer,
				// which may itself be null; a null observer is stored and handleResult then skips
				// the call.
				if(arg0 != null)
					this.callback = (Observer) arg0[0];
					
				// Only sendTextMessage can pass a non-null quote here; every other sender reaches
				// this method through sendMessage with null.
				MsgBody4Guest mb = buildGuestBody(chattingContext, chatType, friendUID, dataContent);
				// 消息引用内容（如果需要）
				mb.setQuoteMeta(forward);
				
				// QoS is always requested, and the caller's fingerprint is reused, so the text,
				// contact and location paths store their local Message under the same fingerprint
				// that was sent.
				return postToServer(chattingContext, mb, true, fingerPrint);
			}
			
        	protected void handleResult(Integer code)
			{
        		// code is the Integer returned by postToServer; only 0 counts as success.
        		if(code == 0)
        		{
        			// The observer runs before the alarm is added, so any local store done inside
        			// the observer happens first.
        			if(callback != null)
        				callback.update(null, null);
					// Example: a successful text "hi" records a stranger alarm with chatType 0 and
					// content "hi" for friendUID.
					AlarmCache.addStrangerAlarm(chattingContext, chatType, friendUID, friendNickName, dataContent);
        		}
				else
        		{
					// A failed post stores nothing locally and does not run the callback.
					Log.e(LOG_TAG, "网络发送数据失败，错误码：code="+code);
        			WidgetUtils.showToast(chattingContext, chattingContext.getString(R.string.chat_message_send_error)
        					, WidgetUtils.ToastType.ERROR);
        		}
			}
        	
			@Override
			protected void onPostExecute(Integer result)
			{
				handleResult(result);
			}
        };

        // Passing callback through execute is what fills the task's callback field.
        t.execute(callback);
	}
	
	/**
	 * 发送不带引用内容的消息。
	 *
	 * @param chattingContext
	 * @param chatType
	 * @param friendUID
	 * @param dataContent
	 * @param callback
	 */
	private static void sendMessage(final Activity chattingContext, final int chatType, final String friendUID
			, final String friendNickName, final String dataContent, final String fingerPrint, final Observer callback)
	{
		// Every non-text sender uses this path, so none of them carries a quote.
		sendMessageAsync(chattingContext, chatType, friendUID, friendNickName, dataContent, fingerPrint
				, null/* 不带引用内容 */
				, callback);
	}
	
	/**
	 * 发送文本消息。
	 *
	 * 
	 * @param chattingContext
	 * @param friendUID
	 * @param dataContent
	 * @param forward 消息的引用内容，没有时为null
	 * @param callback
	 */
	public static void sendTextMessage(final Activity chattingContext
			, final String friendUID
			, final String friendNickName
			, final String dataContent
			, final QuoteMeta forward
			, final Observer callback)
    {
    	// 生成消息指纹
        final String fingerPrint = Protocal.genFingerPrint();
    	
    	// Example: text "hi" gets a fresh fingerprint fp; on success an outgoing text Message
    	// holding "hi", fp and the same quote is stored under friendUID and handed to the caller
    	// as the observer's second argument.
    	sendMessageAsync(chattingContext, 0/* 文本消息 */
				, friendUID, friendNickName, dataContent, fingerPrint
				, forward
				, (o, arg)->
				{
					// 发送成功时：添加到消息列表
					Message newRet = MessageExt.createChatMsgEntity_OUTGO_TEXT(dataContent, fingerPrint);

					// 设置引用内容
					newRet.setQuoteMeta(forward);

					IncomingMessageHandler.storeMessage(chattingContext, friendUID, newRet);


					if(callback != null)
						callback.update(null, newRet);
				});
    }


	/**
	 * 向客户端发送一个消息撤回指令。
	 *
	 * @param chattingContext
	 * @param deleteMsgFingerPrint 要撤回消息的指纹
	 * @param friendUID
	 * @param friendNickName
	 * @param revokedInfo
	 * @param callback
	 */
	public static void sendRevokedMessage(final Activity chattingContext
			, final String deleteMsgFingerPrint
			, final String friendUID
            , final String friendNickName
            , final RevokedMeta revokedInfo
			, final Observer callback)
	{
		// The revoke instruction reuses the fingerprint of the message being revoked instead of
		// generating a new one, its content is the RevokedMeta as JSON, and nothing is stored
		// locally.
		sendMessage(chattingContext, 91/* 撤回指令 */
				, friendUID, friendNickName, new Gson().toJson(revokedInfo), deleteMsgFingerPrint
				, (o, arg)->
				{
					if(callback != null)
						callback.update(null, null);
				});
	}
	
	/**
	 * 发送文件消息。
	 *
	 * 
	 * @param chattingContext
	 * @param friendUID
	 * @param friendNickName
	 * @param fileMeta
	 * @param callback
	 */
	public static void sendFileMessage(final Activity chattingContext
			, final String friendUID
			, final String friendNickName
			, final FileMeta fileMeta
			, final String fingerPrint
			, final Observer callback)
	{
		// Type 6 is the type the resend dispatcher labels short video; the FileMeta travels as
		// JSON, and no local Message is created here.
		sendMessage(chattingContext, 6
					, friendUID, friendNickName, new Gson().toJson(fileMeta), fingerPrint
					, (o, arg)->
					{
						if(callback != null)
							callback.update(null, null);
					});
	}

	private static int postToServer(final Context context
			, final MsgBody4Guest body // MsgBody4Guest.toJson()
			, final boolean QoS
			, final String fp)
	{
		// Serializes the whole body with Gson and passes on the caller's QoS flag and fingerprint;
		// the returned int is the code that handleResult tests against 0.
		return ChatCodeProvider.sendCommonData(context, "0"
				, new Gson().toJson(body), QoS, fp, 42);
	}

	/**
	 * 发送语音消息。
	 *
	 * 
	 * @param chattingContext
	 * @param friendUID
	 * @param friendNickName
	 * @param fileName
	 * @param fingerPrint
	 * @param callback
	 */
	public static void sendVoice(final Activity chattingContext
			, final String friendUID
			, final String friendNickName
			, final String fileName
			, final String fingerPrint
			, final Observer callback)
	{
		// The voice file name is sent as the raw content, not as JSON; sendPictureMessage does the
		// same with the image name.
		sendMessage(chattingContext, 2,
				friendUID, friendNickName, fileName, fingerPrint
				, (o, arg)->
				{
					if(callback != null)
						callback.update(null, null);
				});
	}

	/**
	 * 封装临时聊天消息的{@link MsgBody4Guest}对象。
	 *
	 * @param chatType 消息类型
	 * @param fromUserId 发送来自的用户id
	 * @param fromUserNickName 发送来自的用户昵称
	 * @param toUserId 发送者要发给的好友的id
	 * @param dataContent 消息内容
	 * @return 构造好的{@link MsgBody4Guest}对象
	 * @see ChatSender#buildGuestBody(Context, int, String, String)
	 */
	public static MsgBody4Guest newGuestBody(final int chatType, final String fromUserId, final String fromUserNickName
			, final String toUserId, final String dataContent)
	{
		// Unlike buildGuestBody, the sender id and nickname come from the caller instead of the
		// local user.
		return MsgBody4Guest.constructGuestChatMsgBody(chatType, fromUserId, fromUserNickName
				, toUserId, dataContent );
	}

	/**
	 * 以当前用户为发送者封装临时聊天消息的{@link MsgBody4Guest}对象。
	 *
	 * @param selfContext 上下文对象
	 * @param chatType 消息类型
	 * @param friendUID 发送者要发给的好友的id
	 * @param dataContent 消息内容
	 * @return 构造好的{@link MsgBody4Guest}对象
	 * @see ChatSender#newGuestBody(int, String, String, String, String)
	 */
	private static MsgBody4Guest buildGuestBody(final Context selfContext, final int chatType
			, final String friendUID, final String dataContent)
	{
		// Reads the local user's uid and nickname on each call; inside sendMessageAsync this runs
		// on the background thread.
		return MsgBody4Guest.constructGuestChatMsgBody(chatType
				// 还是当前操作者
				, MyApplication.getInstanceFrom(selfContext).getHelper().getLocalUserInfo().getUser_uid()
				, MyApplication.getInstanceFrom(selfContext).getHelper().getLocalUserInfo().getNickname()
				, friendUID
				, dataContent );
	}

	/**
	 * 解析服务器发过来的消息数据。
	 *
	 * 使用Gson，把服务器发过来的json格式转成java对象
	 *
	 * @param dataReceived 从服务器收到的json格式的消息数据
	 * @return {@link MsgBody4Guest} 表示一条临时消息的业务数据
	 */
	public static MsgBody4Guest parseGuestMessage(String dataReceived)
	{
		System.out.println("!!!!!!收到服务端发过来的临时聊天信息：" + dataReceived);
		// Malformed JSON makes Gson throw JsonSyntaxException, which this method does not catch.
		return new Gson().fromJson(dataReceived, MsgBody4Guest.class);
	}

	/**
	 * 发送名片消息。
	 *
	 * 
	 * @param chattingContext
	 * @param friendUID
	 * @param friendNickName
	 * @param contactMeta
	 * @param callback
	 */
	public static void sendContact(final Activity chattingContext
			, final String friendUID
			, final String friendNickName
            , final ContactMeta contactMeta
			, final Observer callback)
	{
		// 生成消息指纹
		final String fingerPrint = Protocal.genFingerPrint();

		// A contact card gets a fresh fingerprint, is stored locally only after a successful send,
		// and is then passed to the caller.
		sendMessage(chattingContext, 7
				, friendUID, friendNickName, new Gson().toJson(contactMeta), fingerPrint
				, (o, arg)->
				{
					Message chatEntity = MessageExt.createChatMsgEntity_OUTGO_CONTACT(contactMeta, fingerPrint);
					IncomingMessageHandler.storeMessage(chattingContext, friendUID, chatEntity);

					if(callback != null)
						callback.update(null, chatEntity);
				});
	}
	
	/**
	 * 发送一般文件消息。
	 *
	 * 
	 * @param chattingContext
     * @param friendUID
     * @param friendNickName
	 * @param fileMeta 被发送的文件meta对象
	 * @param fingerPrint 消息指纹
	 * @param callback 发送成功后的回调（通知聊天界面刷新等）
	 */
	public static void sendAttachment(final Activity chattingContext
			, final String friendUID
			, final String friendNickName
			, final FileMeta fileMeta
			, final String fingerPrint
			, final Observer callback)
	{
		// Same as sendFileMessage except for type 5, which the resend dispatcher labels an
		// attachment.
		sendMessage(chattingContext, 5
					, friendUID, friendNickName, new Gson().toJson(fileMeta), fingerPrint
					, (o, arg)->
					{
						if(callback != null)
							callback.update(null, null);
					});
	}

	/**
	 * 发送图片消息。
	 *
	 * 
	 * @param chattingContext
     * @param friendUID
     * @param friendNickName
	 * @param imgSaveName
	 * @param fingerPrint
	 * @param callback
	 */
	public static void sendPictureMessage(final Activity chattingContext
			, final String friendUID
			, final String friendNickName
			, final String imgSaveName
			, final String fingerPrint
			, final Observer callback)
	{
		sendMessage(chattingContext, 1, friendUID
				, friendNickName, imgSaveName, fingerPrint
				, (o, arg)->
				{
					if(callback != null)
						callback.update(null, null);
				});
	}
	
	/**
	 * 发送定位消息。
	 *
	 * 
	 * @param chattingContext
	 * @param friendUID
	 * @param friendNickName
	 * @param locationInfo
	 * @param callback
	 */
	public static void sendLocation(final Activity chattingContext
			, final String friendUID
			, final String friendNickName
			, final LocationMeta locationInfo
			, final Observer callback)
	{
		// 生成消息指纹
		final String fingerPrint = Protocal.genFingerPrint();

		sendMessage(chattingContext, 8
				, friendUID, friendNickName, new Gson().toJson(locationInfo), fingerPrint
				, (o, arg)->
				{
					// The location entity uses the fingerprint generated above, so the stored
					// record matches the one sent.
					Message chatEntity = MessageExt.createChatMsgEntity_OUTGO_LOCATION(locationInfo
							, fingerPrint);
					IncomingMessageHandler.storeMessage(chattingContext, friendUID, chatEntity);

					if(callback != null)
						callback.update(null, chatEntity);
				});
	}
}
