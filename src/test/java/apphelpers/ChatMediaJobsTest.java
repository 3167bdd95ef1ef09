/*
 * Robolectric tests for chat media and chat-screen helpers. Each test runs against the stub chat
 * server with a freshly logged-in user and a blank activity. They cover voice recordings being
 * renamed, stored and uploaded, and the short-video duration and existence check. They also cover
 * the "+" panel's items per chat type, the unread badge, the revoke wait's timeout, one-shot
 * location with and without permission, and a forwarded video entering the chat. Background work
 * is awaited with waitFor; timed main-thread work is driven by idling the main looper.
 */
package apphelpers;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.hash.DigestUtil;
import app.shortvideo.ShortVideoSender;
import app.voice.VoiceFiles;
import app.voice.VoiceMessageSender;
import chat2.ChatPlusPanel;
import chatui.RevokeProgressDialog;
import chatui.UnreadBadge;
import location.PreferenceUtil;
import location2.LocationProvider;
import stubserver.ChatServer;

/** voice messages, short video checks, the "+" panel, the revoke wait, one-shot location. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {
    private ChatServer server;
    private UserEntity me;
    private Activity screen;

    /**
     * Before every test: fetches the server handle, logs in a new user and builds a fresh activity
     * to act as the screen.
     */
    @Before
    public void login() {
        server = AppTestSupport.server();
        me = AppTestSupport.loginNewUser("Hal");
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Writes a fake recording into the app's voice directory, creating it if needed, so the
     * senders find a file where they look. The content is UTF-8 text, not real audio.
     */
    private static File recorded(String name, String content) throws Exception {
        File dir = new File(VoiceFiles.getVoiceDir(MyApplication.getInstance()));
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void aRecordedVoiceIsRenamedByItsMd5StoredInTheChatAndUploaded() throws Exception {
        File tmp = recorded("rec.amr", "voice bytes");
        // The expected name is built from the MD5 of the same bytes the file holds.
        String md5 = DigestUtil.md5Hex(new java.io.ByteArrayInputStream("voice bytes".getBytes(StandardCharsets.UTF_8)));
        String[] name = new String[1];
        // prepareVoiceFile gets 2500 ms and passes the new name as the callback's second argument.
        // The name has the form duration_md5.amr, and parseDurationSeconds reads 2 back from it.
        // The temporary file no longer exists afterwards.
        assertTrue(VoiceMessageSender.prepareVoiceFile(screen, tmp.getPath(), 2500, 1, (o, arg) -> name[0] = (String) arg));
        assertEquals("2500_" + md5 + ".amr", name[0]);
        assertEquals(2, VoiceFiles.parseDurationSeconds(name[0]));
        assertFalse(tmp.exists());

        List<Object> stored = new ArrayList<>();
        // Adds the outgoing voice message to chat 400777. The stored Message has type 2, and the
        // message provider finds it again by its fingerprint.
        VoiceMessageSender.sendVoiceTo(screen, false, "400777", null, "0", name[0], (o, msg) -> stored.add(msg));
        Message m = (Message) stored.get(0);
        assertEquals(2, m.getMsgType());
        assertNotNull(MyApplication.getInstance().getHelper().getMessagesProvider().findMessage("400777", m.getFingerPrintOfProtocal()));

        List<String> result = new ArrayList<>();
        VoiceFiles.sendVoice(screen, name[0], new Message.SendStatusSecondaryResult() {
            public void processFaild() { result.add("failed"); }
            public void processOk() { result.add("ok"); }
            public void processing() { result.add("processing"); }
        }, false);
        // The upload reports processing, then ok. Waiting for both callbacks keeps the assertions
        // from racing the background upload, and the server's copy must hold the original bytes.
        waitFor(() -> result.size() == 2);
        assertEquals(List.of("processing", "ok"), result);
        assertEquals("voice bytes", new String(server.accounts().files.binary(name[0]), StandardCharsets.UTF_8));
    }

    @Test
    public void aVoiceUnderOneSecondIsNotSent() throws Exception {
        File tmp = recorded("short.amr", "x");
        // 999 ms is under one second, so preparation fails and leaves the recording in place.
        assertFalse(VoiceMessageSender.prepareVoiceFile(screen, tmp.getPath(), 999, 1, null));
        assertTrue(tmp.exists());
    }

    @Test
    public void aShortVideoMustExistAndLastASecond() throws Exception {
        File v = recorded("clip.mp4", "mp4");
        // 800 and 1800 ms sit on either side of the one-second limit. A path that does not exist
        // is refused even with a valid duration.
        assertFalse(new ShortVideoSender(screen, "0", "400777", "Bo", v.getPath(), 800, false).isValidForSend());
        assertTrue(new ShortVideoSender(screen, "0", "400777", "Bo", v.getPath(), 1800, false).isValidForSend());
        assertFalse(new ShortVideoSender(screen, "0", "400777", "Bo", v.getPath() + ".gone", 1800, false).isValidForSend());
    }

    /**
     * Builds a ChatPlusPanel in a fresh host layout with a fixed chat type, recording each
     * selected item index in picked.
     */
    private static ChatPlusPanel panel(Activity a, boolean single, List<Integer> picked) {
        FrameLayout host = new FrameLayout(a);
        a.setContentView(host);
        return new ChatPlusPanel(a, host) {
            @Override
            protected boolean isSingleChat() {
                return single;
            }

            @Override
            protected void onItemSelected(int index) {
                picked.add(index);
            }
        };
    }

    @Test
    public void thePlusPanelOffersAtSomeoneOnlyInGroupsAndReportsTheTappedItem() {
        List<Integer> picked = new ArrayList<>();
        ChatPlusPanel single = panel(screen, true, picked);
        // The panel's first page is a view group whose first child is the GridView of items.
        GridView page = (GridView) ((android.view.ViewGroup) single.getViews().get(0)).getChildAt(0);
        // A single chat shows 7 items. Tapping positions 3 and 4 reports indexes 4 and 6, so a
        // grid position is not the item index itself.
        assertEquals(7, page.getAdapter().getCount());
        page.performItemClick(null, 3, 3);
        page.performItemClick(null, 4, 4);
        assertEquals(List.of(4, 6), picked);

        ChatPlusPanel group = panel(Robolectric.buildActivity(Activity.class).setup().get(), false, picked);
        GridView groupPage = (GridView) ((android.view.ViewGroup) group.getViews().get(0)).getChildAt(0);
        // A group chat shows 8 items, one more than a single chat, and hide() leaves the panel not
        // visible.
        assertEquals(8, groupPage.getAdapter().getCount());
        group.hide();
        assertFalse(group.isVisible());
    }

    @Test
    public void theUnreadBadgeCountsNewMessagesAndATapScrollsDown() {
        android.widget.Button b = new android.widget.Button(screen);
        b.setId(android.R.id.button1);
        screen.setContentView(b);
        int[] scrolled = {0};
        UnreadBadge badge = new UnreadBadge(screen, android.R.id.button1) {
            @Override
            protected void onBadgeClick() {
                scrolled[0]++;
            }
        };
        // The badge button starts hidden. One counted and one unread message show "2"; a tap calls
        // onBadgeClick once and hides the button again.
        assertEquals(android.view.View.GONE, b.getVisibility());
        badge.addCount(1);
        badge.addUnread(1);
        assertEquals("2", b.getText().toString());
        b.performClick();
        assertEquals(1, scrolled[0]);
        assertEquals(android.view.View.GONE, b.getVisibility());
    }

    @Test
    public void theRevokeWaitClosesOnlyForItsMessageAndGivesUpAfterTenSeconds() {
        int[] finished = {0};
        RevokeProgressDialog wait = new RevokeProgressDialog(screen) {
            @Override
            protected void onFinished() {
                finished[0]++;
            }
        };
        // The wait is shown for fp-1, so closing it for fp-other returns false and leaves it
        // showing; hideProgress acts only for its own fingerprint.
        wait.showProgress("fp-1");
        assertTrue(wait.isProgressShowing());
        assertFalse(wait.hideProgress(false, "fp-other"));
        assertTrue(wait.isProgressShowing());

        // Idling 11 seconds passes the 10-second limit: the wait closes, onFinished runs once and
        // an alert dialog is left showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(wait.isProgressShowing());
        assertEquals(1, finished[0]);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        wait.showProgress("fp-2");
        // Closed in time for its own fingerprint, the wait's timeout no longer fires, so finished
        // stays at 1 after another 11 seconds.
        assertTrue(wait.hideProgress(false, "fp-2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, finished[0]);
    }

    @Test
    public void locatingOnceReportsTheDevicePositionAndCachesIt() {
        List<String> events = new ArrayList<>();
        LocationProvider p = new LocationProvider(screen, true) {
            @Override
            protected void onLocationSuccess() {
                events.add("ok " + getLocation().getLatitude() + "," + getLocation().getLongitude());
            }

            @Override
            protected void onLocationError(String err) {
                events.add("error " + err);
            }
        };
        // Without location permission the first start reports the permission error message.
        p.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error 请在设备的设置中开启app的定位权限。", events.get(0));

        Application app = MyApplication.getInstance();
        // Grants fine location and simulates a GPS fix at 31.23, 121.47 with the current time. A
        // second start then reports that position within 5 seconds of main-thread time and saves
        // it under locationInfo.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        p.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("error 请在设备的设置中开启app的定位权限。", "ok 31.23,121.47"), events);
        assertTrue(PreferenceUtil.getString(screen, "locationInfo").contains("31.23"));
    }

    @Test
    public void aForwardedShortVideoIsAddedToTheChatAsAlreadyUploaded() throws Exception {
        File v = recorded("1800_abc.mp4", "mp4 data");
        // Dispatches 1800_abc.mp4 with key abc as a forward to 400888. The newest message in that
        // chat has type 6, is marked forward-outgoing and carries the file name in its text.
        ShortVideoSender.dispatchMessage(screen, true, "400888", "Bo", "0", v.getPath(), "abc", null);
        List list = MyApplication.getInstance().getHelper().getMessagesProvider().getObservable(screen, "400888").getDataList();
        Message m = (Message) list.get(list.size() - 1);
        assertEquals(6, m.getMsgType());
        assertTrue(m.isForwardOutgoing());
        assertTrue(m.getText().contains("1800_abc.mp4"));
    }
}
