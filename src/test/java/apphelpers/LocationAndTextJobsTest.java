/*
 * Checks helpers for location messages and two text helpers, run against a logged-in session. A
 * map bitmap is saved to an image folder and then uploaded by an AsyncTask. An AMapLocation is
 * turned into a place entity. A quote is set on a QuoteView, read back and cleared, and several
 * permission names are joined into one label. The upload test calls AppTestSupport.server() and
 * logs in before the task runs, because the uploaded bytes are read back from that server's file
 * store.
 */
package apphelpers;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.amap.api.location.AMapLocation;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.GetLocationPOIEntity;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.QuoteMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import chatui.QuoteView;
import location.LocationHelper;
import permissions.PermissionText;
import stubserver.ChatServer;

/** the location message's preview image and texts, quoting a message, permission labels. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndTextJobsTest {

    @Test
    public void aMapScreenshotIsSavedAsASmallJpegAndUploadedForThePeers() {
        ChatServer server = AppTestSupport.server();
        AppTestSupport.loginNewUser("Moe");
        // A 240x100 ARGB bitmap is enough here, since the test checks where the file was saved and
        // that it was saved, not its pixels.
        Bitmap shot = Bitmap.createBitmap(240, 100, Bitmap.Config.ARGB_8888);
        String name = LocationHelper.randomImageName();
        // saveMapPreview returns an Object array: slot 0 holds the success flag and slot 1 the
        // written File, so both need a cast or a boxed comparison.
        Object[] saved = LocationHelper.saveMapPreview(shot, 1, "Home", name);
        assertEquals(true, saved[0]);
        File f = (File) saved[1];
        // The file goes into an img folder beside the download directory, not inside it: the
        // parent of DownloadPaths.getFileDirectory(), then /img/, then the random name.
        assertEquals(new File(app.chat.filesend.DownloadPaths.getFileDirectory()).getParent() + "/img/" + name, f.getPath());

        // The task takes two string parameters, the absolute path first and the file name second.
        AsyncTask<?, ?, ?> up = new LocationHelper.UploadPreviewTask(MyApplication.getInstance()).execute(f.getAbsolutePath(), name);
        waitFor(() -> up.getStatus() == AsyncTask.Status.FINISHED);
        // Equal lengths show that the server holds the whole file under the same name the helper
        // generated.
        assertEquals(f.length(), server.accounts().files.binary(name).length);
        // Only the action query parameter is pinned; the rest of the URL is left free.
        assertTrue(LocationHelper.buildDownloadUrl(MyApplication.getInstance(), name, false).contains("action=location_d"));
    }

    @Test
    public void aLocatedPlaceTakesTheBestTitleAvailable() {
        AMapLocation loc = new AMapLocation("gps");
        loc.setLatitude(31.2);
        loc.setLongitude(121.4);
        loc.setPoiName("People's Square");
        loc.setAddress("Huangpu, Shanghai");
        // With a POI name set, the title comes from the POI name and the snippet from the address.
        GetLocationPOIEntity poi = LocationHelper.fromAMapLocation(loc);
        assertEquals("People's Square", poi.getTitle());
        assertEquals("Huangpu, Shanghai", poi.getSnippet());
        assertEquals(31.2, poi.getLatLonPoint().getLatitude(), 0);
        // An AMapLocation with no POI name still yields an entity, with a fixed fallback title.
        assertEquals("位置", LocationHelper.fromAMapLocation(new AMapLocation("gps")).getTitle());
        // getLocationErrorMessage maps error code 12 to a fixed user-facing text.
        assertEquals("请在设备的设置中开启app的定位权限。", LocationHelper.getLocationErrorMessage(12));
    }

    @Test
    public void quotingAMessageCarriesItsFingerprintSenderAndContent() {
        AppTestSupport.server();
        UserEntity me = AppTestSupport.loginNewUser("Ned");
        android.app.Activity chat = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        QuoteView quote = new QuoteView(chat);
        // A fresh QuoteView holds no quote, so buildQuoteMeta returns null rather than an empty
        // meta.
        assertNull(quote.buildQuoteMeta(0, "400950"));

        Message his = MessageExt.prepareChatMessageData_incoming("400950", "Ola", "see you", chat, System.currentTimeMillis(), 0);
        his.setFingerPrintOfProtocal("fp-q-1");
        // The quote is keyed by the first two arguments, 0 and 400950, and buildQuoteMeta with the
        // same pair reads it back.
        quote.setQuote(0, "400950", his);
        QuoteMeta q = quote.buildQuoteMeta(0, "400950");
        assertEquals("fp-q-1", q.getQuote_fp());
        assertEquals("400950", q.getQuote_sender_uid());
        assertEquals("see you", q.getQuote_content());
        // When the sender uid equals the local uid, resolveSenderName returns the logged-in user's
        // nickname rather than the last argument.
        assertEquals(me.getNickname(), QuoteView.resolveSenderName(chat, 0, me.getUser_uid(), me.getUser_uid(), "x"));

        // After clearQuote the same key yields null again.
        quote.clearQuote();
        assertNull(quote.buildQuoteMeta(0, "400950"));
    }

    @Test
    public void permissionsAreNamedOnceEachInPlainWords() {
        String text = PermissionText.getPermissionMessage(MyApplication.getInstance(), Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION));
        // Fine and coarse location map to one label, so four permissions give three names joined
        // by the 、 separator.
        assertEquals("camera、microphone、location", text);
    }
}
