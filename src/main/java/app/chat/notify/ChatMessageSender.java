/*
 * Forwards a message, its id and an observer to MessageResendUtils.resendOrForward with the flag
 * argument set to true.
 */
package app.chat.notify;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.Observer;

public abstract class ChatMessageSender {
    public static void sendMessageWithObserver(Activity activity, Message message, String id, Observer callback){
        MessageResendUtils.resendOrForward(activity, true, message, id, callback);
    }
}
