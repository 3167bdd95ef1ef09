/*
 * Resends an outgoing chat message, or forwards any message, to a peer by dispatching on its
 * numeric message type to a matching sender. resendMessage is the resend entry point and passes no
 * observer. resendOrForward does the dispatch, and each private helper hands the peer id, the
 * content taken from the message and the caller's observer to one sender. Types 0 to 8 are
 * handled. Any other type, a null message, or a resend of a message that is not outgoing gets an
 * alert instead of a send.
 */
package app.chat.notify;

import android.app.Activity;
import android.content.Context;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selvanor.chat.im.dto.QuoteMeta;

import java.util.Observer;

import app.chat.filesend.FileSender;
import app.chat.types.ChatTypes;
import app.shortvideo.ShortVideoSender;
import app.voice.VoiceMessageSender;

public abstract class MessageResendUtils {
    /**
     * Resends with no observer and isForward false, so only outgoing messages are sent.
     */
    public static void resendMessage(Activity activity, Message message, String peerId) {
        resendOrForward(activity, false, message, peerId, (Observer)null);
    }

    public static void resendOrForward(Activity activity, boolean isForward, Message message, String peerId, Observer observer) {
        // A forward skips the outgoing check, so received messages can be forwarded, while a
        // resend of an incoming message falls to the alert in the else branch.
        if(message != null && (isForward || message.isOutgoing())) {
            String content;
            switch(message.getMsgType()) {
                case 0:
                    content = message.getText();
                    // A forwarded message is sent without quoting the original
                    QuoteMeta fileMeta = null;
                    if(!isForward) {
                        // On resend the message itself is passed as the quote data, which compiles
                        // because Message is a QuoteMeta.
                        fileMeta = message;
                    }

                    sendQuoteMessage(activity, peerId, content, fileMeta, observer);
                    break;
                case 1:
                    sendPreviewMessage(activity, isForward, peerId, message.getText(), observer);
                    break;
                case 2:
                    sendRichTextMessage(activity, isForward, peerId, message.getText(), observer);
                    break;
                case 3:
                    sendImageMessage(activity, peerId, message.getText(), observer);
                    break;
                case 4:
                    sendTextMessage(activity, peerId, message.getText(), observer);
                    break;
                case 5:
                    // For types 5 to 8 the payload comes from getTextObject and is cast to the
                    // type that case expects; a different object throws ClassCastException.
                    FileMeta locationMetafileMeta = (FileMeta)message.getTextObject();
                    sendFileMessage(activity, isForward, peerId, locationMetafileMeta.getFilePath(), locationMetafileMeta.getFileMd5(), locationMetafileMeta.getFileLength(), observer);
                    break;
                case 6:
                    FileMeta locationMetafileMeta1 = (FileMeta)message.getTextObject();
                    sendFileByMd5(activity, isForward, peerId, locationMetafileMeta1.getFilePath(), locationMetafileMeta1.getFileMd5(), observer);
                    break;
                case 7:
                    ContactMeta locationMeta = (ContactMeta)message.getTextObject();
                    sendContactCard(activity, peerId, locationMeta, observer);
                    break;
                case 8:
                    LocationMeta locationMeta1 = (LocationMeta)message.getTextObject();
                    sendLocationMessage(activity, peerId, locationMeta1, observer);
                    break;
                default:
                    // Example: forwarding a message of type 9 shows an alert naming type 9 as
                    // unsupported for forwarding; the verb in the text follows isForward.
                    WidgetUtils.showAlert(activity, activity.getResources().getString(R.string.general_prompt), "暂时不支持" + (isForward?"转发":"重发") + "类型为" + message.getMsgType() + "的消息！");
            }
        } else {
            // Reached for a null message, or for a resend of a message that is not outgoing.
            WidgetUtils.showAlert(activity, activity.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息" + (isForward?"转发":"重发") + "！");
        }

    }

    private static void sendContactCard(Activity activity, String peerId, ContactMeta contactMeta, Observer resendObserver) {
        ChatMsgSender.sendContact(activity, peerId, contactMeta, resendObserver);
    }

    private static void sendFileMessage(Context context, boolean isForward, String f_user_uid, String pathOrFileName, String filePathOrMd5, long fileLength, Observer resendObserver) {
        // The fourth argument (group id) is null and the chat type is fixed at ChatTypes.TYPE; the
        // caller's observer is passed in the last slot.
        FileSender.sendFileWithObserver(context, isForward, f_user_uid, (String)null, ChatTypes.TYPE, pathOrFileName, filePathOrMd5, fileLength, resendObserver);
    }

    /**
     * Type 4 text goes to sendGiftForGet and type 3 to sendGiftForSend; neither takes isForward,
     * so a forward and a resend reach them the same way.
     */
    private static void sendTextMessage(Activity activity, String f_user_uid, String content, Observer resendObserver) {
        ChatMsgSender.sendGiftForGet(activity, f_user_uid, content, resendObserver);
    }

    private static void sendImageMessage(Activity activity, String f_user_uid, String pathOrFileName, Observer resendObserver) {
        ChatMsgSender.sendGiftForSend(activity, f_user_uid, pathOrFileName, resendObserver);
    }

    /**
     * Uses the same null group id and ChatTypes.TYPE as sendFileMessage, with the text passed as
     * the image file.
     */
    private static void sendPreviewMessage(Context context, boolean isForward, String f_user_uid, String file, Observer resendObserver) {
        PreviewAndSendActivity.sendImageMessage(context, isForward, f_user_uid, (String)null, ChatTypes.TYPE, file, resendObserver);
    }

    private static void sendLocationMessage(Activity activity, String f_user_uid, LocationMeta locationMeta, Observer resendObserver) {
        ChatMsgSender.sendLocation(activity, f_user_uid, locationMeta, resendObserver);
    }

    /**
     * isForward arrives here as sendAuto; the stored path and MD5 go to ShortVideoSender.
     */
    private static void sendFileByMd5(Context context, boolean sendAuto, String f_user_uid, String linkText, String fileMd5, Observer resendObserver) {
        ShortVideoSender.dispatchMessage(context, sendAuto, f_user_uid, (String)null, ChatTypes.TYPE, linkText, fileMd5, resendObserver);
    }

    /**
     * quoteMeta is null for a forward and the original message for a resend.
     */
    private static void sendQuoteMessage(Activity activity, String f_user_uid, String content, QuoteMeta quoteMeta, Observer resendObserver) {
        ChatMsgSender.sendText(activity, f_user_uid, content, quoteMeta, resendObserver);
    }

    /**
     * Type 2 content is handed to VoiceMessageSender as a file, with the same null group id and
     * fixed chat type.
     */
    private static void sendRichTextMessage(Context context, boolean isForward, String f_user_uid, String file, Observer resendObserver) {
        VoiceMessageSender.sendVoiceTo(context, isForward, f_user_uid, (String)null, ChatTypes.TYPE, file, resendObserver);
    }
}
