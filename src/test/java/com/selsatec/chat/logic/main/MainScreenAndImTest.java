package com.selsatec.chat.logic.main;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.contact.FriendListFragment;
import com.selsatec.chat.logic.more.MyFragment;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.chat.handler.SocketConnectionListener;
import app.util.HttpClientProvider;
import imclient.ImClient;

/** After the HTTP login: the IM connection, the main screen and its tabs, logout and kick-out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenAndImTest {

    @Before
    public void startServer() {
        AppTestSupport.server();
    }

    @After
    public void disconnect() {
        ImClient.getInstance().logout();
    }

    /** Logs a new account in through the login screen and opens the main screen it leads to. */
    private MainActivity loginToMainScreen(String[] uidOut) {
        String uid = AppTestSupport.register("Eve", "eve" + System.nanoTime() + "@mail.example", "pw");
        uidOut[0] = uid;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_form_accountEdit)).setText(uid);
        ((EditText) login.findViewById(R.id.login_form_passwordEdit)).setText("pw");
        login.findViewById(R.id.login_form_loginBtn).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ImClient.getInstance().isLoggedIn());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static String latestDialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", d);
        return String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void loginOverImReachesTheMainScreenWithItsFourTabs() {
        MainActivity main = loginToMainScreen(new String[1]);
        ViewPager pager = main.findViewById(R.id.main_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AlarmsFragment));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FriendListFragment));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GroupsFragment));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MyFragment));
        main.findViewById(R.id.main_tab_my).performClick();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void logoutFromTheMeTabReturnsToTheLoginScreen() {
        String[] uid = new String[1];
        MainActivity main = loginToMainScreen(uid);
        // the call SDK's P2P login follows the IM login (call requests carry this account)
        assertEquals(Long.parseLong(uid[0]), com.vc.sdk.AccountManager.myAccount);
        main.findViewById(R.id.main_tab_my).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_more_settings_exitSystemBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(MyApplication.getInstance().getHelper().getLocalUserInfo());
        assertFalse(ImClient.getInstance().isLoggedIn());
        assertEquals(0L, com.vc.sdk.AccountManager.myAccount);
    }

    @Test
    public void aSecondLoginOfTheSameAccountKicksOutTheFirst() {
        String[] uid = new String[1];
        MainActivity main = loginToMainScreen(uid);
        UserEntity again = HttpRestHelper.parseLoginResult((String) HttpRestHelper.login(uid[0], "pw").getReturnValue());
        ImClient otherDevice = new ImClient();
        otherDevice.login(HttpClientProvider.getImHost(), HttpClientProvider.getImPort(), uid[0], again.getToken());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.kickout_prompt_comtent_duplicate_login), latestDialogMessage());
        assertFalse(ImClient.getInstance().isLoggedIn());
        otherDevice.logout();
    }

    @Test
    public void aWrongTokenIsRefusedOverIm() {
        UserEntity user = AppTestSupport.loginNewUser("Fay");
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ImClient.getInstance().setConnectionEventListener(new SocketConnectionListener(screen.getApplicationContext()));
        ImClient.getInstance().login(HttpClientProvider.getImHost(), HttpClientProvider.getImPort(), user.getUser_uid(), "not-the-token");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowDialog.getLatestDialog() != null);
        assertEquals(java.text.MessageFormat.format(screen.getString(R.string.login_failure_by_code), 1025),
                ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.token_invalid_content_for_socket), latestDialogMessage());
        assertFalse(ImClient.getInstance().isLoggedIn());
    }

    @Test
    public void theServersAcknowledgementMarksASentMessageReceived() {
        loginToMainScreen(new String[1]);
        String fp = net.x52im.mobileimsdk.server.protocal.Protocal.genFingerPrint();
        com.selsatec.chat.logic.chat_root.model.Message m = new com.selsatec.chat.logic.chat_root.model.Message(
                MyApplication.getInstance().getHelper().getLocalUserInfo().getUser_uid(), "Eve",
                System.currentTimeMillis(), "hi", 0, 0);
        m.setFingerPrintOfProtocal(fp);
        MyApplication.getInstance().getHelper().getMessagesProvider().addMessage(RuntimeEnvironment.getApplication(), "400000", m);
        java.util.List<Object> redrawn = new java.util.ArrayList<>();
        MyApplication.getInstance().getHelper().getChatEventNotifier().setRefreshObserver((o, arg) -> redrawn.add(arg));
        assertEquals(0, app.chat.handler.ChatCodeProvider.sendCommonData(RuntimeEnvironment.getApplication(), "0", "hi", true, fp, 3));
        waitFor(() -> m.getSendStatus() == com.selsatec.chat.logic.chat_root.model.Message.SendStatus.beReceived);
        assertNull(MyApplication.getInstance().getHelper().getMessagesProvider().getGhostMessages().get(fp));
        assertEquals(java.util.List.of(fp), redrawn);
    }
}
