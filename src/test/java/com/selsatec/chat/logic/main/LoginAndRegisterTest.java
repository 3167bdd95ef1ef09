/*
 * Drives the registration, login and forgotten-password screens against the ChatServer from
 * AppTestSupport. Each test fills fields with type, clicks a button, and either waits until a next
 * activity is started or an AlertDialog appears, or, for local validation, checks the form right
 * away. E-mail addresses get a System.nanoTime suffix, so accounts made by earlier tests or runs
 * do not collide.
 */
package com.selsatec.chat.logic.main;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.register.ForgetPassWordActivity;
import com.selsatec.chat.logic.register.RegisterActivity;
import com.selsatec.chat.logic.register.RegisterSuccessActivity;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ChatServer;

/** The start of the app: register, log in and reset a password against the chat-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndRegisterTest {
    /**
     * Kept so the reset test can ask the server which address it last received.
     */
    private ChatServer server;

    @Before
    public void startServer() {
        server = AppTestSupport.server();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fails the test if no dialog was shown; the text is read from android.R.id.message, the
     * message view of a standard AlertDialog.
     */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", d);
        return String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
    }

    /**
     * Returns the intent of the screen the registration started, or null when the screen showed an
     * error dialog instead.
     */
    private static Intent submitRegister(String email) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.resigter_form_nicknameEdit, "Ann");
        type(a, R.id.register_form_emailEdit, email);
        type(a, R.id.register_form_passwordEdit, "pw1234");
        type(a, R.id.register_form_conformPswEdit, "pw1234");
        a.findViewById(R.id.register_form_submitBtn).performClick();
        // Either outcome ends the wait, so the same helper serves both the success and the
        // refusal.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void registeringOpensTheSuccessScreenAndATakenEmailIsRefused() {
        String email = "ann" + System.nanoTime() + "@mail.example";
        Intent success = submitRegister(email);
        assertEquals(RegisterSuccessActivity.class.getName(), success.getComponent().getClassName());
        UserRegisterDTO dto = (UserRegisterDTO) success.getSerializableExtra("__registerDto__");
        // The registration DTO handed to the success screen carries a numeric uid above zero.
        assertTrue(Long.parseLong(dto.getUser_uid()) > 0);

        // The same address in upper case is refused as taken, so addresses are matched without
        // regard to case.
        assertNull(submitRegister(email.toUpperCase()));
        assertEquals(MyApplication.getInstance().getString(R.string.register_form_error_mail_exist), dialogMessage());
    }

    /**
     * Returns right after the click; each caller waits for the outcome it expects.
     */
    private LoginActivity loginWith(String account, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.login_form_accountEdit, account);
        type(a, R.id.login_form_passwordEdit, password);
        a.findViewById(R.id.login_form_loginBtn).performClick();
        return a;
    }

    @Test
    public void rightPasswordReachesTheMainScreenAsTheLoggedInUser() {
        // The uid returned by register is used as the login account.
        String uid = AppTestSupport.register("Bob", "bob" + System.nanoTime() + "@mail.example", "right");
        LoginActivity a = loginWith(uid, "right");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("com.selsatec.chat.logic.main.MainActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // After login, the stored local user carries that uid and a token.
        assertEquals(uid, MyApplication.getInstance().getHelper().getLocalUserInfo().getUser_uid());
        assertNotNull(MyApplication.getInstance().getHelper().getLocalUserInfo().getToken());
    }

    @Test
    public void wrongPasswordIsRefusedWithAMessage() {
        String uid = AppTestSupport.register("Cid", "cid" + System.nanoTime() + "@mail.example", "right");
        LoginActivity a = loginWith(uid, "wrong");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals(a.getString(R.string.login_form_error_psw), dialogMessage());
        // The refusal starts no other screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        // No wait follows the click, so the empty-password check must run inside the click: the
        // error is set on the password field and no dialog is shown.
        LoginActivity a = loginWith("400001", "");
        assertEquals(a.getString(R.string.login_form_valid_psw),
                String.valueOf(((EditText) a.findViewById(R.id.login_form_passwordEdit)).getError()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void passwordResetRequestReachesTheServer() {
        String email = "dee" + System.nanoTime() + "@mail.example";
        AppTestSupport.register("Dee", email, "pw");
        ForgetPassWordActivity a = Robolectric.buildActivity(ForgetPassWordActivity.class).setup().get();
        type(a, R.id.forget_password_edit_text, email);
        a.findViewById(R.id.forget_password_next_btn).performClick();
        // Waits for both the server to have recorded this address and the confirmation dialog to
        // appear.
        waitFor(() -> email.equals(server.lastResetRequest()) && ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals(a.getString(R.string.forget_password_send_request_message), dialogMessage());
    }
}
