/*
 * Checks the two tasks that fetch data after login, OfflineMessageLoadTask and
 * OfflineFriendRequestTask, for a freshly registered user. @Before logs in and keeps the server
 * and session. Each test then seeds the server or a peer ImClient, runs a task, and waits until
 * its AsyncTask status is FINISHED. After that it reads the session's message, group,
 * friend-request and alarm stores. @After calls ImTestBase.logOut after every test.
 */
package apphelpers;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.chat.testutil.ImTestBase;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Friend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CopyOnWriteArrayList;

import chat.OfflineFriendRequestTask;
import chat.OfflineMessageLoadTask;
import f0.AuthSession;
import imclient.ImClient;
import stubserver.ChatServer;

/** what the app fetches from the server right after the IM login. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
    private ChatServer server;
    private UserEntity me;
    /**
     * This is the object returned by getHelper(); it holds the providers and caches that the tasks
     * fill and that the assertions read.
     */
    private AuthSession session;

    @Before
    public void login() {
        server = AppTestSupport.server();
        me = AppTestSupport.loginNewUser("Bea");
        session = MyApplication.getInstance().getHelper();
    }

    @After
    public void logOut() {
        ImTestBase.logOut();
    }

    /**
     * execute() returns at once, so this blocks through waitFor until the task reports FINISHED;
     * asserting earlier would race the background work.
     */
    private static void finish(AsyncTask<?, ?, ?> task) {
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void afterLoginNothingIsWaitingAndNothingChanges() {
        finish(new OfflineMessageLoadTask(MyApplication.getInstance()).execute());
        finish(new OfflineFriendRequestTask(MyApplication.getInstance()).execute());
        // A new account has no alarms and no unread friend requests, so running both tasks leaves
        // both counts at zero.
        assertEquals(0, session.getAlarmCache().getList().getDataList().size());
        assertEquals(0, session.getFriendRequestManager().getUnreadCount());
    }

    @Test
    public void aFriendsMessageSentWhileIWasOfflineLandsInTheChat() throws Exception {
        UserEntity bob = ImTestBase.friend("Bob");
        ImClient bobsPhone = ImTestBase.peer(bob, new CopyOnWriteArrayList<>());
        String body = new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob.getUser_uid(), me.getUser_uid(), "are you there?", 0));
        // The test expects 0 from send, and the true flag with fingerprint fp-offline-1 lets it
        // wait for the server's ack.
        assertEquals(0, bobsPhone.send(me.getUser_uid(), body, true, "fp-offline-1", 3));
        // Waiting for the ack makes sure the server holds the message before the fetch task runs.
        waitFor(() -> bobsPhone.isAcked("fp-offline-1"));

        finish(new OfflineMessageLoadTask(MyApplication.getInstance()).execute());

        // The message is looked up by sender uid and fingerprint, the same fingerprint Bob sent.
        assertNotNull(session.getMessagesProvider().findMessage(bob.getUser_uid(), "fp-offline-1"));
        assertEquals("are you there?", session.getMessagesProvider().findMessage(bob.getUser_uid(), "fp-offline-1").getText());
        // The fetch also adds an alarm of type 4 keyed by Bob's uid, and the test treats a
        // negative index as absent.
        assertTrue(session.getAlarmCache().findIndex(4, bob.getUser_uid()) >= 0);
        // taken once: a second fetch finds nothing more
        assertEquals("[]", HttpRestHelper.queryOfflineMessages(me.getUser_uid(), null).getReturnValue());
    }

    @Test
    public void pendingFriendRequestsSetTheUnreadBadge() {
        // The nanoTime suffix keeps the e-mail distinct each time the test runs.
        String ann = AppTestSupport.register("Ann", "ann" + System.nanoTime() + "@mail.example", "pw");
        // The request is placed on the server directly rather than sent over IM, so only the fetch
        // task can deliver it to the session.
        server.accounts().requests.add(ann, me.getUser_uid(), "hello, it is Ann");

        finish(new OfflineFriendRequestTask(MyApplication.getInstance()).execute());

        assertEquals(1, session.getFriendRequestManager().getUnreadCount());
        // The type 1 alarm is looked up with a null key, not by a uid.
        assertTrue(session.getAlarmCache().findIndex(1, null) >= 0);
        // Fetching again after the task still lists exactly one request, while the offline message
        // test gets [] on its second fetch.
        assertEquals(1, HttpRestHelper.parseFriendRequests((String) OfflineFriendRequestTask.fetchFriendRequests(MyApplication.getInstance()).getReturnValue()).size());
    }

    @Test
    public void aGroupMessageSentWhileIWasOfflineLandsInTheGroupChat() {
        UserEntity bob = ImTestBase.otherUser("Bob");
        String gid = server.accounts().groups.create(bob.getUser_uid(), "Climbers");
        server.accounts().groups.join(gid, me.getUser_uid());
        // loadGroups must report success before the fetch task runs.
        assertTrue(session.getGroupsProvider().loadGroups(MyApplication.getInstance()));

        ImClient bobsPhone = ImTestBase.peer(bob, new CopyOnWriteArrayList<>());
        String body = new Gson().toJson(com.selvanor.chat.im.dto.MsgBody4Group.constructGroupChatMsgBody(
                0, bob.getUser_uid(), "Bob", gid, "rope check at 8", "fp-group-1", null));
        // The group message is addressed to uid "0" with type 44, and the group id travels inside
        // the body.
        assertEquals(0, bobsPhone.send("0", body, true, "fp-group-1", 44));
        waitFor(() -> bobsPhone.isAcked("fp-group-1"));

        finish(new OfflineMessageLoadTask(MyApplication.getInstance()).execute());

        java.util.List msgs = session.getGroupMessagesProvider().getObservable(MyApplication.getInstance(), gid).getDataList();
        // Only the newest entry of the group's list is checked.
        assertEquals("rope check at 8", ((com.selsatec.chat.logic.chat_root.model.Message) msgs.get(msgs.size() - 1)).getText());
        // The group alarm is keyed by the group id and has type 9.
        assertTrue(session.getAlarmCache().findIndex(9, gid) >= 0);
    }
}
