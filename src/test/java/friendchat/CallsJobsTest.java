/*
 * Drives the voice-call dialogs and the video-call activities under Robolectric with two users
 * logged in over IM: the local user and a peer client for Bob, whose received packets collect in
 * bobInbox. Each test opens a call screen, then either presses its buttons or has Bob send a
 * signal type through bobSends. It then checks which packet types reached Bob and whether the
 * screen closed. Steps that cross the IM connection are polled with waitFor, while purely local
 * steps only idle the main looper. The type-9 record packet carries a JSON body whose recordType
 * or voipType field the asserts match to show how the call ended.
 */
package friendchat;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallComeActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallOutActivity;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallOutDialog;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.chat.testutil.ImTestBase;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.vc.core.P2PController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ui.helper.ActivityIntents;
import f0.AuthSession;
import imclient.ImClient;

/** voice call dialogs and video call screens, signalled over IM to the friend. */
@RunWith(RobolectricTestRunner.class)
public class CallsJobsTest {
    private UserEntity me, bob;
    private AuthSession session;
    private ImClient bobClient;
    /**
     * A copy-on-write list lets packets be added while a bobGot stream is scanning it without
     * breaking the scan.
     */
    private final List<ImTestBase.Packet> bobInbox = new CopyOnWriteArrayList<>();
    /**
     * A plain activity taken through setup, so the voice dialogs have a resumed window to attach
     * to.
     */
    private Activity host;

    @Before
    public void setUp() {
        // The helper returns the local user first and the friend second, and the fields below
        // depend on that order.
        UserEntity[] pair = AppTestSupport.loginOverImWithFriend("Ann", "Bob");
        me = pair[0];
        bob = pair[1];
        session = MyApplication.getInstance().getHelper();
        // Connects Bob's own client and routes the packets he receives into bobInbox, which every
        // assert about Bob reads.
        bobClient = ImTestBase.peer(bob, bobInbox);
        // Both permissions are granted before any call screen opens, so the screens find audio and
        // camera access already held.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // an incoming-call dialog left open would make the next request look like a second call
        if (org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog)
            ((com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).endCall();
        // Runs after the dialog cleanup above, so ending the call can still go out before the
        // session is closed.
        ImTestBase.logOut();
    }

    private boolean bobGot(int typeu) {
        // Matches on type only, so any earlier packet of that type in the same test also counts,
        // whoever sent it.
        return bobInbox.stream().anyMatch(p -> p.typeu == typeu);
    }

    /** The VoIP record message (type 9) Bob got. */
    private MsgBodyRoot record() {
        return ImTestBase.chatBody(bobInbox, 9);
    }

    /** Bob sends a call signal (typeu) to the local user. */
    private void bobSends(int typeu) {
        // A return of 0 is what this test counts as a successful send, and anything else fails the
        // test at once.
        assertEquals(0, bobClient.send(me.getUser_uid(), bob.getUser_uid(), true, null, typeu));
    }

    @Test
    public void outgoingVoiceCallRingsTheFriendAndHangingUpCancelsIt() {
        // Empty hooks are enough here because this test only follows the hang-up path.
        VoiceCallOutDialog d = new VoiceCallOutDialog(host, bob.getUser_uid()) {
            protected void onRefused() {}
            protected void onAccepted() {}
        };
        d.show();
        // Bob receiving type 31 is the ring; checking the nickname afterwards shows that the
        // dialog resolved the friend's name.
        waitFor(() -> bobGot(31));
        assertEquals("Bob", ((TextView) d.findViewById(R.id.chatting_real_time_voice_request_out_dialog_nickNameView)).getText().toString());

        // The end button must send the cancel, type 32, and a record whose recordType is 0.
        d.findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn).performClick();
        waitFor(() -> bobGot(32));
        assertTrue(record().getM().contains("\"recordType\":0"));
        assertFalse(d.isShowing());
    }

    @Test
    public void outgoingVoiceCallRefusedByTheFriendClosesWithoutACancel() {
        List<String> hooks = new CopyOnWriteArrayList<>();
        VoiceCallOutDialog d = new VoiceCallOutDialog(host, bob.getUser_uid()) {
            protected void onRefused() { hooks.add("refused"); }
            protected void onAccepted() { hooks.add("accepted"); }
        };
        d.show();
        waitFor(() -> bobGot(31));
        // Bob's type-34 answer is the refusal, and the dialog reacts by calling onRefused.
        bobSends(34);
        waitFor(() -> hooks.contains("refused"));
        assertFalse(d.isShowing());
        // A refusal closes the dialog without sending a cancel back to Bob.
        assertFalse(bobGot(32));
    }

    @Test
    public void incomingVoiceCallRejectTellsTheCallerOnlyWhenTheCallerIsOnline() {
        VoiceCallComeDialog d = new VoiceCallComeDialog(host, bob.getUser_uid());
        d.show();
        // Idling runs the work posted by show before the static showing flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VoiceCallComeDialog.isCallDialogShowing());
        // Bob is offline in the cache: rejecting only says so, no answer and no record
        session.getFriendsListProvider().getFriend(bob.getUser_uid()).offline();
        d.findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.isShowing());

        // Once Bob is back online, the same click sends the type-34 answer with a recordType 1
        // record and clears the static flag.
        session.getFriendsListProvider().getFriend(bob.getUser_uid()).online();
        d.findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn).performClick();
        waitFor(() -> bobGot(34));
        assertTrue(record().getM().contains("\"recordType\":1"));
        assertFalse(VoiceCallComeDialog.isCallDialogShowing());
    }

    @Test
    public void incomingVoiceCallCancelledByTheCallerClosesWithoutAnAnswer() {
        VoiceCallComeDialog d = new VoiceCallComeDialog(host, bob.getUser_uid());
        d.show();
        // Here Bob plays the caller and cancels with type 32 before anyone answers.
        bobSends(32);
        waitFor(() -> !d.isShowing());
        // A call closed by the caller's cancel must not answer with the reject type.
        assertFalse(bobGot(34));
    }

    @Test
    public void outgoingVideoCallInvitesTheFriendAndARefusalClosesTheScreen() {
        // The intent carries Bob's uid as the callee, and the screen sends its invitation, type
        // 17, once it is set up.
        Intent i = ActivityIntents.createVideoCallOutIntent(MyApplication.getInstance(), bob.getUser_uid());
        VideoCallOutActivity a = Robolectric.buildActivity(VideoCallOutActivity.class, i).setup().get();
        waitFor(() -> bobGot(17));
        assertEquals("Bob", ((TextView) a.findViewById(R.id.video_call_out_friendNickNameView)).getText().toString());

        // A type-20 refusal from Bob finishes the screen, and no type-18 cancel goes back to him.
        bobSends(20);
        waitFor(a::isFinishing);
        assertFalse(bobGot(18));
    }

    @Test
    public void outgoingVideoCallEndButtonCancelsTheInvitation() {
        Intent i = ActivityIntents.createVideoCallOutIntent(MyApplication.getInstance(), bob.getUser_uid());
        VideoCallOutActivity a = Robolectric.buildActivity(VideoCallOutActivity.class, i).setup().get();
        waitFor(() -> bobGot(17));
        // The end button withdraws the invitation with type 18 and a record whose voipType is 1.
        a.findViewById(R.id.video_call_out_endBtn).performClick();
        waitFor(() -> bobGot(18));
        assertTrue(record().getM().contains("\"voipType\":1"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void incomingVideoCallRejectTellsTheCallerAndACancelJustCloses() {
        // This is the incoming side: the same friend uid, but built with the come intent.
        Intent i = ActivityIntents.createVideoCallIntent(MyApplication.getInstance(), bob.getUser_uid());
        VideoCallComeActivity a = Robolectric.buildActivity(VideoCallComeActivity.class, i).setup().get();
        assertEquals("Bob", ((TextView) a.findViewById(R.id.video_call_come_friendNickNameView)).getText().toString());
        // Rejecting sends type 20 and a recordType 1 record to Bob.
        a.findViewById(R.id.video_call_come_rejectBtn).performClick();
        waitFor(() -> bobGot(20));
        assertTrue(record().getM().contains("\"recordType\":1"));

        // A second screen is built from the same intent to check that a type-18 cancel from Bob
        // simply finishes it.
        VideoCallComeActivity b = Robolectric.buildActivity(VideoCallComeActivity.class, i).setup().get();
        bobSends(18);
        waitFor(b::isFinishing);
    }

    @Test
    public void inCallScreenEndsTheCallWithTheFriend() {
        // Starts the in-call screen as the caller (receive is false) toward Bob's uid, which is
        // passed as a long.
        Intent i = new Intent(MyApplication.getInstance(), VideoActivityNew.class)
                .putExtra("toAccount", Long.parseLong(bob.getUser_uid())).putExtra("receive", false).putExtra("type", 2);
        ActivityController<VideoActivityNew> c = Robolectric.buildActivity(VideoActivityNew.class, i).setup();
        assertTrue(VideoActivityNew.isActive());
        // The P2PController singleton holds Bob as its peer while the screen is active.
        assertEquals(Long.parseLong(bob.getUser_uid()), P2PController.getInstance().getPeer());

        // Back asks for confirmation, and the positive button ends the call with type 14 and a
        // recordType 3 record.
        c.get().onBackPressed();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> bobGot(14));
        assertTrue(record().getM().contains("\"recordType\":3"));
        assertTrue(c.get().isFinishing());
        // The screen must be destroyed before the test expects the active flag to clear and the
        // peer to reset to 0.
        c.destroy();
        assertFalse(VideoActivityNew.isActive());
        assertEquals(0, P2PController.getInstance().getPeer());
    }
}
