/*
 * Handles chat messages arriving from a friend: receiveMessage parses the raw JSON body and passes
 * its content, its type and the parsed body itself as the quote to dispatchIncoming. A revoke
 * (type 91) goes to GroupOperationLogger and then only refreshes the sender's alarm entry. Any
 * other type is built into an incoming Message and stored through the session's messages provider.
 * It may then play a sound and show a system notification before the sender's alarm entry is
 * upserted. saveMessage is the shared store step that ChatMsgSender also uses for outgoing
 * messages.
 */
package app.chat.notify;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.QuoteMeta;

import app.ui.helper.AppPrefs;
import app.ui.helper.NotificationHelper;
import app.ui.helper.SoundPlayer;

import chatui.GroupOperationLogger;

import f0.AuthSession;

public abstract class ChatMsgDispatcher {
    private static final String LOG_TAG = "a";
    public static void receiveMessage(Context context, String fingerPrint, UserEntity user,
                                        String jsonMessage, long timestamp, boolean playSound, boolean showNotification){
        // Because meta is passed as the last argument, MsgBodyRoot must be a QuoteMeta, so the
        // parsed body itself becomes the quote attached to the stored message.
        MsgBodyRoot meta = MsgBodyRoot.parseFromSender(jsonMessage);
        dispatchIncoming(context, fingerPrint, user, meta.getM(), timestamp, playSound, showNotification, meta.getTy(), meta);
    }

    /**
     * A null user (a sender not in the friend cache) is dropped.
     */
    public static void dispatchIncoming(Context context, String fingerPrint, UserEntity user,
                                 String messageContent, long timestamp, boolean playSound, boolean showNotification, int messageType,
                                        QuoteMeta quoteMeta) {
        // Last argument of each upsertFriendAlarm call below: it stays 0 for a revoke and for a
        // message in the chat now open, and becomes 1 only when the sender's chat is not the
        // current one.
        int addedAlarm = 0;
        String alarmContent = null;
        AuthSession session = MyApplication.getInstance().getHelper();
        if (user == null) return;
        // type 91 is a revoke command for an earlier message
        if (messageType == 91) {
            Log.i(LOG_TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType=" + messageType + "，fingerPrint = " + fingerPrint
                    + "，messageContent=" + messageContent);
            GroupOperationLogger.processRevokeMessage(0, fingerPrint, user.getUser_uid(), messageContent);
            // The alarm entry still gets a preview, built from the revoke payload with type 91, so
            // the sender's row is refreshed even though no message is stored.
            alarmContent = MessageExt.parseMessageContentPreview(context, messageContent, messageType);
            addedAlarm = 0;
            session.getAlarmCache().upsertFriendAlarm(context, user.getUser_uid(),
                    user.getNickNameWithRemark(), alarmContent, timestamp, addedAlarm);
        } else {
            if (user != null) {
                Message entity = MessageExt.prepareChatMessageData_incoming(user.getUser_uid(),
                        user.getNickNameWithRemark(), messageContent, context, timestamp, messageType);
                // Fingerprint and quote are set before addMessage so that the stored entity
                // carries both.
                entity.setFingerPrintOfProtocal(fingerPrint);
                entity.setQuoteMeta(quoteMeta);
                session.getMessagesProvider().addMessage(context, user.getUser_uid(), entity);
            }
            // A sound needs both the caller's flag and the per-sender notify setting, and unlike
            // the notification it plays even when this chat is open.
            if (((playSound) && (AppPrefs.isMsgNotify
                    (context, user.getUser_uid())))) {
                SoundPlayer.playMessageSound(context);
            }
            alarmContent = MessageExt.parseMessageContentPreview(context, messageContent, messageType);
            // A null current uid means no chat is open. For example, with current uid "u1", a
            // sender "u2" takes this branch and adds 1, while a sender "u1" takes the else branch
            // and adds 0.
            if ((session.getCurrentChattingUid() == null) || (!session.getCurrentChattingUid().equals(user.getUser_uid()))) {
                if (showNotification) {
                    if (AppPrefs.isMsgNotify(context, user.getUser_uid())) {
                        NotificationHelper.showTextChatMessage(context, user.getUser_uid(),
                                user.getNickNameWithRemark(), alarmContent);
                    }
                }
                // Set whether or not a notification was shown, because showNotification and the
                // notify setting gate only the popup.
                addedAlarm = 1;
            } else {
                addedAlarm = 0;
            }
            session.getAlarmCache().upsertFriendAlarm(context, user.getUser_uid(),
                    user.getNickNameWithRemark(), alarmContent, timestamp, addedAlarm);
        }

    }

    /**
     * Returns the same instance it stored, so ChatMsgSender can save an entity and reuse it in one
     * expression.
     */
    public static Message saveMessage(Context context, String uid, Message message){
        MyApplication.getInstance().getHelper().getMessagesProvider().addMessage(context, uid, message);
        return message;
    }
}
