/*
 * Takes server commands and chat messages that arrive as raw strings, parses each with a matching
 * helper, and applies the result to the session's local state, such as the friends list, group
 * list and alarm cache, before raising sounds, notifications or broadcasts. Every handler is
 * static and gets the session through MyApplication.getInstance().getHelper(). Group handlers
 * share one path: parse, find the target group, pass the message to
 * GroupSystemMessages.receiveGroupMessage, and only log when the group is unknown. Call handlers
 * pass the peer id to a caller-supplied Observer or to the session's VoiceCallListener, and fall
 * back to a notification or a log line. Gift messages add a second, asynchronous step: gift data
 * is loaded and observers are told when the load task calls back.
 */
package app.chat.handler;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_friend.gift.GiftDataManager;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4GroupNameChangedNotification;
import com.selvanor.chat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import f0.AuthSession;

import java.util.Observable;
import java.util.Observer;

import app.chat.notify.ChatCodeUtils;
import app.chat.notify.ChatMsgDispatcher;
import app.chat.notify.ChatMsgSender;
import app.chat.send.IncomingMessageHandler;

import app.chat.message.GroupChatSender;

import app.chat.send.ChatSender;

import app.ui.helper.NotificationHelper;
import app.ui.helper.ReceiverUtils;
import app.ui.helper.SoundPlayer;

import app.chat.message.GroupSystemMessages;

import app.voice2.VoiceCallListener;

import util.StringUtils;

import chat.OfflineMessageLoadTask;

/**
 * 收到的聊天指令与消息的处理
 */
public abstract class ChatMessageHandler {
    /**
     * One tag shared by every log call in this class.
     */
    private final static String LOG_TAG = "e";

    /**
     * Records an MT49 group system notice and then drops the group from the local list. The notice
     * is stored first, while the group's id and name are still read from the entry that is about
     * to be removed.
     */
    public static void handleGroupSystemMt49(Context context, String originUserId, String dataContent) {
        AuthSession iu = MyApplication.getInstance().getHelper();

        MsgBody4Group mbfg = GroupChatSender.parseGroupMessage(dataContent);
        Log.d(LOG_TAG, mbfg == null ? null : mbfg.toString());

        // 目标群不在我的群列表中时，忽略之
        String groupId = mbfg.getT();
        // World-chat ids are never looked up in the groups provider; a world group entity is
        // created instead, so world chat does not depend on the local group list.
        GroupEntity ge = GroupEntity.isWorldChat(groupId)?GroupCache.createWorldGroup():
                iu.getGroupsProvider().findGroup(groupId);
        if (ge != null) {
            // The sender argument is null here, unlike handleGroupChatMessage, which passes
            // originUserId.
            GroupSystemMessages.receiveGroupMessage(context, null, ge.getG_id(), ge.getG_name(),
                    mbfg, 0L, true, true, mbfg);

            // 从本地群列表中移除该群
            MyApplication.getInstanceFrom(context).getHelper().getGroupsProvider().removeGroup(ge.getG_id());
        } else {
            Log.w(LOG_TAG, "来自userid=" + originUserId + "的群聊系统MT49指令/通知虽收到，但目标群"
                    + groupId + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Same lookup as the MT49 handler, but after recording the notice it marks the group's image
     * as updated instead of removing the group.
     */
    public static void handleGroupSystemMt50(Context context, String originUserId, String dataContent) {
        AuthSession iu = MyApplication.getInstance().getHelper();

        MsgBody4Group mbfg = GroupChatSender.parseGroupMessage(dataContent);
        Log.d(LOG_TAG, mbfg == null ? null : mbfg.toString());

        // 目标群不在我的群列表中时，忽略之
        String groupId = mbfg.getT();
        GroupEntity ge = GroupEntity.isWorldChat(groupId)?GroupCache.createWorldGroup():
                iu.getGroupsProvider().findGroup(groupId);
        if (ge != null) {
            GroupSystemMessages.receiveGroupMessage(context, null, ge.getG_id(), ge.getG_name(),
                    mbfg, 0L, true, true, mbfg);

            // 标记该群的图像已更新
            MyApplication.getInstance().getHelper().getGroupsProvider().markImageUpdated(ge);
        } else {
            Log.w(LOG_TAG, "来自userid=" + originUserId + "的群聊系统MT50指令/通知虽收到，但目标群"
                    + groupId + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Unlike the message handlers, this has no world-chat branch: only groups already in the
     * groups provider are updated.
     */
    public static void onGroupNameChanged(Context context, String dataContent) {
        AuthSession iu = MyApplication.getInstance().getHelper();

        CMDBody4GroupNameChangedNotification cmdBody = GroupChatSender.parseGroupNameChanged(dataContent);
        Log.d(LOG_TAG, cmdBody == null ? null : cmdBody.toString());

        // 目标群不在我的群列表中时，忽略之
        String gid = cmdBody.getGid();
        GroupEntity ge = iu.getGroupsProvider().findGroup(gid);
        // The cached GroupEntity is changed in place, so later reads of ge.getG_name() below see
        // the new name.
        if (ge != null) {
            // 更新服务器发过来的新群名称到本地群列表中
            if (!StringUtils.isEmpty(cmdBody.getNnewGroupName(), true))
                ge.setG_name(cmdBody.getNnewGroupName());

            // The server's notification text is stored as the system message unchanged; it is not
            // built locally.
            String sysMessage = cmdBody.getNotificationContent();

            GroupSystemMessages.sendSystemMessage(context, ge.getG_id(), ge.getG_name(),
                    sysMessage, 0L, true, true);

            // Broadcasts whatever name ge holds now: the new name, or the old one if the server
            // sent an empty name.
            ReceiverUtils.showGroupNameChanged(MyApplication.getInstance(), ge.getG_id(), ge.getG_name());
        } else {
            Log.w(LOG_TAG, "来自gid=" + gid + "的群名被改通知，但ge==null，本条通知将被忽略！！");
        }
    }

    /**
     * Callback target for the gift package load task. It sends the same {userId, giftMeta} array
     * to the remote observer and then to the local observer, and skips any observer that is null.
     * The datas argument is not read here.
     */
    private static void notifyGiftObservers(Observer remoteObserver, String userId, GiftInPackageMeta giftMeta, Observer localObserver, Observable o, Object datas) {
        if(remoteObserver != null)
            remoteObserver.update(o, new Object[]{userId, giftMeta});

        if(localObserver != null)
            localObserver.update(o, new Object[]{userId, giftMeta});
    }
    /**
     * Callback target for the gifts metadata load task. datas must be a GiftsMeta, or the cast
     * throws ClassCastException. The gift for userId is added to the package before any observer
     * is called, so both observers see the updated package.
     */
    private static void notifyNewGiftReceived(String userId, GiftInPackageMeta giftMeta, Observer remoteObserver, Observer localObserver, Observable o, Object datas) {
        GiftsMeta meta = (GiftsMeta) datas;

        giftMeta.receivedNewGift(meta.getGift(userId));

        if(remoteObserver != null)
            remoteObserver.update(o, new Object[]{userId, giftMeta});

        if(localObserver != null)
            localObserver.update(o, new Object[]{userId, giftMeta});
    }

    //--------------------- 通用聊天消息解析 START

    public static void setUserOnline(Context context, String content) {
        // Marks the friend online only when the uid is in the friends list.
        String uid = ChatMsgSender.logOnlineNotice(content);
        UserEntity ue = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(uid);
        if (ue != null) {
            ue.online();
        }

        // Runs for any uid, friend or not, so offline messages are loaded even when no friend
        // entry was updated.
        new OfflineMessageLoadTask(context).execute(uid);
    }

    /**
     * Mirror of setUserOnline, but no offline message load is started.
     */
    public static void setUserOffline(String content) {
        String uid = ChatMsgSender.logOfflineNotice(content);
        UserEntity ue = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(uid);
        if (ue != null) {
            ue.offline();
        }
    }

    /**
     * Only messages from users in the friends list are handled; others are logged and dropped. A
     * message of type 3 is a gift. Both branches dispatch the message the same way, and the gift
     * branch then also loads gift data. If parsing fails and e is null, the message takes the
     * normal path.
     */
    public static void handleOneToOneChat(Context context, String userId, String dataContent, String dataContentWithoutLocal, Observer olderVoiceCallInObserver, Observer newVoiceCallInObserver) {
        UserEntity ue = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(userId);
        if (ue != null) {
            // The type is read from dataContentWithoutLocal, while the dispatcher below receives
            // both strings.
            MsgBodyRoot e = MsgBodyRoot.parseFromSender(dataContentWithoutLocal);
            if(e != null && e.getTy() == 3) {
                //** 礼物消息
                String senderName = e.getM();

                // The message is dispatched before the gift load starts, so it is stored even if
                // the gift load never calls back.
                ChatMsgDispatcher.receiveMessage(context, dataContent, ue, dataContentWithoutLocal, 0L, true, true);

                //** -- 处理礼物数据
                loadGiftsForMessage(context, senderName, olderVoiceCallInObserver, newVoiceCallInObserver);

            }else { // ** 其它普通单聊消息则走正常流程
                ChatMsgDispatcher.receiveMessage(context, dataContent, ue, dataContentWithoutLocal, 0L, true, true);
            }
        } else {
            Log.w(LOG_TAG, "来自userid=" + userId + "的一对一聊天消息虽收到，但此此人不在好友列表中，本条消息处将被忽略！");
        }
    }

    /**
     * Picks one of two async loads based on whether the local gift package is already loaded.
     * getGiftInPackageMeta must return non-null, because isHasLoaded is called on it directly. The
     * userId used as the gift key is the value read from the message's m field in
     * handleOneToOneChat. Both tasks run with setShowDialog(false).
     */
    private static void loadGiftsForMessage(Context context, String userId, Observer remoteObserver, Observer localChatActivityObserver) {
        // 取出本地的礼物包数据
        GiftInPackageMeta giftMeta = GiftDataManager.getInstance().getGiftInPackageMeta(false, context);

        // 若礼物数据尚未装载，先去装载之
        if(!giftMeta.isHasLoaded()) {
            // The task receives giftMeta, and the lambda captures that same instance, so the
            // observers get the object the task loaded into.
            Observer remoteObserver02 = (Observable o, Object datas) -> {
                notifyGiftObservers(remoteObserver, userId, giftMeta, localChatActivityObserver, o, datas);
            };

            GiftDataManager.GiftInPackageLoadTaskImpl task = new GiftDataManager.GiftInPackageLoadTaskImpl(context);
            task.setShowDialog(false).execute(giftMeta, remoteObserver02);
        }
        // 已装载，则加载礼物元数据后把新礼物加入礼物包
        else {
            // When the package is already loaded, only the gifts metadata is fetched;
            // notifyNewGiftReceived then adds the matching gift to the package.
            Observer remoteObserver02 = (Observable o, Object datas) -> {
                notifyNewGiftReceived(userId, giftMeta, remoteObserver, localChatActivityObserver, o, datas);
            };

            GiftDataManager.GiftsMetaLoadTaskImpl task2 = new GiftDataManager.GiftsMetaLoadTaskImpl(context);
            // The GiftsMeta given here comes back as datas in the callback, where it is cast and
            // searched by userId.
            task2.setShowDialog(false).execute(GiftDataManager.getInstance().getGiftsMeta(false), remoteObserver02);
        }
    }




    /**
     * Handles an incoming friend request. A notification is shown first, then a friend entry is
     * added. The numeric field parsed from ex10 becomes 0 when it cannot be parsed. Last, the
     * new-friends count is raised.
     */
    public static void onFriendRequest(Context context, String dataContent) {
        AuthSession iu = MyApplication.getInstance().getHelper();

        // The parse result is used without a null check, so it must return a user.
        UserEntity user = ChatMsgSender.parseFriendRequest(dataContent);
        Log.d(LOG_TAG, "收到了来自" + user.getNickname() + "(" + user.getUser_uid() + ")的加好友请求！！！");

        // 弹出本地状态栏通知
        NotificationHelper.showAddFriendRequest(context, user);

        // 本地更新好友列表
        iu.getAlarmCache().addFriendCheck(user.getUser_uid(), user.getNickname(),
                StringUtils.toLong(user.getEx10()),
                1, true, true);
        iu.getFriendRequestManager().updateUnreadCount(1, true);
    }

    /**
     * Stores a friendship the server has confirmed. The friend is added before the sound, the
     * notification and the broadcast, so listeners of notifyFriendChanged can already find the
     * entry in the friends provider.
     */
    public static void onFriendAdded(Context context, String dataContent) {
        AuthSession iu = MyApplication.getInstance().getHelper();

        UserEntity user = ChatMsgSender.parseNewFriend(dataContent);
        String uid = user.getUser_uid();
        String nickname = user.getNickname();
        Log.d(LOG_TAG, "新好友" + user.getNickname() + "(" + user.getUser_uid() + ")已成功添加在好友列表中，可以聊天了！");

        // 将已在服务器那边确认建立的好友关系添加本地列表中，后续可直接聊天了
        iu.getFriendsListProvider().addFriend(user);

        // 播放系统提示音
        SoundPlayer.playFriendAddedSound(context);

        // 显示本地Notification
        NotificationHelper.showAddFriendSuccess(context, nickname, uid);

        // 将修改好友列表：更新好友状态
        ReceiverUtils.notifyFriendChanged(context, uid, nickname);
    }

    /**
     * Plays a prompt and shows a notice with the full parsed user, then removes the uid from the
     * friends provider. The uid and nickname are taken from the parse result without a null check.
     */
    public static void onFriendRequestRejected(Context context, String dataContent) {
        AuthSession iu = MyApplication.getInstance().getHelper();

        UserEntity user = ChatMsgSender.parseRejectedFriend(dataContent);
        String uid = user.getUser_uid();
        String nickname = user.getNickname();
        Log.d(LOG_TAG, nickname + "(" + uid + ")拒绝了你的加好友请求哦！");

        // 播放系统提示音
        SoundPlayer.playPromptSound(context);

        // 显示本地Notification
        NotificationHelper.showAddFriendRejected(context, user);

        // 将该好友从列表中移除
        iu.getFriendsListProvider().removeFriend(uid);
    }




    //--------------------- 实时音视频聊天相关 START

    public static void onVideoChatEnd(Context context, String dataContent) {
        // The peer id is only used for the log line when no call UI is registered. When a listener
        // exists, it first gets the status text and then finish().
        AuthSession iu = MyApplication.getInstance().getHelper();

        String agoruid = ChatMsgSender.passThroughBody(dataContent);

        VoiceCallListener videoCallListener = iu.getVoiceCallListener();
        if(videoCallListener != null) {
            videoCallListener.onStatusChanged(context.getString(R.string.partnet_exit_talk), true);
            // 对端结束音视频
            videoCallListener.finish();
        }
        // 如果请求对象还不存在，则忽略本命令
        else {
            Log.d(LOG_TAG, "收到了来自" + agoruid + "的视频聊天：结束本次音视频聊天指令.");
        }
    }

    /**
     * Passes the mode switch to the active call UI as onAccepted(true); with no listener it is
     * only logged.
     */
    public static void onVideoSwitchToAudio(Context context, String dataContent) {
        AuthSession iu = MyApplication.getInstance().getHelper();

        String agoruid = ChatMsgSender.passThroughData(dataContent);

        VoiceCallListener audioOrVideoDialog = iu.getVoiceCallListener();
        if(audioOrVideoDialog != null)
            audioOrVideoDialog.onAccepted(true);
        else
            Log.d(LOG_TAG, "收到了来自" + agoruid + "的视频聊天：切换到纯音频聊天模式.");
    }

    /**
     * Passes the switch back to video to the active call UI as onRejected(true); with no listener
     * it is only logged.
     */
    public static void onVideoSwitchToVideo(Context context, String dataContent) {
        AuthSession iu = MyApplication.getInstance().getHelper();

        String agoruid = ChatMsgSender.passThroughPayload(dataContent);

        VoiceCallListener audioOrVideoDialog = iu.getVoiceCallListener();
        if(audioOrVideoDialog != null)
            audioOrVideoDialog.onRejected(true);
        else
            Log.d(LOG_TAG, "收到了来自" + agoruid + "的视频聊天：切换回音视频聊天模式.");
    }

    /**
     * A null id is only logged. The observer is called only when the app is in the foreground and
     * an observer was supplied; in every other case a system notification is shown.
     */
    public static void onVideoCallRequest(Context context, String dataContent, Observer videoCallInObserver) {
        AuthSession iu = MyApplication.getInstance().getHelper();

        String agoraIdString = ChatMsgSender.passThroughValue(dataContent);
        if(agoraIdString != null) {
            // 先检查app是否处于foreground，否则只通过notification方式提示用户之
            boolean isInForeground = MyApplication.getInstance().isAppInForeground();
            if(isInForeground && videoCallInObserver != null) {
                Log.w(LOG_TAG, "！！！收到了好友的[实时视频]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");

                videoCallInObserver.update(null, agoraIdString);
            } else {
                Log.w(LOG_TAG, "！！！收到了好友的[实时视频]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="+isInForeground+"）！");

                // 以Notification方式提示用户有实时视频聊天请求
                UserEntity user = iu.getFriendsListProvider().getFriend(agoraIdString);
                // Uses the friend's nickname with remark as the label. For an id such as 123 that
                // is not in the friends list, the label becomes "null(123)".
                NotificationHelper.showVideoChatRequest(context, agoraIdString, user!=null?user.getNickNameWithRemark():"null("+agoraIdString+")");
            }
        } else {
            Log.w(LOG_TAG, "收到了好友的[实时视频]聊天请求，但传过来的UID="+agoraIdString+",这中间肯定出错了！");
        }
    }

    /**
     * Passes the parsed id to the outgoing-call observer without a null check on the id.
     */
    public static void onVideoCallCancel(Context context, String dataContent, Observer videoCallOutObserver) {
        String agoraIdString = ChatMsgSender.passThroughRaw(dataContent);
        if (videoCallOutObserver != null) {
            videoCallOutObserver.update(null, agoraIdString);
        } else {
            Log.d(LOG_TAG, "收到了来自" + agoraIdString + "的取消视频聊天请求，但videoCallOutObserver==null，无法通知上层界面!");
        }
    }

    /**
     * The observer receives the integer 0, not the id. The parsed id is used only in the log line.
     */
    public static void onVideoCallAgreed(Context context, String dataContent, Observer videoCallOutObserver) {
        System.out.println("NTMD:收到拒绝了！！！！！！！！！！！！！！");
        String agoraIdString = ChatMsgSender.passThroughPlain(dataContent);
        if (videoCallOutObserver != null) {
            videoCallOutObserver.update(null, 0);
        } else {
            Log.d(LOG_TAG, "收到了来自" + agoraIdString + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
        }
    }

    //--------------------- 实时音视频聊天相关 END





    //--------------------- 实时语音聊天相关 START

    public static void onVoiceCallRequest(Context context, String dataContent, Observer realTimeVoiceCallComeObserverForActiveLiving, Observer realTimeVoiceCallComeObserverForLiving) {
        // In the foreground, the ActiveLiving observer is preferred over the Living observer, and
        // the method returns after the first one it notifies, so only one is ever called.
        AuthSession iu = MyApplication.getInstance().getHelper();

        String agoraIdString = ChatCodeUtils.toSafeText(dataContent);
        if(agoraIdString != null) {
            // 先检查app是否处于foreground，否则只通过notification方式提示用户之
            boolean isInForeground = MyApplication.getInstance().isAppInForeground();

            if(isInForeground) {
                if(realTimeVoiceCallComeObserverForActiveLiving != null) {
                    Log.w(LOG_TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");

                    realTimeVoiceCallComeObserverForActiveLiving.update(null, agoraIdString);
                    return;
                }
                else if(realTimeVoiceCallComeObserverForLiving != null) {
                    Log.w(LOG_TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");

                    realTimeVoiceCallComeObserverForLiving.update(null, agoraIdString);
                    return;
                }
            }

            // Reached when the app is in the background, or when it is in the foreground but both
            // observers are null.
            Log.w(LOG_TAG, "！！收到了好友的[实时语音]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="+isInForeground+"）！");

            // 以Notification方式提示用户有实时语音聊天请求
            UserEntity user = iu.getFriendsListProvider().getFriend(agoraIdString);
            // Same label rule as the video request: a non-friend id such as 123 shows as
            // "null(123)".
            NotificationHelper.showRealtimeChatRequest(context, agoraIdString, user!=null?user.getNickNameWithRemark():"null("+agoraIdString+")");
        } else {
            Log.w(LOG_TAG, "收到了好友的[实时语音]聊天请求，但传过来的UID="+agoraIdString+",这中间肯定出错了！");
        }
    }

    /**
     * Voice counterpart of onVideoCallCancel: the id is passed to the observer, or only logged
     * when the observer is null.
     */
    public static void onVoiceCallCancel(Context context, String dataContent, Observer realTimeVoiceCallOutObserver) {
        String agoraIdString = ChatCodeUtils.toDisplayText(dataContent);
        if (realTimeVoiceCallOutObserver != null) {
            realTimeVoiceCallOutObserver.update(null, agoraIdString);
        } else {
            Log.d(LOG_TAG, "收到了来自" + agoraIdString + "的取消实时语音聊天请求，但realTimeVoiceCallComeObserver==null，无法通知上层界面!");
        }
    }

    /**
     * As with video, the observer receives 0 rather than the id.
     */
    public static void onVoiceCallAgreed(Context context, String dataContent, Observer realTimeVoiceCallOutObserver) {
        String agoraIdString = ChatCodeUtils.toRawText(dataContent);
        if (realTimeVoiceCallOutObserver != null) {
            realTimeVoiceCallOutObserver.update(null, 0);
        } else {
            Log.d(LOG_TAG, "收到了来自" + agoraIdString + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
        }
    }

    //--------------------- 实时语音聊天相关 END
    public static void onVoiceChatEnd(Context context, String dataContent) {
        // Voice counterpart of onVideoChatEnd: the listener gets the status text and then
        // finish(), or the event is only logged.
        AuthSession iu = MyApplication.getInstance().getHelper();

        String agoruid = ChatCodeUtils.toPlainText(dataContent);

        VoiceCallListener audioOrVideoDialog = iu.getVoiceCallListener();
        if(audioOrVideoDialog != null) {
            audioOrVideoDialog.onStatusChanged(context.getString(R.string.partnet_exit_talk), true);
            audioOrVideoDialog.finish();
        }
        else
            Log.d(LOG_TAG, "收到了来自" + agoruid + "的实时语音聊天：结束本次实时语音聊天指令.");
    }

    //--------------------- 通用聊天消息解析 END

    /**
     * 客服聊天事件（客服发过来的消息）
     */
    public static void handleGuestMessage(Context context, String originUserId, String dataContent) {
        Log.d(LOG_TAG, ChatSender.parseGuestMessage(dataContent).toString());

        MsgBody4Guest mbfc = ChatSender.parseGuestMessage(dataContent);
        // The same parsed body is passed in two argument positions, following the pattern of the
        // group handlers.
        IncomingMessageHandler.dispatchIncoming(context, originUserId, mbfc, 0L, true, true, mbfc);
    }


    /**
     * 群聊消息
     *
     * @param originUserId        发送方
     * @param dataContent         消息内容
     */
    public static void handleGroupChatMessage(Context context, String originUserId, String dataContent) {
        // Regular group chat message. It is the only group handler that passes originUserId as the
        // sender to receiveGroupMessage.
        AuthSession iu = MyApplication.getInstance().getHelper();

        Log.d(LOG_TAG, GroupChatSender.parseGroupMessage(dataContent).toString());

        MsgBody4Group mbfg = GroupChatSender.parseGroupMessage(dataContent);

        // 目标群不在我的群列表中时，忽略之
        String groupId = mbfg.getT();
        GroupEntity ge = GroupEntity.isWorldChat(groupId)?GroupCache.createWorldGroup():
                iu.getGroupsProvider().findGroup(groupId);
        if (ge != null) {
            GroupSystemMessages.receiveGroupMessage(context, originUserId, ge.getG_id(), ge.getG_name(),
                    mbfg, 0L, true, true, mbfg);
        } else {
            // The log names the sender from the message's f field, not from originUserId.
            Log.w(LOG_TAG, "来自userid=" + mbfg.getF() + "的群聊消息虽收到，但目标群"
                    + groupId + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }
    /**
     * 被邀请进入群后收到的消息通知
     */
    public static void onInvitedToGroup(Context context, String dataContent) {
        // The only handler here that checks the parse result for null before using it; unparsable
        // input is logged in full and dropped.
        AuthSession iu = MyApplication.getInstance().getHelper();

        // 被邀请后，会收到本指令
        CMDBody4MyselfBeInvitedGroupResponse mbi = GroupChatSender.parseMyselfBeInvited(dataContent);
        Log.d(LOG_TAG, mbi == null ? "null" : mbi.toString());

        if (mbi != null) {
            // 把该群加入本地群列表
            iu.getGroupsProvider().addGroup(mbi);

            // 系统状态栏给予加群成功提示
            NotificationHelper.showGroupJoined(context, mbi.getG_name(), mbi.getG_id());
            // 在群里直接显示"谁谁谁邀请您加入了群聊"
            String sysMessage = "\"" + mbi.getInitveBeNickName() + "\"邀请您加入了群聊";
            GroupSystemMessages.sendSystemMessage(context, mbi.getG_id(), mbi.getG_name(),
                    sysMessage, 0L, true, true);
        } else {
            Log.w(LOG_TAG, "加群成功后通知无法解析（" + dataContent + "），本条通知将被忽略！！");
        }
    }

    /**
     * Records an MT47 group system notice with a null sender and changes nothing else in the group
     * list.
     */
    public static void handleGroupSystemMt47(Context context, String originUserId, String dataContent) {
        AuthSession iu = MyApplication.getInstance().getHelper();

        MsgBody4Group mbfg = GroupChatSender.parseGroupMessage(dataContent);
        Log.d(LOG_TAG, mbfg == null ? null : mbfg.toString());

        // 目标群不在我的群列表中时，忽略之
        String groupId = mbfg.getT();
        GroupEntity ge = GroupEntity.isWorldChat(groupId)?GroupCache.createWorldGroup():
                iu.getGroupsProvider().findGroup(groupId);
        if (ge != null) {
            GroupSystemMessages.receiveGroupMessage(context, null, ge.getG_id(), ge.getG_name(),
                    mbfg, 0L, true, true, mbfg);
        } else {
            Log.w(LOG_TAG, "来自userid=" + originUserId + "的群聊系统MT47指令/通知虽收到，但目标群"
                    + groupId + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Same as the MT49 handler: the notice is stored first and then the group is removed, here
     * through the already fetched session iu.
     */
    public static void handleGroupSystemMt48(Context context, String originUserId, String dataContent) {
        AuthSession iu = MyApplication.getInstance().getHelper();

        MsgBody4Group mbfg = GroupChatSender.parseGroupMessage(dataContent);
        Log.d(LOG_TAG, mbfg == null ? null : mbfg.toString());

        // 目标群不在我的群列表中时，忽略之
        String groupId = mbfg.getT();
        GroupEntity ge = GroupEntity.isWorldChat(groupId)?GroupCache.createWorldGroup():
                iu.getGroupsProvider().findGroup(groupId);
        if (ge != null) {
            GroupSystemMessages.receiveGroupMessage(context, null, ge.getG_id(), ge.getG_name(),
                    mbfg, 0L, true, true, mbfg);

            // 从本地群列表中移除该群
            iu.getGroupsProvider().removeGroup(ge.getG_id());
        } else {
            Log.w(LOG_TAG, "来自userid=" + originUserId + "的群聊系统MT48指令/通知虽收到，但目标群"
                    + groupId + "并不在我的群列表里，本条群消息将被忽略！！");
        }
    }
}
