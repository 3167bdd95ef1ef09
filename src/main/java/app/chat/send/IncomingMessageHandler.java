/*
 * Handles a temporary chat message after it is received. A body of type 91 is a revoke
 * instruction: it is handed to GroupOperationLogger, and the only other step is adding an alarm.
 * Any other type becomes an incoming Message that gets the protocol fingerprint and quote before
 * it is stored. After that, a sound may play, a notification may show, and an alarm is added whose
 * last argument depends on whether the sender's chat is open. storeMessage is also the write path
 * ChatSender uses for outgoing messages.
 */
package app.chat.send;

import android.content.Context;
import android.util.Log;

import app.ui.helper.AppPrefs;
import app.ui.helper.AppUtils;
import app.ui.helper.NotificationHelper;
import app.ui.helper.SoundPlayer;

import chatui.GroupOperationLogger;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.chat.im.dto.QuoteMeta;

/**
 * 接收逻辑辅助类。
 *
 * 本类是{@link ChatSender}的补充类，它提供接收到临时聊天消息后的常规处理业务：
 * <ul>
 *   <li>处理消息撤回指令</li>
 *   <li>把聊天消息存入本地</li>
 *   <li>播放提示音、显示通知并添加提醒</li>
 * </ul>
 */
public abstract class IncomingMessageHandler
{
	private static final String LOG_TAG = "a";

	/**
	 * 分发收到的消息。
	 *
	 * <p>
	 * 根据消息类型走不同的操作（如是普通消息则先保存到本地、撤回指令则交由撤回逻辑处理等）。
	 * </p>
	 *
	 * @param chattingContext 上下文对象
	 * @param messageFingerPrint 消息指纹
	 * @param messageBody 消息内容
	 * @param messageTime 消息时间，小于等于0时存本地消息用当前时间
	 * @param showNotification true表示需要弹通知，否则不需要
	 * @param playVolume true表示需要播放提示音，否则不需要
	 * @param referObj 消息的引用内容
	 */
	public static void dispatchIncoming(Context chattingContext,
                                        final String messageFingerPrint,
                                        final MsgBody4Guest messageBody,
                                        final long messageTime,
                                        final boolean showNotification,
                                        final boolean playVolume,
                                        final QuoteMeta referObj)
	{
		// 【这是撤回指令 】
		if(messageBody.getTy() == 91)
		{
			// The revoke branch stores no message, plays no sound and shows no notification.
			Log.i(LOG_TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType="+messageBody.getTy()+"，" +
					"fingerPrint = "+messageFingerPrint+"，messageContent="+messageBody.getM());

			// 处理撤回指令
			GroupOperationLogger.processRevokeMessage(1, messageFingerPrint
					, messageBody.getF()
					, messageBody.getM());

			// 生成一条消息撤回的提醒
			MyApplication.getInstanceFrom(chattingContext).getHelper()
					.getAlarmCache()
					.addChatAlarm(chattingContext, messageBody.getTy(), messageBody.getF(), messageBody.getNickName()
							, messageBody.getM(), messageTime, 0);
		}
		// 【这是普通聊天消息】
		else
		{
			// 把消息存到本地
			Message chatMessage2 = MessageExt.prepareChatMessageData_incoming(messageBody.getF(),
					messageBody.getNickName(),
					messageBody.getM(),
					chattingContext,
					messageTime <= 0 ? AppUtils.getCurrentTimeMillis() : messageTime,
					messageBody.getTy());
			// prepareChatMessageData_incoming may return null; then nothing is stored, but the
			// sound, notification and alarm steps below still run.
			if(chatMessage2 != null)
			{
				// The revoke sender reuses the target message's fingerprint, so keeping the
				// protocol fingerprint on the stored record keeps the two equal.
				chatMessage2.setFingerPrintOfProtocal(messageFingerPrint);

				// 设置引用内容
				chatMessage2.setQuoteMeta(referObj);

				// 保存之
				MyApplication.getInstanceFrom(chattingContext).getHelper().getMessagesProvider()
						.addMessage(chattingContext, messageBody.getF(), chatMessage2);
			}

			// 播放收到消息的提示声音
			if(playVolume && AppPrefs.isMsgNotify(chattingContext, messageBody.getF()))
			{
				// The sound and the notification are both gated by the same per-sender AppPrefs
				// check as well as their own flags.
				SoundPlayer.playMessageSound(chattingContext);
			}

			// A null current chat uid counts as no chat being open. Example: while chatting with
			// A, a message from B gets a notification and an alarm with 1, while a message from A
			// gets only an alarm with 0.
			if(MyApplication.getInstanceFrom(chattingContext).getHelper().getCurrentChattingUid() == null
					|| !MyApplication.getInstanceFrom(chattingContext).getHelper().getCurrentChattingUid().equals(messageBody.getF()))
			{
				// 只有当当前没有打开与该消息发送者的聊天界面时，才需要显示消息的通知栏
				if(showNotification && AppPrefs.isMsgNotify(chattingContext, messageBody.getF()))
					NotificationHelper.showTempChatMessage(chattingContext, messageBody.getTy()
							, messageBody.getM(), messageBody.getF(), messageBody.getNickName());

				// 添加提醒
				MyApplication.getInstanceFrom(chattingContext).getHelper()
						.getAlarmCache()
						.addChatAlarm(chattingContext, messageBody.getTy(), messageBody.getF(), messageBody.getNickName()
								, messageBody.getM(), messageTime, 1);
			}
			else
			{
				// 添加提醒
				MyApplication.getInstanceFrom(chattingContext).getHelper()
						.getAlarmCache()
						.addChatAlarm(chattingContext, messageBody.getTy(), messageBody.getF(), messageBody.getNickName()
								, messageBody.getM(), messageTime, 0);
			}
		}
	}

	/**
	 * 把聊天数据存入本地。
	 *
	 * @param chattingContext
	 * @param userUid 好友的uid
	 * @param chatMessage {@link Message} 聊天记录对象
	 * @return 传入的聊天记录对象
	 */
	public static Message storeMessage(Context chattingContext, String userUid, Message chatMessage)
	{
		// Returns the same object it was given, so callers can store and reuse the message in one
		// expression.
		MyApplication.getInstanceFrom(chattingContext).getHelper().getMessagesProvider()
				.addMessage(chattingContext, userUid, chatMessage);
		return chatMessage;
	}
}
