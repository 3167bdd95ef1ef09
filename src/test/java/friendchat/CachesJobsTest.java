/*
 * Exercises the per-session caches reached through MyApplication's helper, and the big-file
 * download manager, against the shared test chat server. setUp logs a new user in over HTTP before
 * each test, so each test starts with its own current user. Three tests build a second cache with
 * new to read what the first one stored, which checks the database rather than memory. Server-side
 * state such as friendships, groups and big files is written directly through server.accounts().
 */
package friendchat;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.FaceDataProvider;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.cache.GroupMessageCache;
import com.selsatec.chat.cache.MessageCache;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.chat.testutil.ImTestBase;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import alarm.AlarmItem;
import stubserver.ChatServer;

/** the session's caches (friends, groups, messages, alarms, faces, avatars) and the big-file download manager. */
@RunWith(RobolectricTestRunner.class)
public class CachesJobsTest {
    private ChatServer server;
    private Context ctx;
    private UserEntity me;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        ctx = MyApplication.getInstance();
        // A new account for each test becomes the app's current user, which the alarm cache keys
        // its stored rows by, as the last alarm check shows.
        me = AppTestSupport.loginNewUser("Ann");
    }

    @Test
    public void friendCacheLoadsTheServerFriendListAndForgetsRemovedFriends() {
        // otherUser registers both accounts and leaves the current user unchanged.
        UserEntity bob = ImTestBase.otherUser("Bob"), cid = ImTestBase.otherUser("Cid");
        // Friendships are written only on the server, so the cache sees them only after
        // loadFriends.
        server.accounts().friends.add(me.getUser_uid(), bob.getUser_uid());
        server.accounts().friends.add(me.getUser_uid(), cid.getUser_uid());
        FriendCache friends = MyApplication.getInstance().getHelper().getFriendsListProvider();

        assertTrue(friends.loadFriends(ctx));
        assertEquals(2, friends.friendCount());
        assertEquals("Bob", friends.getFriend(bob.getUser_uid()).getNickname());

        // After the server drops the friendship, a reload removes that friend from the cache
        // entirely, not only from getFriend.
        server.accounts().friends.remove(me.getUser_uid(), bob.getUser_uid());
        assertTrue(friends.loadFriends(ctx));
        assertNull(friends.getFriend(bob.getUser_uid()));
        assertFalse(friends.hasCachedFriend(bob.getUser_uid()));
        assertTrue(friends.hasCachedFriend(cid.getUser_uid()));
        // removing someone who is not a friend changes nothing
        assertFalse(friends.removeFriend("no-such-uid"));
        // The failed removal leaves the single remaining friend in place.
        assertEquals(1, friends.friendCount());
    }

    @Test
    public void groupCacheLoadsTheUsersGroupsAndReplacesARegroupedEntry() {
        // The server creates the group with the current user as its creator and returns the new
        // group id.
        String gid = server.accounts().groups.create(me.getUser_uid(), "Climbers");
        GroupCache groups = MyApplication.getInstance().getHelper().getGroupsProvider();

        assertTrue(groups.loadGroups(ctx));
        assertEquals("Climbers", groups.findGroup(gid).getG_name());
        // Holds because the loaded group was created by the current user.
        assertTrue(GroupCache.isGroupOwner(gid));

        GroupEntity renamed = new GroupEntity();
        renamed.setG_id(gid);
        renamed.setG_name("Hikers");
        // The id matches the cached group, so the entry is replaced: the count stays 1 and the
        // name changes.
        groups.addGroup(renamed);
        assertEquals(1, groups.groupCount());
        assertEquals("Hikers", groups.findGroup(gid).getG_name());
    }

    @Test
    public void messageCacheStoresMessagesAndReadsThemBackFromTheDatabase() {
        String peer = "40999";
        Message m = MessageExt.createChatMsgEntity_INCOME_TEXT(peer, "Bob", "hi there", 0);
        m.setFingerPrintOfProtocal("fp-1");
        // The first message in a conversation is flagged to show its time above it.
        MyApplication.getInstance().getHelper().getMessagesProvider().addMessage(ctx, peer, m);
        assertTrue(m.isShowTopTime());

        // a fresh cache has nothing in memory: it reads the stored row
        ArrayListObservable fresh = new MessageCache().getObservable(ctx, peer);
        // The freshly built cache has nothing in memory, so this one row was read from the
        // database.
        assertEquals(1, fresh.size());
        assertEquals("hi there", ((Message) fresh.get(0)).getText());

        MessageCache cache = MyApplication.getInstance().getHelper().getMessagesProvider();
        // Removal goes by fingerprint; a new cache then reads no row, so the stored row is gone
        // too.
        assertTrue(cache.removeMessage(ctx, peer, "fp-1", true).isDeleted());
        assertEquals(0, new MessageCache().getObservable(ctx, peer).size());
    }

    @Test
    public void groupMessageCacheKeepsOnlyTheNewestMessagesAndNeverStoresTheWorldChannel() {
        GroupMessageCache cache = MyApplication.getInstance().getHelper().getGroupMessagesProvider();
        // Sixty-one messages, m0 to m60, go into one group.
        for (int i = 0; i < 61; i++)
            cache.addMessage(ctx, "900777", MessageExt.createChatMsgEntity_INCOME_TEXT("1", "x", "m" + i, 0));
        ArrayListObservable list = cache.getObservable(ctx, "900777");
        // Only the newest 51 are kept: 61 − 51 = 10, so m0 to m9 are dropped and m60 sits at the
        // last index, 50.
        assertEquals(51, list.size());
        assertEquals("m60", ((Message) list.get(50)).getText());

        // Group id "-1" is the world channel; a fresh cache reads nothing for it, so its messages
        // are not stored.
        cache.addMessage(ctx, "-1", MessageExt.createChatMsgEntity_INCOME_TEXT("1", "x", "world", 0));
        assertEquals(0, new GroupMessageCache().getObservable(ctx, "-1").size());
    }

    @Test
    public void alarmCacheKeepsUnreadCountsAndStoresThemPerUser() {
        AlarmCache alarms = MyApplication.getInstance().getHelper().getAlarmCache();
        // The second row for 41001 merges into the first, so that friend ends with unread 1 + 1 =
        // 2 and the latest text.
        alarms.upsertFriendAlarm(ctx, "41001", "Bob", "hello", 1000, 1);
        alarms.upsertFriendAlarm(ctx, "41001", "Bob", "again", 2000, 1);
        alarms.upsertFriendAlarm(ctx, "41002", "Cid", "yo", 3000, 1);

        // 2 from 41001 plus 1 from 41002.
        assertEquals(3, alarms.getTotalUnread());
        // 41002 has the newest time, 3000, so it sits at index 0; type 4 is the one
        // upsertFriendAlarm stored its rows under.
        assertEquals(0, alarms.findIndex(4, "41002"));  // newest first
        AlarmItem bob = alarms.getAlarm(4, "41001");
        assertEquals("2", bob.getFlagNum());
        assertEquals("again", bob.getAlarmContent());

        // Resets 41001's unread count to 0; the fresh cache below reads that 0 back, so the change
        // was written to the table.
        alarms.updateUnreadCount(4, "41001", 0, true);
        // what the table holds for this user, read as on the next start
        AlarmCache reloaded = new AlarmCache();
        assertEquals(2, reloaded.getList().size());
        assertEquals("0", reloaded.getAlarm(4, "41001").getFlagNum());
        // Only 41002's single unread message is left after the reset.
        assertEquals(1, reloaded.getTotalUnread());

        // another user sees none of it
        AppTestSupport.loginNewUser("Dee");
        // After another user logs in, a fresh cache reads none of the previous user's rows.
        assertEquals(0, new AlarmCache().getList().size());
    }

    @Test
    public void aWorldChatMessageMarksTheWorldChatUnread() {
        // A group message addressed to group "-1" goes through notifyGuestMessage with a count of
        // 1.
        MyApplication.getInstance().getHelper().getAlarmCache().notifyGuestMessage(
                com.selvanor.chat.im.dto.MsgBody4Group.constructGroupChatMsgBody(0, "41003", "Eve", "-1", "hi all", null, null), 1);
        // The BBS notifier, not an alarm row, reports the unread state.
        assertTrue(MyApplication.getInstance().getHelper().getBbsNotifier().isUnread());
    }

    @Test
    public void faceCatalogueIsReadFromTheAssets() {
        // Reads the catalogue from the app's assets, which hold four faces.
        List faces = new FaceDataProvider(ctx).getFaces();
        assertEquals(4, faces.size());
        com.selsatec.chat.logic.chat_root.model.FaceEntity smile = (com.selsatec.chat.logic.chat_root.model.FaceEntity) faces.get(0);
        // The first face's description is the bracketed code the catalogue gives it, and its image
        // resolves to a non-null value.
        assertEquals("[/微笑]", smile.getDesc());
        assertNotNull(smile.getImage());
    }

    @Test
    public void groupAvatarLoaderShowsThePlaceholderWhileLoading() {
        ImageView view = new ImageView(ctx);
        GroupAvatarLoader.loadUserAvatar(ctx, me.getUser_uid(), null, view, 0,
                com.selsatec.chat.R.drawable.default_avatar_yuan_100_3x, false, false);
        // The drawable is set before loadUserAvatar returns, so it is checked at once without
        // waitFor.
        Drawable d = view.getDrawable();
        assertNotNull(d);
    }

    @Test
    public void bigFileDownloadOfACompleteFileSucceedsWithoutNetworkAndCancelReportsTheFile() {
        BigFileDownloadManager m = new BigFileDownloadManager(ctx);
        List<String> events = new ArrayList<>();
        m.setListener(new BigFileDownloadManager.DownloadListener() {
            protected void onPause(String md5) { events.add("pause " + md5); }
            protected void onProgress(String md5, Integer... p) { events.add("progress " + p[0]); }
            protected void onError(String md5, Exception e) { events.add("error " + md5); }
            protected void onStart(String md5) { events.add("start " + md5); }
            protected void onSuccess(String md5, String path) { events.add("success " + md5); }
            protected void onCancel(String md5) { events.add("cancel " + md5); }
        });

        // The second argument is the number of bytes already held and the last is the total size;
        // with 10 of 10 the file counts as complete, so success is reported before the call
        // returns.
        m.startDownload("abc", 10, ctx.getCacheDir().getAbsolutePath(), "f.bin", 10);
        assertEquals(BigFileDownloadManager.FileStatus.FILE_COMPLETE, m.getFileStatus());
        assertTrue(events.contains("success abc"));

        // a real download (to the stand-in server) is running when it is cancelled
        m.startDownload("def", 0, ctx.getCacheDir().getAbsolutePath(), "g.bin", 100);
        // Cancelled straight after starting with 0 of 100 bytes held: the last event must be the
        // cancel, and the file stays incomplete.
        m.cancelTask2(true);
        assertEquals("cancel def", events.get(events.size() - 1));
        assertEquals(BigFileDownloadManager.FileStatus.FILE_NOT_COMPLETE, m.getFileStatus());
    }

    @Test
    public void bigFileDownloadResumesAfterTheBytesAlreadyOnTheDevice() throws Exception {
        byte[] all = "0123456789".getBytes("UTF-8");
        // The server holds the full ten bytes under this md5.
        server.accounts().files.putBigFile("md5all", "ten.txt", all);
        java.io.File dir = new java.io.File(ctx.getCacheDir(), "big");
        dir.mkdirs();
        // The device already holds the first three bytes, "012".
        java.nio.file.Files.write(new java.io.File(dir, "ten.txt").toPath(), "012".getBytes("UTF-8"));
        BigFileDownloadManager m = new BigFileDownloadManager(ctx);
        // A list that is safe across threads, since the callbacks run while the test thread polls
        // it in waitFor.
        List<String> done = new java.util.concurrent.CopyOnWriteArrayList<>();
        m.setListener(new BigFileDownloadManager.DownloadListener() {
            protected void onPause(String md5) {}
            protected void onProgress(String md5, Integer... p) {}
            protected void onError(String md5, Exception e) { done.add("error"); }
            protected void onStart(String md5) {}
            protected void onSuccess(String md5, String path) { done.add(path); }
            protected void onCancel(String md5) {}
        });
        // Starting at offset 3 of 10 fetches only the remaining seven bytes and appends them.
        m.startDownload("md5all", 3, dir.getAbsolutePath(), "ten.txt", 10);
        // Either callback ends the wait, so a failed download stops the wait as well; the checks
        // that follow then fail.
        waitFor(() -> !done.isEmpty());
        assertEquals(BigFileDownloadManager.FileStatus.FILE_COMPLETE, m.getFileStatus());
        // The file now equals all ten bytes, so the appended part lines up with the three already
        // on disk.
        assertArrayEquals(all, java.nio.file.Files.readAllBytes(new java.io.File(dir, "ten.txt").toPath()));
    }
}
