package com.selsatec.chat.testutil;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import android.app.Activity;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.handler.ImEventHandler;
import app.util.HttpClientProvider;
import f0.AuthSession;
import imclient.ImClient;
import imevent.MessageEventListener;
import stubserver.ChatServer;

/** Shared by the chat tests: the server stand-in, a logged-in user whose IM client feeds ImEventHandler, peers. */
public abstract class ImTestBase {
    protected ChatServer server;
    protected UserEntity me;
    protected AuthSession session;
    protected Activity activity;
    /**
     * Static, so the static logOut() reaches peers from any test. Copy-on-write keeps iteration
     * there unaffected by concurrent adds.
     */
    private static final List<ImClient> peers = new CopyOnWriteArrayList<>();

    /** One packet a peer's client received. */
    public static final class Packet {
        public final String fp, from, data;
        public final int typeu;

        Packet(String fp, String from, String data, int typeu) {
            this.fp = fp;
            this.from = from;
            this.data = data;
            this.typeu = typeu;
        }
    }

    /** The first packet of typeu in the inbox (waits for it). */
    public static Packet packet(List<Packet> inbox, int typeu) {
        waitFor(() -> inbox.stream().anyMatch(p -> p.typeu == typeu));
        // get() cannot fail here: waitFor returned only after a match existed, and inboxes are
        // only appended to. This is the oldest match, not the newest.
        return inbox.stream().filter(p -> p.typeu == typeu).findFirst().get();
    }

    /** The body of the first chat packet (typeu 3) of message type ty in the inbox (waits for it). */
    public static MsgBodyRoot chatBody(List<Packet> inbox, int ty) {
        // Every typeu 3 packet is parsed again on each poll, and again below.
        waitFor(() -> inbox.stream().anyMatch(p -> p.typeu == 3 && MsgBodyRoot.parseFromSender(p.data).getTy() == ty));
        return inbox.stream().filter(p -> p.typeu == 3).map(p -> MsgBodyRoot.parseFromSender(p.data))
                .filter(b -> b.getTy() == ty).findFirst().get();
    }

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        me = AppTestSupport.loginNewUser("Ann");
        session = MyApplication.getInstance().getHelper();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        imEvents = new ImEventHandler(MyApplication.getInstance());
        // Replaces any earlier listener and is set before login, so packets from the login reach
        // imEvents.
        ImClient.getInstance().setMessageEventListener(imEvents);
        ImClient.getInstance().login(HttpClientProvider.getImHost(), HttpClientProvider.getImPort(), me.getUser_uid(), me.getToken());
        waitFor(() -> ImClient.getInstance().isLoggedIn());
    }

    /**
     * Assigned in setUp before the IM login.
     */
    protected ImEventHandler imEvents;

    @After
    public void tearDown() {
        logOut();
    }

    /** Logs the app's IM client and every peer's client out. */
    public static void logOut() {
        // The app's client is logged out first, then every peer. Clearing the list means the next
        // test starts with no peers.
        ImClient.getInstance().logout();
        for (ImClient c : peers)
            c.logout();
        peers.clear();
    }

    /** A second user, logged in on its own IM client (at the setting's IM host and port) that records what it receives; logOut() ends it. */
    public static ImClient peer(UserEntity u, List<Packet> inbox) {
        ImClient c = new ImClient();
        // Added before login, so logOut() still reaches this client if the login wait below times
        // out.
        peers.add(c);
        c.setMessageEventListener(new MessageEventListener() {
            // Called from the client's thread, so the inbox must tolerate concurrent adds; callers
            // pass CopyOnWriteArrayList.
            public void onMessageReceived(String fp, String userId, String data, int typeu) {
                inbox.add(new Packet(fp, userId, data, typeu));
            }

            // Errors are dropped, so a failing peer shows only as a waitFor timeout.
            public void onError(int errorCode, String errorMsg) {
            }
        });
        c.login(HttpClientProvider.getImHost(), HttpClientProvider.getImPort(), u.getUser_uid(), u.getToken());
        waitFor(c::isLoggedIn);
        return c;
    }

    /** A new registered user; the app's current user stays. */
    public static UserEntity otherUser(String nick) {
        AuthSession session = MyApplication.getInstance().getHelper();
        // loginNewUser makes the new user current. Saving and restoring here keeps the caller's
        // user current.
        UserEntity mine = session.getLocalUserInfo();
        UserEntity u = AppTestSupport.loginNewUser(nick);
        session.setLocalUserInfo(mine);
        return u;
    }

    /** A new user made a friend of the app's current user, the friend list loaded again. */
    public static UserEntity friend(String nick) {
        UserEntity u = otherUser(nick);
        AuthSession session = MyApplication.getInstance().getHelper();
        // The friendship is written straight into the server's accounts, so the app only sees it
        // after loadFriends below.
        AppTestSupport.server().accounts().friends.add(session.getLocalUserInfo().getUser_uid(), u.getUser_uid());
        assertTrue(session.getFriendsListProvider().loadFriends(MyApplication.getInstance()));
        return u;
    }
}
