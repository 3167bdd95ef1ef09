/*
 * Carries out message revocation for chat types 0 and 1 and for group chats (type 2), both for
 * messages the local user revokes and for revoke notices received from peers. For an outgoing
 * revoke, revokeStart records the message under the revoke command's fingerprint, and
 * revokeCmdReceived later takes it out, runs the database update through
 * BackgroundExecutor.execute, then posts the in-memory update, quote marking and broadcast through
 * runOnMainThread. An incoming notice goes through processRevokeMessage, which does the same steps
 * in one pass. Outgoing revokes build their RevokedMeta from the local user; incoming ones parse
 * it from the notice.
 */
package chatui;

import android.util.Log;

import app.chat.db.BaseDao;
import app.chat.db.GroupChatMessageDao;
import app.chat.db.PrivateChatMessageDao;
import app.executor.BackgroundExecutor;
import f0.AuthSession;
import app.ui.helper.ReceiverUtils;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.MessageCache;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class GroupOperationLogger {
    private static String TAG = "f";
    /**
     * Outgoing revokes awaiting acknowledgement, keyed by the revoke command's fingerprint; each
     * entry is removed once its acknowledgement is handled.
     */
    private final ConcurrentHashMap pendingRevokes = new ConcurrentHashMap();

    public static class MessageBeRevoked {
        private int chatType;
        private Message message;
        private String toId;

        private MessageBeRevoked(int chatType, String toId, Message message) {
            this.chatType = chatType;
            this.toId = toId;
            this.message = message;
        }

        /**
         * Returns null instead of an instance when chatType is negative or toId or message is
         * null, and revokeStart stores nothing for a null.
         */
        public static MessageBeRevoked create(int chatType, String toId, Message message) {
            if (chatType < 0 || toId == null || message == null) {
                return null;
            }
            return new MessageBeRevoked(chatType, toId, message);
        }

        public int getChatType() {
            return this.chatType;
        }

        public Message getMessage() {
            return this.message;
        }

        public String getToId() {
            return this.toId;
        }

        @Override
        public String toString() {
            return "[chatType = " + this.chatType + ", toID  = " + this.toId + ", message=" + this.message.toString() + "]";
        }
    }

    /**
     * Returns null when no local user is available; updateSQLiteForMessage then returns -1 and
     * updateModelForMessage returns false for that null meta.
     */
    public static RevokedMeta buildRevokedMeta(String fpForMessage, String beUid, String beNickName) {
        UserEntity localUser = MyApplication.getInstance().getHelper().getLocalUserInfo();
        if (localUser == null) {
            return null;
        }
        RevokedMeta revokedMeta = new RevokedMeta(localUser.getUser_uid(), localUser.getNickname(), fpForMessage);
        revokedMeta.setBeUid(beUid);
        revokedMeta.setBeNickName(beNickName);
        return revokedMeta;
    }

    private void handleRevokeCommand(String fpForRevokeCmd, MessageBeRevoked messageBeRevoked) {
        Log.i(TAG, "【消息撤回】消息撤回成功，马上开始执行真正的撤回逻辑 ==> messageBeRevoke = " + messageBeRevoked);
        // A null message only logs; nothing is queued, and the caller still removes the pending
        // entry.
        if (messageBeRevoked == null) {
            Log.w(TAG, "【消息撤回】messageBeRevoke == null！");
        } else {
            BackgroundExecutor.execute(() -> executeRevoke(messageBeRevoked, fpForRevokeCmd));
        }
    }

    private static void executeRevoke(MessageBeRevoked messageBeRevoked, String fpForRevokeCmd) {
        int chatType = messageBeRevoked.getChatType();
        Message message = messageBeRevoked.getMessage();
        // chatType 2 is a group chat, where the revoked message is identified by its parent fingerprint.
        boolean isGroup = chatType == 2;
        String fpForMessage = isGroup ? message.getFingerPrintOfParent() : message.getFingerPrintOfProtocal();
        String senderName = null;
        // For a group message sent by someone else, the sender's id and display name are recorded
        // as the revoked party; for other chat types and for own messages both stay null.
        // Non-group messages are matched by their protocol fingerprint.
        String senderId = !isGroup || message.isOutgoing() ? null : message.getSenderId();
        if (isGroup && !message.isOutgoing()) {
            senderName = message.getSenderDisplayName();
        }
        RevokedMeta revokedMeta = buildRevokedMeta(fpForMessage, senderId, senderName);
        // The database result is not inspected; the model update and broadcast in finishRevoke
        // follow whatever it returned.
        updateSQLiteForMessage(chatType, fpForMessage, revokedMeta);
        BackgroundExecutor.runOnMainThread(() -> finishRevoke(revokedMeta, message, fpForRevokeCmd, fpForMessage, chatType, messageBeRevoked));
    }

    private static void finishRevoke(RevokedMeta revokedMeta, Message message, String fpForRevokeCmd, String fpForMessage, int chatType, MessageBeRevoked messageBeRevoked) {
        // Rewrites the in-memory message, then marks messages that quote it and sends a revoke
        // broadcast carrying both fingerprints.
        if (updateModelForMessage(revokedMeta, message, fpForRevokeCmd, fpForMessage)) {
            Log.i(TAG, "【消息撤回】主动撤回消息时，updateModelForMessage成功了。(content=" + revokedMeta + "，message=" + message + "，fpForRevokeCmd=" + fpForRevokeCmd + ")");
        } else {
            Log.w(TAG, "【消息撤回】主动撤回消息时，updateModelForMessage失败了！(content=" + revokedMeta + "，message=" + message + "，fpForRevokeCmd=" + fpForRevokeCmd + ")");
        }
        updateQuoteMessages(chatType, messageBeRevoked.getToId(), fpForMessage);
        ReceiverUtils.notifyMessageRevoked(MyApplication.getInstance(), fpForRevokeCmd, fpForMessage);
    }

    public static void processRevokeMessage(int chatType, String fpForRevokeCmd, String peerId, String content) {
        Message message;
        AuthSession helper = MyApplication.getInstance().getHelper();
        // The notice's content is JSON of a RevokedMeta; unparsable content or a missing message
        // fingerprint stops processing before any change.
        RevokedMeta fromJSON = RevokedMeta.fromJSON(content);
        if (fromJSON == null || fromJSON.getFpForMessage() == null) {
            Log.w(TAG, "【消息撤回】被撤回消息时，正准备updateSQLiteForMessage等，但数据为空，messageContentObj=" + fromJSON);
            return;
        }
        // The database goes first, so the stored row is revoked even when the message is not in
        // the in-memory cache; for an unknown chatType this call itself returns -1 before the
        // return below.
        long updateSQLiteForMessage = updateSQLiteForMessage(chatType, fromJSON.getFpForMessage(), fromJSON);
        Log.i(TAG, "【消息撤回】被撤回消息时，updateSQLiteForMessage完成，影响row=" + updateSQLiteForMessage + "。(messageContentObj=" + fromJSON + "，fpForRevokeCmd=" + fpForRevokeCmd + ")");
        // Types 0 and 1 look the message up by fingerprint, type 2 by parent fingerprint, matching
        // how executeRevoke chooses fpForMessage.
        if (chatType == 0 || chatType == 1) {
            message = helper.getMessagesProvider().findMessage(peerId, fromJSON.getFpForMessage());
        } else if (chatType != 2) {
            Log.w(TAG, "【消息撤回】未知的chatType=" + chatType + ", processRevokeMessage_incoming无法继续！");
            return;
        } else {
            message = helper.getGroupMessagesProvider().findMessageByParentFingerprint(peerId, fromJSON.getFpForMessage());
        }
        if (message != null) {
            if (updateModelForMessage(fromJSON, message, fpForRevokeCmd, fromJSON.getFpForMessage())) {
                Log.i(TAG, "【消息撤回】被撤回消息时，updateModelForMessage成功了。(messageContentObj=" + fromJSON + "，fpForRevokeCmd=" + fpForRevokeCmd + ")");
            } else {
                Log.w(TAG, "【消息撤回】被撤回消息时，updateModelForMessage失败了！(messageContentObj=" + fromJSON + "，originalMessage=" + message + "，fpForRevokeCmd=" + fpForRevokeCmd + ")");
            }
        } else {
            Log.w(TAG, "【消息撤回】被撤回消息时，正准备updateModelForMessage，但数据为空，originalMessage=null");
        }
        // Quotes are marked and the broadcast is sent even when no cached message was found.
        updateQuoteMessages(chatType, peerId, fromJSON.getFpForMessage());
        ReceiverUtils.notifyMessageRevoked(MyApplication.getInstance(), fpForRevokeCmd, fromJSON.getFpForMessage());
    }

    /**
     * Returns false only for a null meta. For a type 0 message the old text is copied into the
     * meta before setText overwrites it, so this order matters; the text then becomes the meta's
     * JSON and the type becomes 91.
     */
    public static boolean updateModelForMessage(RevokedMeta revokedMeta, Message message, String fpForRevokeCmd, String fpForMessage) {
        if (revokedMeta == null) {
            return false;
        }
        if (message.getMsgType() == 0) {
            revokedMeta.setOriginalContent(message.getText());
        }
        message.setText(RevokedMeta.toJSON(revokedMeta));
        message.setMsgType(91);
        return true;
    }

    /**
     * Returns true whenever a cache was found, even if nothing quotes the message; false for an
     * unknown chatType or any exception.
     */
    public static boolean updateQuoteMessages(int chatType, String toId, String fpForMessage) {
        MessageCache messageCache;
        try {
            AuthSession helper = MyApplication.getInstance().getHelper();
            if (chatType == 0 || chatType == 1) {
                messageCache = helper.getMessagesProvider();
            } else if (chatType != 2) {
                messageCache = null;
            } else {
                messageCache = helper.getGroupMessagesProvider();
            }
            if (messageCache == null) {
                Log.w(TAG, "【消息撤回-更新引用消息状态】未知的chatType=" + chatType + "，它对应的messagesProvider==null, updateModelForQuoteMessages 无法继续！");
                return false;
            }
            ArrayList findQuotes = messageCache.findQuotes(toId, fpForMessage);
            if (findQuotes.size() > 0) {
                Iterator it = findQuotes.iterator();
                while (it.hasNext()) {
                    Message message = (Message) it.next();
                    if (message != null) {
                        // Null entries are skipped, but the count logged below still includes
                        // them.
                        message.setQuote_status(1);
                    }
                }
                Log.i(TAG, "【消息撤回-更新引用消息状态】被撤回消息时，updateModelForQuoteMessage成功了（影响消息条数=" + findQuotes.size() + "）。");
            } else {
                Log.w(TAG, "【消息撤回-更新引用消息状态】被撤回消息时，updateModelForQuoteMessage完成了，但引用消息数为空，没有找到引用它的消息哦。");
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, e);
            return false;
        }
    }

    /**
     * Returns -1 when there is no local user, no meta, an unknown chatType or an exception;
     * otherwise whatever markRevoked returns, which processRevokeMessage logs as affected rows.
     */
    public static long updateSQLiteForMessage(int chatType, String fpForMessage, RevokedMeta revokedMeta) {
        UserEntity localUser = MyApplication.getInstance().getHelper().getLocalUserInfo();
        if (localUser == null) {
            Log.w(TAG, "【消息撤回】localRee == null，updateSQLiteForMessage不能继续！");
            return -1;
        } else if (revokedMeta == null) {
            Log.w(TAG, "【消息撤回】textObj == null，updateSQLiteForMessage不能继续！");
            return -1;
        } else {
            BaseDao baseDao = null;
            if (chatType == 0 || chatType == 1) {
                try {
                    baseDao = PrivateChatMessageDao.getInstance(MyApplication.getInstance());
                    // The database is opened before the update and closed in finally on every
                    // path, with errors from close ignored.
                    baseDao.openDatabase();
                    return ((PrivateChatMessageDao) baseDao).markRevoked(localUser.getUser_uid(), fpForMessage, revokedMeta);
                } catch (Exception e) {
                    Log.w(TAG, e);
                    return -1;
                } finally {
                    if (baseDao != null) {
                        try {
                            baseDao.close();
                        } catch (Exception e2) {
                        }
                    }
                }
            } else if (chatType != 2) {
                Log.w(TAG, "【消息撤回】未知的chatType=" + chatType + "，updateSQLiteForMessage无法继续！");
                return -1;
            } else {
                try {
                    baseDao = GroupChatMessageDao.getInstance(MyApplication.getInstance());
                    baseDao.openDatabase();
                    return ((GroupChatMessageDao) baseDao).markRevoked(localUser.getUser_uid(), fpForMessage, revokedMeta);
                } catch (Exception e3) {
                    Log.w(TAG, e3);
                    return -1;
                } finally {
                    if (baseDao != null) {
                        try {
                            baseDao.close();
                        } catch (Exception e4) {
                        }
                    }
                }
            }
        }
    }

    public void clearPending() {
        ConcurrentHashMap concurrentHashMap = this.pendingRevokes;
        if (concurrentHashMap != null) {
            concurrentHashMap.clear();
        }
    }

    /**
     * Returns true whenever a pending entry existed, even if handling threw, and false for an
     * unknown or already handled fingerprint; the finally block removes the entry, so a repeated
     * acknowledgement is ignored.
     */
    public boolean revokeCmdReceived(String fpForRevokeCmd) {
        MessageBeRevoked messageBeRevoked = (MessageBeRevoked) this.pendingRevokes.get(fpForRevokeCmd);
        if (messageBeRevoked != null) {
            Log.i(TAG, "【消息撤回】[revokeCmdBeRecieved]收到fpForRevokeCmd=" + fpForRevokeCmd + "的应答，且查【有】此fp，将继续往下执行消息撤回功能的余下逻辑.....");
            try {
                handleRevokeCommand(fpForRevokeCmd, messageBeRevoked);
                return true;
            } catch (Exception e) {
                Log.w(TAG, e);
                return true;
            } finally {
                this.pendingRevokes.remove(fpForRevokeCmd);
            }
        }
        Log.i(TAG, "【消息撤回】[revokeCmdBeRecieved]收到fpForRevokeCmd=" + fpForRevokeCmd + "的应答，且查【无!】此fp，此条应答将被忽额。");
        return false;
    }

    public void revokeStart(String fpForRevokeCmd, MessageBeRevoked messageBeRevoked) {
        Log.i(TAG, "【消息撤回】[revokeStart]fpForRevokeCmd=" + fpForRevokeCmd + ", messageBeRevoke=" + messageBeRevoked);
        // Both arguments must be non-null, and ConcurrentHashMap would reject a null key or value
        // anyway.
        if (fpForRevokeCmd == null || messageBeRevoked == null) {
            Log.w(TAG, "【消息撤回】无效的参数，revokeStart无法继续，fpForRevokeCmd=" + fpForRevokeCmd + "、messageBeRevoke=" + messageBeRevoked);
        } else {
            this.pendingRevokes.put(fpForRevokeCmd, messageBeRevoked);
        }
    }
}
