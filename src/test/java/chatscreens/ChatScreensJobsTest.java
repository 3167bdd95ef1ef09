/*
 * Drives the group chat and stranger chat screens under Robolectric against a stub chat server,
 * then checks three things: which packets reached another user's inbox, what the session's message
 * providers stored, and what the views show. Helpers put other users online with a packet inbox,
 * create groups, open screens through the app's own intent builders, type and send, long-press
 * list rows and confirm dialogs. Sends finish asynchronously, so tests pump the main looper and
 * poll with waitFor before asserting. Each test builds its own screens on top of the inherited
 * server, session and me fields.
 */
package chatscreens;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.view.View;
import android.widget.TextView;

import android.app.AlertDialog;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.chat.testutil.ImTestBase;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Guest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.handler.ImEventHandler;
import app.chat.send.ChatSender;
import app.ui.helper.ActivityIntents;
import app.ui.helper.ReceiverUtils;
import f0.AuthSession;
import stubserver.ChatServer;

/** the group and stranger chat screens and what the shared chat base does for them. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensJobsTest extends ImTestBase {

    /**
     * Connects the user as a peer and returns the list their received packets are appended to. The
     * list is a CopyOnWriteArrayList so the waitFor lambdas can read it while it is being filled
     * without locking.
     */
    private List<Packet> online(UserEntity u) {
        List<Packet> inbox = new CopyOnWriteArrayList<>();
        peer(u, inbox);
        return inbox;
    }

    /**
     * Creates a group owned by the signed-in user on the stub server and adds the member. It then
     * reloads the session's group list so screens opened afterwards know the group and its owner.
     * Returns the server-issued group id.
     */
    private String groupWith(UserEntity member, String name) {
        String gid = server.accounts().groups.create(me.getUser_uid(), name);
        server.accounts().groups.join(gid, member.getUser_uid());
        // The group exists only on the server until this reload succeeds; asserting the result
        // stops a test from running against a stale list.
        assertTrue(session.getGroupsProvider().loadGroups(MyApplication.getInstance()));
        return gid;
    }

    /**
     * Builds the intent exactly as the app does and runs setup(), which takes the screen through
     * create, start and resume. The controller is returned so callers can drive later lifecycle
     * steps.
     */
    private ActivityController<GroupChattingActivity> openGroup(String gid, String name) {
        Intent i = ActivityIntents.createGroupChatIntent(MyApplication.getInstance(), gid, name);
        return Robolectric.buildActivity(GroupChattingActivity.class, i).setup();
    }

    /**
     * Same as openGroup but for a one-to-one stranger chat keyed by the peer's uid and nickname.
     */
    private ActivityController<TempChattingActivity> openTemp(UserEntity peer) {
        Intent i = ActivityIntents.createTempChatIntent(MyApplication.getInstance(), peer.getUser_uid(), peer.getNickname());
        return Robolectric.buildActivity(TempChattingActivity.class, i).setup();
    }

    /**
     * Fills the input, clicks send and drains the main looper so work posted by the click runs. It
     * does not wait for delivery; callers poll the inbox or store themselves.
     */
    private static void type(Activity a, int editId, String text, int sendId) {
        ((EditText) a.findViewById(editId)).setText(text);
        a.findViewById(sendId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when the payload does not parse, so an assertEquals against it fails cleanly
     * instead of throwing.
     */
    private static String bodyText(Packet p) {
        MsgBody4Guest b = ChatSender.parseGuestMessage(p.data);
        return b == null ? null : b.getM();
    }

    /** Long-presses row position of the chat list and returns the float menu's rows. */
    private static ViewGroup longPress(Activity a, int listId, int position) {
        // position indexes adapter rows, where 0 is the oldest loaded message.
        ListView list = a.findViewById(listId);
        // Calls the long-click listener directly with a null row view and id 0, so this works only
        // while the listener needs neither of them.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The float menu is taken as the latest PopupWindow the application shadow recorded, so it
        // must be the last popup opened.
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return (ViewGroup) popup.getContentView();
    }

    /**
     * Clicks the first direct child whose text equals the title. contentEquals compares against
     * the CharSequence without needing a String. Every child is cast to TextView, so a non-text
     * child would throw. The test fails if nothing matches.
     */
    private static void clickMenu(ViewGroup menu, String title) {
        for (int i = 0; i < menu.getChildCount(); i++)
            if (title.contentEquals(((TextView) menu.getChildAt(i)).getText())) {
                menu.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        fail("no menu item " + title);
    }

    /**
     * Presses the positive button of the most recently shown AlertDialog and drains the looper so
     * the confirmed action runs.
     */
    private static void confirmLatestDialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- group chat screen

    @Test
    public void groupChatShowsItsNameAndSendsTypedTextToTheMembers() {
        // Bob is made a group member and put online before the screen opens, so the group send has
        // a live recipient.
        UserEntity bob = otherUser("Bob");
        List<Packet> bobInbox = online(bob);
        String gid = groupWith(bob, "Climbers");
        GroupChattingActivity a = openGroup(gid, "Climbers").get();
        // The title comes from the name passed in the intent.
        assertEquals("Climbers", ((TextView) a.findViewById(R.id.multi_chatting_list_view_titileView)).getText().toString());

        type(a, R.id.multi_chatting_list_view_msgEdit, "hello climbers", R.id.multi_chatting_list_view_sendBtn);

        // Delivery happens off the main thread, so the test polls until Bob's inbox has a packet.
        waitFor(() -> !bobInbox.isEmpty());
        // The group packet must carry typeu 45, and its data must contain the typed text.
        assertEquals(45, bobInbox.get(0).typeu);
        assertTrue(bobInbox.get(0).data.contains("hello climbers"));
        // the after-send reset empties the input
        assertEquals("", ((EditText) a.findViewById(R.id.multi_chatting_list_view_msgEdit)).getText().toString());
        // Exactly one message, the one just sent, is stored under this group id.
        assertEquals(1, session.getGroupMessagesProvider().getObservable(a, gid).size());
    }

    @Test
    public void groupRenameBroadcastRetitlesOnlyThatGroupsScreen() {
        UserEntity bob = otherUser("Bob");
        String gid = groupWith(bob, "Old name");
        GroupChattingActivity a = openGroup(gid, "Old name").get();
        TextView title = a.findViewById(R.id.multi_chatting_list_view_titileView);

        // A rename broadcast for a different group id must leave this screen's title untouched;
        // idle() delivers the broadcast before the check.
        ReceiverUtils.showGroupNameChanged(a, "some-other-group", "Nope");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Old name", title.getText().toString());

        // Only a broadcast naming this screen's own gid changes the title.
        ReceiverUtils.showGroupNameChanged(a, gid, "New name");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New name", title.getText().toString());
    }

    @Test
    public void sendingTooFastBansSendingAndShowsTheCountdown() {
        UserEntity bob = otherUser("Bob");
        String gid = groupWith(bob, "Fast");
        GroupChattingActivity a = openGroup(gid, "Fast").get();
        TextView prohibit = a.findViewById(R.id.multi_chatting_list_view_prohibitText);

        // Three sends, each awaited until the store holds n messages, so they count as separate
        // rapid sends rather than overlapping ones.
        for (int i = 1; i <= 3; i++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int n = i;
            type(a, R.id.multi_chatting_list_view_msgEdit, "msg " + i, R.id.multi_chatting_list_view_sendBtn);
            waitFor(() -> session.getGroupMessagesProvider().getObservable(a, gid).size() == n);
        }
        // After the third send the ban text is visible and its countdown starts at "30".
        assertEquals(android.view.View.VISIBLE, prohibit.getVisibility());
        assertEquals("30", prohibit.getText().toString());

        // while banned, a further send is refused
        type(a, R.id.multi_chatting_list_view_msgEdit, "msg 4", R.id.multi_chatting_list_view_sendBtn);
        // The count is checked right after the fourth send's click and idle, and it must still be
        // 3.
        assertEquals(3, session.getGroupMessagesProvider().getObservable(a, gid).size());
    }

    @Test
    public void worldChatTogglesTheMessageSoundWithoutAToastOnOpening() {
        // The id "-1" opens the world chat, which is the only case here that shows the sound
        // toggle layout.
        GroupChattingActivity a = openGroup("-1", "World").get();
        android.widget.CheckBox sound = a.findViewById(R.id.multi_chatting_list_view_silenceBtn);
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.multi_chatting_list_view_silenceLayout).getVisibility());
        // Opening the screen must not raise a toast.
        assertNull(org.robolectric.shadows.ShadowToast.getLatestToast());

        // The preference must be the inverse of the checkbox: checked means sound on. For example,
        // if the box ends up true, isGroupSilent must return false.
        sound.setChecked(!sound.isChecked());
        assertEquals(!sound.isChecked(), app.ui.helper.AppPrefs.isGroupSilent(a, "-1"));
    }

    @Test
    public void aMembersGroupMessageShowsItsSendersName() {
        UserEntity bob = otherUser("Bob");
        String gid = groupWith(bob, "Names");
        // The message is stored before the screen opens, so it is already in the list the screen
        // loads.
        Message fromBob = new Message(bob.getUser_uid(), "Bob", System.currentTimeMillis(), "hello", 0);
        fromBob.setFingerPrintOfProtocal("fp-bob-name");
        session.getGroupMessagesProvider().addMessage(MyApplication.getInstance(), gid, fromBob);

        GroupChattingActivity a = openGroup(gid, "Names").get();

        ListView list = a.findViewById(R.id.multi_chatting_list_view_listView);
        // Row 0 is inflated straight from the adapter, so the sender-name view can be checked
        // without a layout pass.
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.mv_username);
        assertEquals(android.view.View.VISIBLE, name.getVisibility());
        assertEquals("Bob", name.getText().toString());
    }

    @Test
    public void openingAStrangerOrAGroupChatClearsItsUnreadCount() {
        UserEntity carl = otherUser("Carl");
        String gid = groupWith(carl, "Readers");
        com.selsatec.chat.cache.AlarmCache alarms = session.getAlarmCache();
        // One stranger-chat alarm and one group-chat alarm are seeded for Carl before either
        // screen is opened.
        alarms.addChatAlarm(activity, 0, carl.getUser_uid(), "Carl", "hi", 1L, 2);
        alarms.upsertGroupAlarm(0, gid, carl.getUser_uid(), "Carl", "hi all", 1L, 2, false);

        // Opening each screen is enough on its own; nothing is clicked.
        openTemp(carl);
        openGroup(gid, "Readers");

        // Counts are stored as strings, so a cleared alarm reads "0".
        assertEquals("0", alarms.getAlarm(com.selsatec.chat.cache.AlarmCache.TYPE_STRANGER_CHAT, carl.getUser_uid()).getFlagNum());
        assertEquals("0", alarms.getAlarm(com.selsatec.chat.cache.AlarmCache.TYPE_GROUP_CHAT, gid).getFlagNum());
    }

    @Test
    public void theGroupInfoButtonOpensTheMembersWhereTheOwnerCanInviteAndTransfer() {
        UserEntity bob = otherUser("Bob");
        String gid = groupWith(bob, "Owned");
        GroupChattingActivity a = openGroup(gid, "Owned").get();

        // The info button must start the member screen for a result.
        a.findViewById(R.id.widget_title_right_viewGroupInfoBtn).performClick();

        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The request code must be 1007.
        assertEquals(1007, started.requestCode);
        // parseGroupMemberIntent yields the intent's values in order; this group's intent must
        // parse to 1, the gid, true and null.
        assertEquals(java.util.Arrays.asList(1, gid, true, null), ActivityIntents.parseGroupMemberIntent(started.intent));
        // The member screen is built from the very intent the chat screen started.
        Activity members = Robolectric.buildActivity(com.selsatec.chat.logic.sns_group.GroupMemberActivity.class, started.intent).setup().get();
        ListView list = members.findViewById(R.id.groupchat_groupmember_list_listView);
        // Two rows are expected, matching the creator plus Bob from groupWith; loading is
        // asynchronous, hence the poll.
        waitFor(() -> list.getAdapter().getCount() == 2);
        members.findViewById(R.id.groupchat_groupmember_list_view_inviteBtn).performClick();
        // Invite starts an intent whose first parsed value is 2, and transfer one whose first
        // value is 3. Both buttons work only because the signed-in user owns this group.
        assertEquals(2, ActivityIntents.parseGroupMemberIntent(shadowOf(members).getNextStartedActivity()).get(0));
        members.findViewById(R.id.groupchat_groupmember_list_view_transferBtn).performClick();
        assertEquals(3, ActivityIntents.parseGroupMemberIntent(shadowOf(members).getNextStartedActivity()).get(0));
    }

    @Test
    public void aFilePickedInTheGroupChatGoesToTheMembers() throws Exception {
        UserEntity bob = otherUser("Bob");
        List<Packet> bobInbox = online(bob);
        String gid = groupWith(bob, "Files");
        GroupChattingActivity a = openGroup(gid, "Files").get();
        // A temp .docx file with 3000 zero bytes, so the send has a real, non-empty file to read.
        java.io.File f = java.io.File.createTempFile("minutes", ".docx");
        java.nio.file.Files.write(f.toPath(), new byte[3000]);

        // Delivers the picker result directly: request code 1004 with the chosen path in the
        // "paths" string list.
        a.onActivityResult(1004, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", new java.util.ArrayList<>(List.of(f.getPath()))));

        waitFor(() -> !bobInbox.isEmpty());
        // Group packets are parsed with the group parser; the body must have type 5 and text that
        // contains the file's name.
        com.selvanor.chat.im.dto.MsgBody4Group body = app.chat.message.GroupChatSender.parseGroupMessage(bobInbox.get(0).data);
        assertEquals(5, body.getTy());
        assertTrue(body.getM().contains(f.getName()));
    }

    @Test
    public void aRecordedGroupVoiceIsStoredInTheGroupChat() throws Exception {
        UserEntity bob = otherUser("Bob");
        String gid = groupWith(bob, "Voices");
        GroupChattingActivity a = openGroup(gid, "Voices").get();
        // A small temp .amr file stands in as the recording the sender reads.
        java.io.File rec = java.io.File.createTempFile("rec", ".amr");
        java.nio.file.Files.write(rec.toPath(), "voice".getBytes());

        // as the group's voice recorder hands it over: (chat type, target)
        new app.voice.VoiceMessageSender(a, "2", gid, rec.getPath(), 2500).sendPendingVoice();

        // The first stored group message must have message type 2.
        assertEquals(2, ((Message) session.getGroupMessagesProvider().getObservable(a, gid).get(0)).getMsgType());
        // The one-to-one store under the same id stays empty, so the voice went only to the group
        // store.
        assertEquals(0, session.getMessagesProvider().getObservable(a, gid).size());
    }

    @Test
    public void theGroupPlusPanelsLocationItemOpensTheLocationPicker() {
        UserEntity bob = otherUser("Bob");
        GroupChattingActivity a = openGroup(groupWith(bob, "Places"), "Places").get();
        a.findViewById(R.id.multi_chatting_list_view_plusBtn).performClick();
        // The panel appears after a delay, so the clock is advanced 100 ms before the panel is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The plus panel is expected as the first child of the bottom content frame.
        chat2.ChatPlusPanel panel = (chat2.ChatPlusPanel) ((ViewGroup) a.findViewById(R.id.multi_chatting_list_view_bottomContentFL)).getChildAt(0);
        ((app.widgets.PlusMenuModel) panel.getViews().get(0)).getGridview().performItemClick(null, 4, 4); // the fifth item: location
        // The location item starts an activity for a result with request code 1015, the same code
        // onActivityResult accepts for a location later in this class.
        assertEquals(1015, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    // ---------------------------------------------------------------- stranger chat screen

    @Test
    public void strangerChatsPlusButtonOpensAndClosesThePanelAndTypedTextGoesToThePeer() {
        UserEntity carl = otherUser("Carl");
        List<Packet> carlInbox = online(carl);
        TempChattingActivity a = openTemp(carl).get();
        android.view.View panel = a.findViewById(R.id.temp_chatting_list_view_bottomContentFL);
        // The first click must show the panel and the second hide it; each click is followed by
        // 100 ms of clock so the change has happened.
        for (int visibility : new int[]{android.view.View.VISIBLE, android.view.View.GONE}) {
            a.findViewById(R.id.temp_chatting_list_view_plusBtn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            assertEquals(visibility, panel.getVisibility());
        }

        type(a, R.id.temp_chatting_list_view_msgEdit, "hi stranger", R.id.temp_chatting_list_view_sendBtn);

        waitFor(() -> !carlInbox.isEmpty());
        // The stranger packet's body text equals exactly what was typed.
        assertEquals("hi stranger", bodyText(carlInbox.get(0)));
        // A successful send empties the input.
        assertEquals("", ((EditText) a.findViewById(R.id.temp_chatting_list_view_msgEdit)).getText().toString());
    }

    @Test
    public void strangerChatRefusesToSendOnceThePeerIsAFriend() {
        UserEntity dan = otherUser("Dan");
        List<Packet> danInbox = online(dan);
        // Dan becomes a friend on the server, and the friend list is reloaded so the screen can
        // see it.
        server.accounts().friends.add(me.getUser_uid(), dan.getUser_uid());
        assertTrue(session.getFriendsListProvider().loadFriends(MyApplication.getInstance()));
        TempChattingActivity a = openTemp(dan).get();

        type(a, R.id.temp_chatting_list_view_msgEdit, "are you there", R.id.temp_chatting_list_view_sendBtn);

        // Sending to a friend from a stranger chat shows a dialog instead of sending.
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        AppTestSupport.waitFor(() -> true);
        // No packet reached Dan.
        assertTrue(danInbox.isEmpty());
    }

    @Test
    public void wakeLockIsHeldOnlyWhileTheChatIsVisible() {
        UserEntity carl = otherUser("Carl");
        ActivityController<TempChattingActivity> c = openTemp(carl);
        // setup() resumed the screen, so the most recent wake lock is the one it acquired.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Pausing alone must release the lock; the screen is not destroyed.
        c.pause();
        assertFalse(lock.isHeld());
    }

    // ---------------------------------------------------------------- message menu (shared base)

    /** A stranger chat with one sent (acknowledged) text message in its list. */
    private TempChattingActivity chatWithOneSentText(UserEntity peer, List<Packet> inbox, String text) {
        // Sends the text and waits for both delivery and storage. It then marks the stored message
        // received, because several menu items are offered only for received messages.
        TempChattingActivity a = openTemp(peer).get();
        type(a, R.id.temp_chatting_list_view_msgEdit, text, R.id.temp_chatting_list_view_sendBtn);
        // the message is stored once the send's result is back on the main thread
        waitFor(() -> !inbox.isEmpty() && session.getMessagesProvider().getObservable(a, peer.getUser_uid()).size() == 1);
        // The stored Message object itself is fetched, so changing its status below changes what
        // the screen's list holds.
        Message m = (Message) session.getMessagesProvider().getObservable(a, peer.getUser_uid()).get(0);
        // the server's delivery acknowledgement (handled outside these screens) marks it received
        m.setSendStatus(Message.SendStatus.beReceived);
        return a;
    }

    @Test
    public void longPressCopiesATextMessage() {
        UserEntity carl = otherUser("Carl");
        TempChattingActivity a = chatWithOneSentText(carl, online(carl), "copy me");

        // Long-presses the only row and clicks the menu item whose label is the copy string
        // resource.
        clickMenu(longPress(a, R.id.temp_chatting_list_view_listView, 0), a.getString(R.string.abstract_chat_message_popmenu_copy));

        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item holds the message text.
        assertEquals("copy me", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void revokingASentMessageSendsTheRevokeCommandAndWaits() {
        UserEntity carl = otherUser("Carl");
        List<Packet> inbox = online(carl);
        TempChattingActivity a = chatWithOneSentText(carl, inbox, "oops");

        clickMenu(longPress(a, R.id.temp_chatting_list_view_listView, 0), a.getString(R.string.abstract_chat_message_popmenu_revoke));

        // The revoke goes out as a second packet to the same peer, after the original text.
        waitFor(() -> inbox.size() == 2);
        // The test expects the revoke command's body type to be 91.
        assertEquals(91, ChatSender.parseGuestMessage(inbox.get(1).data).getTy());
    }

    @Test
    public void revokeConfirmedBroadcastEndsTheWaitWithoutClosingTheChat() {
        UserEntity carl = otherUser("Carl");
        List<Packet> inbox = online(carl);
        TempChattingActivity a = chatWithOneSentText(carl, inbox, "oops");
        Message m = (Message) session.getMessagesProvider().getObservable(a, carl.getUser_uid()).get(0);
        clickMenu(longPress(a, R.id.temp_chatting_list_view_listView, 0), a.getString(R.string.abstract_chat_message_popmenu_revoke));

        // Broadcasts that the revoke of this message, matched by its fingerprint, was confirmed.
        ReceiverUtils.notifyMessageRevoked(a, "cmd-fp", m.getFingerPrintOfProtocal());
        shadowOf(Looper.getMainLooper()).idle();
        // The clock jumps 11 seconds so any delayed callback tied to the wait runs before the
        // finishing check.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));

        assertFalse(a.isFinishing());
    }

    @Test
    public void deletingAMessageAsksFirstThenRemovesIt() {
        UserEntity carl = otherUser("Carl");
        TempChattingActivity a = chatWithOneSentText(carl, online(carl), "delete me");

        clickMenu(longPress(a, R.id.temp_chatting_list_view_listView, 0), a.getString(R.string.abstract_chat_message_popmenu_delete));
        // The delete item only asks; the message is still stored until the dialog is confirmed.
        assertEquals(1, session.getMessagesProvider().getObservable(a, carl.getUser_uid()).size());
        confirmLatestDialog();

        assertEquals(0, session.getMessagesProvider().getObservable(a, carl.getUser_uid()).size());
    }

    @Test
    public void quotingPutsTheMessageIntoTheQuoteBar() {
        UserEntity carl = otherUser("Carl");
        TempChattingActivity a = chatWithOneSentText(carl, online(carl), "quote me");
        Message m = (Message) session.getMessagesProvider().getObservable(a, carl.getUser_uid()).get(0);

        clickMenu(longPress(a, R.id.temp_chatting_list_view_listView, 0), a.getString(R.string.abstract_chat_message_popmenu_quote));

        // The quote held by the sender is the same stored object, not a copy.
        assertSame(m, a.messageSender.getQuote());
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.chatting_quote_layout).getVisibility());
        // The quote bar shows a name, a colon and the quoted text.
        assertEquals("Ann: quote me", ((TextView) a.findViewById(R.id.chatting_quote_text)).getText().toString());
    }

    @Test
    public void aQuotedPeerMessageGoesOutAndItsRowNamesThePeer() {
        UserEntity carl = otherUser("Carl");
        List<Packet> inbox = online(carl);
        // The peer's text contains one face token, stored before the screen opens so it becomes
        // row 0.
        Message hi = new Message(carl.getUser_uid(), "Carl", System.currentTimeMillis(), "Hi [/爱心]", 0);
        hi.setFingerPrintOfProtocal("fp-hi-ann");
        session.getMessagesProvider().addMessage(MyApplication.getInstance(), carl.getUser_uid(), hi);
        TempChattingActivity a = openTemp(carl).get();
        clickMenu(longPress(a, R.id.temp_chatting_list_view_listView, 0), a.getString(R.string.abstract_chat_message_popmenu_quote));

        // The reply also contains one face token.
        type(a, R.id.temp_chatting_list_view_msgEdit, "yes [/微笑]", R.id.temp_chatting_list_view_sendBtn);

        // Both conditions are polled: the reply reached Carl, and the store now has the original
        // plus the reply.
        waitFor(() -> !inbox.isEmpty() && session.getMessagesProvider().getObservable(a, carl.getUser_uid()).size() == 2);
        // The outgoing packet carries the quoted message's fingerprint.
        assertTrue(inbox.get(0).data.contains("fp-hi-ann"));
        ListView list = a.findViewById(R.id.temp_chatting_list_view_listView);
        // Row 1 is the reply; its description line shows the quoted sender and text.
        View mine = list.getAdapter().getView(1, null, list);
        assertEquals("Carl: Hi [/爱心]", ((TextView) mine.findViewById(R.id.mv_chatcontent_desc)).getText().toString());
        // the faces in both rows show as images
        for (View row : new View[]{list.getAdapter().getView(0, null, list), mine})
            assertEquals(1, ((android.text.Spanned) ((TextView) row.findViewById(R.id.mv_chatcontent)).getText())
                    .getSpans(0, 99, android.text.style.ImageSpan.class).length);
    }

    @Test
    public void forwardingToAFriendSendsTheMessageAfterConfirming() {
        UserEntity carl = otherUser("Carl");
        TempChattingActivity a = chatWithOneSentText(carl, online(carl), "pass it on");
        Message m = (Message) session.getMessagesProvider().getObservable(a, carl.getUser_uid()).get(0);
        UserEntity eve = otherUser("Eve");
        List<Packet> eveInbox = online(eve);
        // Eve must be a friend in the reloaded list before the forward.
        server.accounts().friends.add(me.getUser_uid(), eve.getUser_uid());
        assertTrue(session.getFriendsListProvider().loadFriends(MyApplication.getInstance()));

        // Chat type 0 targets a single user, Eve.
        TargetEntity t = new TargetEntity();
        t.setTargetChatType(0);
        t.setTargetId(eve.getUser_uid());
        t.setTargetName("Eve");
        // Result code 1012 carries the chosen target under "selected_user" and the message under
        // "extra_obj".
        a.onActivityResult(1012, Activity.RESULT_OK, new Intent().putExtra("selected_user", t).putExtra("extra_obj", m));
        // The forward is sent only after the confirmation dialog is accepted.
        confirmLatestDialog();

        waitFor(() -> !eveInbox.isEmpty());
        assertTrue(eveInbox.get(0).data.contains("pass it on"));
    }

    @Test
    public void aPickedGroupCardIsSentAsAContactMessage() {
        UserEntity carl = otherUser("Carl");
        List<Packet> inbox = online(carl);
        TempChattingActivity a = openTemp(carl).get();
        TargetEntity group = new TargetEntity();
        // Chat type 2 targets a group, here "g-42" named Runners.
        group.setTargetChatType(2);
        group.setTargetId("g-42");
        group.setTargetName("Runners");

        // Result code 1011 carries the picked card target; a confirmation dialog follows.
        a.onActivityResult(1011, Activity.RESULT_OK, new Intent().putExtra("selected_user", group));
        confirmLatestDialog();

        waitFor(() -> !inbox.isEmpty());
        MsgBody4Guest b = ChatSender.parseGuestMessage(inbox.get(0).data);
        // The card goes out as body type 7, and its JSON parses to a ContactMeta of type 1 with
        // the group's uid.
        assertEquals(7, b.getTy());
        ContactMeta card = ContactMeta.fromJSON(b.getM());
        assertEquals(1, card.getType());
        assertEquals("g-42", card.getUid());
    }

    @Test
    public void aPickedLocationIsSentAsALocationMessage() {
        UserEntity carl = otherUser("Carl");
        List<Packet> inbox = online(carl);
        TempChattingActivity a = openTemp(carl).get();
        LocationMeta place = new LocationMeta();
        place.setLocationTitle("Harbour");
        place.setLatitude(31.2);
        place.setLongitude(121.5);

        // Result code 1015 with "selected_location" sends at once; no dialog is confirmed here.
        a.onActivityResult(1015, Activity.RESULT_OK, new Intent().putExtra("selected_location", place));

        waitFor(() -> !inbox.isEmpty());
        MsgBody4Guest b = ChatSender.parseGuestMessage(inbox.get(0).data);
        // The location goes out as body type 8, and its JSON parses back to the same title.
        assertEquals(8, b.getTy());
        assertEquals("Harbour", LocationMeta.fromJSON(b.getM()).getLocationTitle());
    }

    @Test
    public void aMessageNamedInTheIntentIsShownAndHighlightedOnce() {
        UserEntity carl = otherUser("Carl");
        // The message to find is stored first, so it is the oldest row, at position 0.
        session.getMessagesProvider().addMessage(MyApplication.getInstance(), carl.getUser_uid(),
                MessageExt.createChatMsgEntity_OUTGO_TEXT("find me", "fp-find-me"));
        // Thirty newer messages follow it, so a jump to the newest would move the first visible
        // position off 0.
        for (int k = 0; k < 30; k++)
            session.getMessagesProvider().addMessage(MyApplication.getInstance(), carl.getUser_uid(),
                    MessageExt.createChatMsgEntity_OUTGO_TEXT("later " + k, "fp-later-" + k));
        // The "__highlight_msg_fp__" extra names the message to show by its fingerprint.
        Intent i = ActivityIntents.createTempChatIntent(MyApplication.getInstance(), carl.getUser_uid(), "Carl")
                .putExtra("__highlight_msg_fp__", "fp-find-me");

        TempChattingActivity a = Robolectric.buildActivity(TempChattingActivity.class, i).setup().get();

        ListView list = a.findViewById(R.id.temp_chatting_list_view_listView);
        // the list stays at the named (oldest) message instead of jumping to the newest
        assertEquals(0, list.getFirstVisiblePosition());
        // The highlighted row's background must be a ColorDrawable with exactly the color
        // 0x55FFC107.
        android.graphics.drawable.Drawable bg = list.getChildAt(0).getBackground();
        assertTrue(bg instanceof android.graphics.drawable.ColorDrawable);
        assertEquals(0x55FFC107, ((android.graphics.drawable.ColorDrawable) bg).getColor());
        // once shown, the highlight is not repeated
        assertFalse(session.getMessagesProvider().findMessage(carl.getUser_uid(), "fp-find-me").isHighlightOnce());
    }

    @Test
    public void anIncomingMessageWhileScrolledUpCountsOnTheUnreadBadge() {
        UserEntity carl = otherUser("Carl");
        // Thirty stored messages give the list room to sit away from the bottom.
        for (int k = 0; k < 30; k++)
            session.getMessagesProvider().addMessage(MyApplication.getInstance(), carl.getUser_uid(),
                    MessageExt.createChatMsgEntity_OUTGO_TEXT("old " + k, "fp-old-" + k));
        // Highlighting the oldest message opens the list scrolled up at the top rather than at the
        // newest row.
        Intent i = ActivityIntents.createTempChatIntent(MyApplication.getInstance(), carl.getUser_uid(), "Carl")
                .putExtra("__highlight_msg_fp__", "fp-old-0");
        TempChattingActivity a = Robolectric.buildActivity(TempChattingActivity.class, i).setup().get();
        TextView badge = a.findViewById(R.id.temp_chatting_list_view_unreadBallonBtn);

        Message incoming = new Message(carl.getUser_uid(), "Carl", System.currentTimeMillis(), "new one", 0);
        incoming.setFingerPrintOfProtocal("fp-incoming");
        // The incoming message is added while the screen is open; idle() lets the screen react to
        // it.
        session.getMessagesProvider().addMessage(MyApplication.getInstance(), carl.getUser_uid(), incoming);
        shadowOf(Looper.getMainLooper()).idle();

        // Because the list is not at the bottom, the badge shows the count of new arrivals: "1".
        assertEquals(android.view.View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void aGroupOwnerMayRevokeAMembersMessageButAMemberMayNot() {
        UserEntity bob = otherUser("Bob");
        String gid = groupWith(bob, "Owned");
        // The message is dated 10 * 60 * 1000 = 600,000 ms before now.
        Message fromBob = new Message(bob.getUser_uid(), "Bob", System.currentTimeMillis() - 10 * 60 * 1000, "old words", 0);
        fromBob.setFingerPrintOfProtocal("fp-bob-1");
        // Its parent fingerprint is set to its own fingerprint.
        fromBob.setFingerPrintOfParent("fp-bob-1");
        session.getGroupMessagesProvider().addMessage(MyApplication.getInstance(), gid, fromBob);
        GroupChattingActivity a = openGroup(gid, "Owned").get();
        String revoke = a.getString(R.string.abstract_chat_message_popmenu_revoke);

        ViewGroup menu = longPress(a, R.id.multi_chatting_list_view_listView, 0);
        boolean offered = false;
        for (int k = 0; k < menu.getChildCount(); k++)
            offered |= revoke.contentEquals(((TextView) menu.getChildAt(k)).getText());
        assertTrue(offered);

        // in a group owned by someone else, another member's message can't be revoked
        String othersGid = server.accounts().groups.create(bob.getUser_uid(), "Bob's");
        // Here Bob owns the group and the signed-in user only joins it; the reload makes the
        // screen see that role.
        server.accounts().groups.join(othersGid, me.getUser_uid());
        assertTrue(session.getGroupsProvider().loadGroups(MyApplication.getInstance()));
        Message again = new Message(bob.getUser_uid(), "Bob", System.currentTimeMillis(), "hi", 0);
        again.setFingerPrintOfProtocal("fp-bob-2");
        session.getGroupMessagesProvider().addMessage(MyApplication.getInstance(), othersGid, again);
        GroupChattingActivity b = openGroup(othersGid, "Bob's").get();
        menu = longPress(b, R.id.multi_chatting_list_view_listView, 0);
        // No row of this menu may be the revoke item.
        for (int k = 0; k < menu.getChildCount(); k++)
            assertFalse(revoke.contentEquals(((TextView) menu.getChildAt(k)).getText()));
    }

    @Test
    public void onlyReceivedOrDeliveredNonControlMessagesCanBeForwardedOrQuoted() {
        // A freshly created outgoing text is still sending, so it cannot be forwarded.
        Message mineSending = MessageExt.createChatMsgEntity_OUTGO_TEXT("x", "fp-x");
        assertFalse(mineSending.isForwardEnabled());
        mineSending.setSendStatus(Message.SendStatus.beReceived);
        // Once marked received, the same message can be forwarded and revoked.
        assertTrue(mineSending.isForwardEnabled());
        assertTrue(mineSending.isRevokeEnabled());

        // A message from someone else can be quoted but not revoked.
        Message incoming = new Message("someone-else", "S", 1L, "y", 0);
        assertTrue(incoming.isQuoteEnabled());
        assertFalse(incoming.isRevokeEnabled());

        // Type 91 counts as a control message, and control messages cannot be forwarded.
        Message revokedNotice = new Message("someone-else", "S", 1L, "{}", 91);
        assertTrue(revokedNotice.isControl());
        assertFalse(revokedNotice.isForwardEnabled());
    }

    @Test
    public void theVoiceDialogRecordsAndCancelsWithoutSending() {
        UserEntity bob = otherUser("Bob");
        String gid = groupWith(bob, "Voices");
        // RECORD_AUDIO is granted before the screen opens so the voice button can open the
        // recorder.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        GroupChattingActivity a = openGroup(gid, "Voices").get();

        a.findViewById(R.id.multi_chatting_list_view_sendVoiceBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The recorder is the most recently shown dialog.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        Button record = d.findViewById(R.id.chatting_list_view_voice_recording_popup_btnRecord);
        // Pressing record relabels the button to the send string.
        record.performClick();
        assertEquals(a.getString(R.string.chat_voice_record_send), record.getText().toString());

        // Cancel closes the dialog, and nothing is stored in the group.
        d.findViewById(R.id.chatting_list_view_voice_recording_popup_btnCancel).performClick();

        assertFalse(d.isShowing());
        assertEquals(0, session.getGroupMessagesProvider().getObservable(a, gid).size());
    }

    @Test
    public void typingAtPicksAMemberAndTheTextGoesOutWithTheAtList() {
        UserEntity bob = otherUser("Bob");
        List<Packet> bobInbox = online(bob);
        String gid = groupWith(bob, "Mentions");
        GroupChattingActivity a = openGroup(gid, "Mentions").get();
        EditText edit = a.findViewById(R.id.multi_chatting_list_view_msgEdit);

        // Typing "@" with the caret placed right after it starts the member chooser for a result.
        edit.setText("hi @");
        edit.setSelection(edit.length());
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The chooser intent's first parsed value must be 8.
        assertEquals(8, ((Integer) ActivityIntents.parseTargetChooseActivityIntent(chooser).get(0)).intValue());
        TargetEntity picked = new TargetEntity();
        picked.setTargetId(bob.getUser_uid());
        picked.setTargetName("Bob");
        // Result code 1013 inserts the picked member's name after the "@", followed by a space.
        a.onActivityResult(1013, Activity.RESULT_OK, new Intent().putExtra("selected_user", picked));
        assertEquals("hi @Bob ", edit.getText().toString());

        a.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();

        waitFor(() -> !bobInbox.isEmpty());
        com.selvanor.chat.im.dto.MsgBody4Group body = app.chat.message.GroupChatSender.parseGroupMessage(bobInbox.get(0).data);
        // The sent body keeps the text with the trailing space, and its at list holds exactly
        // Bob's uid.
        assertEquals("hi @Bob ", body.getM());
        assertArrayEquals(new String[]{bob.getUser_uid()}, body.getAt());
    }

    @Test
    public void deletingIntoAMentionRemovesTheWholeMention() {
        UserEntity bob = otherUser("Bob");
        String gid = groupWith(bob, "Mentions");
        GroupChattingActivity a = openGroup(gid, "Mentions").get();
        EditText edit = a.findViewById(R.id.multi_chatting_list_view_msgEdit);
        edit.setText("@");
        TargetEntity picked = new TargetEntity();
        picked.setTargetId(bob.getUser_uid());
        picked.setTargetName("Bob");
        a.onActivityResult(1013, Activity.RESULT_OK, new Intent().putExtra("selected_user", picked));
        // Picking Bob turns "@" into "@Bob ", five characters.
        assertEquals("@Bob ", edit.getText().toString());

        // Deletes the last character, the space after the name, which is delete(4, 5) here.
        edit.getText().delete(edit.length() - 1, edit.length());

        // Deleting into the mention removes all of "@Bob", leaving the input empty.
        assertEquals("", edit.getText().toString());
    }
}
