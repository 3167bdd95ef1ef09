/*
 * Sends a stored Message again, either to resend it after a failure or to forward it to another
 * friend. dispatchMessage accepts any message when forwarding but only outgoing ones when
 * resending. It switches on the message type and shows an alert for a null message or an
 * unsupported type. Text, contact and location go back through ChatSender, while attachments,
 * images, short videos and voice go to their own senders with ChatTypes.GUEST and the forward
 * flag. resendMessage is the resend entry point and passes no callback.
 */
package app.chat.send;

import android.app.Activity;
import android.content.Context;

import app.shortvideo.ShortVideoSender;
import app.chat.filesend.FileSender;
import app.chat.types.ChatTypes;
import app.voice.VoiceMessageSender;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selvanor.chat.im.dto.QuoteMeta;

import java.util.Observer;

/**
 * 消息重发的封装逻辑。
 *
 */
public abstract class MessageResendHelper
{

	/**
	 * 重发一条“发送失败的”消息。
	 *
	 * @param activity
	 * @param message 要重发的消息
	 * @param friendUID 消息要重发给的好友uid
	 * @param friendNickName 消息要重发给的好友的昵称
	 */
	public static void resendMessage(final Activity activity
			, final Message message
			, final String friendUID
			, final String friendNickName)
	{
		// With a null observer, a successful resend gives the caller no notice.
		dispatchMessage(activity, false/*重发*/, message, friendUID, friendNickName, null);
	}

	/**
	 * 重发一条消息（或者转发一条消息）。
	 *
	 * @param activity
	 * @param forward true表示此处是触发的消息转发功能，否则触发的是消息重发功能
	 * @param message 要重发（或者转发）的消息
	 * @param friendUID 消息要重发（或者转发）给的好友uid
	 * @param friendNickName 消息要重发（或者转发）给的好友昵称
	 * @param callback 重发（或者转发）成功失败后的处理过程
	 */
	public static void dispatchMessage(final Activity activity
			, final boolean forward
			, final Message message
			, final String friendUID
			, final String friendNickName
			, final Observer callback)
	{
		// 转发时任何消息都可以，重发时只处理自己发出的消息
		if(message != null && (forward || message.isOutgoing()))
		{
			// Each meta-based case casts getTextObject to the type for that kind, so a message
			// whose stored object differs would throw ClassCastException.
			switch (message.getMsgType())
			{
				// 文本聊天消息
				case 0:
				{
					// 转发时不带引用内容，重发时传入原消息
					resendText(activity, friendUID, friendNickName, message.getText(), ((forward)?null:message), callback);
				}
				break;

				// 附件
				case 5:
				{
					// 取出文件和md5信息
					FileMeta fi = (FileMeta) message.getTextObject();
					// Attachments go through FileSender with ChatTypes.GUEST and keep the forward
					// flag.
					resendAttachment(activity, forward, friendUID, friendNickName
							, fi.getFilePath()/*file.name*/
							, fi.getFileMd5()
							, fi.getFileLength()
							, callback);
				}
				break;

				// 图片
				case 1:
				{
					// 图像文件名称
					resendImage(activity, forward, friendUID, friendNickName, message.getText(), callback);
				}
				break;

				// 短视频
				case 6:
				{
					// 取出文件和md5信息
					FileMeta fi = (FileMeta) message.getTextObject();
					// Unlike attachments, short videos are sent again without a file length.
					resendFile(activity, forward, friendUID, friendNickName
							, fi.getFilePath()/*file.name*/
							, fi.getFileMd5()
							, callback);
				}
				break;

				// 名片
				case 7:
				{
					// Resending through ChatSender.sendContact generates a new fingerprint rather
					// than reusing the original message's.
					ContactMeta ci = (ContactMeta) message.getTextObject();
					resendContact(activity, friendUID, friendNickName, ci, callback);
				}
				break;
				// 位置
				case 8:
				{
					// As with contacts, the location goes out under a freshly generated
					// fingerprint.
					LocationMeta li = (LocationMeta) message.getTextObject();
					resendLocation(activity, friendUID, friendNickName, li, callback);
				}
				break;
				// 语音
				case 2:
				{
					// 语音文件名称
					resendVoice(activity, forward, friendUID, friendNickName, message.getText(), callback);
				}
				break;

				default:
				{
					// Types outside the handled set, such as the revoke type 91, land here, and
					// the alert names the numeric type.
					WidgetUtils.showAlert(activity,
							activity.getResources().getString(R.string.general_prompt)
							, "暂时不支持"+(forward?"转发":"重发")+"类型为" + message.getMsgType() + "的消息！");
				}
				break;
			}
		}
		else
		{
			// Reached for a null message, or for an incoming message when resending.
			WidgetUtils.showAlert(activity, activity.getResources().getString(R.string.general_prompt)
					, "数据不完整，无法进行消息"+(forward?"转发":"重发")+"！");
		}
	}

	private static void resendContact(Activity context, String friendUID, String friendNickName, ContactMeta ci, Observer observer)
	{
		ChatSender.sendContact(context, friendUID, friendNickName, ci, observer);
	}

	private static void resendAttachment(Context context, boolean forward, String friendUID, String friendNickName, String fileName, String fileMd5, long fileLength, Observer observer)
	{
		// The forward flag is passed on here, whereas the text, contact and location resends do
		// not receive it.
		FileSender.sendFileWithObserver(context, forward, friendUID, friendNickName, ChatTypes.GUEST
				, fileName, fileMd5, fileLength, observer);
	}

	private static void resendImage(Context context, boolean forward, String friendUID, String friendNickName, String text, Observer observer)
	{
		PreviewAndSendActivity.sendImageMessage(context, forward, friendUID, friendNickName, ChatTypes.GUEST, text, observer);
	}

	private static void resendLocation(Activity context, String friendUID, String friendNickName, LocationMeta li, Observer observer)
	{
		ChatSender.sendLocation(context, friendUID, friendNickName, li, observer);
	}

	private static void resendFile(Context context, boolean forward, String friendUID, String friendNickName, String fileName, String fileMd5, Observer observer)
	{
		ShortVideoSender.dispatchMessage(context, forward, friendUID, friendNickName, ChatTypes.GUEST
				, fileName, fileMd5, observer);
	}

	private static void resendText(Activity context, String friendUID, String friendNickName, String content, QuoteMeta forward, Observer observer)
	{
		ChatSender.sendTextMessage(context, friendUID, friendNickName, content, forward, observer);
	}

	private static void resendVoice(Context context, boolean forward, String friendUID, String friendNickName, String text, Observer observer)
	{
		VoiceMessageSender.sendVoiceTo(context, forward, friendUID, friendNickName, ChatTypes.GUEST, text, observer);
	}
}
