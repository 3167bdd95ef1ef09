/*
 * Covers four screens reached from the More tab and the contacts list. Confirming logout clears
 * the local user and starts the login screen. On the contacts screen, tapping the letter index
 * scrolls to the first friend of that letter and shows, then hides, the floating letter. The last
 * guide page records that the guide was seen and opens the main screen. The about screen shows a
 * version and opens the terms page. Each test starts from a freshly logged-in user, Mo. Screens
 * are built directly with Robolectric, and clicks are made on real views or dialog buttons.
 */
package tabs;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.FriendListActivity;
import com.selsatec.chat.logic.contact.FriendListFragment;
import com.selsatec.chat.logic.more.AboutActivity;
import com.selsatec.chat.logic.more.HelpActivity;
import com.selsatec.chat.logic.more.MyActivity;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.helper.ActivityIntents;
import stubserver.ChatServer;

/** logout, letter index, guide and about screens. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
    private ChatServer server;
    private UserEntity me;

    @Before
    public void login() {
        server = AppTestSupport.server();
        me = AppTestSupport.loginNewUser("Mo");
    }

    @Test
    public void logoutAfterConfirmEndsTheSessionAndOpensLogin() {
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        a.findViewById(R.id.main_more_settings_exitSystemBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The logout start is observed on the application's shadow, not the activity's. peek
        // leaves the intent queued, so getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(MyApplication.getInstance()).peekNextStartedActivity() != null);
        assertNull(MyApplication.getInstance().getHelper().getLocalUserInfo());
        Intent next = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
        assertEquals("com.selsatec.chat.logic.main.LoginActivity", next.getComponent().getClassName());
    }

    @Test
    public void letterIndexScrollsToTheFirstFriendOfThatLetter() {
        // Registers 26 friends, one per initial letter A to Z, so each index letter has exactly
        // one target row.
        for (String n : new String[]{"Al", "Ben", "Cy", "Dot", "Eve", "Fox", "Gus", "Hal", "Ivy", "Jo", "Kai", "Lu", "Max", "Ned", "Oz", "Pia", "Quin", "Rex", "Sue", "Tom", "Uma", "Vic", "Wes", "Xia", "Yan", "Zoe"})
            server.accounts().friends.add(me.getUser_uid(), AppTestSupport.register(n, n + System.nanoTime() + "@mail.example", "secret"));
        assertTrue(MyApplication.getInstance().getHelper().getFriendsListProvider().loadFriends(MyApplication.getInstance()));
        FriendListActivity a = Robolectric.buildActivity(FriendListActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.usersRecyclerView);
        // Three header rows, 26 friends and one trailing row give 30 items, with friend k at
        // position 3 + k.
        waitFor(() -> rv.getAdapter().getItemCount() == 3 + 26 + 1);
        int w = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), h = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        // The whole decor view is laid out, not just the list, so the index bar and the rows get
        // real positions in the window.
        View screen = a.getWindow().getDecorView();
        screen.measure(w, h);
        screen.layout(0, 0, 480, 800);
        // the rows' Online/Offline text stays clear of the index bar
        int[] flag = new int[2], bar = new int[2];
        View status = rv.getChildAt(3).findViewById(R.id.contact_item_friend_statusOfflineFlagView);
        status.getLocationInWindow(flag);
        a.findViewById(R.id.quickIndexBar).getLocationInWindow(bar);
        // The right edge of row 3's offline flag must not pass the left edge of the index bar.
        assertTrue(flag[0] + status.getWidth() <= bar[0]);
        FriendListFragment f = (FriendListFragment) a.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        f.onLetterSelected("H");
        assertEquals(View.VISIBLE, a.findViewById(R.id.indexLetterTextView).getVisibility());
        // Runs the scroll posted by the letter selection, then lays the screen out again so the
        // layout manager reports the new first visible row.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.measure(w, h);
        screen.layout(0, 0, 480, 800);
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        // For example, H is the 8th letter, so Hal is friend index 7 and sits at adapter position
        // 3 + 7 = 10.
        assertEquals(3 + 7, lm.findFirstVisibleItemPosition()); // "Hal" is the 8th friend, after 3 headers
        f.onLetterReleased();
        assertEquals(View.GONE, a.findViewById(R.id.indexLetterTextView).getVisibility());
    }

    @Test
    public void guideLastPageButtonMarksTheGuideSeenAndOpensMain() {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class,
                ActivityIntents.createHelpIntent(MyApplication.getInstance(), 1, true)).setup().get();
        ViewPager pager = a.findViewById(R.id.viewpager);
        // The guide has four pages; index 3 is the last one, which holds the start button.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        a.findViewById(R.id.iv_start_weibo).performClick();
        // Passing true as the default means a preference that was never written would fail the
        // check; only an explicit false passes.
        assertFalse(a.getSharedPreferences("first_pref", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
        assertEquals("com.selsatec.chat.logic.main.MainActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheTermsPage() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text must end with digits in parentheses.
        assertTrue(((TextView) a.findViewById(R.id.main_about_versionView)).getText().toString().matches(".*\\(\\d+\\)"));
        a.findViewById(R.id.main_about_terms_conditions).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        // The web screen's first parsed parameter is the address, which must contain the agreement
        // path.
        assertTrue(String.valueOf(ActivityIntents.parseParams(web).get(0)).contains("/clause/agreement"));
    }
}
