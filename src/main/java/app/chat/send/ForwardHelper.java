package app.chat.send;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.Observer;

/**
 * 消息转发辅助类。
 *
 */
public abstract class ForwardHelper
{
	/**
	 * 转发一条消息。
	 *
	 * @param activity
	 * @param message 要转发的消息
	 * @param forwardFriendUID 消息要转发给的好友uid
	 * @param forwardFriendNickName 消息要转发给的好友昵称
	 * @param callback 转发成功失败后的处理过程
	 */
	public static void forwardMessage(final Activity activity
			, final Message message
			, final String forwardFriendUID
			, final String forwardFriendNickName
			, final Observer callback)
	{
		// Forwarding is the resend path with forward=true. It sends any message type, not only
		// outgoing ones, and text goes out without a quote.
		MessageResendHelper.dispatchMessage(activity, true/*转发*/, message, forwardFriendUID, forwardFriendNickName, callback);
	}
}
