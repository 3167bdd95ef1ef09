/*
 * Drives RealTimeVoiceWrapper inside a bare Activity. Its content view holds an avatar, a timer, a
 * control bar and an end button, each built by hand with the resource id the wrapper is given. A
 * call starts with startCall and ends either through a peer event dispatched by P2PController or
 * through the end button and its confirm dialog. @After ends any call still running. A third test
 * checks P2pManager's login, its release and the intent it sends for a video call.
 */
package apphelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.app.AlertDialog;

import com.selsatec.chat.R;
import com.selsatec.chat.testutil.AppTestSupport;
import com.vc.core.P2PController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.voice2.RealTimeVoiceWrapper;

/** the voice call inside the friend chat screen. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallJobsTest {
    private Activity screen;
    private RealTimeVoiceWrapper call;
    private LinearLayout bar;
    private TextView timer;
    private Button end;

    @Before
    public void openChat() {
        AppTestSupport.server();
        AppTestSupport.loginNewUser("Lea");
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(screen);
        ImageView avatar = new ImageView(screen);
        avatar.setId(R.id.chatting_list_view_realtime_voice_avatarView);
        timer = new TextView(screen);
        timer.setId(R.id.chatting_list_view_realtime_voice_timerView);
        bar = new LinearLayout(screen);
        bar.setId(R.id.chatting_list_view_realtime_voice_opr_sublayout);
        // The bar starts hidden so the test can see startCall make it visible.
        bar.setVisibility(View.GONE);
        end = new Button(screen);
        end.setId(R.id.chatting_list_view_realtime_voice_endBtn);
        root.addView(avatar);
        root.addView(timer);
        root.addView(bar);
        root.addView(end);
        screen.setContentView(root);
        // The wrapper is created after setContentView, with the views already in place.
        call = new RealTimeVoiceWrapper(screen);
    }

    @After
    public void hangUp() {
        if (call.isCalling())
            call.endCall(true);
    }

    @Test
    public void anAnsweredCallShowsItsBarAndTimerUntilThePeerHangsUp() {
        // The peer uid string is turned into the long that P2PController then reports as its peer.
        call.startCall(true, "400903", 1);
        assertTrue(call.isCalling());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(400903L, P2PController.getInstance().getPeer());
        // Advancing the main looper by 2.5 seconds shows 00:02, so the timer counts whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", timer.getText().toString());

        // Event 18 from the active peer, 400903, ends the call from the remote side once the
        // looper drains.
        P2PController.getInstance().dispatchEvent(18, 400903L, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(call.isCalling());
        assertEquals(View.GONE, bar.getVisibility());
        // The toast tells the user that the other side hung up.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ended the call"));
    }

    @Test
    public void hangingUpMyselfAsksFirstThenClosesTheLineForBothSides() {
        call.startCall(false, "400904", 1);
        // Clicking end only opens a confirm dialog, and the call stays active until the positive
        // button is pressed.
        end.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(call.isCalling());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(call.isCalling());
        // Ending the call resets the controller's peer to 0.
        assertEquals(0L, P2PController.getInstance().getPeer());
    }

    @Test
    public void theP2pSessionLogsInWithMyAccountAndOpensTheVideoScreenForACall() {
        app.voice2.P2pManager p2p = app.voice2.P2pManager.getInstance(screen);
        p2p.login("400906");
        // login turns the uid string into the SDK's static account value.
        assertEquals(400906L, com.vc.sdk.AccountManager.myAccount);

        app.voice2.P2pManager.startVideoCall(screen, 2, 400907L, "Max");
        android.content.Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew", video.getComponent().getClassName());
        // The intent carries the peer as the long toAccount extra, and receive is false for this
        // call.
        assertEquals(400907L, video.getLongExtra("toAccount", 0));
        assertFalse(video.getBooleanExtra("receive", true));

        // release resets the static account to 0, so later tests do not see this account.
        p2p.release();
        assertEquals(0L, com.vc.sdk.AccountManager.myAccount);
    }
}
