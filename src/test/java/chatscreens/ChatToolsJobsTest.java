/*
 * Exercises the screens the chats open through Robolectric: the friend filter used when choosing a
 * target, the image preview and its send path, the big-file viewer, viewing, picking and searching
 * locations, and the emoji board of the temporary chat. Most tests build an activity from an
 * ActivityIntents intent, act on its views, and then check what it shows, the result it returns,
 * or what the session and the peer received. Work posted to the main thread is flushed with
 * idle(), and background work is awaited by polling with waitFor. The helpers session, otherUser,
 * peer and Packet are not declared here and come from ImTestBase or its supertypes.
 */
package chatscreens;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.GetLocationActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.ViewLocationActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selsatec.chat.testutil.ImTestBase;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.handler.ImEventHandler;
import app.chat.send.ChatSender;
import app.ui.helper.ActivityIntents;
import f0.AuthSession;
import stubserver.ChatServer;

/** the screens the chats open (target chooser, image preview, file viewer, locations) and the emoji input. */
@RunWith(RobolectricTestRunner.class)
public class ChatToolsJobsTest extends ImTestBase {

    /**
     * Runs the tasks already queued on the main looper, so UI work posted by a click or a text
     * change has happened before the test checks its effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With chat type 0, the filter built for "u-bob" refuses the user with that uid and admits any
     * other, here carl.
     */
    @Test
    public void friendFilterLeavesOutTheCurrentChatPeerOnly() {
        // Each user has only a uid set, so the two users differ in nothing but the uid the filter
        // is given.
        UserEntity bob = new UserEntity();
        bob.setUser_uid("u-bob");
        UserEntity carl = new UserEntity();
        carl.setUser_uid("u-carl");
        assertFalse(TargetSourceFilterFactory.createFriendFilter(0, "u-bob").allow(bob));
        assertTrue(TargetSourceFilterFactory.createFriendFilter(0, "u-bob").allow(carl));
        // in a group chat (2) no friend is left out
        assertTrue(TargetSourceFilterFactory.createFriendFilter(2, "u-bob").allow(bob));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // decodes as the app does
    public void previewedImageIsCompressedRenamedAndQueuedForSending() throws Exception {
        // Writes a real 40x30 JPEG at quality 100 into the cache folder, so the preview screen
        // gets a file it can decode.
        UserEntity carl = otherUser("Carl");
        Context ctx = MyApplication.getInstance();
        File img = new File(ctx.getCacheDir(), "pick.jpg");
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(img)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Intent i = ActivityIntents.createImagePreviewIntent(ctx, 0, img.getAbsolutePath(), "1", carl.getUser_uid());
        PreviewAndSendActivity a = Robolectric.buildActivity(PreviewAndSendActivity.class, i).setup().get();

        // After the send, the activity finishes and the image message waits, pending, in carl's
        // chat.
        a.getSendButton().performClick();

        assertTrue(a.isFinishing());
        // Reads the first message kept under carl's uid in the session's message provider, which
        // is the one the send just queued.
        Message m = (Message) session.getMessagesProvider().getObservable(a, carl.getUser_uid()).get(0);
        assertEquals(1, m.getMsgType());
        assertEquals(Message.SendStatusSecondary.pending, m.getSendStatusSecondary());
        // The message text holds only a file name, resolved here against the picked file's folder;
        // together with the next check, this shows the picture now lives under a new name and
        // pick.jpg no longer exists.
        assertTrue(new File(img.getParent(), m.getText()).exists());
        assertFalse(img.exists());
    }

    @Test
    public void imageMessageSentNowGoesToTheStranger() {
        UserEntity carl = otherUser("Carl");
        // A thread-safe list, because packets can arrive while the test thread polls it.
        List<Packet> inbox = new CopyOnWriteArrayList<>();
        peer(carl, inbox);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda hand the stored message out, since a lambda may
        // capture only effectively final locals.
        Message[] stored = new Message[1];

        PreviewAndSendActivity.sendImageMessage(a, true, carl.getUser_uid(), "Carl", "1", "abc.jpg", (o, m) -> stored[0] = (Message) m);

        waitFor(() -> !inbox.isEmpty());
        // The first packet's payload, parsed as a guest message, carries type 1 and the file name,
        // the same name that the store callback received.
        assertEquals(1, ChatSender.parseGuestMessage(inbox.get(0).data).getTy());
        assertEquals("abc.jpg", ChatSender.parseGuestMessage(inbox.get(0).data).getM());
        assertEquals("abc.jpg", stored[0].getText());
    }

    /**
     * The two intents differ only in size: 2048 bytes is shown as 2048 / 1024 = "2.00KB", and a
     * size of 0 makes the viewer finish during setup.
     */
    @Test
    public void fileViewerShowsTheFileAndRefusesInvalidInfo() {
        Context ctx = MyApplication.getInstance();
        Intent ok = ActivityIntents.createFileViewIntent(ctx, "report.pdf", ctx.getCacheDir().getAbsolutePath(), "md5x", 2048, true);
        BigFileViewerActivity a = Robolectric.buildActivity(BigFileViewerActivity.class, ok).setup().get();
        assertEquals("report.pdf", ((TextView) a.findViewById(R.id.big_file_viewer_activity_filenameView)).getText().toString());
        assertEquals("2.00KB", ((TextView) a.findViewById(R.id.big_file_viewer_activity_filesizeView)).getText().toString());

        Intent bad = ActivityIntents.createFileViewIntent(ctx, "report.pdf", ctx.getCacheDir().getAbsolutePath(), "md5x", 0, true);
        BigFileViewerActivity b = Robolectric.buildActivity(BigFileViewerActivity.class, bad).setup().get();
        assertTrue(b.isFinishing());
    }

    @Test
    public void sharedLocationShowsItsTitleAndCoordinatesWhenThereIsNoAddress() {
        // The place has a title and coordinates but no address.
        LocationMeta place = new LocationMeta();
        place.setLocationTitle("Harbour");
        place.setLatitude(31.5);
        place.setLongitude(121.25);
        Intent i = ActivityIntents.createLocationViewIntent(MyApplication.getInstance(), place);
        ViewLocationActivity a = Robolectric.buildActivity(ViewLocationActivity.class, i).setup().get();

        assertEquals("Harbour", ((TextView) a.findViewById(R.id.chatting_view_location_activity_tv_title)).getText().toString());
        // Finding the longitude's text in the message line is enough to tell that the coordinates
        // are shown in place of the missing address.
        assertTrue(((TextView) a.findViewById(R.id.chatting_view_location_activity_tv_message)).getText().toString().contains("121.25"));
    }

    @Test
    public void pickedLocationIsTheCurrentPositionAndIsReturned() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted, and the shadow LocationManager is given a GPS fix
        // at 22.5, 114.0 before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5);
        here.setLongitude(114.0);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        GetLocationActivity a = Robolectric.buildActivity(GetLocationActivity.class, ActivityIntents.createLocationIntent(app)).setup().get();
        RecyclerView list = a.findViewById(R.id.chatting_get_location_activity_data_recyclerview);
        // The confirm button is pressed only after the list has rows, so there is a location to
        // return.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        a.getTitleBar().getRightGeneralButton().performClick();
        // Flushes work the click posted to the main looper before the result code and intent are
        // read.
        idle();

        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        // The result comes under "selected_location"; the 1e-9 tolerance requires the simulated
        // fix itself, not a nearby point.
        LocationMeta picked = (LocationMeta) sa.getResultIntent().getSerializableExtra("selected_location");
        assertEquals(22.5, picked.getLatitude(), 1e-9);
        assertEquals(114.0, picked.getLongitude(), 1e-9);
    }

    @Test
    public void choosingAnEmojiInsertsItAtTheCursor() {
        UserEntity carl = otherUser("Carl");
        Intent i = ActivityIntents.createTempChatIntent(MyApplication.getInstance(), carl.getUser_uid(), "Carl");
        TempChattingActivity a = Robolectric.buildActivity(TempChattingActivity.class, i).setup().get();
        idle();
        EditText edit = a.findViewById(R.id.temp_chatting_list_view_msgEdit);
        // The cursor sits between "a" and "b" at offset 1, so the face text is expected to land
        // between them.
        edit.setText("ab");
        edit.setSelection(1);
        // Finds the first grid page of the face board, whose first item is the face the test
        // chooses.
        android.widget.GridView page = findGrid(a.findViewById(R.id.i_faceboard));
        assertNotNull(page);
        String face = String.valueOf(((com.selsatec.chat.logic.chat_root.model.FaceEntity) page.getAdapter().getItem(0)).getDesc());

        // Runs the grid's item-click listener for position 0; no item view is needed, so null is
        // passed.
        page.performItemClick(null, 0, 0);

        assertEquals("a" + face + "b", edit.getText().toString());
    }

    @Test
    public void searchingAPlaceWithNoMatchShowsTheEmptyHint() {
        // No button is pressed here: setting the search text is what starts the search.
        com.selsatec.chat.logic.chat_root.sendlocation.SearchLocationActivity a = Robolectric.buildActivity(
                com.selsatec.chat.logic.chat_root.sendlocation.SearchLocationActivity.class).setup().get();

        ((EditText) a.findViewById(R.id.chatting_location_search_activity_et_search)).setText("nowhere");
        idle();

        assertEquals(View.VISIBLE, a.findViewById(R.id.chatting_location_search_activity_nodata_LL).getVisibility());
        // The hint must also carry text, not just be visible.
        assertFalse(((TextView) a.findViewById(R.id.chatting_location_search_activity_nodata_hintView)).getText().toString().isEmpty());
    }

    /**
     * Searches depth-first: it returns v when v is itself a GridView, otherwise the first grid
     * found among its children in order.
     */
    private static android.widget.GridView findGrid(View v) {
        if (v instanceof android.widget.GridView)
            return (android.widget.GridView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) {
                android.widget.GridView r = findGrid(g.getChildAt(k));
                if (r != null)
                    return r;
            }
        }
        // A ViewPager is also a ViewGroup, so this branch runs only when none of its attached
        // children held a grid; it then asks the adapter for page 0 and returns it only if that
        // page is a GridView.
        if (v instanceof androidx.viewpager.widget.ViewPager) {
            androidx.viewpager.widget.ViewPager p = (androidx.viewpager.widget.ViewPager) v;
            Object page = p.getAdapter().instantiateItem(p, 0);
            return page instanceof android.widget.GridView ? (android.widget.GridView) page : null;
        }
        return null;
    }
}
