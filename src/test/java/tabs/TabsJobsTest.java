/*
 * Robolectric tests that start each main-screen tab activity on its own against the stub chat
 * server, drive it with clicks, and check the rows, prefs, started intents, toasts and dialogs
 * that result. Each test gets the shared server and a logged-in user from the @Before method and
 * seeds data on the server or in the app's caches. It then uses waitFor to hold until the loaded
 * data shows before it reads views. laidOut makes a RecyclerView build its rows so getChildAt can
 * reach them, findTextInWindows searches popup windows that lie outside the activity's view tree,
 * and versionCheck taps the update button and waits for a fresh alert dialog.
 */
package tabs;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.alarm.AlarmsActivity;
import com.selsatec.chat.logic.contact.FriendListActivity;
import com.selsatec.chat.logic.more.MyActivity;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alarm.AlarmItem;
import app.ui.helper.AppPrefs;
import stubserver.ChatServer;

/** the three tabs of the main screen hosted alone (conversations, contacts, me). */
@RunWith(RobolectricTestRunner.class)
public class TabsJobsTest {
    /**
     * Stub server the app talks to; the tests seed accounts, friends and the latest version
     * through it.
     */
    private ChatServer server;
    private UserEntity me;

    /**
     * Runs before every test, so each one starts with the server from AppTestSupport and a user
     * logged in through loginNewUser.
     */
    @Before
    public void login() {
        server = AppTestSupport.server();
        me = AppTestSupport.loginNewUser("Fay");
    }

    /**
     * A RecyclerView creates row views only when it is laid out, so without this getChildAt
     * returns null; the same view is returned so the call can be chained, as in the badge wait.
     */
    private static RecyclerView laidOut(RecyclerView rv) {
        // A measure spec of 0 means UNSPECIFIED with size 0, so the view measures itself without a
        // limit.
        rv.measure(0, 0);
        // 480 by 1600 px leaves room for every row these tests use; a child index equals the
        // adapter position only while every row fits and nothing is scrolled.
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    /** A view showing this text in any window of the app (popups included). */
    static View findTextInWindows(String text) {
        try {
            // WindowManagerGlobal and its mViews field are hidden framework members reached by
            // reflection; mViews holds the root view of each window the process has added, dialogs
            // and popup menus included.
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            // The list is copied before it is reversed, so the framework's own list is not
            // reordered.
            java.util.List<View> roots = new java.util.ArrayList<>((java.util.List<View>) f.get(global));
            // Reversed so the newest window, such as a popup just opened on top, is searched first
            // and wins over a match in an older window.
            java.util.Collections.reverse(roots);
            for (View root : roots) {
                View v = findText(root, text);
                if (v != null)
                    return v;
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose whole text equals
     * the given one; contentEquals compares characters, so styled text such as a Spanned also
     * matches. Gives null when nothing matches.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void contactsTabListsFriendsWithHeadersAndCount() {
        // System.nanoTime makes each email unique, so a later registration on the same server does
        // not clash with an earlier account.
        String bob = AppTestSupport.register("Bob", "bob" + System.nanoTime() + "@mail.example", "secret");
        String amy = AppTestSupport.register("amy", "amy" + System.nanoTime() + "@mail.example", "secret");
        // Friendship is set on the server side only; loadFriends then pulls it into the app and
        // must report success before the tab opens.
        server.accounts().friends.add(me.getUser_uid(), bob);
        server.accounts().friends.add(me.getUser_uid(), amy);
        assertTrue(MyApplication.getInstance().getHelper().getFriendsListProvider().loadFriends(MyApplication.getInstance()));

        FriendListActivity a = Robolectric.buildActivity(FriendListActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.usersRecyclerView);
        // Expected count: 3 header rows, 2 friends and 1 count footer.
        waitFor(() -> rv.getAdapter().getItemCount() == 3 + 2 + 1);
        laidOut(rv);
        // headers 0..2, then friends sorted by letter: amy (A) before Bob (B), then the count footer
        assertEquals("amy", ((TextView) rv.getChildAt(3).findViewById(R.id.contact_item_nameView)).getText().toString());
        assertEquals("A", ((TextView) rv.getChildAt(3).findViewById(R.id.contact_item_categoryTextView)).getText().toString());
        assertEquals("Bob", ((TextView) rv.getChildAt(4).findViewById(R.id.contact_item_nameView)).getText().toString());
        assertEquals("2个好友", ((TextView) rv.getChildAt(5).findViewById(R.id.countTextView)).getText().toString());

        // the unread friend-request badge follows the request counter
        MyApplication.getInstance().getHelper().getFriendRequestManager().setUnreadCount(3, true);
        // The layout is redone on every check because the badge row may be rebound after the count
        // changes; row 0 is the first header, which holds the badge.
        waitFor(() -> "3".equals(((TextView) laidOut(rv).getChildAt(0).findViewById(R.id.unreadFriendRequestCountTextView)).getText().toString()));

        // header 2 opens the group list
        rv.getChildAt(2).performClick();
        // getNextStartedActivity pops the intent that Robolectric recorded instead of launching
        // it, so only the target class is checked.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.selsatec.chat.logic.sns_group.GroupsActivity", next.getComponent().getClassName());
    }

    @Test
    public void conversationsTabListsAlarmsAndRowMenuPinsAChat() {
        AlarmCache alarms = MyApplication.getInstance().getHelper().getAlarmCache();
        // Clearing first makes the upserted conversation the only row, so an item count of 1 and
        // getChildAt(0) both refer to it.
        alarms.clearAllAlarms(MyApplication.getInstance(), true);
        // The 2 here is what the row's flag shows as its number.
        alarms.upsert(MyApplication.getInstance(), AlarmCache.TYPE_FRIEND_CHAT, "400999", "Zed", "hello [/爱心]", 0, 2, false);

        AlarmsActivity a = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.main_alarms_list_listView);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        laidOut(rv);
        View row = rv.getChildAt(0);
        assertEquals("Zed", ((TextView) row.findViewById(R.id.main_alarms_list_item_titleView)).getText().toString());
        CharSequence preview = ((TextView) row.findViewById(R.id.main_alarms_list_item_msgView)).getText();
        assertEquals("hello [/爱心]", preview.toString());
        // Exactly one ImageSpan covers the preview: the bracketed token is drawn as an image,
        // while the text itself stays unchanged.
        assertEquals(1, ((android.text.Spanned) preview).getSpans(0, preview.length(), android.text.style.ImageSpan.class).length);
        assertEquals("2", ((TextView) row.findViewById(R.id.main_alarms_list_item_flagNumView)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.main_alarms_list_item_flagNumView).getVisibility());

        // a tap opens the chat with that person (not a friend: the stranger chat)
        row.performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertNotNull(chat);
        assertTrue(chat.getComponent().getClassName().endsWith("TempChattingActivity"));

        // long press -> menu; "置顶聊天" pins the conversation
        assertTrue(row.performLongClick());
        // The menu opens in a window of its own, outside the activity's view tree, so the search
        // runs across all windows.
        View pin = findTextInWindows("置顶聊天");
        assertNotNull("row menu shown with the pin item", pin);
        pin.performClick();
        // The pin is checked in the cache, not on screen; index 0 is the only conversation.
        assertTrue(((AlarmItem) alarms.getList().get(0)).isAlwaysTop());
    }

    @Test
    public void meTabShowsMeSwitchesToneAndChecksVersion() {
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Waits until the header shows this user's nickname before the ID line is checked.
        waitFor(() -> me.getNickname().contentEquals(((TextView) a.findViewById(R.id.main_more_settings_currentUserInfoView)).getText()));
        assertEquals("Chat ID: " + me.getUser_uid(), ((TextView) a.findViewById(R.id.main_more_settings_kchatIdView)).getText().toString());

        // Reads the tone setting first, so the test holds whatever state the prefs start in.
        boolean toneWas = AppPrefs.isMsgToneOpen(a);
        // Clicking the recordLoginNameBtn view flips the message tone; the checkbox, the pref and
        // the toast must all follow it.
        a.findViewById(R.id.main_more_settings_recordLoginNameBtn).performClick();
        assertEquals(!toneWas, ((CheckBox) a.findViewById(R.id.sms_block_info_switch)).isChecked());
        assertEquals(!toneWas, AppPrefs.isMsgToneOpen(a));
        // Example: toneWas true gives an unchecked box, a stored false and the
        // main_more_msg_tone_closed_hint toast.
        assertEquals(a.getString(toneWas ? R.string.main_more_msg_tone_closed_hint : R.string.main_more_msg_tone_opend_hint),
                ShadowToast.getTextOfLatestToast());

        // A latest version of 1 equals the app's versionCode, so the check should report that the
        // app is up to date.
        server.accounts().profiles.setLatestVersion(1, "chat-1.apk", new byte[]{'P', 'K', 1});
        android.app.Dialog current = versionCheck(a, null); // the app is versionCode 1
        assertEquals(a.getString(R.string.main_more_version_check_is_latest),
                ((TextView) current.findViewById(android.R.id.message)).getText().toString());
        current.dismiss();

        byte[] apk = {'P', 'K', 2};
        // Version 2 is newer than 1, so an update dialog is expected.
        server.accounts().profiles.setLatestVersion(2, "chat-2.apk", apk);
        android.app.Dialog update = versionCheck(a, current);
        assertEquals(a.getString(R.string.login_form_have_latest_version),
                shadowOf((android.app.AlertDialog) update).getTitle().toString());
        ((android.app.AlertDialog) update).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent queued, so the next line can still pop it once
        // it has been recorded.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        try {
            // The install intent's data URI must read back exactly the bytes the server served.
            assertArrayEquals(apk, a.getContentResolver().openInputStream(install.getData()).readAllBytes());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps "check for updates" and returns the answer's dialog (a new one, not previous). */
    private static android.app.Dialog versionCheck(MyActivity a, android.app.Dialog previous) {
        // The wait needs a showing AlertDialog that is not the same object as previous; with
        // previous null, any showing alert qualifies.
        a.findViewById(R.id.main_more_settings_currentVersionBtn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
