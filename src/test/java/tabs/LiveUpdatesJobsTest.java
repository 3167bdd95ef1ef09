/*
 * Checks that two open screens refresh when cached data changes, with no reload. On the contacts
 * screen, changing a cached friend's live status flips the online and offline flags on that
 * friend's row. On the conversations screen, a friend-changed broadcast retitles the conversation
 * row with the new remark. Each test registers a friend on the stub server and reloads the friend
 * cache before building its activity. The row helper forces an exact layout before each lookup, so
 * polling inside waitFor always sees freshly bound children.
 */
package tabs;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.alarm.AlarmsActivity;
import com.selsatec.chat.logic.contact.FriendListActivity;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.helper.ReceiverUtils;
import stubserver.ChatServer;

/** live updates of the tabs (friend presence on the contacts tab, a new remark on the conversations tab). */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesJobsTest {
    private ChatServer server;
    private UserEntity me;

    @Before
    public void login() {
        server = AppTestSupport.server();
        me = AppTestSupport.loginNewUser("Liv");
    }

    /**
     * Measures the list at exactly 480x1600 and lays it out before taking the i-th attached child.
     * getChildAt counts visible children, so index i equals adapter position i only while the list
     * sits at the top.
     */
    private static View row(RecyclerView rv, int i) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.getChildAt(i);
    }

    @Test
    public void aFriendComingOnlineIsShownOnlineInTheContacts() {
        // The nanoTime suffix gives each registration a distinct email.
        String bob = AppTestSupport.register("Bob", "bob" + System.nanoTime() + "@mail.example", "secret");
        server.accounts().friends.add(me.getUser_uid(), bob);
        assertTrue(MyApplication.getInstance().getHelper().getFriendsListProvider().loadFriends(MyApplication.getInstance()));
        UserEntity cachedBob = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(bob);
        // Forces the cached friend offline so the screen's first state is known, whatever the
        // server reported.
        cachedBob.setLiveStatus(0);

        FriendListActivity a = Robolectric.buildActivity(FriendListActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.usersRecyclerView);
        // The count is 3 + 1 + 1: three leading rows, the one friend, and one trailing row, which
        // puts Bob at position 3.
        waitFor(() -> rv.getAdapter().getItemCount() == 3 + 1 + 1);
        assertEquals(View.VISIBLE, row(rv, 3).findViewById(R.id.contact_item_friend_statusOfflineFlagView).getVisibility());

        // Only the cached entity is changed, with no reload or broadcast; the open list must pick
        // this up by itself, hence the polling.
        cachedBob.setLiveStatus(1);
        waitFor(() -> row(rv, 3).findViewById(R.id.contact_item_friend_statusOnlineFlagView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(rv, 3).findViewById(R.id.contact_item_friend_statusOfflineFlagView).getVisibility());
    }

    @Test
    public void aChangedFriendRemarkIsShownOnTheConversationRow() {
        String bob = AppTestSupport.register("Bob", "bob" + System.nanoTime() + "@mail.example", "secret");
        server.accounts().friends.add(me.getUser_uid(), bob);
        assertTrue(MyApplication.getInstance().getHelper().getFriendsListProvider().loadFriends(MyApplication.getInstance()));
        AlarmCache alarms = MyApplication.getInstance().getHelper().getAlarmCache();
        // Clears every existing conversation entry, so the list holds only the one added next and
        // its row is at index 0.
        alarms.clearAllAlarms(MyApplication.getInstance(), true);
        alarms.upsertFriendAlarm(MyApplication.getInstance(), bob, "Bob", "yo", 0, 1);

        AlarmsActivity a = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.main_alarms_list_listView);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Bob", ((TextView) row(rv, 0).findViewById(R.id.main_alarms_list_item_titleView)).getText().toString());

        // The cache is updated before the broadcast, so whatever the screen reads back on
        // notification already holds the new remark.
        MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(bob).setFriendRemark("Bobby");
        ReceiverUtils.notifyFriendChanged(a, bob, "Bobby");
        waitFor(() -> "Bobby".contentEquals(((TextView) row(rv, 0).findViewById(R.id.main_alarms_list_item_titleView)).getText()));
    }
}
