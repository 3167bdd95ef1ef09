/*
 * Forwards a message by calling MessageResender.resendWithMode with dataOnly true and the caller's
 * Observer.
 */
package app.chat.message;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.Observer;

public abstract class MessageResendHelper {

	public static void resendMessage(Activity context, Message chatMessageModel, String receiver, Observer observer) {
        MessageResender.resendWithMode(context, true, chatMessageModel, receiver, observer);
	}

}
