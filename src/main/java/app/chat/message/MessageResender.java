/*
 * Resends or forwards a stored message into a group chat. resendWithMode validates the message and
 * then dispatches on its type code to a matching sender. GroupChatSender handles text, contact and
 * location; FileSender, PreviewAndSendActivity, VoiceMessageSender and ShortVideoSender handle
 * file, image, voice and short video, each told the target is a group through CHAT_TYPE_GROUP.
 * dataOnly separates forwarding (true) from resending (false).
 */
package app.chat.message;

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
import app.shortvideo.ShortVideoSender;
import app.voice.VoiceMessageSender;
import app.chat.types.ChatTypes;

/**
 * 消息重发的辅助类.
 */
public abstract class MessageResender {
    /**
     * 消息重发的入口.
     */
    public static void resend(final Activity context, final Message chatMessageModel, final String receiver) {
        // Resend mode with no Observer, so no sent-state callback reaches the caller.
        resendWithMode(context, false, chatMessageModel, receiver, null);
    }

    /**
     * 根据转发或重发模式，对消息进行发送.
     * 
     * @param dataOnly
     *            true表示转发，false表示重发
     */
    public static void resendWithMode(final Activity context, boolean dataOnly, final Message chatMessageModel, final String receiver, Observer chatDataHelper) {
        // Forwarding accepts any non-null message. Resending also requires an outgoing message, so
        // trying to resend a received one shows an alert and stops.
        if (chatMessageModel == null
                || !(dataOnly || chatMessageModel.isOutgoing())) {
            WidgetUtils.showAlert(context, context.getResources().getString(R.string.general_prompt),
                    "数据不完整，无法进行消息" + (dataOnly ? "转发" : "重发") + "！");
            return;
        }

        int msgType = chatMessageModel.getMsgType();

        // --文本消息
        if (msgType == 0) {
            // In resend mode the original Message itself is passed as the quote metadata, which
            // requires Message to be assignable to QuoteMeta; forwarding attaches no quote.
            resendText(context, receiver, chatMessageModel.getText(), dataOnly ? null : chatMessageModel, chatDataHelper);
        }
        // --图片消息
        else if (msgType == 1) {
            // Image and voice messages keep their local file path in getText.
            resendImage(context, dataOnly, receiver, chatMessageModel.getText(), chatDataHelper);
        }
        // --语音消息
        else if (msgType == 2) {
            resendAudio(context, dataOnly, receiver, chatMessageModel.getText(),
                    chatDataHelper);
        }
        // --文件消息
        else if (msgType == 5) {
            // For files and short videos, getTextObject must hold a FileMeta, since the cast and
            // the field reads depend on it.
            FileMeta fm = (FileMeta) chatMessageModel.getTextObject();
            resendFile(context, dataOnly, receiver, fm.getFilePath(), fm.getFileMd5(), fm.getFileLength(), chatDataHelper);
        }
        // --小视频消息
        else if (msgType == 6) {
            FileMeta fm = (FileMeta) chatMessageModel.getTextObject();
            resendVideo(context, dataOnly, receiver, fm.getFilePath(), fm.getFileMd5(), chatDataHelper);
        }
        // --联系人
        else if (msgType == 7) {
            // Contact and location ignore dataOnly, and their GroupChatSender methods always
            // generate a fresh fingerprint.
            resendContact(context, receiver, (ContactMeta) chatMessageModel.getTextObject(), chatDataHelper);
        }
        // --位置消息
        else if (msgType == 8) {
            resendLocation(context, receiver, (LocationMeta) chatMessageModel.getTextObject(), chatDataHelper);
        }
        // --不支持的消息
        else {
            // Any other type, for example the revoke code 91, only gets an alert naming the type
            // number.
            WidgetUtils.showAlert(context, context.getResources().getString(R.string.general_prompt), "暂时不支持"
                    + (dataOnly ? "转发" : "重发") + "类型为" + chatMessageModel.getMsgType() + "的消息！");
        }
    }

    // --------------------------------------------------------------------------发送各种类型消息的辅助方法
    private static void resendContact(Activity context, String receiver, ContactMeta cm,
            Observer chatDataHelper) {
        GroupChatSender.sendContact(context,receiver,cm, chatDataHelper);
    }

    private static void resendFile(Context context, boolean dataOnly, String receiver, String localFilePath, String fileMd5,
            long fileLength, Observer chatDataHelper) {
        FileSender.sendFileWithObserver(context,
                dataOnly,
                receiver,
                null,
                ChatTypes.CHAT_TYPE_GROUP,
                localFilePath, fileMd5, fileLength, chatDataHelper);
    }

    private static void resendImage(Context context, boolean dataOnly, String receiver, String originFileFullLocalPath, Observer observer) {
        PreviewAndSendActivity.sendImageMessage(
                context,
                dataOnly,
                receiver,
                null,
                ChatTypes.CHAT_TYPE_GROUP,
                originFileFullLocalPath, observer);
    }

    private static void resendLocation(Activity context, String receiver, LocationMeta lm,
            Observer chatDataHelper) {
        GroupChatSender.sendLocation(context, receiver, lm, chatDataHelper);
    }

    /**
     * The chat type is fixed to CHAT_TYPE_GROUP, so imChattingCacheId must be a group id.
     */
    private static void resendVideo(Context activity, boolean dataOnly, String imChattingCacheId, String filePath, String fileMd5,
            Observer e) {
        // 转发到好友或群
        ShortVideoSender.dispatchMessage(
                        activity,
                dataOnly,
                        imChattingCacheId,
                        null,
                        ChatTypes.CHAT_TYPE_GROUP, filePath, fileMd5, e);
    }

    private static void resendText(Activity context, final String chattingUserId, String text, final QuoteMeta qm, Observer chatDataHelper) {
        // chattingUserId is used as the group id, and no @-list is attached.
        GroupChatSender.sendText(context, chattingUserId, text, null, qm, chatDataHelper);
    }

    private static void resendAudio(Context context, boolean dataOnly, String receiver, String filePath, Observer observer) {
        // Voice goes through VoiceMessageSender with dataOnly passed through, not through
        // GroupChatSender.sendVoiceMessage.
        VoiceMessageSender.sendVoiceTo(
                context,
                dataOnly,
                receiver, null,
                ChatTypes.CHAT_TYPE_GROUP,
                filePath, observer);
    }
}
