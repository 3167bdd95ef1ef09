package com.selsatec.chat.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;

import java.util.function.BooleanSupplier;

import stubserver.ChatServer;

/** Shared by the tests: the chat-server stand-in, waiting for background work, a logged-in user. */
public final class AppTestSupport {
    /**
     * Shared by every test in the JVM; it is started lazily in server() and never stopped here.
     */
    private static ChatServer server;

    private AppTestSupport() {
    }

    /**
     * Starts the stand-in once per JVM and points the app's one server setting at it; also lets
     * the host hand out the app's background service when the main screen binds it.
     */
    public static synchronized ChatServer server() {
        if (server == null) {
            server = ChatServer.start(0);
        }
        // Set on every call, not only the first, so the app's server setting holds this address
        // whenever a test calls server().
        System.setProperty("chat.server", server.address());
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Registered on the current Application's shadow. Robolectric gives each test a new
        // Application, so this runs on every call instead of sitting behind the null check.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.selsatec.chat.service.GeniusService.class),
                org.robolectric.Robolectric.buildService(com.selsatec.chat.service.GeniusService.class).create().get().onBind(null));
        return server;
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds of wall-clock time. The condition is checked before each idle.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs the tasks queued on the main looper; results that background threads post there
            // are only delivered by this.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass, so that callbacks posted just as the condition became true have run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a new account through the app's HTTP layer and returns its uid. */
    public static String register(String nickname, String email, String password) {
        // Makes sure the server setting points at the server before the HTTP layer is used.
        server();
        UserRegisterDTO dto = new UserRegisterDTO();
        dto.setNickname(nickname);
        dto.setUser_mail(email);
        dto.setUser_psw(password);
        dto.setUser_sex("1");
        return (String) HttpRestHelper.register(dto).getReturnValue();
    }

    /** Registers and logs in over HTTP, and makes the user the app's current user. */
    public static UserEntity loginNewUser(String nickname) {
        String email = nickname + System.nanoTime() + "@mail.example";
        String uid = register(nickname, email, "secret");
        UserEntity user = HttpRestHelper.parseLoginResult((String) HttpRestHelper.login(uid, "secret").getReturnValue());
        // From here on, session calls act as this user.
        MyApplication.getInstance().getHelper().setLocalUserInfo(user);
        return user;
    }

    /**
     * Logs in a new user with a new friend (both over HTTP), loads the friend list and logs the
     * user in over IM, its packets going to the session's real-time notifier; returns {user, friend}.
     */
    public static UserEntity[] loginOverImWithFriend(String nickname, String friendNickname) {
        UserEntity me = loginNewUser(nickname);
        // friend() links the friend to the current user, so it must come after loginNewUser.
        UserEntity friend = ImTestBase.friend(friendNickname);
        // Set before login, so packets that arrive during login already reach the notifier.
        imclient.ImClient.getInstance().setMessageEventListener(MyApplication.getInstance().getHelper().getRealTimeNotifier());
        imclient.ImClient.getInstance().login(app.util.HttpClientProvider.getImHost(), app.util.HttpClientProvider.getImPort(), me.getUser_uid(), me.getToken());
        waitFor(() -> imclient.ImClient.getInstance().isLoggedIn());
        return new UserEntity[]{me, friend};
    }
}
