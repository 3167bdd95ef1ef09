/*
 * Keeps, per peer uid, an in-memory observable list of chat messages backed by a local database,
 * plus a map of sent messages still awaiting an ack. getObservable builds a peer's list on first
 * use by purging expired rows and loading recent history. addMessage appends to that list, records
 * a ghost entry, tells the QoS handler and persists the message. removeMessage and removeMessageAt
 * take a message out and report its neighbours, while removeGhost and onAckTimeout clear ghost
 * entries. Every database access opens the DAO, logs any failure and closes it in finally.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.QuoteMeta;
import app.chat.db.PrivateChatMessageDao;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class MessageCache {
    private static final String TAG = "h";
    /**
     * key=uid, value=observable message list.
     */
    protected ConcurrentHashMap observables = new ConcurrentHashMap();
    /**
     * Sent messages still waiting for an ack, keyed by fingerprint.
     */
    protected ConcurrentHashMap ghostMessages = new ConcurrentHashMap();

    // Shows the time header when there is no previous message or the gap exceeds two minutes.
    public static void markTopTime(Message currentFirstMsg, Message previousMsg) {
        // Only ever sets the flag to true, and a null current message is ignored. Example:
        // previous at 0 ms and current at 150000 ms differ by 150000 > 120000, so the header
        // shows; a gap of exactly 120000 does not.
        if (currentFirstMsg != null) {
            if (previousMsg == null) {
                currentFirstMsg.setShowTopTime(true);
            } else if (currentFirstMsg.getDate() - previousMsg.getDate() > 120000L) {
                currentFirstMsg.setShowTopTime(true);
            }

        }
    }

    /**
     * Deletes every stored message between the logged-in user and uid; with no logged-in user or a
     * null uid nothing happens.
     */
    protected void deleteLocalMessages(Context ctx, String uid) {
        UserEntity currentUser = MyApplication.getInstance().getHelper().getLocalUserInfo();
        if (currentUser == null) {
            return;
        }
        PrivateChatMessageDao localMessageProvider = null;
        if (uid != null) {
            try {
                localMessageProvider = PrivateChatMessageDao.getInstance(ctx);

                localMessageProvider.openDatabase();

                localMessageProvider.deleteMessagesByUid(currentUser.getUser_uid(), uid);
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                // Close runs even when opening or deleting failed, and its own exceptions are
                // dropped, so the method never throws.
                try {
                    if (localMessageProvider != null) {
                        localMessageProvider.close();
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Deletes the stored message with the given fingerprint; removeMessage calls this.
     */
    protected void deleteLocalMessage(Context ctx, String fingerPrintOfProtocal) {
        // Scoped to the logged-in user plus the fingerprint; returns silently with no user or a
        // null fingerprint.
        UserEntity currentUser = MyApplication.getInstance().getHelper().getLocalUserInfo();
        if (currentUser == null) {
            return;
        }
        PrivateChatMessageDao localMessageProvider = null;
        if (fingerPrintOfProtocal != null) {
            try {
                localMessageProvider = PrivateChatMessageDao.getInstance(ctx);

                localMessageProvider.openDatabase();

                localMessageProvider.deleteMessagesByFingerPrint(currentUser.getUser_uid(), fingerPrintOfProtocal);
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                try {
                    if (localMessageProvider != null) {
                        localMessageProvider.close();
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Gives -1 when the fingerprint is null, the uid has no cached list or nothing matches;
     * removeMessageAt rejects that -1.
     */
    public int indexOfFingerPrint(String uid, String fingerPringOfProtocal) {
        IndexedMessage im = findMessageEntry(uid, fingerPringOfProtocal);
        return im != null ? im.getIndex() : -1;
    }

    /**
     * 找存在缓存中的消息对象。
     */
    public Message findMessage(String uid, String fingerPrintOfProtocal) {
        IndexedMessage im = findMessageEntry(uid, fingerPrintOfProtocal);
        return im != null ? im.getMessage() : null;
    }

    /**
     * 找存在缓存中的消息对象。
     */
    public IndexedMessage findMessageEntry(String uid, String fingerPrintOfProtocal) {
        // A null fingerprint matches nothing; otherwise the scan runs in list order and the first
        // match wins, its index valid only until the list changes.
        if (fingerPrintOfProtocal != null) {
            ArrayListObservable messages = (ArrayListObservable) observables.get(uid);
            if (messages != null && messages.getDataList().size() > 0) {
                for (int i = 0; i < messages.getDataList().size(); i++) {
                    Message m = (Message) messages.getDataList().get(i);
                    if (fingerPrintOfProtocal.equals(m.getFingerPrintOfProtocal()))
                        return new IndexedMessage(m, i);
                }
            }
        }
        return null;
    }

    /**
     * Gathers, in list order, each cached message of uid whose quote fingerprint equals parentFP;
     * the result is a new list, empty rather than null when parentFP is null or uid has no list.
     */
    public ArrayList findQuotes(String uid, String parentFP) {
        ArrayList r = new ArrayList();
        if (parentFP != null) {
            ArrayListObservable messages = (ArrayListObservable) observables.get(uid);
            if (messages != null && messages.getDataList().size() > 0) {
                for (Object o : messages.getDataList()) {
                    QuoteMeta m = (Message) o;
                    if (parentFP.equals(m.getQuote_fp()))
                        r.add(m);
                }
            }
        }
        return r;
    }

    /**
     * The log line is written only when an entry was present, so a repeated ack is silent.
     */
    public void removeGhost(String fingerPrintOfProtocal) {
        if (fingerPrintOfProtocal != null) {
            Object old = ghostMessages.remove(fingerPrintOfProtocal);
            if (old != null) {
                Log.w(TAG, "【QoS------------R1】fingerPrint=" + fingerPrintOfProtocal + "已收到应答，已从ghost中删除！" + ghostMessages.size());
            }
        }
    }

    public ConcurrentHashMap getGhostMessages() {
        return ghostMessages;
    }

    /**
     * History is loaded before the list goes into the map, so a list found there is already
     * filled; later calls return the cached list without reloading.
     */
    public ArrayListObservable getObservable(Context ctx, String uid) {
        if ((ArrayListObservable) observables.get(uid) == null) {
            ArrayListObservable obd = new ArrayListObservable();
            this.loadHistory(ctx, obd, uid);
            observables.put(uid, obd);
        }
        return (ArrayListObservable) observables.get(uid);
    }

    protected void loadHistory(Context ctx, ArrayListObservable observable, String uid) {
        if (observable != null) {
            UserEntity currentUser = MyApplication.getInstance().getHelper().getLocalUserInfo();
            if (currentUser == null) {
                return;
            }
            PrivateChatMessageDao localMessageProvider = null;
            try {
                localMessageProvider = PrivateChatMessageDao.getInstance(ctx);
                localMessageProvider.openDatabase();

                // Expired rows for this peer are purged before loading, so they never reach the
                // cache; the count is only logged.
                long px = localMessageProvider.deleteExpiredByUid(currentUser.getUser_uid(), uid);
                Log.i(TAG, "删除与uid:" + uid + "的超出存储期限的老聊天消息完成，影响的行数为：" + px);

                ArrayList<Message> all = localMessageProvider.loadRecentMessages(currentUser.getUser_uid(), uid);
                if (all != null && all.size() > 0) {
                    // The loaded list is treated as newest-first: element i+1 is passed as the
                    // earlier neighbour and the last element gets none, so the oldest message
                    // always shows its time header.
                    for (int i = all.size() - 1; i >= 0; i--) {
                        Message prev = i == all.size() - 1 ? null : all.get(i + 1);
                        markTopTime(all.get(i), prev);
                    }
                    // Inserting each at index 0 reverses the order so the cache ends oldest-first.
                    // Example: loaded [C, B, A] becomes [C], then [B, C], then [A, B, C].
                    for (Message m : all) {
                        observable.insert(0, m, false);
                    }

                    Log.i(TAG, "与uid:" + uid + "本地历史记录读取完成，读取的行数为：" + all.size());
                } else {
                    Log.i(TAG, "与uid:" + uid + "本地历史记录读取完成，但没有数据记录.");
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                try {
                    if (localMessageProvider != null) {
                        localMessageProvider.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void refreshAll() {
        for (Object key : observables.keySet()) {
            ArrayListObservable messages = (ArrayListObservable) observables.get(key);
            if (messages != null) {
                // The update carries type unknow and no data, so observers get no detail about
                // what changed.
                messages.notifyObservers(new ArrayListObservable.UpdateDataToObserver(ArrayListObservable.UpdateTypeToObserver.unknow, null));
            }
        }
    }

    public void addMessage(Context ctx, String uid, Message m) {
        // This may trigger the first history load, so the new message lands after that history and
        // its time header is judged against the last cached message.
        ArrayListObservable ms = getObservable(ctx, uid);

        if (ms != null) {
            int size = ms.getDataList().size();
            Message previous;
            if (size > 0) {
                previous = (Message) ms.get(size - 1);
            } else {
                previous = null;
            }
            markTopTime(m, previous);
            ms.add(m);
        }
        // Only messages with a fingerprint become ghosts and reach the QoS handler; the message is
        // persisted either way.
        if (m.getFingerPrintOfProtocal() != null) {
            ghostMessages.put(m.getFingerPrintOfProtocal(), m);
            Log.w(TAG, "【QoS------------A0】fingerPrint=" + m.getFingerPrintOfProtocal() + "已发出，正在放入ghost列表中哦." + ghostMessages.size());
            app.chat.handler.MessageQoSHandler.onMessageStored(m.getFingerPrintOfProtocal());
        }
        saveMessage(ctx, uid, m);
    }

    public MessageCache.RemoveResult removeMessage(Context ctx, String uid, String fingerPrintOfProtocal, boolean isDelLocalMessage) {
        // A fingerprint not in the cache gives -1, so nothing is removed and the database row
        // stays even when isDelLocalMessage is true.
        int index = indexOfFingerPrint(uid, fingerPrintOfProtocal);
        MessageCache.RemoveResult removeResult = removeMessageAt(uid, index);

        if (removeResult.isDeleted()) {
            if (isDelLocalMessage) {
                deleteLocalMessage(ctx, fingerPrintOfProtocal);
            }
        } else {
            Log.w(TAG, "removeMessage时，removeResult.isDeletedSucess()?" + removeResult.isDeleted() + ".");
        }

        return removeResult;
    }

    public synchronized MessageCache.RemoveResult removeMessageAt(String uid, int index) {
        MessageCache.RemoveResult removeResult = new MessageCache.RemoveResult();

        // Any exception, including a uid with no cached list, is logged and leaves the deleted
        // flag false.
        try {
            if (index >= 0) {
                ArrayListObservable messages = (ArrayListObservable) observables.get(uid);
                int size = messages.getDataList().size();

                if (size > 0 && index <= size - 1) {
                    // Neighbours are read before removal because indices shift afterwards, and
                    // only one side is captured. Example: with size 3, index 2 gives previous =
                    // item 1 and next = null; index 0 gives next = item 1 and previous = null.
                    boolean isLast = index == size - 1;
                    Object previous = null;
                    Object next = null;

                    if (isLast) {
                        previous = index - 1 >= 0 ? (Message) messages.get(index - 1) : null;
                    } else {
                        next = index + 1 <= size - 1 ? (Message) messages.get(index + 1) : null;
                    }

                    Message removeMessage = (Message) messages.remove(index, true);
                    if (removeMessage != null) {
                        ((MessageCache.RemoveResult) removeResult.setRemoved(removeMessage)
                                .setDeleted(true)
                                .setLast(isLast)
                                .setPrevious((Message) previous))
                                .setNext((Message) next);
                    }
                }
            } else {
                Log.w(TAG, "removeMessage时，无效的index=" + index + "，无法完成删除操作！");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return removeResult;
    }

    public void refreshObservable(Context ctx, String uid, boolean delLocalMetaDataFromDB, boolean notifyObservers) {
        ArrayListObservable messages = (ArrayListObservable) observables.get(uid);
        if (messages != null) {
            // The list is emptied but stays in the map, so a later getObservable does not reload
            // history from the database.
            messages.clear(notifyObservers);
        }

        if (delLocalMetaDataFromDB) {
            deleteLocalMessages(ctx, uid);
        }

    }

    protected void saveMessage(Context ctx, String uid, Message message) {
        // Unlike the other database methods, the user is looked up through getInstanceFrom(ctx).
        UserEntity currentUser = MyApplication.getInstanceFrom(ctx).getHelper().getLocalUserInfo();
        if (currentUser == null) {
            return;
        }

        PrivateChatMessageDao localMessageProvider = null;
        try {
            localMessageProvider = PrivateChatMessageDao.getInstance(ctx);

            localMessageProvider.openDatabase();

            localMessageProvider.saveMessage(currentUser.getUser_uid(), uid, message);
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            try {
                if (localMessageProvider != null) {
                    localMessageProvider.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public void onAckTimeout(String fingerPrintOfProtocal) {
        if (fingerPrintOfProtocal != null) {
            // The message stays in the cache and database; only the ghost entry goes, and the log
            // is written even if none existed.
            ghostMessages.remove(fingerPrintOfProtocal);
            Log.w(TAG, "【QoS------------R2】fingerPrint=" + fingerPrintOfProtocal + "未收到应答且超时了，已从ghost中删除！" + ghostMessages.size());
        }
    }

    /**
     * The index is the position at search time and is not updated when the list later changes.
     */
    public static class IndexedMessage {
        private Message message;
        private int index;

        public int getIndex() {
            return index;
        }

        public Message getMessage() {
            return message;
        }

        public IndexedMessage(Message message, int index) {
            this.message = message;
            this.index = index;
        }
    }

    /**
     * On success removed and deleted are set together, and last tells whether previous or next was
     * filled; a fresh instance is all null and false.
     */
    public static class RemoveResult {
        private Message removed = null;
        private Message previous = null;
        private Message next = null;
        private boolean deleted = false;
        private boolean last = false;

        public Message getNext() {
            return next;
        }

        /**
         * Returns nothing, unlike the other setters, so removeMessageAt calls it last in its
         * chain.
         */
        public void setNext(Message next) {
            this.next = next;
        }

        public Message getRemoved() {
            return removed;
        }

        public Message getPrevious() {
            return previous;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public boolean isLast() {
            return last;
        }

        public MessageCache.RemoveResult setRemoved(Message removed) {
            this.removed = removed;
            return this;
        }

        public MessageCache.RemoveResult setDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public MessageCache.RemoveResult setLast(boolean last) {
            this.last = last;
            return this;
        }

        public MessageCache.RemoveResult setPrevious(Message previous) {
            this.previous = previous;
            return this;
        }
    }
}
