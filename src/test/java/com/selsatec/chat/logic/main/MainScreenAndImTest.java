/*
 * Drives the app under Robolectric from the login screen into the main screen, against the chat
 * server that AppTestSupport starts, and checks the tabs, the title-bar menu, the chats list and
 * its unread badge, logout, kick-out by a second login, a refused token and the server's delivery
 * acknowledgement. Each test registers its own account, and most reach the main screen through
 * loginToMainScreen, which keeps the built controller in mainScreen. Clients made with
 * ImTestBase.peer act as other devices sending packets, and waitFor pumps the main looper until
 * background results arrive. After each test, disconnect logs every IM client out before it tears
 * the main screen down.
 */
package com.selsatec.chat.logic.main;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.contact.FriendListFragment;
import com.selsatec.chat.logic.more.MyFragment;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.chat.testutil.ImTestBase;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Friend;
import com.selvanor.mall.shop.dto.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.handler.SocketConnectionListener;
import app.ui.helper.ActivityIntents;
import app.util.HttpClientProvider;
import imclient.ImClient;

/** After the HTTP login: the IM connection, the main screen and its tabs, logout and kick-out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenAndImTest {

    @Before
    public void startServer() {
        // Runs before each test: the server itself starts only once per JVM, but the chat.server
        // property and the bound background service are set again every time.
        AppTestSupport.server();
    }

    /**
     * JUnit makes a new instance for each test, so this holds only the current test's main screen;
     * it stays null in tests that never open one, such as the wrong-token test.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> mainScreen;

    @After
    public void disconnect() {
        // Ends the app's IM client and every peer registered through ImTestBase.peer before the
        // activity is taken down.
        ImTestBase.logOut();
        if (mainScreen != null) // ends the shop tab's resend timer with its view
            mainScreen.pause().stop().destroy();
    }

    /** Logs a new account in through the login screen and opens the main screen it leads to. */
    private MainActivity loginToMainScreen(String[] uidOut) {
        // The nanoTime suffix gives each call a distinct e-mail address, since one server serves
        // every test in the JVM.
        String uid = AppTestSupport.register("Eve", "eve" + System.nanoTime() + "@mail.example", "pw");
        // The uid goes back through the one-element array because the method already returns the
        // activity.
        uidOut[0] = uid;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_form_accountEdit)).setText(uid);
        ((EditText) login.findViewById(R.id.login_form_passwordEdit)).setText("pw");
        // The click only starts the login, so the test waits until the login screen has started
        // its next activity.
        login.findViewById(R.id.login_form_loginBtn).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Unlike peekNextStartedActivity, this call removes the intent from the recorded queue.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // By the time the main screen is launched, the IM login has finished as well as the HTTP
        // one.
        assertTrue(ImClient.getInstance().isLoggedIn());
        // Building the main screen from the intent the login screen sent keeps whatever extras it
        // carries; setup runs the activity up to resumed.
        return (mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup()).get();
    }

    /** Chooses an item of the main screen's title-bar menu. */
    private static void menu(MainActivity main, int item) {
        // The right title-bar button opens a popup menu, which Robolectric records as the latest
        // popup.
        main.getTitleBar().getRightGeneralButton().performClick();
        // performIdentifierAction returns false when no item has this id, so the assertion also
        // proves the menu holds the item; callers pass R.string ids as item ids.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0));
    }

    private static String latestDialogMessage() {
        // Asserting first turns a missing dialog into a readable test failure instead of a
        // NullPointerException.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", d);
        // Reads the standard android message view, where AlertDialog puts its message text.
        return String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void loginOverImReachesTheMainScreenWithItsFiveTabs() {
        MainActivity main = loginToMainScreen(new String[1]);
        ViewPager pager = main.findViewById(R.id.main_pager);
        // Five pages, of which four fragment types are checked below; the page at index 4 is the
        // shop, covered by theShopTabListsTheProducts.
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AlarmsFragment));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FriendListFragment));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GroupsFragment));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MyFragment));
        // The Me tab button selects page index 3 and sets the title bar to that page's title.
        main.findViewById(R.id.main_tab_my).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(main.getString(R.string.portal_activity_more), main.getTitleBar().getTitleView().getText().toString());
    }

    @Test
    public void theShopTabListsTheProducts() {
        MainActivity main = loginToMainScreen(new String[1]);
        // The shop is the last page, index 4.
        main.findViewById(R.id.main_tab_mall).performClick();
        assertEquals(4, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
        ListView products = main.findViewById(R.id.common_mall_main_layout_entrance_device_devicesGridView);
        // Products load in the background, so the test waits for the adapter to reach the two
        // items the test server lists.
        waitFor(() -> products.getAdapter().getCount() == 2);
        // Each adapter item is a Device, checked here by its short name.
        assertEquals("Smart Watch S1", ((Device) products.getAdapter().getItem(0)).getDevice_short_name());
    }

    @Test
    public void theTitleBarMenuOpensTheQuickActionsSearchHelpAndAbout() {
        MainActivity main = loginToMainScreen(new String[1]);
        // The permission is granted before the scan item is chosen, so the menu starts the scanner
        // right away; the check then sees it as an activity started for a result with request code
        // 1018.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        menu(main, R.string.navbar_menu_scan);
        assertEquals(1018, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // items and screens are parallel arrays: the item at each index must start the screen at
        // the same index, named relative to the logic package.
        int[] items = {R.string.navbar_menu_add_friend, R.string.navbar_menu_my_qrcode, R.string.navbar_menu_search,
                R.string.navbar_menu_help, R.string.main_about_title};
        String[] screens = {"sns_friend.FindFriendFormActivity", "qrcode.QRCodeGenerateActivity", "search.SearchMainActivity",
                "more.HelpActivity", "more.AboutActivity"};
        for (int i = 0; i < items.length; i++) {
            menu(main, items[i]);
            // Taking each intent off the queue leaves the next iteration to read only the activity
            // its own item started.
            assertEquals("com.selsatec.chat.logic." + screens[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void clearAllChatsFromTheTitleBarMenuEmptiesTheList() {
        MainActivity main = loginToMainScreen(new String[1]);
        // The alarm cache backs the chats tab; one unread friend-chat row is written straight into
        // it so the clear action has something to remove.
        AlarmCache alarms = MyApplication.getInstance().getHelper().getAlarmCache();
        alarms.upsert(MyApplication.getInstance(), AlarmCache.TYPE_FRIEND_CHAT, "400777", "Kim", "hi", 0, 1, false);
        menu(main, R.string.navbar_menu_clear_alarms);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView rv = main.findViewById(R.id.main_alarms_list_listView);
        // Waits for the cache and the list's adapter together; after that the empty-state layout
        // must be visible.
        waitFor(() -> alarms.getList().size() == 0 && rv.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_alarms_list_noAlarmsLL).getVisibility());
    }

    @Test
    public void theChatsTabCountsUnreadMessagesUntilTheyAreRead() {
        // Receives the logged-in account's uid, which the friend's client uses as the destination.
        String[] me = new String[1];
        MainActivity main = loginToMainScreen(me);
        UserEntity bob = ImTestBase.friend("Bob");
        // A second IM client logged in as the friend; its inbox is not read in this test.
        ImClient bobsPhone = ImTestBase.peer(bob, new CopyOnWriteArrayList<>());
        for (String text : new String[]{"hi", "there"})
            assertEquals(0, bobsPhone.send(me[0], new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob.getUser_uid(), me[0], text, 0)), true, null, 3));
        TextView badge = main.findViewById(R.id.main_tab_alarms_unread);
        // Two messages give badge text "2"; contentEquals compares the CharSequence directly.
        waitFor(() -> "2".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE);
        // opening the chat sets its unread count to 0
        MyApplication.getInstance().getHelper().getAlarmCache().updateUnreadCount(AlarmCache.TYPE_FRIEND_CHAT, bob.getUser_uid(), 0, true);
        // A total of zero hides the badge rather than showing "0".
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void aVoiceCallRequestOnTheMainScreenOpensTheFriendChat() {
        String[] me = new String[1];
        MainActivity main = loginToMainScreen(me);
        UserEntity bob = ImTestBase.friend("Bob");
        // The friend's client sends its own uid as the data with packet type 31, and the send must
        // return 0.
        assertEquals(0, ImTestBase.peer(bob, new CopyOnWriteArrayList<>()).send(me[0], bob.getUser_uid(), true, null, 31));
        // The main screen is expected to react by starting an activity, which the next lines
        // identify.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertTrue(chat.getComponent().getClassName().endsWith("FriendChattingActivity"));
        // The parsed extras list holds the friend's uid at index 0 and TRUE at index 1.
        assertEquals(bob.getUser_uid(), ActivityIntents.parseChatIntentExtras(chat).get(0));
        assertEquals(Boolean.TRUE, ActivityIntents.parseChatIntentExtras(chat).get(1));
    }

    @Test
    public void logoutFromTheMeTabReturnsToTheLoginScreen() {
        String[] uid = new String[1];
        MainActivity main = loginToMainScreen(uid);
        // the call SDK's P2P login follows the IM login (call requests carry this account)
        assertEquals(Long.parseLong(uid[0]), com.vc.sdk.AccountManager.myAccount);
        main.findViewById(R.id.main_tab_my).performClick();
        // Idling the main looper lets the Me page finish laying out before its exit button is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_more_settings_exitSystemBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login screen is started through the application, not the main activity, so the
        // application's queue of started activities is checked.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Logout clears the local user and the IM login, finishes the main screen, and resets the
        // call account to 0.
        assertNull(MyApplication.getInstance().getHelper().getLocalUserInfo());
        assertFalse(ImClient.getInstance().isLoggedIn());
        assertTrue("Back from the login screen does not show the old main screen", main.isFinishing());
        assertEquals(0L, com.vc.sdk.AccountManager.myAccount);
    }

    @Test
    public void aSecondLoginOfTheSameAccountKicksOutTheFirst() {
        String[] uid = new String[1];
        MainActivity main = loginToMainScreen(uid);
        // A second HTTP login with the same uid and password returns a fresh result, whose token
        // lets the peer log in over IM as another device.
        UserEntity again = HttpRestHelper.parseLoginResult((String) HttpRestHelper.login(uid[0], "pw").getReturnValue());
        ImTestBase.peer(again, new CopyOnWriteArrayList<>()); // another device
        // The first session is then dropped and the app shows a dialog, so the test waits until it
        // is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.kickout_prompt_comtent_duplicate_login), latestDialogMessage());
        // The kicked-out client is already logged out while the dialog is still open.
        assertFalse(ImClient.getInstance().isLoggedIn());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog finishes the main screen.
        waitFor(main::isFinishing);
    }

    @Test
    public void aWrongTokenIsRefusedOverIm() {
        // No main screen in this test: the user is logged in over HTTP only, and the login screen
        // supplies a context for the listener.
        UserEntity user = AppTestSupport.loginNewUser("Fay");
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This listener produces the toast and the dialog checked below.
        ImClient.getInstance().setConnectionEventListener(new SocketConnectionListener(screen.getApplicationContext()));
        ImClient.getInstance().login(HttpClientProvider.getImHost(), HttpClientProvider.getImPort(), user.getUser_uid(), "not-the-token");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowDialog.getLatestDialog() != null);
        // The expected toast is the login-failure pattern with code 1025 filled in through
        // MessageFormat.
        assertEquals(java.text.MessageFormat.format(screen.getString(R.string.login_failure_by_code), 1025),
                ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.token_invalid_content_for_socket), latestDialogMessage());
        assertFalse(ImClient.getInstance().isLoggedIn());
    }

    @Test
    public void theServersAcknowledgementMarksASentMessageReceived() {
        loginToMainScreen(new String[1]);
        // One fingerprint ties the stored message, the packet sent and the server's
        // acknowledgement together.
        String fp = net.x52im.mobileimsdk.server.protocal.Protocal.genFingerPrint();
        com.selsatec.chat.logic.chat_root.model.Message m = new com.selsatec.chat.logic.chat_root.model.Message(
                MyApplication.getInstance().getHelper().getLocalUserInfo().getUser_uid(), "Eve",
                System.currentTimeMillis(), "hi", 0, 0);
        m.setFingerPrintOfProtocal(fp);
        // The message is stored under this fingerprint before the send, so the acknowledgement has
        // a message to update.
        MyApplication.getInstance().getHelper().getMessagesProvider().addMessage(RuntimeEnvironment.getApplication(), "400000", m);
        java.util.List<Object> redrawn = new java.util.ArrayList<>();
        // Records every argument the chat event notifier passes on a refresh.
        MyApplication.getInstance().getHelper().getChatEventNotifier().setRefreshObserver((o, arg) -> redrawn.add(arg));
        // Sends with the same fingerprint as the stored message; a return of 0 means the send was
        // accepted.
        assertEquals(0, app.chat.handler.ChatCodeProvider.sendCommonData(RuntimeEnvironment.getApplication(), "0", "hi", true, fp, 3));
        // The status changes only when the server's acknowledgement reaches the app.
        waitFor(() -> m.getSendStatus() == com.selsatec.chat.logic.chat_root.model.Message.SendStatus.beReceived);
        // Once acknowledged, the fingerprint is no longer a key in the ghost-message map.
        assertNull(MyApplication.getInstance().getHelper().getMessagesProvider().getGhostMessages().get(fp));
        // Exactly one refresh, and it carries the fingerprint.
        assertEquals(java.util.List.of(fp), redrawn);
    }
}
