/*
 * Drives the global search screen under Robolectric against the stub chat server. Each test seeds
 * friends, groups or stored private messages for the logged-in user, types a keyword into the
 * search input, and polls with waitFor until the result list reaches the expected row count.
 * rowText reads a row by binding a detached view holder, so no layout is needed. Tests that click
 * rows measure and lay out the list first, so that attached holders exist. The checks cover
 * matching and ordering, the see-more row and the intent it starts, the empty view, and chat
 * records grouped per conversation that open a per-message detail list.
 */
package social;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.SearchFriendsActivity;
import com.selsatec.chat.logic.search.SearchMainActivity;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ChatServer;

/** the global search over friends and groups, and its "see more" row. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private ChatServer server;
    /**
     * The logged-in account named Ann; every seeded friendship and message is keyed on its uid.
     */
    private UserEntity me;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        me = AppTestSupport.loginNewUser("Ann");
    }

    /**
     * For each nick, logs in an account and records a server-side friendship from me to it, then
     * reloads the local friend cache; assertTrue fails the test when loadFriends reports false.
     */
    private void friends(String... nicks) {
        for (String n : nicks) {
            UserEntity u = AppTestSupport.loginNewUser(n);
            server.accounts().friends.add(me.getUser_uid(), u.getUser_uid());
        }
        // Puts me back as the local user after the logins in the loop, so the friend load below
        // runs for me rather than for whichever account was logged in last.
        MyApplication.getInstance().getHelper().setLocalUserInfo(me);
        assertTrue(MyApplication.getInstance().getHelper().getFriendsListProvider().loadFriends(MyApplication.getInstance()));
    }

    /** The text of row i of the result list (its name line). */
    private static String rowText(RecyclerView rv, int i) {
        // Creates a holder of row i's view type, using a throwaway FrameLayout as parent, and
        // binds it directly. Row text can be read this way without measuring or laying out the
        // list. A row without the name view, such as the see-more row, falls back to the see-more
        // description view.
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder vh = a.createViewHolder(new FrameLayout(rv.getContext()), a.getItemViewType(i));
        a.bindViewHolder(vh, i);
        TextView name = vh.itemView.findViewById(R.id.search_result_item_nameView);
        TextView more = vh.itemView.findViewById(R.id.search_result_item_see_more_descView);
        return String.valueOf(name != null ? name.getText() : more.getText());
    }

    /**
     * Setting the text is all it takes to start a search; callers then poll the returned list with
     * waitFor instead of reading it at once.
     */
    private static RecyclerView type(SearchMainActivity a, String keyword) {
        ((EditText) ((com.selsatec.android.widget.SearchInputView) a.findViewById(R.id.search_input_toolbar_search_input_view))
                .getEditView()).setText(keyword);
        return a.findViewById(R.id.search_result_fragment_recyclerView);
    }

    @Test
    public void keywordFindsFriendsAndGroups() {
        friends("Bob", "Carl");
        server.accounts().groups.create(me.getUser_uid(), "Bobcats");
        // The group is created only on the server, so the group cache is reloaded before the
        // search screen is built.
        assertTrue(MyApplication.getInstance().getHelper().getGroupsProvider().loadGroups(MyApplication.getInstance()));
        SearchMainActivity a = Robolectric.buildActivity(SearchMainActivity.class).setup().get();
        // Runs pending main-looper work so the initial description text is settled before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("支持搜索好友、群组、聊天记录",
                ((TextView) a.findViewById(R.id.search_result_fragment_descTextView)).getText().toString());
        RecyclerView rv = type(a, "bob");
        // The keyword "bob" must match "Bob" and "Bobcats" but not "Carl", so the count is exactly
        // 2: the friend row comes first, then the group row.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        assertEquals("Bob", rowText(rv, 0));
        assertEquals("Bobcats", rowText(rv, 1));
    }

    @Test
    public void moreThanThreeHitsShowSeeMoreWhichOpensTheFriendSearch() {
        // Four matching friends exceed the three shown inline, so the list expects four rows:
        // three friends plus a see-more row at index 3.
        friends("Bob1", "Bob2", "Bob3", "Bob4");
        SearchMainActivity a = Robolectric.buildActivity(SearchMainActivity.class).setup().get();
        RecyclerView rv = type(a, "bob");
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 4);
        assertTrue(rowText(rv, 3).contains("好友"));
        // measure(0, 0) passes UNSPECIFIED specs and layout then gives fixed bounds; without a
        // layout pass, findViewHolderForAdapterPosition returns null and the click cannot happen.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 1600);
        rv.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchFriendsActivity.class.getName(), i.getComponent().getClassName());
        // The see-more click asks for the full result list and passes along the keyword exactly as
        // typed.
        assertTrue(i.getBooleanExtra("showAllResult", false));
        assertEquals("bob", i.getStringExtra("keyword"));
    }

    @Test
    public void noHitShowsTheEmptyView() {
        friends("Bob");
        SearchMainActivity a = Robolectric.buildActivity(SearchMainActivity.class).setup().get();
        // "zzz" matches no friend, group or message, so the only thing awaited is the no-data
        // layout turning visible.
        type(a, "zzz");
        waitFor(() -> a.findViewById(R.id.search_result_fragment_nodataLL).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void chatRecordsAreFoundPerConversationAndThenPerMessage() {
        friends("Bob");
        // With exactly one friend seeded, this picks Bob's uid from the first cached entry, or
        // null if the cache came back empty.
        String bob = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriends(null, false).getDataList().isEmpty() ? null
                : ((UserEntity) MyApplication.getInstance().getHelper().getFriendsListProvider().getFriends(null, false).getDataList().get(0)).getUser_uid();
        app.chat.db.PrivateChatMessageDao dao = app.chat.db.PrivateChatMessageDao.getInstance(MyApplication.getInstance());
        // The DAO is opened explicitly before saving and closed in finally, even if a save throws.
        dao.openDatabase();
        try {
            // Two incoming texts from Bob, both containing "needle", stamped 2 s and 1 s ago, are
            // stored in one conversation.
            dao.saveMessage(me.getUser_uid(), bob, com.selsatec.chat.logic.chat_root.model.MessageExt.createChatMsgEntity_INCOME_TEXT(bob, "Bob", "a needle here", System.currentTimeMillis() - 2000));
            dao.saveMessage(me.getUser_uid(), bob, com.selsatec.chat.logic.chat_root.model.MessageExt.createChatMsgEntity_INCOME_TEXT(bob, "Bob", "another needle", System.currentTimeMillis() - 1000));
        } finally {
            dao.close();
        }
        SearchMainActivity a = Robolectric.buildActivity(SearchMainActivity.class).setup().get();
        RecyclerView rv = type(a, "needle");
        // Both hits belong to one conversation, so the list shows one row for Bob rather than one
        // row per message.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        assertEquals("Bob", rowText(rv, 0));
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        // The conversation row's subtitle carries the hit count, which is 2 here.
        assertEquals("2条相关的聊天记录", ((TextView) row.itemView.findViewById(R.id.search_result_item_subView)).getText().toString());
        row.itemView.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(com.selsatec.chat.logic.search.SearchMsgsDetailActivity.class.getName(), detail.getComponent().getClassName());

        // The detail screen is built from the captured intent and must list each of the two
        // matching messages.
        com.selsatec.chat.logic.search.SearchMsgsDetailActivity d = Robolectric.buildActivity(com.selsatec.chat.logic.search.SearchMsgsDetailActivity.class, detail).setup().get();
        RecyclerView drv = d.findViewById(R.id.search_result_fragment_recyclerView);
        waitFor(() -> drv.getAdapter() != null && drv.getAdapter().getItemCount() == 2);
    }
}
