/*
 * Robolectric tests for app-wide helpers, each setting up its own state on the application. They
 * check the posted message and call notifications and their intents, and that the kicked-out alert
 * clears auto-login and logs out to the login screen. They also check that friend-changed
 * broadcasts reach only registered receivers, that muting and group silence share one setting, and
 * that the fatal-error alert returns to login.
 */
package apphelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import android.app.AlertDialog;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.ui.helper.ActivityIntents;
import app.ui.helper.AppPrefs;
import app.ui.helper.AppUtils;
import app.ui.helper.NotificationHelper;
import app.ui.helper.ReceiverUtils;
import com.selsatec.chat.testutil.AppTestSupport;

/** notifications, the kicked-out alert, in-app broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class HelpersJobsTest {

    /**
     * The application instance is the context for most helper calls here.
     */
    private static Context app() {
        return MyApplication.getInstance();
    }

    @Test
    public void aFriendsMessageIsNotifiedAndTappingItOpensHisChat() {
        // A text message from 400123 posts notification id 7 with the text as content. Its content
        // intent opens FriendChattingActivity for that uid.
        NotificationHelper.showTextChatMessage(app(), "400123", "Bob", "hi there");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        assertNotNull(n);
        assertEquals("hi there", shadowOf(n).getContentText().toString());
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.selsatec.chat.logic.chat_friend.FriendChattingActivity", opened.getComponent().getClassName());
        assertEquals("400123", ActivityIntents.parseChatIntentExtras(opened).get(0));

        // cancelAllNotifications leaves the manager with no notifications.
        NotificationHelper.cancelAllNotifications(app());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aVoiceCallRequestIsAFullScreenNotificationStampedWithItsTime() {
        // A call request posts notification id 9 with a full-screen intent. Its content intent's
        // chat extras hold true second and a positive time third.
        NotificationHelper.showRealtimeChatRequest(app(), "400124", "Ann");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(9);
        assertNotNull(n.fullScreenIntent);
        List list = ActivityIntents.parseChatIntentExtras(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(true, list.get(1));
        assertTrue((Long) list.get(2) > 0);
    }

    @Test
    public void kickedOutShowsAnAlertOnTheScreenAndOkLogsOutToTheLoginScreen() {
        AppTestSupport.loginNewUser("Kim");
        // Auto-login is switched on first because the later check reads the flag with default
        // false; otherwise that check would pass without the alert doing anything.
        LoginActivity.setAutoLoginEnabled(app(), true);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        // showDialog gets the application context, not an activity, and the alert shows once the
        // main looper idles.
        AppUtils.showDialog(app(), "Logged out", "Your account logged in elsewhere");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The auto_login flag is already cleared while the alert shows, before OK is pressed.
        assertFalse(app().getSharedPreferences("login_prefs", Context.MODE_PRIVATE).getBoolean("auto_login", false));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK logs out in the background; waitFor polls until the local user is gone and a
        // LoginActivity start is recorded on the application.
        AppTestSupport.waitFor(() -> MyApplication.getInstance().getHelper().getLocalUserInfo() == null
                && shadowOf(MyApplication.getInstance()).peekNextStartedActivity() != null);
        Intent next = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(screen);
    }

    @Test
    public void friendRenamedBroadcastReachesRegisteredScreensOnly() {
        List<String> got = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getStringExtra("friend_uid") + "=" + intent.getStringExtra("friend_nickname_with_remark"));
            }
        };
        // Idling after each send delivers the broadcast before the next step. Only the first send,
        // made while registered, reaches the receiver, so got holds one entry.
        ReceiverUtils.register(app(), r);
        ReceiverUtils.notifyFriendChanged(app(), "400125", "Bobby (Bob)");
        shadowOf(Looper.getMainLooper()).idle();
        ReceiverUtils.unregister(app(), r);
        ReceiverUtils.notifyFriendChanged(app(), "400125", "again");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("400125=Bobby (Bob)"), got);
    }

    @Test
    public void mutingAChatSilencesItAndAGroupsSilentSwitchIsTheSameSetting() {
        // An untouched chat notifies by default. Muting 400126 turns it off, and making group
        // 900001 silent also makes isMsgNotify false for it.
        assertTrue(AppPrefs.isMsgNotify(app(), "400126"));
        AppPrefs.setMsgNotify(app(), false, "400126");
        assertFalse(AppPrefs.isMsgNotify(app(), "400126"));
        AppPrefs.setGroupSilent(app(), true, "900001");
        assertFalse(AppPrefs.isMsgNotify(app(), "900001"));
        assertTrue(AppPrefs.isGroupSilent(app(), "900001"));
    }

    @Test
    public void anUnrecoverableFaultSaysSoAndOkGoesBackToLogin() {
        // Starting the server and logging in gives the fatal-error path a session to end.
        AppTestSupport.server();
        AppTestSupport.loginNewUser("Rex");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // OK on the fatal-error alert starts LoginActivity from this screen and clears the local
        // user.
        AppUtils.showFatalError(screen);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(MyApplication.getInstance().getHelper().getLocalUserInfo());
    }
}
