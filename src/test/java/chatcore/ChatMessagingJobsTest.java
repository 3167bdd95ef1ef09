/*
 * Sends and receives one-to-one, stranger and group chat over the IM connection that ImTestBase
 * sets up, with peer clients acting as the other users. Each test either calls a sender helper and
 * reads the packet the peer's inbox captured, or makes a peer client send a packet and polls the
 * session's message providers and alarm cache until the app has stored it. The packet's typeu
 * selects the handling; the tests check 3 for friend chat, 42 and 43 for stranger traffic, and 44
 * and 45 for group traffic. To prove that something did not arrive, a test sends a later message
 * and waits for that one, relying on in-order handling.
 */
package chatcore;

import com.selsatec.chat.testutil.ImTestBase;
import com.selsatec.chat.testutil.ImTestBase.Packet;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import android.app.Activity;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Friend;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.chat.im.dto.RevokedMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.handler.ImEventHandler;
import app.chat.message.GroupChatSender;
import app.chat.notify.ChatMsgSender;
import app.chat.send.ChatSender;
import f0.AuthSession;
import imclient.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import stubserver.ChatServer;

/** sending and receiving friend, stranger and group messages through the IM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagingJobsTest extends ImTestBase {
    @Test
    public void friendTextIsSentToThePeerStoredAndAlarmed() {
        UserEntity bob = friend("Bob");
        List<Packet> inbox = new CopyOnWriteArrayList<>();
        peer(bob, inbox);
        // This is an array so that the callback lambda can store the message the sender reports.
        Message[] sent = new Message[1];

        // The callback's argument is the Message the app created for this send.
        ChatMsgSender.sendText(activity, bob.getUser_uid(), "hello Bob", null, (o, arg) -> sent[0] = (Message) arg);

        // Both conditions are awaited because neither one implies the other here.
        waitFor(() -> !inbox.isEmpty() && sent[0] != null);
        Packet p = inbox.get(0);
        assertEquals(3, p.typeu);
        assertEquals(me.getUser_uid(), p.from);
        MsgBody4Friend body = new Gson().fromJson(p.data, MsgBody4Friend.class);
        assertEquals("hello Bob", body.getM());
        assertEquals(0, body.getTy());
        // The packet carries the message's own fingerprint, which lets findMessage below locate
        // it.
        assertEquals(sent[0].getFingerPrintOfProtocal(), p.fp);
        // assertSame checks for the same instance rather than an equal copy, so the provider keeps
        // the object the sender made.
        assertSame(sent[0], session.getMessagesProvider().findMessage(bob.getUser_uid(), p.fp));
        assertNotNull(session.getAlarmCache().getAlarm(AlarmCache.TYPE_FRIEND_CHAT, bob.getUser_uid()));
    }

    @Test
    public void friendMessageFromThePeerIsStoredWithAnUnreadAlarm() {
        UserEntity bob = friend("Bob");
        ImClient bobClient = peer(bob, new CopyOnWriteArrayList<>());
        String fp = Protocal.genFingerPrint();

        // The text is sent as Bob to Ann with typeu 3 and QoS on; the fingerprint chosen here
        // becomes the key of the stored message.
        bobClient.send(me.getUser_uid(), new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob.getUser_uid(), me.getUser_uid(), "hi Ann", 0)), true, fp, 3);

        waitFor(() -> session.getMessagesProvider().findMessage(bob.getUser_uid(), fp) != null);
        Message m = session.getMessagesProvider().findMessage(bob.getUser_uid(), fp);
        assertEquals("hi Ann", m.getText());
        assertFalse(m.isOutgoing());
        // The flag number is "1" after this single unread message.
        assertEquals("1", session.getAlarmCache().getAlarm(AlarmCache.TYPE_FRIEND_CHAT, bob.getUser_uid()).getFlagNum());
    }

    @Test
    public void anAcknowledgementThatComesBeforeTheMessageIsStoredStillMarksItReceived() {
        UserEntity bob = friend("Bob");
        String fp = Protocal.genFingerPrint();

        // The acknowledgement for fp arrives before any message with that fingerprint exists;
        // saving the message afterwards must still apply it.
        new app.chat.handler.MessageQoSHandler().messagesBeReceived(fp);
        Message m = com.selsatec.chat.logic.chat_root.model.MessageExt.createChatMsgEntity_OUTGO_TEXT("early", fp);
        app.chat.notify.ChatMsgDispatcher.saveMessage(activity, bob.getUser_uid(), m);

        assertEquals(Message.SendStatus.beReceived, m.getSendStatus());
    }

    @Test
    public void messageFromSomeoneNotInTheFriendListIsDropped() {
        UserEntity eve = otherUser("Eve");
        ImClient eveClient = peer(eve, new CopyOnWriteArrayList<>());
        String fp = Protocal.genFingerPrint();

        // Eve is not in Ann's friend list, so this friend-chat packet is expected to be dropped.
        eveClient.send(me.getUser_uid(), new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(eve.getUser_uid(), me.getUser_uid(), "spam", 0)), true, fp, 3);
        // a friend's message sent after it arrives after it: then the first one was handled
        UserEntity bob = friend("Bob");
        ImClient bobClient = peer(bob, new CopyOnWriteArrayList<>());
        String fp2 = Protocal.genFingerPrint();
        bobClient.send(me.getUser_uid(), new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob.getUser_uid(), me.getUser_uid(), "ok", 0)), true, fp2, 3);
        // Once Bob's later message is stored, Eve's earlier one has already been processed, so the
        // null checks below are meaningful.
        waitFor(() -> session.getMessagesProvider().findMessage(bob.getUser_uid(), fp2) != null);

        assertNull(session.getMessagesProvider().findMessage(eve.getUser_uid(), fp));
        assertNull(session.getAlarmCache().getAlarm(AlarmCache.TYPE_FRIEND_CHAT, eve.getUser_uid()));
    }

    @Test
    public void revokeFromTheFriendTurnsTheStoredMessageIntoARevokedOne() {
        UserEntity bob = friend("Bob");
        ImClient bobClient = peer(bob, new CopyOnWriteArrayList<>());
        String fp = Protocal.genFingerPrint();
        bobClient.send(me.getUser_uid(), new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob.getUser_uid(), me.getUser_uid(), "oops", 0)), true, fp, 3);
        waitFor(() -> session.getMessagesProvider().findMessage(bob.getUser_uid(), fp) != null);

        RevokedMeta rm = new RevokedMeta(bob.getUser_uid(), bob.getNickname(), fp);
        // The revoke is a friend body of type 91 carrying RevokedMeta JSON under a new
        // fingerprint; the meta names the original fp.
        bobClient.send(me.getUser_uid(), new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob.getUser_uid(), me.getUser_uid(), RevokedMeta.toJSON(rm), 91)), true, Protocal.genFingerPrint(), 3);

        // The original message, still found under its first fingerprint, is rewritten to type 91.
        waitFor(() -> session.getMessagesProvider().findMessage(bob.getUser_uid(), fp).getMsgType() == 91);
    }

    @Test
    public void strangerMessagesGoThroughTheServerBothWays() {
        UserEntity carl = otherUser("Carl");
        List<Packet> inbox = new CopyOnWriteArrayList<>();
        ImClient carlClient = peer(carl, inbox);

        // For a non-friend the sender uses typeu 43 and a guest body that carries the sender's
        // uid, the nickname and the target.
        ChatSender.sendTextMessage(activity, carl.getUser_uid(), "Carl", "hello stranger", null, null);
        waitFor(() -> !inbox.isEmpty());
        Packet p = inbox.get(0);
        assertEquals(43, p.typeu);
        MsgBody4Guest body = ChatSender.parseGuestMessage(p.data);
        assertEquals("hello stranger", body.getM());
        assertEquals(me.getUser_uid(), body.getF());
        assertEquals(me.getNickname(), body.getNickName());
        assertEquals(carl.getUser_uid(), body.getT());

        String fp = Protocal.genFingerPrint();
        // The reply goes to "0" with typeu 42; the app stores it under Carl's uid and raises a
        // stranger-chat alarm.
        carlClient.send("0", new Gson().toJson(MsgBody4Guest.constructGuestChatMsgBody(0, carl.getUser_uid(), "Carl", me.getUser_uid(), "hi back")), true, fp, 42);
        waitFor(() -> session.getMessagesProvider().findMessage(carl.getUser_uid(), fp) != null);
        assertEquals("hi back", session.getMessagesProvider().findMessage(carl.getUser_uid(), fp).getText());
        assertNotNull(session.getAlarmCache().getAlarm(AlarmCache.TYPE_STRANGER_CHAT, carl.getUser_uid()));
    }

    @Test
    public void strangerChatToAFriendIsRefused() {
        UserEntity bob = friend("Bob");
        List<Packet> inbox = new CopyOnWriteArrayList<>();
        peer(bob, inbox);
        boolean[] called = new boolean[1];

        // Bob is a friend, so this stranger send must be refused and its callback must never run.
        ChatSender.sendTextMessage(activity, bob.getUser_uid(), "Bob", "psst", null, (o, a) -> called[0] = true);
        // a friend message sent afterwards arrives; the stranger one must not have
        ChatMsgSender.sendText(activity, bob.getUser_uid(), "after", null, null);
        waitFor(() -> !inbox.isEmpty());

        // Exactly one packet arrives, and it is the friend text, so the stranger packet was never
        // sent.
        assertEquals(1, inbox.size());
        assertEquals(3, inbox.get(0).typeu);
        assertFalse(called[0]);
    }

    @Test
    public void groupMessagesReachTheOtherMembersAndAreStored() {
        UserEntity dora = otherUser("Dora");
        // The group is created on the server with Ann as creator and Dora as a member, then
        // reloaded into the app's provider before sending.
        String gid = server.accounts().groups.create(me.getUser_uid(), "Climbers");
        server.accounts().groups.join(gid, dora.getUser_uid());
        assertTrue(session.getGroupsProvider().loadGroups(MyApplication.getInstance()));
        List<Packet> inbox = new CopyOnWriteArrayList<>();
        ImClient doraClient = peer(dora, inbox);

        GroupChatSender.sendText(activity, gid, "hello group", null, null, null);
        waitFor(() -> !inbox.isEmpty());
        assertEquals(45, inbox.get(0).typeu);
        MsgBody4Group sent = GroupChatSender.parseGroupMessage(inbox.get(0).data);
        assertEquals(gid, sent.getT());
        assertEquals("hello group", sent.getM());

        String fp = Protocal.genFingerPrint();
        // Dora's body lists Ann's uid in its last argument, which the assertion below ties to the
        // group alarm's isAtMe.
        doraClient.send("0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, dora.getUser_uid(), "Dora", gid, "hi all", fp, new String[]{me.getUser_uid()})), true, fp, 44);
        // Group messages are found by the parent fingerprint, which is the fp passed both in the
        // body and as the packet fp.
        waitFor(() -> session.getGroupMessagesProvider().findMessageByParentFingerprint(gid, fp) != null);
        assertEquals("hi all", session.getGroupMessagesProvider().findMessageByParentFingerprint(gid, fp).getText());
        assertTrue(session.getAlarmCache().getAlarm(AlarmCache.TYPE_GROUP_CHAT, gid).isAtMe());
    }
}
