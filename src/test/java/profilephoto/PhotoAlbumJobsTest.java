/*
 * Robolectric tests drive the photo album screen against the stub chat server that AppTestSupport
 * provides. The first test opens the album from the signed-in user's profile editor. It uploads a
 * picked image, deletes it through a confirmation dialog, and checks that the count handed back on
 * close updates the editor. Server contents are read back through HttpRestHelper and the server's
 * file store. The second test views another user's album as a different login and checks that add
 * and delete controls are hidden, that the thumbnail URL serves the uploaded bytes, and that a tap
 * starts the image viewer.
 */
package profilephoto;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import android.app.AlertDialog;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.logic.profile.photo.PhotoFileHelper;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.network.http.VoiceUploader;
import app.util.HttpClientProvider;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.ChatServer;

/** The own photo album opened from the profile editor: list, add a picked image, delete, count back. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumJobsTest {

    @Test
    public void ownAlbumAddsAndDeletesPhotosAndReturnsTheCount() throws Exception {
        ChatServer server = AppTestSupport.server();
        UserEntity me = AppTestSupport.loginNewUser("Paula");
        // One photo is seeded on the server before the profile screen is built, so the editor's
        // count should settle at "1" and the album grid should start with a single entry.
        server.accounts().profiles.addResource(me.getUser_uid(), 0, "p1.jpg", 100);

        UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
        TextView countView = profile.findViewById(R.id.user_info_photos_count);
        // The count arrives asynchronously, so waitFor polls until the label shows the seeded
        // photo instead of asserting right after setup.
        waitFor(() -> "1".contentEquals(countView.getText()));
        profile.findViewById(R.id.user_info_photosBtn).performClick();
        // The album is started for a result. This captured request intent is reused twice: to
        // build the album activity, and at the end to deliver the album's result back to the
        // profile screen.
        ShadowActivity.IntentForResult open = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(PhotosViewActivity.class.getName(), open.intent.getComponent().getClassName());

        // Robolectric does not launch a started activity by itself, so the album is built here
        // from the exact intent the profile sent.
        PhotosViewActivity album = Robolectric.buildActivity(PhotosViewActivity.class, open.intent).setup().get();
        GridView grid = album.findViewById(R.id.main_more_profile_photos_list_gridView);
        waitFor(() -> grid.getAdapter().getCount() == 1);

        // add: the title-bar button opens the image picker; the picked image is uploaded and listed
        album.getTitleBar().getRightGeneralButton().performClick();
        ShadowActivity.IntentForResult pick = shadowOf(album).getNextStartedActivityForResult();
        // The add button must ask for a picker with ACTION_PICK; the test answers it with a file
        // URI instead of a real gallery.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = File.createTempFile("picked", ".jpg");
        // A few bytes are enough, because the check below compares the stored file with exactly
        // these bytes.
        Files.write(picked.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // receiveResult hands the picker's answer to the album as RESULT_OK with the temp file's
        // URI as data, and that is what starts the upload.
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // The stored name is not known in advance, so it is read from the server's listing.
        String listed = (String) HttpRestHelper.queryProfileResources(me.getUser_uid(), 0).getReturnValue();
        // The listing is a JSON array of arrays. The stored name is element 1 of the first entry,
        // which the test takes to be the newest upload.
        String uploadedName = com.google.gson.JsonParser.parseString(listed).getAsJsonArray().get(0).getAsJsonArray().get(1).getAsString();
        // The stub keys files as "<uid>/<name>"; equal arrays show the upload arrived unchanged.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), server.accounts().files.binary(me.getUser_uid() + "/" + uploadedName));

        // delete the newest (the upload)
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.main_more_profile_photos_list_item_deleteView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog removes row 0, the upload, so the grid drops back to one entry.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        String left = (String) HttpRestHelper.queryProfileResources(me.getUser_uid(), 0).getReturnValue();
        // The listing itself is the failure message, so a mismatch shows what the server still
        // holds.
        assertTrue(left, left.contains("p1.jpg") && !left.contains(uploadedName));

        // closing hands the count back to the profile editor
        album.finish();
        // Finishing does not deliver a result in Robolectric. The album's result code and intent
        // are passed by hand to the profile under the original request intent, so the profile's
        // result handler can update the count.
        shadowOf(profile).receiveResult(open.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        // The count is back to 1: the seeded photo remains after the upload was deleted.
        assertEquals("1", countView.getText().toString());
    }

    @Test
    public void anotherUsersAlbumIsReadOnlyAndItsPhotosComeFromTheOwner() throws Exception {
        AppTestSupport.server();
        UserEntity other = AppTestSupport.loginNewUser("Olga");
        File photo = File.createTempFile("olga", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 9});
        // Olga's photo goes through the same multipart uploader the app uses, with her uid and
        // file name as form fields; upload returns true on success.
        assertTrue(VoiceUploader.upload(photo.getPath(), "o1.jpg", "https://www.chatserver.example/MyPhotoUploader",
                java.util.Map.of("user_uid", other.getUser_uid(), "file_name", "o1.jpg")));
        // A second login makes Viewer the current user, so the album below belongs to someone
        // else.
        AppTestSupport.loginNewUser("Viewer");
        // The intent carries the owner's uid and false; the test expects this to give the
        // read-only album.
        PhotosViewActivity album = Robolectric.buildActivity(PhotosViewActivity.class,
                app.ui.helper.ActivityIntents.photosIntent(org.robolectric.RuntimeEnvironment.getApplication(), other.getUser_uid(), false)).setup().get();
        GridView grid = album.findViewById(R.id.main_more_profile_photos_list_gridView);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(android.view.View.GONE, album.getTitleBar().getRightGeneralButton().getVisibility());
        assertEquals(android.view.View.GONE, grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.main_more_profile_photos_list_item_deleteView).getVisibility());
        // The thumbnail name is the upload name with a th_ prefix. The stub serves the original
        // bytes for it, which is what the next check compares.
        String thumb = PhotoFileHelper.getPhotoUrl(album, other.getUser_uid(), "th_o1.jpg");
        // try-with-resources closes the OkHttp response and its body after reading.
        try (okhttp3.Response r = HttpClientProvider.getHttpClient().newCall(new okhttp3.Request.Builder().url(thumb).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), r.body().bytes());
        }

        // a tapped photo opens big in the app's image viewer
        grid.performItemClick(null, 0, 0);
        // The viewer is started without a result, so getNextStartedActivity picks it up.
        Intent big = shadowOf(album).getNextStartedActivity();
        assertEquals(com.selsatec.android.widget.ImageViewActivity.class.getName(), big.getComponent().getClassName());
        // The download URL ends in the original name as the file_name parameter, not the thumbnail
        // name.
        assertTrue(big.getStringExtra(com.selsatec.android.widget.ImageViewActivity.EXTRA_DOWNLOAD_URL).endsWith("file_name=o1.jpg"));
    }
}
