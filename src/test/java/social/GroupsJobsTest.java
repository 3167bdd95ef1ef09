/*
 * Robolectric tests for the group screens: the group list, the member screen in the modes built by
 * createGroupSelectIntent, and joining from a shared code. Before each test, a new user logs in
 * against the stub server. A test seeds groups through the server's accounts store, loads them
 * into the app's groups provider, then opens an activity and checks both the server store and that
 * cache. memberScreen reaches the member screen by class name through reflection, and its
 * title-bar button submits the selection.
 */
package social;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static com.selsatec.chat.testutil.ImTestBase.friend;
import static com.selsatec.chat.testutil.ImTestBase.otherUser;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import android.widget.ListView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import org.robolectric.shadows.ShadowDialog;
import android.app.Activity;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_group.GroupsActivity;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.helper.ActivityIntents;
import stubserver.ChatServer;

/** the groups tab (group list, create-group entry). */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest {
    /**
     * Both fields are set before each test by login(); me is the group creator or joiner
     * throughout.
     */
    private ChatServer server;
    private UserEntity me;

    @Before
    public void login() {
        server = AppTestSupport.server();
        me = AppTestSupport.loginNewUser("Gina");
    }

    private static RecyclerView list(GroupsActivity a) {
        return a.findViewById(R.id.groupchat_groups_list_listView);
    }

    @Test
    public void groupListShowsMyGroupsFromTheCache() {
        server.accounts().groups.create(me.getUser_uid(), "Hikers");
        // The list screen reads from the provider's cache, so groups are loaded before it is
        // built.
        assertTrue(MyApplication.getInstance().getHelper().getGroupsProvider().loadGroups(MyApplication.getInstance()));

        GroupsActivity a = Robolectric.buildActivity(GroupsActivity.class,
                ActivityIntents.createGroupListIntent(MyApplication.getInstance(), false)).setup().get();
        waitFor(() -> list(a).getAdapter().getItemCount() == 1);
        RecyclerView rv = list(a);
        // Measuring and then laying out in a 480 x 800 box makes the RecyclerView create its child
        // rows, so getChildAt(0) returns the first group.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        View row = rv.getChildAt(0);
        assertEquals("Hikers", ((TextView) row.findViewById(R.id.groupchat_groups_list_item_nameView)).getText().toString());
        // The count label shows one member, because the creator is the only member.
        assertEquals("(1人)", ((TextView) row.findViewById(R.id.groupchat_groups_list_item_membernumView)).getText().toString());
        // The owner marker is visible because Gina created the group.
        assertEquals(View.VISIBLE, row.findViewById(R.id.groupchat_groups_list_item_ownerView).getVisibility());
        // The create-group entry stays hidden while there is at least one group.
        assertEquals(View.GONE, a.findViewById(R.id.groupchat_groups_list_view_addGroupLL).getVisibility());
    }

    @Test
    public void noGroupsShowsTheCreateEntryWhichOpensThePicker() {
        // Loads an empty group list into the cache, so the screen shows the create entry.
        MyApplication.getInstance().getHelper().getGroupsProvider().loadGroups(MyApplication.getInstance());
        GroupsActivity a = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        View add = a.findViewById(R.id.groupchat_groups_list_view_addGroupLL);
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // The member screen is identified by class name only.
        assertEquals("com.selsatec.chat.logic.sns_group.GroupMemberActivity", started.getComponent().getClassName());
        // The first parsed value is 0, the same usedFor value the create tests pass to
        // memberScreen.
        assertEquals(0, ActivityIntents.parseGroupMemberIntent(started).get(0));
    }

    /**
     * Builds the member screen from createGroupSelectIntent. The activity class is loaded by name,
     * and a ClassNotFoundException becomes an AssertionError that fails the test.
     */
    private static Activity memberScreen(int usedFor, String gid, boolean isOwner, String uid) {
        Intent i = ActivityIntents.createGroupSelectIntent(MyApplication.getInstance(), usedFor, gid, isOwner, uid);
        try {
            return (Activity) Robolectric.buildActivity(Class.forName("com.selsatec.chat.logic.sns_group.GroupMemberActivity").asSubclass(Activity.class), i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static ListView memberList(Activity a) {
        return a.findViewById(R.id.groupchat_groupmember_list_listView);
    }

    @Test
    public void createGroupWithTheChatPartnerPreChecked() {
        UserEntity bob = friend("Bob");
        // usedFor 0 with no gid, as owner, and Bob's uid: the screen lists the friend and checks
        // Bob in advance.
        Activity a = memberScreen(0, null, true, bob.getUser_uid());
        ListView list = memberList(a);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue("the partner is pre-checked", ((android.widget.CheckBox) row.findViewById(R.id.groupchat_groupmember_list_item_selectCb)).isChecked());
        ((com.selsatec.android.widget.ActivityRoot) a).getTitleBar().getRightGeneralButton().performClick();
        waitFor(a::isFinishing);
        // One group now exists on the server, with Bob as a member.
        assertEquals(1, server.accounts().groups.list(me.getUser_uid()).size());
        String gid = server.accounts().groups.list(me.getUser_uid()).get(0).getAsJsonObject().get("g_id").getAsString();
        assertTrue(server.accounts().groups.isMember(gid, bob.getUser_uid()));
        assertNotNull("the new group is cached", MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(gid));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // After creating the group, the screen opens the group chat.
        assertEquals("com.selsatec.chat.logic.chat_group.GroupChattingActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondGroupWithinTenSecondsIsRefused() {
        UserEntity bob = friend("Bob");
        Activity first = memberScreen(0, null, true, bob.getUser_uid());
        waitFor(() -> memberList(first).getAdapter().getCount() == 1);
        ((com.selsatec.android.widget.ActivityRoot) first).getTitleBar().getRightGeneralButton().performClick();
        waitFor(first::isFinishing);
        Activity second = memberScreen(0, null, true, bob.getUser_uid());
        waitFor(() -> memberList(second).getAdapter().getCount() == 1);
        ((com.selsatec.android.widget.ActivityRoot) second).getTitleBar().getRightGeneralButton().performClick();
        // The second create follows right after the first. It shows an alert dialog instead of
        // finishing, and the server still holds only one group.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(second.isFinishing());
        assertEquals(1, server.accounts().groups.list(me.getUser_uid()).size());
    }

    @Test
    public void membersOfAGroupAreListedWithTheOwnerAndMeMarked() {
        UserEntity bob = otherUser("Bob");
        String gid = server.accounts().groups.create(bob.getUser_uid(), "Club");
        server.accounts().groups.join(gid, me.getUser_uid());
        assertTrue(MyApplication.getInstance().getHelper().getGroupsProvider().loadGroups(MyApplication.getInstance()));
        // Opened with the group id as a non-owner. Both members are listed: Bob, the owner, first,
        // and me second.
        Activity a = memberScreen(1, gid, false, null);
        ListView list = memberList(a);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View owner = list.getAdapter().getView(0, null, list);
        View mine = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, owner.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView).getVisibility());
        assertEquals(View.GONE, owner.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView).getVisibility());
        // The id label uses a full-width colon after ID.
        assertEquals("ID：" + me.getUser_uid(), ((TextView) mine.findViewById(R.id.groupchat_groupmember_list_item_idView)).getText().toString());
    }

    @Test
    public void ownerTransfersOwnership() {
        UserEntity bob = otherUser("Bob");
        String gid = server.accounts().groups.create(me.getUser_uid(), "Club");
        server.accounts().groups.join(gid, bob.getUser_uid());
        assertTrue(MyApplication.getInstance().getHelper().getGroupsProvider().loadGroups(MyApplication.getInstance()));
        Activity a = memberScreen(3, gid, true, null);
        ListView list = memberList(a);
        // Only Bob is listed, because me, the current owner, is not shown as a candidate.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View bobRow = list.getAdapter().getView(0, null, list);
        // Tapping a row's content area selects that member before the title-bar button submits.
        bobRow.findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
        ((com.selsatec.android.widget.ActivityRoot) a).getTitleBar().getRightGeneralButton().performClick();
        // The new owner must reach the server first and then the cached group.
        waitFor(() -> bob.getUser_uid().equals(server.accounts().groups.owner(gid)));
        waitFor(() -> bob.getUser_uid().equals(MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(gid).getG_owner_user_uid()));
    }

    @Test
    public void joinGroupFromASharedCode() {
        UserEntity bob = otherUser("Bob");
        String gid = server.accounts().groups.create(bob.getUser_uid(), "Readers");
        MyApplication.getInstance().getHelper().getGroupsProvider().loadGroups(MyApplication.getInstance());
        JoinGroupActivity a = Robolectric.buildActivity(JoinGroupActivity.class,
                ActivityIntents.createJoinGroupIntent(MyApplication.getInstance(), gid + "_" + bob.getUser_uid(), 0)).setup().get();
        TextView name = a.findViewById(R.id.groupchat_join_group_nameView);
        waitFor(() -> "Readers".equals(name.getText().toString()));
        a.findViewById(R.id.groupchat_join_group_okBtn).performClick();
        waitFor(a::isFinishing);
        assertTrue(server.accounts().groups.isMember(gid, me.getUser_uid()));
        assertNotNull(MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(gid));
        // The cached member count is a string, and "2" counts Bob plus me.
        assertEquals("2", MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(gid).getG_member_count());
    }

    @Test
    public void inviteFriendsWhoAreNotMembersYet() {
        UserEntity bob = friend("Bob");
        UserEntity carl = friend("Carl");
        String gid = server.accounts().groups.create(me.getUser_uid(), "Club");
        server.accounts().groups.join(gid, carl.getUser_uid());
        assertTrue(MyApplication.getInstance().getHelper().getGroupsProvider().loadGroups(MyApplication.getInstance()));
        Activity a = memberScreen(2, gid, true, null);
        ListView list = memberList(a);
        // Carl already belongs to the group, so only Bob is offered for invitation.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View bobRow = list.getAdapter().getView(0, null, list);
        assertEquals("ID：" + bob.getUser_uid(), ((TextView) bobRow.findViewById(R.id.groupchat_groupmember_list_item_idView)).getText().toString());
        bobRow.findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
        ((com.selsatec.android.widget.ActivityRoot) a).getTitleBar().getRightGeneralButton().performClick();
        waitFor(() -> server.accounts().groups.isMember(gid, bob.getUser_uid()));
        // "3" counts me, Carl and the newly invited Bob.
        waitFor(() -> "3".equals(MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(gid).getG_member_count()));
    }
}
