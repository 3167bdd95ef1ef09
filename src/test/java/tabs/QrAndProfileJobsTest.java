/*
 * Exercises the QR flows and the own-profile editor against the stub server. Scanning starts with
 * request code 1018 once the camera is allowed. The card screen draws the user's add-user code,
 * and handleScanResult routes scanned texts to a join-group screen, or refuses them with a toast.
 * The longest test runs a full round trip: Olga's drawn card is saved as a PNG, my card's menu
 * opens the scanner, and the photo is picked with request 1019. The scanner finishes with the
 * decoded text, which is handed back to my card screen, and that screen opens Olga's profile. The
 * profile tests change the nickname on the server, check the password dialog's validation, and
 * show photo and voice counts loaded from server-side resources.
 */
package tabs;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.zxing.CameraScan;
import com.king.zxing.util.CodeUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.logic.qrcode.QRCodeGenerateActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.testutil.AppTestSupport;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;

import app.ui.helper.ActivityIntents;
import stubserver.ChatServer;

/** QR scanning/cards and the own-profile editor. */
@RunWith(RobolectricTestRunner.class)
public class QrAndProfileJobsTest {
    private ChatServer server;
    private UserEntity me;

    @Before
    public void login() {
        server = AppTestSupport.server();
        // Every test in this class runs as the freshly logged-in user Quinn unless it switches the
        // local user itself.
        me = AppTestSupport.loginNewUser("Quinn");
    }

    /** The text of the latest toast, plain or with the app's own toast view. */
    static String latestToastText() {
        // A toast carrying the app's custom view is read from its common_toast_text view; any
        // other toast falls back to the text Robolectric recorded for it.
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t != null && t.getView() != null && t.getView().findViewById(R.id.common_toast_text) != null)
            return String.valueOf(((TextView) t.getView().findViewById(R.id.common_toast_text)).getText());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startScanOpensTheScannerOnceTheCameraIsAllowed() {
        // A bare AppCompatActivity serves as host, so only what startScan itself starts is
        // recorded.
        Activity host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // Camera permission is granted beforehand, so startScan goes straight to starting the
        // scanner for a result.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeScanActivity.startScan(host);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(1018, started.requestCode);
        assertEquals(QRCodeScanActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    /** The one view of the screen that shows the given text. */
    private static android.view.View viewWithText(Activity a, int text) {
        // Collects every view in the window whose text contains the given string. Asserting a
        // single hit makes sure the click that follows lands on the intended entry.
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Robolectric answers MediaStore's getBitmap with a blank picture; this runs Android's own. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMediaGetBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) {
            // Calls the framework's own static method through the reflector, not this shadow, so
            // there is no recursion back into getBitmap here.
            return reflector(Media.class).getBitmap(cr, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface Media {
            @Static @Direct
            Bitmap getBitmap(ContentResolver cr, Uri uri);
        }
    }

    /**
     * Native graphics mode gives bitmaps real pixels, which both drawing the card and decoding it
     * from the photo require.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowMediaGetBitmap.class)
    public void scanFromMyCardsMenuReadsAUsersCardFromAPhotoAndOpensTheirProfile() throws Exception {
        // Olga's card as the card screen draws it, saved as a photo
        UserEntity olga = AppTestSupport.loginNewUser("Olga");
        // Built right after Olga's login, so the card drawn is hers.
        QRCodeGenerateActivity olgasCard = Robolectric.buildActivity(QRCodeGenerateActivity.class,
                ActivityIntents.createMyQrCodeIntent(MyApplication.getInstance())).setup().get();
        File photo = File.createTempFile("card", ".png");
        // PNG is lossless, so the saved photo keeps the QR modules exactly as drawn.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            ((BitmapDrawable) ((ImageView) olgasCard.findViewById(R.id.qrcode_generate_activity_qrIv)).getDrawable())
                    .getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Restores me as the local user after Olga's login, so the card and scan handling below
        // act for me.
        MyApplication.getInstance().getHelper().setLocalUserInfo(me);

        // my card's menu: scan
        QRCodeGenerateActivity card = Robolectric.buildActivity(QRCodeGenerateActivity.class,
                ActivityIntents.createMyQrCodeIntent(MyApplication.getInstance())).setup().get();
        shadowOf(card.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The title bar's right button opens a popup menu; its scan entry starts the scanner for
        // result code 1018.
        card.getTitleBar().getRightGeneralButton().performClick();
        shadowOf(card.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_scan).performClick();
        ShadowActivity.IntentForResult scanning = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(1018, scanning.requestCode);

        // the scan screen with its own layout: title, my card, the menu with "from photo"
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class, scanning.intent).setup().get();
        assertEquals(scan.getString(R.string.qrcode_scan_activity_title), ((TextView) scan.findViewById(R.id.tvTitle)).getText().toString());
        viewWithText(scan, R.string.qrcode_scan_activity_my_card).performClick();
        assertEquals(QRCodeGenerateActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        viewWithText(scan, R.string.qrcode_scan_activity_from_photo).performClick();
        // The "from photo" label starts a pick intent; that start is taken off the queue here so
        // the popup route below can be checked separately.
        assertEquals(Intent.ACTION_PICK, shadowOf(scan).getNextStartedActivityForResult().intent.getAction());
        scan.findViewById(R.id.ivRight).performClick();
        shadowOf(scan.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        // The popup's select-from-photo entry asks for the picture with request code 1019, kept
        // apart from the scanner's 1018.
        assertEquals(1019, pick.requestCode);

        // the photo is read, the screen closes with its text, and my card opens Olga's profile
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(scan::isFinishing);
        // The scanner closes with the decoded text, which is Olga's add-user code built from her
        // uid.
        assertEquals("qrapp://add_user/" + olga.getUser_uid(), CameraScan.parseScanResult(shadowOf(scan).getResultIntent()));
        // Passes the scanner's result code and intent back to my card screen as the answer to its
        // 1018 request, as the framework would on return.
        shadowOf(card).receiveResult(scanning.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        // The card screen resolves the uid and opens a friend-info screen whose first parameter is
        // Olga's UserEntity.
        assertEquals("Olga", ((UserEntity) ActivityIntents.parseFriendInfoIntent(shadowOf(card).getNextStartedActivity()).get(0)).getNickname());

        // Back (the title bar's) closes the screen
        QRCodeScanActivity again = Robolectric.buildActivity(QRCodeScanActivity.class, scanning.intent).setup().get();
        ((android.view.ViewGroup) again.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void myQrCardEncodesMyAddUserCodeWhichTheScanHandlerOpensAsJoinOrUser() {
        QRCodeGenerateActivity card = Robolectric.buildActivity(QRCodeGenerateActivity.class,
                ActivityIntents.createMyQrCodeIntent(MyApplication.getInstance())).setup().get();
        assertEquals(me.getNickname(), ((TextView) card.findViewById(R.id.qrcode_generate_activity_nickNameView)).getText().toString());
        android.graphics.drawable.Drawable d = ((ImageView) card.findViewById(R.id.qrcode_generate_activity_qrIv)).getDrawable();
        // Only checks that a bitmap picture is shown; its content is decoded in the photo-scan
        // test.
        assertTrue("a QR picture is shown", d instanceof android.graphics.drawable.BitmapDrawable);

        // a group card's code "qrapp://join_group/<gid>_<uid>" leads to the join-group screen
        Activity host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // Here 77 stands in the group-id slot; the whole payload after the prefix, "77_<uid>",
        // must reach JoinGroupActivity unchanged.
        QRCodeScanActivity.handleScanResult(host, "qrapp://join_group/77_" + me.getUser_uid());
        Intent join = shadowOf(host).getNextStartedActivity();
        assertEquals("com.selsatec.chat.logic.sns_group.JoinGroupActivity", join.getComponent().getClassName());
        assertEquals("77_" + me.getUser_uid(), ActivityIntents.parseJoinGroupIntent(join).get(0));

        // anything else is refused with a toast
        QRCodeScanActivity.handleScanResult(host, "https://elsewhere.example/x");
        assertEquals(host.getString(R.string.qrcode_scan_activity_not_surpport_qrcontent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileEditorSavesNicknameAndRefusesAWrongOldPassword() {
        UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals(me.getUser_uid(), ((TextView) a.findViewById(R.id.user_info_uid_text)).getText().toString());

        a.findViewById(R.id.user_info_nick_nameBtn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.user_info_update_user_nicknameView)).setText("Quincy");
        ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Quincy".contentEquals(((TextView) a.findViewById(R.id.user_info_name_text)).getText()));
        assertEquals("Quincy", server.accounts().publicUser(me.getUser_uid()).get("nickname").getAsString());

        a.findViewById(R.id.user_info_update_psw_btn).performClick();
        Dialog p = ShadowDialog.getLatestDialog();
        ((EditText) p.findViewById(R.id.user_info_update_user_psw_old_psw)).setText("not-it");
        EditText newPsw = p.findViewById(R.id.user_info_update_user_psw_new_psw);
        newPsw.setText("newsecret");
        ((EditText) p.findViewById(R.id.user_info_update_user_psw_repeat_new_psw)).setText("other");
        // new passwords that differ: the dialog stays open with the field's error
        ((android.app.AlertDialog) p).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs posted work first, so a dismissal would already have happened by the time isShowing
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(p.isShowing());
        assertEquals(a.getString(R.string.user_info_update_user_psw_new_psw_not_equal), String.valueOf(newPsw.getError()));
        ((EditText) p.findViewById(R.id.user_info_update_user_psw_repeat_new_psw)).setText("newsecret");
        ((android.app.AlertDialog) p).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.getString(R.string.user_info_update_user_psw_old_psw_false).equals(latestToastText()));
    }

    @Test
    public void profileEditorShowsPhotoAndVoiceCountsFromTheServer() {
        // Two resources of kind 1 and one of kind 0 are seeded; the screen must count them as 2
        // voices and 1 photo.
        server.accounts().profiles.addResource(me.getUser_uid(), 1, "v1.amr", 100);
        server.accounts().profiles.addResource(me.getUser_uid(), 1, "v2.amr", 100);
        server.accounts().profiles.addResource(me.getUser_uid(), 0, "p1.jpg", 100);
        UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
        // The counts arrive after the screen opens, so the voice count is polled; once it shows,
        // the photo count is read directly.
        waitFor(() -> "2".contentEquals(((TextView) a.findViewById(R.id.user_info_voices_count)).getText()));
        assertEquals("1", ((TextView) a.findViewById(R.id.user_info_photos_count)).getText().toString());
    }
}
