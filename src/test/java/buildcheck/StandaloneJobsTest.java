/*
 * Tests small standalone helpers, one job per method. QR join-group URIs survive a trip through
 * the parser. ProhibitionTracker blocks a burst of sends and lifts the block after main-looper
 * time passes, and DigestUtil hashes a stream. ChatDatabaseManager shares one reference-counted
 * database, and ExtensionFileFilter matches extensions and folders. DownloadPaths builds a
 * large-file URL only after a local user is set on the application's session.
 */
package buildcheck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.db.ChatDatabaseManager;
import app.chat.filesend.DownloadPaths;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;
import app.files.ExtensionFileFilter;
import app.hash.DigestUtil;
import app.qrcode.QrCodeHelper;
import chat2.ProhibitionTracker;

/** Jobs of the first classes in the build, each through the project's own code. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneJobsTest {

    @Test
    public void qrCodeForJoiningAGroupIsBuiltAndParsedBack() {
        // The two arguments come back from parsing joined by an underscore as the code.
        String uri = QrCodeHelper.buildJoinGroupUri("12", "34");
        QrCodeHelper.QrCodeInfo info = QrCodeHelper.parseQrCode(uri);
        // The parsed path decides the kind of code, and a join-group path is not an add-user path.
        assertTrue(QrCodeHelper.isJoinGroupUri(info.getPath()));
        assertFalse(QrCodeHelper.isAddUserUri(info.getPath()));
        assertEquals("12_34", info.getCode());

        // A hand-written add_user URI parses to the uid that follows the path.
        QrCodeHelper.QrCodeInfo user = QrCodeHelper.parseQrCode("qrapp://add_user/400001");
        assertTrue(QrCodeHelper.isAddUserUri(user.getPath()));
        assertEquals("400001", user.getCode());
    }

    @Test
    public void thirdSendInsideSixSecondsIsProhibitedAndLiftedLater() {
        ProhibitionTracker tracker = new ProhibitionTracker("t");
        List<int[]> events = new ArrayList<>();
        // Events are kept in order so the test can check both the first and the last.
        tracker.setListener((o, arg) -> events.add((int[]) arg));
        tracker.recordSend();
        tracker.recordSend();
        assertFalse(tracker.isProhibited());
        // Two sends are still allowed, and the third turns the block on and fires the {0,-1}
        // event.
        tracker.recordSend();
        assertTrue(tracker.isProhibited());
        assertArrayEquals(new int[]{0, -1}, events.get(0));

        // 32 seconds of main-looper time let the delayed work that lifts the block run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertFalse(tracker.isProhibited());
        assertArrayEquals(new int[]{1, -1}, events.get(events.size() - 1));
    }

    @Test
    public void md5OfAStreamIsLowerCaseHex() throws Exception {
        String md5 = DigestUtil.md5Hex(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)));
        // The expected value is the standard MD5 of the three bytes abc in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5);
    }

    @Test
    public void chatDatabaseHasItsThreeTablesAndIsRefCounted() {
        ChatDatabaseManager first = ChatDatabaseManager.acquire(RuntimeEnvironment.getApplication());
        ChatDatabaseManager second = ChatDatabaseManager.acquire(RuntimeEnvironment.getApplication());
        // Both acquire calls return the same manager for the same application, and each call
        // counts toward its references.
        assertSame(first, second);
        SQLiteDatabase db = first.getDatabase(true);
        for (String table : new String[]{"chat_msg", "alarms_history", "groupchat_msg"}) {
            // Each table name is looked up in sqlite_master; moveToFirst is false when no row
            // matches.
            try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
                assertTrue(table, c.moveToFirst());
            }
        }
        second.release();
        // The first release only lowers the count, so the database stays open.
        assertTrue(db.isOpen());
        first.release();
        // The second release matches the second acquire and closes the database.
        assertFalse(db.isOpen());
    }

    @Test
    public void fileFilterTakesListedExtensionsInEitherCaseAndFolders() {
        ExtensionFileFilter filter = new ExtensionFileFilter(new String[]{"jpg"});
        assertTrue(filter.accept(new File("a.JPG")));
        assertTrue(filter.accept(new File("b.jpg")));
        assertFalse(filter.accept(new File("c.png")));
        // A directory is accepted whatever its name.
        assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
    }

    @Test
    public void largeFileDownloadUrlNamesTheLoggedInUserAndTheResumeOffset() {
        // With no local user set, the URL builder returns null.
        assertNull(DownloadPaths.buildDownloadUrl(RuntimeEnvironment.getApplication(), "abc", 0));
        UserEntity me = new UserEntity();
        me.setUser_uid("400007");
        MyApplication.getInstance().getHelper().setLocalUserInfo(me);
        // The uid, the MD5 and offset 12 appear as the user_uid, file_md5 and skip_length query
        // parameters, in that order.
        assertEquals("https://www.chatserver.example/BigFileDownloader?user_uid=400007&file_md5=abc&skip_length=12",
                DownloadPaths.buildDownloadUrl(RuntimeEnvironment.getApplication(), "abc", 12));
    }
}
