/*
 * Feeds call signals, presence changes, and friend and group notices into the app, and checks
 * which registered observer or state each one reaches. The tests then drive the observers and the
 * socket connection listener directly. Peer signals go through send, which asserts that each send
 * returned 0; the call SDK events, the observers and the listener are invoked straight from the
 * test. Work the app posts to the main looper runs only after the looper is idled, so tests idle
 * it before checking started activities, dialogs or toasts. shownMessage reads the last prompt
 * shown, preferring a dialog over a toast.
 */
package chatcore;

import com.selsatec.chat.testutil.ImTestBase;
import com.selsatec.chat.testutil.ImTestBase.Packet;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.handler.SocketConnectionListener;
import app.chat.notify.ActionEventObserver;
import app.chat.notify.ChatCodeUtils;
import app.chat.notify.ChatMsgSender;
import app.chat.notify.ChatOpenObserver;
import app.chat.notify.VideoCallRequestObserver;
import app.ui.helper.ActivityIntents;
import imclient.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/** call signals, presence, friend and group notices, and the observers and listener the screens register. */
@RunWith(RobolectricTestRunner.class)
public class ChatSignalsJobsTest extends ImTestBase {

    /**
     * The message is sent with QoS on and a fresh fingerprint; a nonzero return fails the test at
     * the send instead of later in a wait.
     */
    private void send(ImClient from, String to, String data, int typeu) {
        assertEquals(0, from.send(to, data, true, Protocal.genFingerPrint(), typeu));
    }

    @Test
    public void videoCallSignalsFromTheFriendReachTheRegisteredObservers() {
        UserEntity bob = friend("Bob");
        ImClient bobClient = peer(bob, new CopyOnWriteArrayList<>());
        List<Object> incoming = new ArrayList<>(), answers = new ArrayList<>();
        imEvents.setContactObserver((o, arg) -> incoming.add(arg));
        imEvents.setVideoCallOutObserver((o, arg) -> answers.add(arg));

        // typeu 17 with Bob's uid as data reaches the contact observer, which receives that uid.
        send(bobClient, me.getUser_uid(), bob.getUser_uid(), 17);
        waitFor(() -> incoming.size() == 1);
        assertEquals(bob.getUser_uid(), incoming.get(0));

        // Signals 19 and 20 reach the call-out observer as 1 and 0 respectively, in send order.
        send(bobClient, me.getUser_uid(), bob.getUser_uid(), 19);
        send(bobClient, me.getUser_uid(), bob.getUser_uid(), 20);
        waitFor(() -> answers.size() == 2);
        assertEquals(1, answers.get(0));
        assertEquals(0, answers.get(1));
    }

    @Test
    public void callAcceptEventsOfTheCallSdkReachTheCallOutObservers() {
        List<Object> video = new ArrayList<>(), voice = new ArrayList<>();
        imEvents.setVideoCallOutObserver((o, arg) -> video.add(arg));
        imEvents.setRealTimeVoiceCallOutObserver((o, arg) -> voice.add(arg));

        // Event 1 goes to the video call-out observer and event 2 to the voice one, each with the
        // argument 1.
        imEvents.onReceiveEvent(1, 400123L, null);
        imEvents.onReceiveEvent(2, 400123L, null);
        imEvents.onReceiveEvent(2, 0L, null); // no caller: ignored
        // The looper is idled because the observers are only called once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(1), video);
        assertEquals(List.of(1), voice);
    }

    @Test
    public void voiceCallRequestGoesToTheOpenScreenAndCancelToTheCancelObserver() {
        UserEntity bob = friend("Bob");
        ImClient bobClient = peer(bob, new CopyOnWriteArrayList<>());
        List<Object> active = new ArrayList<>(), background = new ArrayList<>(), cancelled = new ArrayList<>();
        imEvents.setVideoStateObserver((o, arg) -> active.add(arg));
        imEvents.setVideoStopObserver((o, arg) -> background.add(arg));
        imEvents.setVoiceCallObserver((o, arg) -> cancelled.add(arg));

        // Signal 31 goes to the video state observer and never to the stop observer here, and 32
        // goes to the voice call observer.
        send(bobClient, me.getUser_uid(), bob.getUser_uid(), 31);
        send(bobClient, me.getUser_uid(), bob.getUser_uid(), 32);
        // Waiting on the later cancel also covers the earlier request.
        waitFor(() -> cancelled.size() == 1);

        assertEquals(List.of(bob.getUser_uid()), active);
        assertTrue(background.isEmpty());
        assertEquals(List.of(bob.getUser_uid()), cancelled);
    }

    @Test
    public void outgoingCallSignalsReachThePeer() {
        UserEntity bob = friend("Bob");
        List<Packet> inbox = new CopyOnWriteArrayList<>();
        peer(bob, inbox);

        assertEquals(0, ChatMsgSender.sendAliasUpdate(activity, bob.getUser_uid(), me.getUser_uid())); // video call request
        assertEquals(0, ChatCodeUtils.queryAudioCode(activity, bob.getUser_uid(), me.getUser_uid(), false, 0)); // voice call request
        waitFor(() -> inbox.size() == 2);

        assertEquals(17, inbox.get(0).typeu);
        assertEquals(31, inbox.get(1).typeu);
        // The data of the voice request is the sender's uid.
        assertEquals(me.getUser_uid(), inbox.get(1).data);
    }

    @Test
    public void friendsPresenceComesFromTheServer() {
        UserEntity bob = friend("Bob");
        // cached is the provider's own instance, so presence pushes change it without another
        // lookup.
        UserEntity cached = session.getFriendsListProvider().getFriend(bob.getUser_uid());
        assertFalse(cached.isOnline());

        ImClient bobClient = peer(bob, new CopyOnWriteArrayList<>()); // the server tells Ann (typeu 1)
        waitFor(cached::isOnline);
        bobClient.logout(); // typeu 2
        waitFor(() -> !cached.isOnline());

        // After Bob logs in again, a fresh loadFriends from the server also reports him online,
        // not only the push.
        peer(bob, new CopyOnWriteArrayList<>());
        assertTrue(session.getFriendsListProvider().loadFriends(MyApplication.getInstance())); // the list says who is online
        assertTrue(session.getFriendsListProvider().getFriend(bob.getUser_uid()).isOnline());
    }

    @Test
    public void friendRequestAndFriendAddedNotices() {
        UserEntity carl = otherUser("Carl");
        ImClient carlClient = peer(carl, new CopyOnWriteArrayList<>());
        UserEntity card = new UserEntity();
        card.setUser_uid(carl.getUser_uid());
        card.setNickname("Carl");

        // typeu 7 with a user card raises a friend-request alarm for the sender; typeu 10 with the
        // same card adds Carl to the friend list.
        send(carlClient, me.getUser_uid(), new Gson().toJson(card), 7);
        waitFor(() -> session.getAlarmCache().getAlarm(AlarmCache.TYPE_FRIEND_REQUEST, carl.getUser_uid()) != null);

        send(carlClient, me.getUser_uid(), new Gson().toJson(card), 10);
        waitFor(() -> session.getFriendsListProvider().getFriend(carl.getUser_uid()) != null);
        assertEquals("Carl", session.getFriendsListProvider().getFriend(carl.getUser_uid()).getNickname());
    }

    @Test
    public void groupInviteAndRenameNoticesUpdateTheGroupAndWriteSystemLines() {
        UserEntity dora = otherUser("Dora");
        ImClient doraClient = peer(dora, new CopyOnWriteArrayList<>());
        session.getGroupsProvider().loadGroups(MyApplication.getInstance());
        // These field names, spelled exactly as written, are the ones the invite and rename
        // notices carry.
        JsonObject invite = new JsonObject();
        invite.addProperty("g_id", "900777");
        invite.addProperty("g_name", "Sailors");
        invite.addProperty("initveBeNickName", "Dora");

        send(doraClient, me.getUser_uid(), invite.toString(), 46);
        waitFor(() -> session.getGroupsProvider().findGroup("900777") != null);
        assertEquals("Sailors", session.getGroupsProvider().findGroup("900777").getG_name());

        JsonObject rename = new JsonObject();
        rename.addProperty("gid", "900777");
        rename.addProperty("nnewGroupName", "Sea Wolves");
        rename.addProperty("notificationContent", "Dora renamed the group");
        send(doraClient, me.getUser_uid(), rename.toString(), 51);
        // g is the instance findGroup returns, so the wait can watch its name change in place.
        GroupEntity g = session.getGroupsProvider().findGroup("900777");
        waitFor(() -> "Sea Wolves".equals(g.getG_name()));

        // Each notice writes one system line: the invite gives type 90 text naming Dora, and the
        // rename gives the notice's content.
        List<?> lines = session.getGroupMessagesProvider().getObservable(MyApplication.getInstance(), "900777").getDataList();
        assertEquals(2, lines.size());
        assertEquals(90, ((Message) lines.get(0)).getMsgType());
        assertTrue(((Message) lines.get(0)).getText().contains("Dora"));
        assertEquals("Dora renamed the group", ((Message) lines.get(1)).getText());
    }

    @Test
    public void groupRequestsPushTheGroupAndTheRemovalToTheMembers() {
        UserEntity dora = otherUser("Dora");
        ImClient doraClient = peer(dora, new CopyOnWriteArrayList<>());
        session.getGroupsProvider().loadGroups(MyApplication.getInstance());
        GroupMemberEntity ann = new GroupMemberEntity();
        ann.setUser_uid(me.getUser_uid());
        String gid = HttpRestHelper.parseGroupEntity((String) HttpRestHelper.submitCreateGroup(dora.getUser_uid(), "Dora",
                new ArrayList<>(List.of(ann))).getReturnValue()).getG_id();
        waitFor(() -> session.getGroupsProvider().findGroup(gid) != null); // typeu 46

        send(doraClient, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, dora.getUser_uid(), "Dora", gid, "hello all", null, null)), 44);
        List<?> lines = session.getGroupMessagesProvider().getObservable(MyApplication.getInstance(), gid).getDataList();
        // Dora's message is the second line, after the line the group creation left.
        waitFor(() -> lines.size() == 2 && "hello all".equals(((Message) lines.get(1)).getText()));

        // Removing Ann makes the group disappear from her provider.
        HttpRestHelper.submitRemoveMembers(dora.getUser_uid(), "Dora", gid, new ArrayList<>(List.of(List.of(gid, me.getUser_uid(), "Ann"))));
        waitFor(() -> session.getGroupsProvider().findGroup(gid) == null); // typeu 48
    }

    @Test
    public void videoCallPromptOpensTheCallScreenOnlyForAnOnlineFriend() {
        UserEntity bob = friend("Bob");
        UserEntity cached = session.getFriendsListProvider().getFriend(bob.getUser_uid());
        VideoCallRequestObserver prompt = new VideoCallRequestObserver(activity);

        // While Bob is offline the prompt starts no activity, and the next started activity stays
        // null.
        cached.offline();
        prompt.update(null, bob.getUser_uid());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        cached.online();
        prompt.update(null, bob.getUser_uid());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The call screen intent carries Bob's uid, which parseVideoCallComeIntent reads back.
        assertEquals(bob.getUser_uid(), ActivityIntents.parseVideoCallComeIntent(started));
    }

    @Test
    public void voiceCallPromptOnlyAlertsWhileAlreadyInACall() {
        UserEntity bob = friend("Bob");
        session.getFriendsListProvider().getFriend(bob.getUser_uid()).online();
        // This host reports a call in progress and fails the test if a second call is started.
        app.voice2.VoiceCallHost inCall = new app.voice2.VoiceCallHost() {
            public void startCall(boolean incoming, String peer, int chatType) { fail("no second call"); }

            public void endCall(boolean bySelf) { }

            public android.view.ViewGroup getOperationLayout() { return null; }

            public boolean isCalling() { return true; }
        };

        // During a call the prompt shows a message starting with Bob's display name and shows no
        // incoming-call dialog.
        new app.chat.notify.VoiceCallRequestObserver(activity, new android.widget.FrameLayout(activity), inCall).update(null, bob.getUser_uid());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shownMessage().startsWith(session.getFriendsListProvider().getFriend(bob.getUser_uid()).getNickNameWithRemark()));
        assertFalse(com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog.isCallDialogShowing());
    }

    @Test
    public void chatOpenAndLiveStatusObserversRunOnTheMainThread() {
        // The chat screen is started with the given uid as the first list extra.
        new ChatOpenObserver(activity).update(null, "400999");
        List<String> events = new ArrayList<>();
        ActionEventObserver live = new ActionEventObserver() {
            protected void onEventOn(String id, String data) { events.add("on " + id + " " + data); }

            protected void onEventOff(String id, String data) { events.add("off " + id + " " + data); }
        };
        // The array holds a name, a flag and an id: "1" calls onEventOn and "0" calls onEventOff,
        // each with the name and the id.
        live.update(null, new String[]{"Bob", "1", "400998"});
        live.update(null, new String[]{"Bob", "0", "400998"});
        shadowOf(Looper.getMainLooper()).idle();

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("400999", ActivityIntents.getListExtra(chat).get(0));
        assertEquals(List.of("on Bob 400998", "off Bob 400998"), events);
    }

    @Test
    public void connectionListenerFiresTheLoginObserverOnceAndHandlesRefusalAndKickout() {
        SocketConnectionListener l = new SocketConnectionListener(activity);
        List<Object> logins = new ArrayList<>();
        l.setLoginObserver((o, arg) -> logins.add(arg));

        // A second successful login does not fire the observer again.
        l.onLoginResult(0);
        l.onLoginResult(0);
        assertEquals(List.of(0), logins);

        // Code 1025 clears the token and shows the invalid-token prompt.
        l.onLoginResult(1025);
        assertNull(session.getLocalUserInfo().getToken());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(com.selsatec.chat.R.string.token_invalid_content_for_socket), shownMessage());

        // A kickout with reason 1 shows the duplicate-login prompt.
        l.onKickout(new PKickoutInfo(1, "dup"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(com.selsatec.chat.R.string.kickout_prompt_comtent_duplicate_login), shownMessage());
    }

    private static String shownMessage() {
        // a dialog over the top screen, or a toast when no screen is tracked
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // The dialog is checked first; when none has been shown, the latest toast text is used.
        return d != null ? ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString()
                : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
