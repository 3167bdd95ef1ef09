/*
 * Tests the one-to-one chat activity by opening it with a chat intent for a uid, using its
 * widgets, and checking what reaches Bob's inbox or what the screen starts. Type-3 packets carry
 * chat bodies, and Bob also sees call signals such as 31. The toolbox helper opens the plus panel
 * and walks its pages to click an item by its listener id. Some tests set up session caches (alarm
 * cache, friends-list presence) before or after opening the screen, and the asserts then read
 * those caches back. The notification flag and request time in the intent choose between a plain
 * chat, a missed-call offer and an incoming-call dialog.
 */
package friendchat;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import android.app.AlertDialog;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallOutActivity;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallOutDialog;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.chat.testutil.ImTestBase;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.handler.ChatMessageHandler;
import app.ui.helper.ActivityIntents;
import app.ui.helper.ReceiverUtils;
import app.widgets.PlusMenuModel;
import f0.AuthSession;
import imclient.ImClient;
import toolbox.ToolBoxHandlerImpl;

/** the one-to-one chat screen (FriendChattingActivity). */
@RunWith(RobolectricTestRunner.class)
public class FriendChatJobsTest {
    private UserEntity me, bob;
    private AuthSession session;
    /**
     * Copy-on-write so packets can arrive while a lookup reads the list.
     */
    private final List<ImTestBase.Packet> bobInbox = new CopyOnWriteArrayList<>();
    private ImClient bobClient;

    @Before
    public void setUp() {
        UserEntity[] pair = AppTestSupport.loginOverImWithFriend("Ann", "Bob");
        me = pair[0];
        bob = pair[1];
        session = MyApplication.getInstance().getHelper();
        bobClient = ImTestBase.peer(bob, bobInbox);
        // Audio and camera are granted up front for the voice recorder and the call screens
        // reached from the chat.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // an incoming-call dialog left open would make the next request look like a second call
        if (org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog)
            ((com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).endCall();
        ImTestBase.logOut();
    }

    private ActivityController<FriendChattingActivity> open(String uid) {
        // The false flag and 0 time open a plain chat; the notification tests pass true and a
        // request time instead.
        Intent i = ActivityIntents.createChatIntent(MyApplication.getInstance(), uid, false, 0L);
        return Robolectric.buildActivity(FriendChattingActivity.class, i).setup();
    }

    /** Opens the "+" toolbox and taps its item id. */
    private static void toolbox(Activity a, int id) {
        // idleFor moves the looper clock 60 ms forward instead of only running tasks that are due,
        // so a delayed panel opening also runs.
        a.findViewById(R.id.chatting_list_view_plusBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60));
        FrameLayout panel = a.findViewById(R.id.chatting_list_view_bottomContentFL);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel's first child is the toolbox, and each of its pages is a PlusMenuModel with a
        // grid.
        ToolBoxHandlerImpl box = (ToolBoxHandlerImpl) panel.getChildAt(0);
        for (View page : box.getViews()) {
            GridView g = ((PlusMenuModel) page).getGridview();
            for (int i = 0; i < g.getAdapter().getCount(); i++)
                if (((PlusMenuModel.PlusMenuItem) g.getAdapter().getItem(i)).getListener().getId() == id) {
                    // A null view is enough for the click listener, and position is reused as the
                    // row id.
                    g.performItemClick(null, i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
        }
        // Reached only when no page of the toolbox holds an item with that id.
        fail("no toolbox item " + id);
    }

    @Test
    public void friendChatShowsTheFriendAndSendsTypedText() {
        // Seeds an alarm entry for Bob; the test then expects its flag number to read "0" once the
        // chat is open.
        session.getAlarmCache().upsertFriendAlarm(MyApplication.getInstance(), bob.getUser_uid(), "Bob", "old", 0, 3);
        FriendChattingActivity a = open(bob.getUser_uid()).get();
        assertEquals("Bob", ((TextView) a.findViewById(R.id.chatting_list_view_nickNameView)).getText().toString());
        // Bob is logged in on his own client, so the server's presence shows him online
        assertEquals(a.getString(R.string.chat_activity_livestatus_onlie_desc),
                ((TextView) a.findViewById(R.id.chatting_list_view_liveStatusView)).getText().toString());
        assertEquals("0", session.getAlarmCache().getAlarm(4, bob.getUser_uid()).getFlagNum());
        // While the chat is showing, the session reports Bob as the uid currently being chatted
        // with.
        assertEquals(bob.getUser_uid(), session.getCurrentChattingUid());

        ((EditText) a.findViewById(R.id.chatting_list_view_msgEdit)).setText("hello bob");
        a.findViewById(R.id.chatting_list_view_sendBtn).performClick();

        // Waits for the first type-3 packet and parses its data as the sender's body to get the
        // typed text back.
        ImTestBase.Packet p = ImTestBase.packet(bobInbox, 3);
        assertEquals("hello bob", MsgBodyRoot.parseFromSender(p.data).getM());
        // Polled because the local store gets the sent message asynchronously; exactly one message
        // for Bob is expected.
        waitFor(() -> session.getMessagesProvider().getObservable(a, bob.getUser_uid()).size() == 1);
    }

    @Test
    public void chatWithSomeoneWhoIsNotAFriendOnlyPromptsAndCloses() {
        // 48888 is a uid that is not in Ann's friend list, so the screen only shows an alert, and
        // confirming it finishes the activity.
        FriendChattingActivity a = open("48888").get();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void friendGoingOnlineAndBeingRenamedUpdateTheTitleBar() {
        FriendChattingActivity a = open(bob.getUser_uid()).get();
        // Presence is pushed straight to the open screen, and idling lets the title bar update.
        ChatMessageHandler.setUserOnline(a, bob.getUser_uid());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.chat_activity_livestatus_onlie_desc),
                ((TextView) a.findViewById(R.id.chatting_list_view_liveStatusView)).getText().toString());

        // A change for another uid must leave the title alone, while Bob's rename replaces the
        // nickname.
        ReceiverUtils.notifyFriendChanged(a, "someone-else", "Zed");
        ReceiverUtils.notifyFriendChanged(a, bob.getUser_uid(), "Bobby");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bobby", ((TextView) a.findViewById(R.id.chatting_list_view_nickNameView)).getText().toString());
    }

    @Test
    public void toolboxLocationOpensThePickerAndVideoCallOpensTheCallOutScreen() {
        FriendChattingActivity a = open(bob.getUser_uid()).get();
        // The location item starts the picker for result with request code 1015 and hides the
        // panel again.
        toolbox(a, 8);
        assertEquals(1015, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertEquals(View.GONE, a.findViewById(R.id.chatting_list_view_bottomContentFL).getVisibility());

        // The video item starts VideoCallOutActivity with Bob's uid in the intent.
        toolbox(a, 4);
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoCallOutActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(bob.getUser_uid(), ActivityIntents.parseVideoCallOutIntent(video));
    }

    @Test
    public void voiceCallFromTheToolboxRingsTheFriend() {
        FriendChattingActivity a = open(bob.getUser_uid()).get();
        // The voice item shows the outgoing dialog, and Bob receives the type-31 ring from Ann.
        toolbox(a, 3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VoiceCallOutDialog);
        assertEquals(me.getUser_uid(), ImTestBase.packet(bobInbox, 31).from);
    }

    @Test
    public void voiceButtonOpensTheRecorderForThisFriend() {
        FriendChattingActivity a = open(bob.getUser_uid()).get();
        // Idling runs the click handler's posted work before looking for the recorder dialog.
        a.findViewById(R.id.chatting_list_view_voiceRecordBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof SendVoiceDialog);
        assertTrue(d.isShowing());
    }

    @Test
    public void missedCallFromANotificationOffersToTellTheFriend() {
        // Opened from a notification with a request that is a minute old, the screen offers to
        // tell Bob; confirming sends the timeout hint string as a chat message.
        Intent i = ActivityIntents.createChatIntent(MyApplication.getInstance(), bob.getUser_uid(), true,
                System.currentTimeMillis() - 60_000);
        Robolectric.buildActivity(FriendChattingActivity.class, i).setup();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ImTestBase.Packet p = ImTestBase.packet(bobInbox, 3);
        assertEquals(MyApplication.getInstance().getString(R.string.real_time_chat_be_request_from_notification_timeout_hint_message),
                MsgBodyRoot.parseFromSender(p.data).getM());
    }

    @Test
    public void titleOpensChatInfoAndItsCloseResultClosesTheChat() {
        ActivityController<FriendChattingActivity> c = open(bob.getUser_uid());
        FriendChattingActivity a = c.get();
        // The title opens chat info for result 1017, and returning result code 2002 from it
        // finishes the chat.
        a.findViewById(R.id.chatting_list_view_nickNameView).performClick();
        assertEquals(1017, shadowOf(a).getNextStartedActivityForResult().requestCode);
        a.onActivityResult(1017, 2002, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void callRequestsArrivingWhileTheChatIsOpenShowTheCallScreens() {
        FriendChattingActivity a = open(bob.getUser_uid()).get();
        // Bob is marked online in the friends cache before his requests arrive.
        session.getFriendsListProvider().getFriend(bob.getUser_uid()).online();

        // A type-17 request arriving while the chat is open starts VideoCallComeActivity for Bob;
        // peek is polled because the request comes over IM, and get then takes it.
        assertEquals(0, bobClient.send(me.getUser_uid(), bob.getUser_uid(), true, null, 17));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent come = shadowOf(a).getNextStartedActivity();
        assertTrue(come.getComponent().getClassName().endsWith("VideoCallComeActivity"));
        assertEquals(bob.getUser_uid(), ActivityIntents.parseVideoCallComeIntent(come));

        // A type-31 request shows the incoming voice dialog, which tearDown ends afterwards.
        assertEquals(0, bobClient.send(me.getUser_uid(), bob.getUser_uid(), true, null, 31));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCallRequestOpenedFromTheNotificationInTimeShowsTheIncomingCall() {
        session.getFriendsListProvider().getFriend(bob.getUser_uid()).online();
        // The same notification path as the missed-call test, but with a request only 5 s old,
        // shows the incoming-call dialog instead of the offer.
        Intent i = ActivityIntents.createChatIntent(MyApplication.getInstance(), bob.getUser_uid(), true,
                System.currentTimeMillis() - 5_000);
        Robolectric.buildActivity(FriendChattingActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog);
    }

    @Test
    public void anUploadedImageIsSentToTheFriendWhenTheUploadEnds() throws Exception {
        FriendChattingActivity a = open(bob.getUser_uid()).get();
        // Reflection reaches the private adapter and its observer factory, so the test can play
        // the end of an upload directly.
        java.lang.reflect.Field f = FriendChattingActivity.class.getDeclaredField("chatAdapter");
        f.setAccessible(true);
        Object adapter = f.get(a);
        java.lang.reflect.Method m = app.chat.adapter.BaseChatAdapter.class.getDeclaredMethod("createItemObserver", int.class);
        m.setAccessible(true);
        // the upload observer of an image item (type 1) reports {file name, fingerprint}
        ((java.util.Observer) m.invoke(adapter, 1)).update(null, new Object[]{"pic.jpg", "fp-img"});
        ImTestBase.Packet p = ImTestBase.packet(bobInbox, 3);
        assertEquals(1, MsgBodyRoot.parseFromSender(p.data).getTy());
        assertEquals("pic.jpg", MsgBodyRoot.parseFromSender(p.data).getM());
    }
}
