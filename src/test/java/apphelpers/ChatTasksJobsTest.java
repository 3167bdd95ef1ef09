/*
 * Robolectric tests for the background chat tasks against the stub server, each with a newly
 * logged-in user, its AuthSession and a blank activity. They check that finding a user opens his
 * profile and caches him, and that an unknown mail leads to an invitation. Opening a group works
 * only for a member, deleting a friend ends it on both sides, and the friend list loads in the
 * background. Results are awaited by polling with waitFor, since the tasks finish off the test
 * thread.
 */
package apphelpers;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static com.selsatec.chat.testutil.ImTestBase.friend;
import static com.selsatec.chat.testutil.ImTestBase.otherUser;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.app.AlertDialog;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.ui.helper.ActivityIntents;
import chat.DeleteRosterTask;
import chat.FindGroupTask;
import chat.FindUserTask;
import chat.FriendListLoadTask;
import f0.AuthSession;
import stubserver.ChatServer;

/** the chat/*Task jobs: find a user or group, delete a friend, load the friend list. */
@RunWith(RobolectricTestRunner.class)
public class ChatTasksJobsTest {
    private ChatServer server;
    private UserEntity me;
    private AuthSession session;
    private Activity screen;

    /**
     * Before every test: fetches the server handle, logs in a new user, keeps the session and
     * builds a fresh activity.
     */
    @Before
    public void login() {
        server = AppTestSupport.server();
        me = AppTestSupport.loginNewUser("Cara");
        session = MyApplication.getInstance().getHelper();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void openingSomeonesDetailsLooksHimUpAndOpensHisProfile() {
        UserEntity dan = otherUser("Dan");
        // Looks Dan up by uid in the background, then opens FriendInfoActivity; waitFor polls
        // until that start is recorded.
        FindUserTask.openUserDetail(screen, dan.getUser_uid(), null);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.selsatec.chat.logic.sns_friend.FriendInfoActivity", i.getComponent().getClassName());
        assertEquals("Dan", ((UserEntity) ActivityIntents.parseFriendInfoIntent(i).get(0)).getNickname());
        // a stranger found this way is remembered in the conversation list
        assertTrue(session.getAlarmCache().findIndex(8, dan.getUser_uid()) >= 0);
    }

    @Test
    public void searchingAnUnknownMailOffersAnInvitationByMail() {
        // Searches for an address no account has.
        new FindUserTask(screen).execute(true, "nobody@mail.example", "");
        // the progress dialog shows first; the answer is the alert that follows it
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's work finish before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.selsatec.chat.logic.sns_friend.InviteFriendActivity", i.getComponent().getClassName());
        assertEquals("nobody@mail.example", ActivityIntents.parseInviteFriendIntent(i));
    }

    @Test
    public void aGroupIOwnOpensItsChatAndOneIAmNotInIsRefused() {
        String mine = server.accounts().groups.create(me.getUser_uid(), "Mine");
        UserEntity eve = otherUser("Eve");
        String hers = server.accounts().groups.create(eve.getUser_uid(), "Hers");

        // For my group the lookup opens GroupChattingActivity with the group id and name as its
        // chat parameters.
        FindGroupTask.openGroupDetail(screen, mine, null);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.selsatec.chat.logic.chat_group.GroupChattingActivity", i.getComponent().getClassName());
        assertEquals(List.of(mine, "Mine"), ActivityIntents.parseChatParams(i));

        // For Eve's group an alert appears instead. No activity starts, and the group is not added
        // to my groups.
        FindGroupTask.openGroupDetail(screen, hers, null);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(session.getGroupsProvider().findGroup(hers));
    }

    @Test
    public void deletingAFriendEndsTheFriendshipOnBothSides() {
        UserEntity finn = friend("Finn");
        assertTrue(session.getFriendsListProvider().containsFriend(finn.getUser_uid()));

        // Deletes Finn using the entity from the local friend list. The server must no longer pair
        // us, and the toast names him.
        new DeleteRosterTask(screen).executeTask(new UserEntity[]{session.getFriendsListProvider().getFriend(finn.getUser_uid())});
        waitFor(() -> !session.getFriendsListProvider().containsFriend(finn.getUser_uid()));
        assertFalse(server.accounts().friends.areFriends(me.getUser_uid(), finn.getUser_uid()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Finn"));
        // and goes back to the one main screen (closing the profile above it) through its "<package>.main" action
        Intent back = shadowOf(screen).getNextStartedActivity();
        // Resolves the intent through the package manager, as the system would, to learn which
        // activity it reaches and that activity's launch mode.
        android.content.pm.ActivityInfo main = screen.getPackageManager()
                .resolveActivity(back, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals("com.selsatec.chat.logic.main.MainActivity", main.name);
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK, main.launchMode);
    }

    @Test
    public void theFriendListIsLoadedInTheBackground() {
        UserEntity gus = otherUser("Gus");
        // Gus becomes my friend on the server only, and onFriendsLoaded must receive him.
        server.accounts().friends.add(me.getUser_uid(), gus.getUser_uid());
        List<UserEntity> loaded = new ArrayList<>();
        new FriendListLoadTask(MyApplication.getInstance()) {
            @Override
            protected void onFriendsLoaded(ArrayList<UserEntity> friends) {
                loaded.addAll(friends);
            }
        }.execute();
        // execute returns before loading ends, so the test polls until the hook has filled the
        // list.
        waitFor(() -> !loaded.isEmpty());
        assertEquals(gus.getUser_uid(), loaded.get(0).getUser_uid());
    }
}
