/*
 * Exercises the gift popup and the gift history screen against the stub ChatServer, whose
 * accounts().gifts keeps scores and packages that tests seed and read back. openPanel builds the
 * popup as the chat does, shows it, and waits until the score and the send page have loaded.
 * tapGift clicks one cell of a tab's first grid, and confirm presses the positive button of the
 * latest alert. Each test then checks the score label, the server's balance or package, or the
 * packets Bob receives: type 3 for a sent gift and type 4 for a wish.
 */
package friendchat;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftDataManager;
import com.selsatec.chat.logic.chat_friend.gift.GiftMainPopup;
import com.selsatec.chat.logic.chat_friend.gift.GiftsHistoryActivity;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.chat.testutil.ImTestBase;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ui.helper.ActivityIntents;
import f0.AuthSession;
import imclient.ImClient;
import stubserver.ChatServer;
import widget.SimpleGridView;

/** the gift panel of the friend chat (send, ask, package, exchange, recharge) and the gift history screen. */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest {
    private ChatServer server;
    private UserEntity me, bob;
    private AuthSession session;
    private final List<ImTestBase.Packet> bobInbox = new CopyOnWriteArrayList<>();
    private ImClient bobClient;
    private android.app.Activity host;

    @Before
    public void setUp() {
        // The same stub server the logins go through, so gift data seeded here is what the app
        // loads.
        server = AppTestSupport.server();
        UserEntity[] pair = AppTestSupport.loginOverImWithFriend("Ann", "Bob");
        me = pair[0];
        bob = pair[1];
        session = MyApplication.getInstance().getHelper();
        bobClient = ImTestBase.peer(bob, bobInbox);
        host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ImTestBase.logOut();
    }

    /** The gift panel as the chat's toolbox opens it, once everything is loaded. */
    private GiftMainPopup openPanel() {
        // Built with false and Bob's uid for a friend chat; the package test uses true and no uid.
        GiftMainPopup p = new GiftMainPopup(false, host, bob.getUser_uid());
        p.registerObserver();
        p.loadGifts();
        p.showAtLocation(host.getWindow().getDecorView(), 0, 0, 0);
        TextView score = p.getContentView().findViewById(R.id.chatting_gift_main_popup_scoreView);
        ViewGroup content = p.getContentView().findViewById(R.id.chatting_gift_main_popup_bottomContentFL);
        // Waits for a non-zero score and a filled first pager, so a user whose score is 0 would
        // never get past this wait.
        waitFor(() -> !"0".equals(score.getText().toString())
                && !((com.selsatec.android.widget.SimpleViewPager) content.getChildAt(0)).getViews().isEmpty());
        return p;
    }

    private static String score(GiftMainPopup p) {
        return ((TextView) p.getContentView().findViewById(R.id.chatting_gift_main_popup_scoreView)).getText().toString();
    }

    /** Taps the cell at position of the first grid of the tab page (0 send, 1 ask, 2 package). */
    private static void tapGift(GiftMainPopup p, int page, int position) {
        ViewGroup content = p.getContentView().findViewById(R.id.chatting_gift_main_popup_bottomContentFL);
        com.selsatec.android.widget.SimpleViewPager pager = (com.selsatec.android.widget.SimpleViewPager) content.getChildAt(page);
        // Tab 0 uses the send grid, tab 1 the ask grid, and any other value the package grid; only
        // the first view of the pager is searched.
        GridView g = (GridView) ((SimpleGridView) pager.getViews().get(0)).findViewById(
                page == 0 ? R.id.chatting_gift_forsend_gridview_id : page == 1 ? R.id.chatting_gift_forget_gridview_id : R.id.chatting_gift_package_gridview_id);
        g.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses OK on whatever alert was shown last and runs the work that follows.
     */
    private static void confirm() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendingAGiftChargesTheScoreAndTellsTheFriend() {
        GiftMainPopup p = openPanel();
        // Ann's score label shows 100 before any gift is sent.
        assertEquals("100", score(p));
        tapGift(p, 0, 0);           // Rose, 10 points
        assertEquals("Send this gift for 10 points?", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        waitFor(() -> !p.isShowing());
        // 100 minus the Rose's 10 points leaves 90, both in the label and on the server.
        assertEquals("90", score(p));
        assertEquals(90, server.accounts().gifts.score(me.getUser_uid()));
        // Bob's chat message carries gift id "1", and his server package now holds one of it.
        assertEquals("1", ImTestBase.chatBody(bobInbox, 3).getM());
        assertTrue(server.accounts().gifts.packageOf(bob.getUser_uid()).toString().contains("\"quantity\":1"));
    }

    @Test
    public void aGiftTooDearForTheScoreOffersTheRechargeScreen() {
        // Takes the score from 100 down to 5, so the 90-point Ring cannot be paid for.
        server.accounts().gifts.addScore(me.getUser_uid(), -95);
        GiftMainPopup p = openPanel();
        tapGift(p, 0, 3);           // Ring, 90 points
        // The first confirm accepts the price; the second alert that follows offers a recharge,
        // and confirming it starts RechargeActivity for result.
        confirm();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ((AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing());
        confirm();
        Intent recharge = shadowOf(host).getNextStartedActivityForResult().intent;
        assertTrue(recharge.getComponent().getClassName().endsWith("RechargeActivity"));
        // The failed purchase leaves the server balance untouched at 5.
        assertEquals(5, server.accounts().gifts.score(me.getUser_uid()));
    }

    @Test
    public void askingForAGiftSendsTheWishToTheFriend() {
        GiftMainPopup p = openPanel();
        tapGift(p, 1, 1);           // Cake
        // Asking for the Cake sends a type-4 body holding gift id "2".
        assertEquals("2", ImTestBase.chatBody(bobInbox, 4).getM());
    }

    @Test
    public void packageGiftsAreCountedAndExchangedForScore() {
        // A third user gives Ann gift "2" twice, so her package should count 2.
        UserEntity cid = AppTestSupport.loginNewUser("Cid");
        server.accounts().gifts.send(cid.getUser_uid(), me.getUser_uid(), "2");
        server.accounts().gifts.send(cid.getUser_uid(), me.getUser_uid(), "2");
        // Makes Ann the local user, whose package the popup below loads.
        session.setLocalUserInfo(me);
        // true with no friend uid shows the user's own package.
        GiftMainPopup p = new GiftMainPopup(true, host, null);
        p.loadGifts();
        TextView count = p.getContentView().findViewById(R.id.chatting_gift_main_popup_countView);
        waitFor(() -> "2".equals(count.getText().toString()));

        // Exchanging the package after confirming raises the score label to 140 and empties the
        // package.
        p.getContentView().findViewById(R.id.chatting_gift_main_popup_duihuanBtn).performClick();
        confirm();
        waitFor(() -> "140".equals(score(p)));
        // The empty-package view shows, and the server's package list is "[]".
        assertEquals(View.VISIBLE, p.getContentView().findViewById(R.id.chatting_gift_package_null_ll).getVisibility());
        assertEquals("[]", server.accounts().gifts.packageOf(me.getUser_uid()).toString());
    }

    @Test
    public void giftHistoryListsTheGiftsAFriendGave() {
        // Bob gives gift "1", which the send test charges at 10 points, and the history row shows
        // that 10.
        server.accounts().gifts.send(bob.getUser_uid(), me.getUser_uid(), "1");
        Intent i = ActivityIntents.createGiftIntent(MyApplication.getInstance(), me.getUser_uid(), bob.getUser_uid());
        GiftsHistoryActivity a = Robolectric.buildActivity(GiftsHistoryActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.chatting_gift_history_list_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // With a null convertView the adapter inflates the row, so it can be read without laying
        // out the list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.chatting_gift_history_list_item_nickname)).getText().toString());
        assertEquals("10", ((TextView) row.findViewById(R.id.chatting_gift_history_list_item_desc)).getText().toString());
    }

    @Test
    public void aGiftArrivingWhileTheFriendChatIsOpenIsAnnounced() {
        Intent i = ActivityIntents.createChatIntent(MyApplication.getInstance(), bob.getUser_uid(), false, 0L);
        Robolectric.buildActivity(com.selsatec.chat.logic.chat_friend.FriendChattingActivity.class, i).setup();
        // A friend-chat body holding gift id "2" is serialized with Gson and sent by Bob as a
        // type-3 message.
        String gift = new com.google.gson.Gson().toJson(com.selvanor.chat.im.dto.MsgBody4Friend
                .constructFriendChatMsgBody(bob.getUser_uid(), me.getUser_uid(), "2", 3));
        assertEquals(0, bobClient.send(me.getUser_uid(), gift, true, null, 3));
        // Polled because the message arrives over IM; the open chat announces the gift by name in
        // a toast.
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
                && org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("Cake"));
    }
}
