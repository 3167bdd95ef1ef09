/*
 * Checks the two ways a chat message becomes a revoke notice. In the first, the peer's revoke
 * command is handled by GroupOperationLogger.processRevokeMessage. In the second, the local user
 * revokes their own message, and the tracker applies it only after revokeCmdReceived confirms the
 * command fingerprint. A receiver registered in @Before records every revoke broadcast, so each
 * test can check that exactly one went out.
 */
package apphelpers;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.im.dto.RevokedMeta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.ui.helper.ReceiverUtils;
import chatui.GroupOperationLogger;
import f0.AuthSession;

/** revoking a message, mine (after the server's ack) or the peer's (IM command). */
@RunWith(RobolectricTestRunner.class)
public class RevokeJobsTest {
    private AuthSession session;
    /**
     * Written by the receiver's onReceive and read by the assertions. Each entry joins the command
     * and message fingerprint extras with a slash, and a missing extra shows as "null".
     */
    private final List<String> revokedBroadcasts = new ArrayList<>();

    @Before
    public void login() {
        AppTestSupport.server();
        AppTestSupport.loginNewUser("Ivy");
        session = MyApplication.getInstance().getHelper();
        ReceiverUtils.registerBroadcastReceiver(MyApplication.getInstance(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                revokedBroadcasts.add(intent.getStringExtra("fp_for_revoke_cmd") + "/" + intent.getStringExtra("fp_for_message"));
            }
        });
    }

    @Test
    public void thePeerRevokingHisMessageTurnsItIntoARevokeNotice() {
        Message his = MessageExt.prepareChatMessageData_incoming("400901", "Jo", "oops, wrong chat", MyApplication.getInstance(), System.currentTimeMillis(), 0);
        his.setFingerPrintOfProtocal("fp-msg-1");
        // The message is stored under the peer uid first, so the revoke command has a message with
        // fp-msg-1 to replace.
        session.getMessagesProvider().addMessage(MyApplication.getInstance(), "400901", his);

        // The meta names the sender uid, the nick and the fingerprint of the message to revoke,
        // while the command carries its own fingerprint, fp-cmd-1.
        GroupOperationLogger.processRevokeMessage(0, "fp-cmd-1", "400901", RevokedMeta.toJSON(new RevokedMeta("400901", "Jo", "fp-msg-1")));
        // Draining the main looper lets work posted there, such as the broadcast, run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The stored message object itself changes: its type becomes 91 and its text becomes the
        // revoke meta as JSON.
        assertEquals(91, his.getMsgType());
        RevokedMeta shown = RevokedMeta.fromJSON(his.getText());
        assertEquals("fp-msg-1", shown.getFpForMessage());
        assertEquals(List.of("fp-cmd-1/fp-msg-1"), revokedBroadcasts);
    }

    @Test
    public void myRevokeAppliesOnlyOnceTheServerAcknowledgesIt() {
        Message mine = MessageExt.createChatMsgEntity_OUTGO_TEXT("meet at 5", "fp-msg-2");
        session.getMessagesProvider().addMessage(MyApplication.getInstance(), "400902", mine);
        GroupOperationLogger tracker = session.getTrackerCache();

        // No revoke is pending before revokeStart, so a receipt for fp-cmd-2 returns false.
        assertFalse(tracker.revokeCmdReceived("fp-cmd-2"));
        tracker.revokeStart("fp-cmd-2", GroupOperationLogger.MessageBeRevoked.create(0, "400902", mine));
        // revokeStart only records the pending revoke; the message keeps type 0 until the receipt
        // arrives.
        assertEquals(0, mine.getMsgType());

        assertTrue(tracker.revokeCmdReceived("fp-cmd-2"));
        // The type change happens asynchronously after the receipt, hence the waitFor.
        waitFor(() -> mine.getMsgType() == 91);
        assertEquals(List.of("fp-cmd-2/fp-msg-2"), revokedBroadcasts);
        // The pending entry is consumed by the first receipt, so a repeated receipt for the same
        // fingerprint returns false.
        assertFalse(tracker.revokeCmdReceived("fp-cmd-2"));
    }
}
