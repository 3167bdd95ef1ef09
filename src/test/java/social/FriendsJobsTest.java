/*
 * Robolectric tests for the friend screens, built on ImTestBase, which supplies the stub server,
 * the signed-in user me, the session and helpers for extra users and packets. Each test seeds the
 * server's accounts store directly and opens one activity from an ActivityIntents factory. It
 * drives the activity through clicks and dialogs, then checks both the server store and the
 * session's cached friend list or request manager. Messages meant for another user are captured by
 * a peer IM client that appends to bobInbox, and packet(inbox, n) is called to obtain the expected
 * one from it.
 */
package social;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import com.google.gson.JsonParser;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;
import com.selsatec.chat.logic.sns_friend.FindFriendFormActivity;
import com.selsatec.chat.logic.sns_friend.FindFriendResultActivity2;
import app.ui.helper.AppPrefs;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import com.selsatec.chat.logic.sns_friend.FriendRemarkEditActivity;
import com.selsatec.chat.logic.sns_friend.FriendReqProcessActivity;
import com.selsatec.chat.logic.sns_friend.FriendsReqListActivity;
import com.selsatec.chat.logic.sns_friend.InviteFriendActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.testutil.ImTestBase;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ui.helper.ActivityIntents;

/** finding users, friend requests (send, list, accept, refuse), remarks, mail invitations. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest extends ImTestBase {
    /**
     * A copy-on-write list, so the peer client can append while the test reads it without a
     * ConcurrentModificationException.
     */
    private final List<Packet> bobInbox = new CopyOnWriteArrayList<>();

    /** A second user whose own IM client records what it receives. */
    private UserEntity onlineUser(String nick) {
        UserEntity u = otherUser(nick);
        peer(u, bobInbox);
        return u;
    }

    /**
     * Presses a button on the latest dialog. The instanceof check turns a missing or non-alert
     * dialog into a clear assertion failure instead of a ClassCastException or
     * NullPointerException.
     */
    private static void clickDialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("an alert dialog is shown", d instanceof AlertDialog);
        ((AlertDialog) d).getButton(which).performClick();
    }

    @Test
    public void findByUidOpensTheProfileWithPresenceRemarkAndWhatsUpAndOwnFieldsComeBackAtLogin() {
        UserEntity bob = onlineUser("Bob");
        // The friendship is seeded first. The remark, whats-up and description updates follow, and
        // loadFriends then brings them into the session cache.
        server.accounts().friends.add(me.getUser_uid(), bob.getUser_uid());
        HttpRestHelper.updateFriendRemark("Bobby", null, null, me.getUser_uid(), bob.getUser_uid());
        HttpRestHelper.updateWhatsUp("sailing", bob.getUser_uid());
        HttpRestHelper.updateUserDesc("about Ann", me.getUser_uid());
        // The description set through REST must come back in a fresh login response, parsed the
        // same way the app parses it.
        assertEquals("about Ann", HttpRestHelper.parseLoginResult((String) HttpRestHelper.login(me.getUser_uid(), "secret").getReturnValue()).getUserDesc());
        assertTrue(session.getFriendsListProvider().loadFriends(MyApplication.getInstance()));

        FindFriendFormActivity a = Robolectric.buildActivity(FindFriendFormActivity.class,
                ActivityIntents.createAddFriendIntent(MyApplication.getInstance())).setup().get();
        ((EditText) a.findViewById(R.id.sns_add_friend_form_strict_uidEdit)).setText(bob.getUser_uid());
        // The search completes asynchronously. peekNextStartedActivity does not consume the
        // intent, so the next line can still take it.
        a.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), i.getComponent().getClassName());
        // The parsed intent is a list whose first element is the UserEntity that was found.
        assertEquals("Bob", ((UserEntity) ActivityIntents.parseFriendInfoIntent(i).get(0)).getNickname());
        FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class, i).setup().get();
        TextView status = info.findViewById(R.id.sns_friend_list_form_item_status);
        // Presence comes from Bob's live peer connection, so the status label is polled until it
        // reads online.
        waitFor(() -> info.getString(R.string.sns_friend_list_form_item_status_online).contentEquals(status.getText()));
        assertEquals("sailing", ((TextView) info.findViewById(R.id.sns_friend_list_form_item_whatsupView)).getText().toString());
        // the day Bob last logged in (today)
        assertTrue(((TextView) info.findViewById(R.id.sns_friend_info_form_latestLoginTimeView)).getText().toString()
                .startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
        assertEquals("the cached friend keeps the remark", "Bobby", session.getFriendsListProvider().getFriend(bob.getUser_uid()).getFriendRemark());
    }

    @Test
    public void findFormRejectsAnInvalidKey() {
        // Built without an intent, since only the form's validation is exercised.
        FindFriendFormActivity a = Robolectric.buildActivity(FindFriendFormActivity.class).setup().get();
        EditText key = a.findViewById(R.id.sns_add_friend_form_strict_uidEdit);
        // A four-character key fails validation: an error is set on the field and no activity is
        // started.
        key.setText("ab12");
        a.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
        assertNotNull(key.getError());
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void addFriendFromProfileSendsTheRequestToThatUser() {
        server.accounts().friends.add(me.getUser_uid(), otherUser("Cal").getUser_uid()); // a second friend is within the login's maxFriend
        assertTrue(session.getFriendsListProvider().loadFriends(MyApplication.getInstance()));
        UserEntity bob = onlineUser("Bob");
        FriendInfoActivity a = Robolectric.buildActivity(FriendInfoActivity.class,
                ActivityIntents.createUserInfoIntent(MyApplication.getInstance(), bob)).setup().get();
        Button add = a.findViewById(R.id.sns_friend_info_form_addFriendBtn);
        // The label reads add-friend because Bob is not in the cached friend list.
        assertEquals(a.getString(R.string.sns_friend_info_form_info_add_friend), add.getText().toString());
        add.performClick();
        // Confirming sends the request, and it is then read from Bob's client inbox.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The packet data is JSON. user_uid names the sender, and ex1 carries the request text,
        // which here is a fixed prefix followed by the nickname Ann.
        com.google.gson.JsonObject request = JsonParser.parseString(packet(bobInbox, 7).data).getAsJsonObject();
        assertEquals(me.getUser_uid(), request.get("user_uid").getAsString());
        assertEquals("我是Ann", request.get("ex1").getAsString());
    }

    @Test
    public void requestListShowsPendingRequestsAsNew() {
        UserEntity bob = otherUser("Bob");
        // The request goes from Bob to me and carries the message the row is expected to show.
        server.accounts().requests.add(bob.getUser_uid(), me.getUser_uid(), "hi, it is Bob");
        FriendsReqListActivity a = Robolectric.buildActivity(FriendsReqListActivity.class,
                ActivityIntents.createFriendReqListIntent(MyApplication.getInstance())).setup().get();
        ListView list = a.findViewById(R.id.main_verification_reminders_list_listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.main_verification_reminders_list_item_titleView)).getText().toString());
        assertEquals("hi, it is Bob", ((TextView) row.findViewById(R.id.main_verification_reminders_list_item_msgView)).getText().toString());
        // A visible agree button marks the request as not yet handled.
        assertEquals(View.VISIBLE, row.findViewById(R.id.multi_chatting_list_view_agreeBtn).getVisibility());
        // Opening the list leaves the unread counter at zero.
        assertEquals(0, session.getFriendRequestManager().getUnreadCount());
    }

    @Test
    public void acceptingARequestMakesBothFriends() {
        UserEntity bob = onlineUser("Bob");
        server.accounts().requests.add(bob.getUser_uid(), me.getUser_uid(), "hi");
        FriendReqProcessActivity a = Robolectric.buildActivity(FriendReqProcessActivity.class,
                ActivityIntents.buildUserDetailIntent(MyApplication.getInstance(), bob)).setup().get();
        a.findViewById(R.id.sns_friend_request_process_form_agreeBtn).performClick();
        // The packet for Bob is fetched first; only after that is the activity expected to finish.
        packet(bobInbox, 10);
        waitFor(a::isFinishing);
        assertTrue(server.accounts().friends.areFriends(me.getUser_uid(), bob.getUser_uid()));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result extra __friendInfoForInit__ returns Bob's uid to the caller.
        assertEquals(bob.getUser_uid(), shadowOf(a).getResultIntent().getStringExtra("__friendInfoForInit__"));
    }

    @Test
    public void refusingARequestTellsTheRequester() {
        UserEntity bob = onlineUser("Bob");
        server.accounts().requests.add(bob.getUser_uid(), me.getUser_uid(), "hi");
        FriendReqProcessActivity a = Robolectric.buildActivity(FriendReqProcessActivity.class,
                ActivityIntents.buildUserDetailIntent(MyApplication.getInstance(), bob)).setup().get();
        a.findViewById(R.id.sns_friend_request_process_form_rejectBtn).performClick();
        packet(bobInbox, 12);
        waitFor(a::isFinishing);
        assertFalse(server.accounts().friends.areFriends(me.getUser_uid(), bob.getUser_uid()));
        // Refusing also removes the pending request, unlike the already-a-friend case below, where
        // it stays.
        assertEquals(0, server.accounts().requests.pending(me.getUser_uid()).size());
    }

    @Test
    public void acceptingSomeoneWhoIsAlreadyAFriendSendsNothing() throws Exception {
        UserEntity bob = onlineUser("Bob");
        server.accounts().friends.add(me.getUser_uid(), bob.getUser_uid());
        assertTrue(session.getFriendsListProvider().loadFriends(MyApplication.getInstance()));
        server.accounts().requests.add(bob.getUser_uid(), me.getUser_uid(), "hi");
        FriendReqProcessActivity a = Robolectric.buildActivity(FriendReqProcessActivity.class,
                ActivityIntents.buildUserDetailIntent(MyApplication.getInstance(), bob)).setup().get();
        a.findViewById(R.id.sns_friend_request_process_form_agreeBtn).performClick();
        // Nothing should happen, so there is no condition to poll. The test sleeps briefly and
        // drains the main looper before asserting that nothing changed.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertEquals("the request is still pending", 1, server.accounts().requests.pending(me.getUser_uid()).size());
    }

    @Test
    public void remarkEditSavesOnTheServerAndInTheCache() {
        UserEntity bob = friend("Bob");
        FriendRemarkEditActivity a = Robolectric.buildActivity(FriendRemarkEditActivity.class,
                ActivityIntents.buildRemarkEditIntent(MyApplication.getInstance(), bob.getUser_uid())).setup().get();
        Button save = a.getTitleBar().getRightGeneralButton();
        // Save stays disabled until the remark text differs from the stored one.
        assertFalse("nothing changed yet", save.isEnabled());
        ((EditText) a.findViewById(R.id.sns_friend_remark_edit_form_remarkView)).setText("Bobby");
        assertTrue(save.isEnabled());
        save.performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The cache is updated as soon as saving succeeds; the reload below shows the server
        // persisted it too.
        assertEquals("Bobby", session.getFriendsListProvider().getFriend(bob.getUser_uid()).getFriendRemark());
        assertTrue(session.getFriendsListProvider().loadFriends(MyApplication.getInstance()));
        assertEquals("the server keeps it", "Bobby", session.getFriendsListProvider().getFriend(bob.getUser_uid()).getFriendRemark());
    }

    @Test
    public void mailInvitationIsSent() {
        InviteFriendActivity a = Robolectric.buildActivity(InviteFriendActivity.class,
                ActivityIntents.createInviteIntent(MyApplication.getInstance(), "carl@mail.example")).setup().get();
        // The address passed to createInviteIntent is prefilled in the mail field.
        assertEquals("carl@mail.example", ((EditText) a.findViewById(R.id.invite_friend_form_sendToMailEdit)).getText().toString());
        a.findViewById(R.id.invite_friend_form_sendBtn).performClick();
        // Waits for two things: the server has recorded the invitation, and the result dialog is
        // shown.
        waitFor(() -> !server.accounts().sns.invitations().isEmpty() && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Each stored invitation is an array of the recipient address followed by the sender's
        // uid.
        assertEquals("carl@mail.example", server.accounts().sns.invitations().get(0)[0]);
        assertEquals(me.getUser_uid(), server.accounts().sns.invitations().get(0)[1]);
    }

    @Test
    public void userSearchListsMatchingUsers() {
        otherUser("Bobby");
        FindFriendResultActivity2 a = Robolectric.buildActivity(FindFriendResultActivity2.class,
                ActivityIntents.buildSearchResultIntent(MyApplication.getInstance(), "bobb", "0")).setup().get();
        androidx.recyclerview.widget.RecyclerView rv = a.findViewById(R.id.sns_friend_list_form_listView);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // The view holder is created and bound by hand, so a row can be checked without laying out
        // the RecyclerView.
        androidx.recyclerview.widget.RecyclerView.ViewHolder vh = rv.getAdapter().createViewHolder(new android.widget.FrameLayout(a), 0);
        rv.getAdapter().bindViewHolder(vh, 0);
        assertEquals("Bobby", ((TextView) vh.itemView.findViewById(R.id.sns_friend_list_form_item_nickname)).getText().toString());
    }

    @Test
    public void chatInfoDoNotDisturbSwitchIsStored() {
        UserEntity bob = otherUser("Bob");
        ChatInfoActivity a = Robolectric.buildActivity(ChatInfoActivity.class,
                ActivityIntents.createChatInfoIntent(MyApplication.getInstance(), bob.getUser_uid(), "Bob")).setup().get();
        // Notifications are on by default, and one click on the switch stores them as off for that
        // uid.
        assertTrue(AppPrefs.isMsgNotify(a, bob.getUser_uid()));
        a.findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn).performClick();
        assertFalse(AppPrefs.isMsgNotify(a, bob.getUser_uid()));
    }

    @Test
    public void deletingAFriendFromTheProfileMenu() {
        UserEntity bob = friend("Bob");
        FriendInfoActivity a = Robolectric.buildActivity(FriendInfoActivity.class,
                ActivityIntents.createUserInfoIntent(MyApplication.getInstance(), session.getFriendsListProvider().getFriend(bob.getUser_uid()))).setup().get();
        Button more = a.getTitleBar().getRightGeneralButton();
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The overflow menu is a PopupWindow, and Robolectric's application shadow keeps the
        // latest one.
        android.widget.PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Deletion must reach both the server store and the session's cached friend list.
        waitFor(() -> !server.accounts().friends.areFriends(me.getUser_uid(), bob.getUser_uid())
                && !session.getFriendsListProvider().containsFriend(bob.getUser_uid()));
    }
}
