/*
 * Sends friend commands and one-to-one chat messages through ChatCodeProvider and records some
 * successful outgoing messages locally. Command methods serialize a DTO with Gson, or pass a plain
 * string, to sendCommand with a per-method type number and return its result code. Every chat send
 * ends in sendChatMessage, which checks the payload and the friend cache, then sends a
 * MsgBody4Friend on an AsyncTask. Only a result code of 0 calls the supplied observer and adds a
 * friend alarm. For text, contact, location, VoIP-record and gift sends, the wrapping lambda first
 * saves an outgoing Message under the fingerprint used for the network send and hands it to the
 * caller.
 */
package app.chat.notify;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4AddFriendRequest;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.selvanor.chat.im.dto.MsgBody4Friend;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import app.chat.handler.ChatCodeProvider;

public abstract class ChatMsgSender {
    private static final String LOG_TAG = "n";

    /**
     * Logs the raw string to standard output, then decodes it with Gson; a null or empty string
     * yields null rather than throwing.
     */
    public static UserEntity parseFriendRequest(String sourceString) {
        System.out.println("!!!!!!收到服务端转发的加好友请求：" + sourceString);
        Gson gson = new Gson();
        return gson.fromJson(sourceString, UserEntity.class);
    }

    public static int sendAddFriendRequest(Context context, CMDBody4AddFriendRequest param){
        Gson gson = new Gson();
        String payload = gson.toJson(param);
        int code;
        // Sent with "0" in the position where other commands pass a user id, and type 5; the
        // returned code goes back unchanged for the caller to check.
        code = ChatCodeProvider.sendCommand(context, "0", payload, true, 5);
        return code;
    }

    public static int addFriend(Context context, String userId, String reason) {
        CMDBody4AddFriendRequest param = new CMDBody4AddFriendRequest();
        // Requires a local user, because getLocalUserInfo is dereferenced directly; its uid
        // becomes the request's sender.
        param.setLocalUserUid(MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo().getUser_uid());
        param.setFriendUserUid(userId);
        param.setDesc(reason);
        return sendAddFriendRequest(context, param);
    }

    /**
     * Same decoding as parseFriendRequest; only the printed label differs, as it also does in
     * parseNewFriend.
     */
    public static UserEntity parseRejectedFriend(String sourceString) {
        System.out.println("!!!!!!收到服务端发过来的好加友被拒信息：" + sourceString);
        Gson gson = new Gson();
        return gson.fromJson(sourceString, UserEntity.class);
    }

    public static UserEntity parseNewFriend(String sourceString) {
        System.out.println("!!!!!!收到服务端发过来的新好友信息：" + sourceString);
        Gson gson = new Gson();
        return gson.fromJson(sourceString, UserEntity.class);
    }

    /**
     * Accept and reject send the same DTO shape to "0" and differ only in type: 8 here and 9 in
     * rejectFriend.
     */
    public static int acceptFriend(Context context, CMDBody4ProcessFriendRequest obj){
        int code;

        Gson gson = new Gson();
        String j = gson.toJson(obj);
        code = ChatCodeProvider.sendCommand(context, "0", j, true, 8);
        return code;
    }

    public static int rejectFriend(Context context, CMDBody4ProcessFriendRequest obj){
        int code;
        Gson gson = new Gson();
        String j = gson.toJson(obj);
        code = ChatCodeProvider.sendCommand(context, "0", j, true, 9);
        return code;
    }

    public static int sendFriendMessage(Context context, String userId, MsgBody4Friend message, String id){
        Gson gson = new Gson();
        String jsonContent = gson.toJson(message);
        int code;
        // Uses sendCommandTo with type 3 and forwards id, the fingerprint that each chat send
        // generates or receives, so the sent message and any local copy share it.
        code = ChatCodeProvider.sendCommandTo(context, userId, jsonContent, true, id, 3);
        return code;
    }

    public static void sendText(Activity activity, String chatUserUid, String text, QuoteMeta meta,
                                Observer callback) {
        // The fingerprint is generated once and captured by the lambda, so the network send and
        // the saved entity carry the same value.
        String fingerPrint = Protocal.genFingerPrint();
        // Text goes straight to sendChatMessage, the only path that passes a quote; the lambda
        // runs only after a successful send, so a failed text is never saved locally.
        sendChatMessage(activity, 0, chatUserUid, text, fingerPrint, meta, (observable, o) -> {
            buildTextMessage(text, fingerPrint, meta, activity, chatUserUid, callback, observable, o);
        });
    }
    /**
     * Image, short-video, voice and file sends store no local message here. The caller supplies
     * the id and receives a null argument.
     */
    public static void sendImage(Activity activity, String userUid, String json, String fi,
                                 Observer callback){
        sendMessageInternal(activity, 1, userUid, json, fi, (observable, o)
                -> {notifyImageSent(callback, observable, o);});
    }

    public static void sendShortVideo(Activity activity, String chatUserUid, FileMeta fileMeta,
                                      String id, Observer callback){
        sendMessageInternal(activity, 6, chatUserUid, new Gson().toJson(fileMeta),
                id, (observable, o)
                -> {notifyShortVideoSent(callback, observable, o);});
    }

    public static void sendVoice(Activity activity, String chatUserUid, String json, String id, Observer callback){
        sendMessageInternal(activity, 2, chatUserUid, json, id, (observable, o) -> {notifyVoiceSent(callback, observable, o);});
    }

    public static void sendFile(Activity activity, String chatUserUid, FileMeta fileMeta,
                                String id, Observer callback){
        sendMessageInternal(activity, 5, chatUserUid, new Gson().toJson(fileMeta),
                id, (observable, o)
                -> {notifyObserver(callback,observable,o);});
    }

    public static void sendContact(Activity activity, String chatUserUid, ContactMeta contact, Observer callback){
        String newfi = Protocal.genFingerPrint();
        sendMessageInternal(activity, 7, chatUserUid, new Gson().toJson(contact),
                newfi, (observable, o)
                -> {buildContactMessage(activity, chatUserUid, contact, newfi, callback,observable, o);});
    }

    public static void sendLocation(Activity activity, String chatUserUid, LocationMeta meta, Observer callback){
        String newFi = Protocal.genFingerPrint();
        sendMessageInternal(activity, 8, chatUserUid, new Gson().toJson(meta),
                newFi, (observable, o)
                -> {buildLocationMessage(activity, chatUserUid, meta, newFi, callback,observable, o);});
    }



    /**
     * Takes a plain Context instead of an Activity, and otherwise follows the same
     * fingerprint-then-save pattern as sendContact and sendLocation.
     */
    public static void sendVoipRecord(Context context, String userId, VoipRecordMeta voip, Observer callback){
        String fingerPrint = Protocal.genFingerPrint();
        sendMessageInternal(context, 9, userId, new Gson().toJson(voip),
                fingerPrint, (observable, o)
                -> {buildVoipMessage(context, userId, voip, fingerPrint, callback,observable, o);});
    }

    public static void sendGiftForSend(Activity activity, String chatUserUid, String content, Observer callback){
        String fingerPrint = Protocal.genFingerPrint();
        // Content is sent as given, without Gson; type 3 here and type 4 in sendGiftForGet also
        // choose which gift entity is built after success.
        sendMessageInternal(activity, 3, chatUserUid, content,
                fingerPrint, (observable, o)
                -> {buildGiftForSendMessage(activity, chatUserUid, content, fingerPrint, callback,observable, o);});
    }

    public static void sendGiftForGet(Activity activity, String fromOrTo, String content, Observer callback){
        String fingerPrint = Protocal.genFingerPrint();
        sendMessageInternal(activity, 4, fromOrTo, content,
                fingerPrint, (observable, o)
                -> {buildGiftForGetMessage(activity, fromOrTo, content, fingerPrint, callback,observable, o);});
    }

    public static void sendRevoke(Activity activity, String fi, String chatUserUid, RevokedMeta revokedMeta, Observer callback){
        // Uses type 91, the type that ChatMsgDispatcher.dispatchIncoming treats as a revoke, with
        // the fingerprint the caller supplies; nothing is saved and the callback gets null.
        sendMessageInternal(activity, 91, chatUserUid, new Gson().toJson(revokedMeta),
                fi, (observable, o)
                -> {notifyRevoke(callback, observable, o);});
    }

    /**
     * Runs only after a code of 0: it builds the outgoing text entity, attaches the quote, stores
     * it, then passes it to callback. observable and arg are ignored.
     */
    private static void buildTextMessage(String text, String fi, QuoteMeta quoteMeta, Activity activity, String chatUserUid, Observer callback, Observable observable, Object arg) {
        Message entity = MessageExt.createChatMsgEntity_OUTGO_TEXT(text, fi);
        entity.setQuoteMeta(quoteMeta);
        ChatMsgDispatcher.saveMessage(activity, chatUserUid, entity);
        if (callback != null) {
            callback.update(null, entity);
        }
    }

    private static void buildVoipMessage(Context context, String chatUserUid, VoipRecordMeta voip, String fi, Observer callback, Observable observable, Object arg) {
        // The same save-then-notify step for the VoIP record; the gift, contact and location
        // builders below differ only in the entity factory.
        Message entity = ChatMsgDispatcher.saveMessage(context, chatUserUid, MessageExt.createChatMsgEntity_OUTGO_VOIPRECORD(voip, fi));
        if (callback != null) {
            callback.update(null, entity);
        }
    }

    private static void buildGiftForSendMessage(Activity activity, String chatUserUid, String content, String fi, Observer callback, Observable observable, Object arg) {
        Message entity = ChatMsgDispatcher.saveMessage(activity, chatUserUid, MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$SEND(content, fi));
        if (callback != null) {
            callback.update(null, entity);
        }
    }

    private static void buildGiftForGetMessage(Activity activity, String chatUserUid, String content, String fi, Observer callback, Observable observable, Object arg) {
        Message entity = ChatMsgDispatcher.saveMessage(activity, chatUserUid, MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$GET(content, fi));
        if (callback != null) {
            callback.update(null, entity);
        }
    }

    /**
     * The revoke, file, voice, short-video and image completions only forward null to the
     * callback, because no entity is built for them.
     */
    private static void notifyRevoke(Observer callback, Observable observable, Object o) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    private static void buildContactMessage(Activity activity, String chatUserUid, ContactMeta contact, String newfi, Observer callback, Observable observable, Object arg) {
        Message entity = ChatMsgDispatcher.saveMessage(activity, chatUserUid, MessageExt.createChatMsgEntity_OUTGO_CONTACT(contact, newfi));
        if (callback != null) {
            callback.update(null, entity);
        }
    }

    private static void notifyObserver(Observer callback, Observable observable, Object o) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    private static void notifyVoiceSent(Observer callback, Observable observable, Object o) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    private static void notifyShortVideoSent(Observer callback, Observable observable, Object o) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    private static void buildLocationMessage(Activity activity, String chatUserUid, LocationMeta meta, String newFi, Observer callback, Observable observable, Object arg) {
        Message entity = ChatMsgDispatcher.saveMessage(activity, chatUserUid, MessageExt.createChatMsgEntity_OUTGO_LOCATION(meta, newFi));
        if (callback != null) {
            callback.update(null, entity);
        }
    }

    private static void notifyImageSent(Observer callback, Observable observable, Object o) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Every non-text send comes through here with no quote.
     */
    private static void sendMessageInternal(Context context, int dataType, String userId,
                                     String payload, String id, Observer callback) {
        sendChatMessage(context, dataType, userId, payload, id,
                null, callback);
    }

    private static void sendChatMessage(Context context, int dataType, String userId, String payload,
                                        String id, QuoteMeta meta, Observer callback) {
        // A null or empty payload returns silently: nothing is sent, no toast is shown and the
        // callback is never called.
        if (payload == null || payload.length() <= 0) {
            return;
        }
        UserEntity chatUser = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(userId);
        // The recipient must be in the friend cache; otherwise a warning toast is shown and
        // nothing is sent.
        if (chatUser == null) {
            WidgetUtils.showToast(context, "ID:" + userId + " is not your lover, please check it!",
                    WidgetUtils.ToastType.WARN);
            return;
        }

        // The AsyncTask runs the send off the main thread and reports the code back on the main
        // thread through onPostExecute.
        new AsyncTask() {
            // Shadows the method's callback parameter; doInBackground fills it from params[0] and
            // handleResult reads it after the task completes.
            private Observer callback = null;

            protected void handleResult(Integer code) {
                // The code is unboxed and 0 means success. The callback here is the lambda from
                // the public send, which saves any local entity and notifies the caller before the
                // alarm below is added.
                if (code == 0) {
                    if (callback != null) {
                        callback.update(null, null);
                    }

                    // Records the raw payload and its type in the friend alarm cache for this
                    // contact.
                    AlarmCache.addFriendAlarm(context, dataType,
                            chatUser.getUser_uid(), chatUser.getNickNameWithRemark(),
                            payload);
                } else {
                    // On any non-zero code the callback is skipped, so no local message is stored
                    // and the caller is not notified.
                    Log.e(LOG_TAG,
                            "网络发送数据失败，错误码：code=" + code);
                    Context ctx = context;
                    WidgetUtils.showToast(ctx, ctx.getString(R.string.chat_message_send_error),
                            WidgetUtils.ToastType.ERROR);
                }

            }

            @Override
            protected Integer doInBackground(Object[] params) {
                if (params != null) {
                    // params holds the single Observer given to execute, which may itself be null.
                    callback = (Observer)params[0];
                }

                // The body carries the local uid as sender, the target uid, the payload and the
                // type; the quote is null except for text sends.
                MsgBody4Friend m = MsgBody4Friend.constructFriendChatMsgBody(
                        MyApplication.getInstance().getHelper().getLocalUserInfo().getUser_uid(),
                        userId, payload, dataType);
                m.setQuoteMeta(meta);
                // Sends to the uid taken from the cached friend entity; the int result is boxed,
                // so handleResult always receives a value to unbox.
                return sendFriendMessage(context, chatUser.getUser_uid(), m, id);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Integer) result);
            }
        }.execute(callback);
    }

    /**
     * Returns its argument unchanged, null included, as do the other passThrough methods below.
     */
    public static String passThroughText(String userId) {
        return userId;
    }

    public static String passThroughContent(String userId) {
        return userId;
    }

    public static String passThroughBody(String userId) {
        return userId;
    }

    public static String passThroughData(String userId) {
        return userId;
    }

    public static String passThroughPayload(String userId) {
        return userId;
    }

    public static String passThroughValue(String userId) {
        return userId;
    }

    public static String passThroughRaw(String userId) {
        return userId;
    }

    public static String passThroughPlain(String userId) {
        return userId;
    }

    /**
     * Prints an online notice to standard output and returns the uid as given; logOfflineNotice
     * does the same for going offline.
     */
    public static String logOnlineNotice(String userId) {
        System.out.println("!!!!!!!!!!!!》》收到用户" + userId + "的上线通知！");
        return userId;
    }

    public static String logOfflineNotice(String userId) {
        System.out.println("!!!!!!!!!!!!《《收到用户" + userId + "的下线通知！");
        return userId;
    }

    public static int sendLogoutNotice(Context context, String userId){
        // Sends the local user's uid as the payload to userId with type 15; queryUserStatus uses
        // the same shape with type 16.
        return ChatCodeProvider.sendCommand(context, userId, MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo().getUser_uid(), true, 15);
    }

    public static int sendAliasUpdate(Context context, String userId, String alias){
        // These one-line commands send the given string as payload to userId and return the code,
        // and only the type differs: 17 alias, 18 block, 20 unblock, 14 nickname.
        return ChatCodeProvider.sendCommand(context, userId, alias, true, 17);
    }
    public static int sendBlockUser(Context context, String userId, String blockedUserId){
        return ChatCodeProvider.sendCommand(context, userId, blockedUserId, true, 18);
    }
    public static int sendUnblockUser(Context context, String userId, String blockedUserId){
        return ChatCodeProvider.sendCommand(context, userId, blockedUserId, true, 20);
    }
    public static int queryUserStatus(Context context, String mainUserId){
        return ChatCodeProvider.sendCommand(context, mainUserId,
                MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo().getUser_uid(), true, 16);
    }

    static String getLogTag(){
        return LOG_TAG;
    }
    public static int sendNicknameUpdate(Context context, String userId, String data){
        return ChatCodeProvider.sendCommand(context, userId, data, true, 14);
    }
}
