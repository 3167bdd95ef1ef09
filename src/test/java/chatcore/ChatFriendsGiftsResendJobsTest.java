/*
 * Runs chat-core jobs on the ImTestBase fields me, session, server, activity and imEvents, plus
 * its helpers. The helpers create friends, other users and peer ImClients, and each peer's
 * received packets land in an inbox list. Each test sends over IM or calls a sender helper, then
 * waits for the effect to appear. It may appear in the session's providers, the alarm cache, a
 * toast, a dialog, a peer's inbox or the server's friend records. Gifts, friend-request commands,
 * forwarding versus resending, and group send rules with locally stored group lines are covered.
 */
package chatcore;

import com.selsatec.chat.testutil.ImTestBase;
import com.selsatec.chat.testutil.ImTestBase.Packet;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4AddFriendRequest;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.selvanor.chat.im.dto.MsgBody4Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.message.GroupChatSender;
import app.chat.message.GroupSystemMessages;
import app.chat.notify.ChatMsgSender;
import app.chat.notify.GiftReceivedObserver;
import app.chat.notify.MessageResendUtils;
import imclient.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/** gifts arriving, friend-request commands, resend/forward, group send rules and local group lines. */
@RunWith(RobolectricTestRunner.class)
public class ChatFriendsGiftsResendJobsTest extends ImTestBase {

    @Test
    public void giftMessageIsStoredAndTheGiftObserverToastsTheGift() {
        UserEntity bob = friend("Bob");
        ImClient bobClient = peer(bob, new CopyOnWriteArrayList<>());
        imEvents.setRealTimeVideoObserver(new GiftReceivedObserver(activity)); // the open chat screen's gift observer
        String fp = Protocal.genFingerPrint();

        // For body text "2" with body type 3, the observer's toast must name Cake and contain 20.
        bobClient.send(me.getUser_uid(), new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob.getUser_uid(), me.getUser_uid(), "2", 3)), true, fp, 3);

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Cake"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("20"));
        // The gift is also stored as a chat message of type 3, found by Bob's uid and the
        // fingerprint.
        assertEquals(3, session.getMessagesProvider().findMessage(bob.getUser_uid(), fp).getMsgType());
    }

    @Test
    public void friendRequestCommandsGoThroughTheServer() {
        UserEntity carl = otherUser("Carl");
        List<Packet> inbox = new CopyOnWriteArrayList<>();
        ImClient carlClient = peer(carl, inbox);

        // addFriend returns 0, and Carl's client must then receive the request.
        assertEquals(0, ChatMsgSender.addFriend(activity, carl.getUser_uid(), "hello Carl"));
        waitFor(() -> !inbox.isEmpty());
        // The packet reaches Carl with typeu 7, and parseFriendRequest reads its data back to the
        // local user's uid.
        assertEquals(7, inbox.get(0).typeu);
        assertEquals(me.getUser_uid(), ChatMsgSender.parseFriendRequest(inbox.get(0).data).getUser_uid());

        // Carl asks back; Ann accepts: both become friends and Ann's list gets Carl
        UserEntity dan = otherUser("Dan");
        // Here Dan asks the local user, sending an add-friend command to "0" with type 5 and
        // naming the local user as the friend.
        ImClient danClient = peer(dan, new CopyOnWriteArrayList<>());
        CMDBody4AddFriendRequest ask = new CMDBody4AddFriendRequest();
        ask.setLocalUserUid(dan.getUser_uid());
        ask.setFriendUserUid(me.getUser_uid());
        danClient.send("0", new Gson().toJson(ask), true, Protocal.genFingerPrint(), 5);
        // The request shows up as a friend-request alarm keyed by Dan's uid and raises the unread
        // count to 1.
        waitFor(() -> session.getAlarmCache().getAlarm(AlarmCache.TYPE_FRIEND_REQUEST, dan.getUser_uid()) != null);
        assertEquals(1, session.getFriendRequestManager().getUnreadCount());
        CMDBody4ProcessFriendRequest yes = new CMDBody4ProcessFriendRequest();
        yes.setLocalUserUid(me.getUser_uid());
        yes.setSrcUserUid(dan.getUser_uid());
        // The local user accepts with Dan as the source uid, so the server records them as friends
        // and Dan appears in the local friends list.
        assertEquals(0, ChatMsgSender.acceptFriend(activity, yes));
        waitFor(() -> session.getFriendsListProvider().getFriend(dan.getUser_uid()) != null);
        assertTrue(server.accounts().friends.areFriends(me.getUser_uid(), dan.getUser_uid()));
    }

    @Test
    public void forwardSendsAnyMessageAgainButResendTakesOnlyOwnMessages() {
        UserEntity bob = friend("Bob");
        UserEntity dora = friend("Dora");
        List<Packet> doraInbox = new CopyOnWriteArrayList<>();
        peer(dora, doraInbox);
        // Built as an incoming text from Bob, so it is not one of the local user's own messages.
        Message fromBob = MessageExt.createChatMsgEntity_INCOME_TEXT(bob.getUser_uid(), "Bob", "pass it on", 0);

        MessageResendUtils.resendMessage(activity, fromBob, dora.getUser_uid());
        // resendMessage shows a dialog instead of sending, and the final inbox size of 1 shows it
        // sent nothing.
        assertNotNull(ShadowDialog.getLatestDialog()); // refused: not an own message

        // With the true flag the message is forwarded: the body keeps Bob's text but names the
        // local user as the sender.
        MessageResendUtils.resendOrForward(activity, true, fromBob, dora.getUser_uid(), null);
        waitFor(() -> !doraInbox.isEmpty());
        MsgBody4Friend body = new Gson().fromJson(doraInbox.get(0).data, MsgBody4Friend.class);
        assertEquals("pass it on", body.getM());
        assertEquals(me.getUser_uid(), body.getF());
        assertEquals(1, doraInbox.size());
    }

    @Test
    public void groupSendIsRefusedOutsideTheGroupAndLocalLinesAreStored() {
        List<Object> sent = new CopyOnWriteArrayList<>();
        // 987654 is a group the user is not in, so the send shows a toast and never calls the
        // callback.
        GroupChatSender.sendText(activity, "987654", "anyone?", null, null, (o, a) -> sent.add("sent"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("不在该群组"));
        assertTrue(sent.isEmpty());

        // sendJoinGroupNotice stores one line of type 90 in the group's list, built from the
        // sharer name Dora and the member count 3.
        GroupSystemMessages.sendJoinGroupNotice(MyApplication.getInstance(), 0, "Dora", "987654", "Hikers", 3);
        List<?> lines = session.getGroupMessagesProvider().getObservable(MyApplication.getInstance(), "987654").getDataList();
        assertEquals(1, lines.size());
        assertEquals(90, ((Message) lines.get(0)).getMsgType());
        assertEquals("你通过扫描\"Dora\"分享的二维码加入群聊，当前群聊参与者共3人。", ((Message) lines.get(0)).getText());
        // the chats tab shows the notice without a sender prefix
        assertEquals(((Message) lines.get(0)).getText(), session.getAlarmCache()
                .getAlarm(AlarmCache.TYPE_GROUP_CHAT, "987654").getAlarmContent());
    }
}
