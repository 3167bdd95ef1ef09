/*
 * Drives the chat bubble adapter, the file-sending helpers and the private chat DAO under
 * Robolectric, against the server and peer clients that ImTestBase provides. TestAdapter plugs an
 * observable list into BaseChatAdapter and records the upload reports and resend requests the
 * adapter calls back with, so tests can assert on them. Uploads and sends are treated as
 * asynchronous: each such test polls with waitFor until a peer's inbox, a callback counter or a
 * file on disk shows the result, then compares the bytes held by the server's file store. Dialogs
 * and started activities are read through Robolectric shadows, and the main looper is idled where
 * the code posts work to it.
 */
package chatcore;

import com.selsatec.chat.testutil.ImTestBase;
import com.selsatec.chat.testutil.ImTestBase.Packet;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import com.google.gson.Gson;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.more.UserActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Friend;
import com.selvanor.chat.im.dto.RevokedMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.adapter.BaseChatAdapter;
import app.chat.db.PrivateChatMessageDao;
import app.chat.filesend.DownloadPaths;
import app.chat.filesend.FileSendHelper;
import app.chat.filesend.FileSender;
import app.chat.media.MessageMediaUtils;
import app.util.AppInfoUtils;
import app.util.HttpClientProvider;
import okhttp3.Request;
import okhttp3.Response;

/** the chat bubble list and its taps, the chat database, image upload from the list, file sending. */
@RunWith(RobolectricTestRunner.class)
public class ChatListAndFilesJobsTest extends ImTestBase {

    /** The list as a chat screen subclasses it. */
    static class TestAdapter extends BaseChatAdapter {
        /**
         * The list that getMessageList hands to the base adapter; tests add messages here, and
         * getCount equals the number added.
         */
        final ArrayListObservable messages = new ArrayListObservable();
        /**
         * Each updateFileItem call appends "from|to"; the image upload test expects
         * "abc123.jpg|fp-img", which is the file name followed by the message fingerprint.
         */
        final List<String> fileItems = new ArrayList<>();
        /**
         * Messages the adapter asked to resend, in call order; it stays empty until the user
         * confirms the resend dialog.
         */
        final List<Message> resent = new ArrayList<>();

        /**
         * chatId is the uid of the other party, matching the uid that the test messages carry.
         */
        TestAdapter(Activity a, ListView lv, String chatId) {
            super(a, lv, 0, chatId, false);
        }

        protected ArrayListObservable getMessageList() { return messages; }

        /**
         * No-op, because no test here asserts on reaching the end of the list.
         */
        protected void onListScrolledToEnd() { }

        /**
         * msgType and the flag are dropped; only the two names are kept, joined into one string so
         * that a test compares them with a single equals.
         */
        protected void updateFileItem(int msgType, boolean b, String from, String to) { fileItems.add(from + "|" + to); }

        protected void resendMessage(Message m) { resent.add(m); }
    }

    /**
     * Reads the text of a TextView inside an inflated row; it throws if the row has no TextView
     * with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Random is seeded with n, so the same length always yields the same bytes; a test that needs
     * two different contents of one size changes a byte itself, as the picked-picture test does at
     * index 0.
     */
    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    @Test
    public void bubbleListShowsEachKindOfMessageInItsRow() {
        ListView lv = new ListView(activity);
        TestAdapter adapter = new TestAdapter(activity, lv, "400500");
        Message in = MessageExt.createChatMsgEntity_INCOME_TEXT("400500", "Bob", "hi Ann", 0);
        Message out = MessageExt.createChatMsgEntity_OUTGO_TEXT("hi Bob", "fp-1");
        // The quote fields on the outgoing message make its row show the quote block and its
        // description, while the incoming message has no quote and keeps the block GONE.
        out.setQuote_fp("fp-0");
        out.setQuote_sender_uid("400500");
        out.setQuote_sender_nick("Bob");
        out.setQuote_content("hi Ann");
        Message sys = MessageExt.createChatMsgEntity_INCOME_SYSTEAMINFO("0", "Bob joined", 0);
        // The revoke message's text is RevokedMeta JSON; its row must show the preview that
        // MessageExt derives from that JSON, not the raw text.
        Message revoked = MessageExt.createChatMsgEntity_INCOME_REVOKE("400500", RevokedMeta.toJSON(new RevokedMeta("400500", "Bob", "fp-x")), 0);
        for (Message m : new Message[]{in, out, sys, revoked})
            adapter.messages.add(m);

        assertEquals(4, adapter.getCount());
        // The adapter declares 24 view types; incoming and outgoing text need distinct types so
        // that a recycled row of one kind is never reused for the other.
        assertEquals(24, adapter.getViewTypeCount());
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));
        View inRow = adapter.getView(0, null, lv), outRow = adapter.getView(1, null, lv);
        assertEquals("hi Ann", text(inRow, R.id.mv_chatcontent));
        assertEquals(View.GONE, inRow.findViewById(R.id.chatting_list_item_quote_ll).getVisibility());
        assertEquals("hi Bob", text(outRow, R.id.mv_chatcontent));
        assertEquals(View.VISIBLE, outRow.findViewById(R.id.chatting_list_item_quote_ll).getVisibility());
        // Only containment is checked, so any text the description adds around the quoted content
        // does not fail the test.
        assertTrue(text(outRow, R.id.mv_chatcontent_desc).contains("hi Ann"));
        assertEquals("Bob joined", text(adapter.getView(2, null, lv), R.id.mv_chatcontent));
        assertEquals(MessageExt.getMessageContentPreviewForRevoked(activity, RevokedMeta.fromJSON(revoked.getText())),
                text(adapter.getView(3, null, lv), R.id.mv_chatcontent));
    }

    @Test
    public void tapsOnQuoteAvatarAndFailedIcon() {
        ListView lv = new ListView(activity);
        TestAdapter adapter = new TestAdapter(activity, lv, "400500");
        Message out = MessageExt.createChatMsgEntity_OUTGO_TEXT("see this", "fp-2");
        out.setQuote_content("the quoted words");
        out.setSendStatus(2); // failed
        adapter.messages.add(out);
        View row = adapter.getView(0, null, lv);

        // Tapping the quote block opens a dialog whose message is the full quoted content.
        row.findViewById(R.id.chatting_list_item_quote_ll).performClick();
        Dialog quote = ShadowDialog.getLatestDialog();
        assertEquals("the quoted words", ((TextView) quote.findViewById(android.R.id.message)).getText().toString());
        quote.dismiss();

        // The avatar opens the user profile screen, which the started intent's component
        // identifies.
        row.findViewById(R.id.mv_userhead).performClick();
        assertEquals(UserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View failed = row.findViewById(R.id.mv_chat_send_faild);
        // The icon is visible because the send status was set to 2 above.
        assertEquals(View.VISIBLE, failed.getVisibility());
        failed.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The resend waits for confirmation: nothing is resent before the positive button is
        // pressed.
        assertTrue(adapter.resent.isEmpty());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so that any work the click posted to the main looper runs before
        // resent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(out), adapter.resent);
    }

    @Test
    public void pendingImageInTheListIsUploadedThenReported() throws Exception {
        byte[] jpg = randomBytes(2000);
        // The image must sit in the image directory under the name the message carries, because
        // the upload reads it from there.
        File f = new File(MessageMediaUtils.getImageDirectorySlash() + "abc123.jpg");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), jpg);
        ListView lv = new ListView(activity);
        TestAdapter adapter = new TestAdapter(activity, lv, "400500");
        Message img = MessageExt.createChatMsgEntity_OUTGO_IMAGE("abc123.jpg", "fp-img");
        adapter.messages.add(img);

        // Building the row alone starts the upload of a pending outgoing image; no click is
        // needed.
        adapter.getView(0, null, lv);

        // The updateFileItem callback marks the end of the upload, so the test waits for it.
        waitFor(() -> !adapter.fileItems.isEmpty());
        assertEquals(List.of("abc123.jpg|fp-img"), adapter.fileItems);
        // The secondary status ends at 3, the same value the file-send tests below check once an
        // upload is done.
        assertEquals(3, img.getSendStatusSecondary());
        // The server's file store must hold exactly the bytes written, keyed by the file name.
        assertArrayEquals(jpg, server.accounts().files.binary("abc123.jpg"));
    }

    @Test
    public void fileIsUploadedInChunksThenSentToTheFriendAndCanBeDownloaded() throws Exception {
        UserEntity bob = friend("Bob");
        List<Packet> inbox = new CopyOnWriteArrayList<>();
        peer(bob, inbox);
        byte[] content = randomBytes(300000); // two chunks of 256000
        File f = File.createTempFile("report", ".pdf");
        Files.write(f.toPath(), content);
        // The MD5 is both the key the server stores the upload under and the value carried in the
        // FileMeta the friend receives.
        String md5 = AppInfoUtils.getFileMD5(f.getPath());
        boolean[] done = new boolean[1];

        // The packet only reaches Bob after the upload, so once the inbox is non-empty the
        // server's copy can be checked.
        FileSender.sendFileWithObserver(activity, false, bob.getUser_uid(), null, "0", f.getPath(), md5, 0, (o, a) -> done[0] = true);

        waitFor(() -> !inbox.isEmpty());
        MsgBody4Friend body = new Gson().fromJson(inbox.get(0).data, MsgBody4Friend.class);
        // The friend body and the stored message both carry type 5 for this file send.
        assertEquals(5, body.getTy());
        FileMeta meta = FileMeta.fromJSON(body.getM());
        assertEquals(md5, meta.getFileMd5());
        assertEquals(f.getName(), meta.getFileName());
        assertEquals(300000, meta.getFileLength());
        assertArrayEquals(content, server.accounts().files.bigFile(md5));
        // The stored record is found by the fingerprint the peer received, which ties the local
        // copy to the sent packet.
        Message stored = session.getMessagesProvider().findMessage(bob.getUser_uid(), inbox.get(0).fp);
        assertEquals(5, stored.getMsgType());
        assertEquals(3, stored.getSendStatusSecondary());

        // With 1000 as the third argument the server returns the bytes after the first 1000:
        // 300000 - 1000 = 299000.
        String url = DownloadPaths.buildDownloadUrl(activity, md5, 1000);
        try (Response r = HttpClientProvider.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(299000, r.body().bytes().length);
        }
    }

    @Test
    public void aFileTheServerAlreadyHasIsNotUploadedAgain() throws Exception {
        File f = File.createTempFile("notes", ".txt");
        Files.write(f.toPath(), randomBytes(1000));
        String md5 = AppInfoUtils.getFileMD5(f.getPath());
        Message m1 = MessageExt.createChatMsgEntity_OUTGO_FILE(new FileMeta(f.getName(), md5, 1000, f.getPath()), "fp-a");
        int[] done = new int[1];
        // done counts callbacks, so each wait below matches exactly one finished upload.
        FileSendHelper.uploadLargeFile(activity, f.getName(), f.getPath(), md5, m1, (o, a) -> done[0]++);
        waitFor(() -> done[0] == 1);

        Files.write(f.toPath(), randomBytes(999)); // a second upload would now send other bytes
        Message m2 = MessageExt.createChatMsgEntity_OUTGO_FILE(new FileMeta(f.getName(), md5, 1000, f.getPath()), "fp-b");
        // This call uses the same MD5 and length as the first; the server already holds that file,
        // so the helper finishes without sending the new bytes.
        FileSendHelper.uploadLargeFile(activity, f.getName(), f.getPath(), md5, m2, (o, a) -> done[0]++);
        waitFor(() -> done[0] == 2);

        assertEquals(3, m2.getSendStatusSecondary());
        // The stored file stays 1000 bytes long; had the 999-byte rewrite been sent, the stored
        // content would differ.
        assertEquals(1000, server.accounts().files.bigFile(md5).length);
    }

    @Test
    public void pickedFileIsCopiedIntoTheAppAndSent() throws Exception {
        UserEntity bob = friend("Bob");
        List<Packet> inbox = new CopyOnWriteArrayList<>();
        peer(bob, inbox);
        File picked = File.createTempFile("plan", ".docx");
        Files.write(picked.toPath(), randomBytes(5000));
        // The file URI in the result data is the source that the helper copies from.
        Intent result = new Intent().setData(Uri.fromFile(picked)).putExtra("used", "1");

        // as the friend chat passes them: (peer id, peer name, chat type)
        FileSendHelper.onFileChooserResult(activity, 1004, Activity.RESULT_OK, result, bob.getUser_uid(), null, "0");

        // The first packet in the inbox is the file message, whose meta carries the picked file's
        // name.
        waitFor(() -> !inbox.isEmpty());
        FileMeta meta = FileMeta.fromJSON(new Gson().fromJson(inbox.get(0).data, MsgBody4Friend.class).getM());
        assertEquals(picked.getName(), meta.getFileName());
        // The copy lands in the app's download directory under the picked file's name, byte for
        // byte.
        File copy = new File(DownloadPaths.getFileDirectorySlash() + picked.getName());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aSecondPickedPictureOfTheSameSizeIsTheOneShown() throws Exception {
        // The two picks have the same size but a different first byte, so a copy reused because
        // the size matched would fail on the second pass.
        for (int i = 0; i < 2; i++) {
            File picked = File.createTempFile("photo", ".jpg");
            byte[] picture = randomBytes(3000);
            picture[0] = (byte) i; // same size, other content
            Files.write(picked.toPath(), picture);
            Intent result = new Intent().setData(Uri.fromFile(picked)).putExtra("used", "1");
            FileSendHelper.onFileChooserResult(activity, 1004, Activity.RESULT_OK, result, "400500", null, "0");
            waitFor(() -> shadowOf(activity).getNextStartedActivity() != null); // the preview opens on the copy
            // The temp path is compared with each pick's bytes, so after the second pass it must
            // hold the second picture.
            assertArrayEquals(picture, Files.readAllBytes(new File(storage.ImagePaths.getTempDir()).toPath()));
        }
    }

    @Test
    public void aReceivedImageOrShortVideoTappedInTheListIsDownloadedAndOpenedInTheApp() throws Exception {
        File img = File.createTempFile("rcv", ".jpg");
        Files.write(img.toPath(), randomBytes(900));
        // nanoTime makes the name unique, so no file left on disk can satisfy the length wait
        // below without a download.
        String name = "rcv" + System.nanoTime() + ".jpg";
        assertTrue(com.selsatec.chat.network.http.VoiceUploader.upload(img.getPath(), name,
                "https://www.chatserver.example/MsgImageUploader", java.util.Map.of("user_uid", me.getUser_uid(), "file_name", name)));
        String clip = "1500_" + System.nanoTime() + ".mp4";
        // The clip goes straight into the server's big-file store under "md5" plus its name, the
        // same key the FileMeta below carries.
        server.accounts().files.putBigFile("md5" + clip, clip, randomBytes(700));
        ListView lv = new ListView(activity);
        TestAdapter adapter = new TestAdapter(activity, lv, "400500");
        adapter.messages.add(MessageExt.createChatMsgEntity_INCOME_IMAGE("400500", "Bob", name, 0));
        adapter.messages.add(MessageExt.createChatMsgEntity_INCOME_SHORTVIDEO("400500", "Bob", new FileMeta(clip, "md5" + clip, 700, null), 0));

        // The tap only starts the viewer; the download runs once that activity is set up, so the
        // test builds it from the captured intent.
        adapter.getView(0, null, lv).findViewById(R.id.mv_chatcontent_main_layout).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.selsatec.android.widget.ImageViewActivity.class.getName(), image.getComponent().getClassName());
        org.robolectric.Robolectric.buildActivity(com.selsatec.android.widget.ImageViewActivity.class, image).setup();
        File local = new File(MessageMediaUtils.getImageDirectorySlash() + name);
        // The length is polled because 900 bytes on disk means the download has completed.
        waitFor(() -> local.length() == 900);
        assertArrayEquals(Files.readAllBytes(img.toPath()), Files.readAllBytes(local.toPath()));

        adapter.getView(1, null, lv).findViewById(R.id.mv_chatcontent_main_layout).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.selsatec.android.shortvideo.ShortVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        org.robolectric.Robolectric.buildActivity(com.selsatec.android.shortvideo.ShortVideoPlayerActivity.class, video).setup();
        File localClip = new File(app.shortvideo.FileCacheUtils.getShortVideoDirectorySlash() + clip);
        waitFor(() -> localClip.length() == 700);
        // played again from the local copy by another app: through the app's FileProvider
        assertEquals("content", app.util.MainIntents.createVideoPlayIntent(activity, localClip.getPath()).getData().getScheme());
    }

    @Test
    public void chatDatabaseStoresSearchesRevokesAndDeletes() {
        // The DAO is opened here and closed in the finally block, even when an assertion fails.
        PrivateChatMessageDao dao = PrivateChatMessageDao.getInstance(MyApplication.getInstance());
        dao.openDatabase();
        try {
            String mine = me.getUser_uid();
            Message a = MessageExt.createChatMsgEntity_INCOME_TEXT("400600", "Bob", "find the needle here", System.currentTimeMillis() - 1000);
            // The fingerprint is set so that the revoke below and b's quote can both refer to a.
            a.setFingerPrintOfProtocal("fp-a");
            Message b = MessageExt.createChatMsgEntity_OUTGO_TEXT("nothing", "fp-b");
            b.setQuote_content("find the needle here");
            b.setQuote_fp("fp-a");
            dao.saveMessage(mine, "400600", a);
            dao.saveMessage(mine, "400600", b);

            // Rows come back newest first; a is dated 1000 ms earlier, so b is at index 0 and a at
            // index 1.
            ArrayList<Message> all = dao.loadRecentMessages(mine, "400600");
            assertEquals(2, all.size());
            assertEquals("nothing", all.get(0).getText()); // newest first
            assertEquals("fp-a", all.get(0).getQuote_fp());
            // There is only one hit, although the word appears both in a's text and in b's quote
            // content.
            assertEquals(1, dao.searchMessages(0, "400600", "needle").size());

            // Revoking a rewrites its row in place, giving type 91 with RevokedMeta JSON as text,
            // and b's quote, which points at a, gets quote status 1.
            dao.markRevoked(mine, "fp-a", new RevokedMeta("400600", "Bob", "fp-a"));
            all = dao.loadRecentMessages(mine, "400600");
            assertEquals(91, all.get(1).getMsgType());
            assertEquals("fp-a", RevokedMeta.fromJSON(all.get(1).getText()).getFpForMessage());
            assertEquals(1, all.get(0).getQuote_status());

            // Deleting by uid removes both rows of this chat, the incoming one and the outgoing
            // one.
            dao.deleteMessagesByUid(mine, "400600");
            assertTrue(dao.loadRecentMessages(mine, "400600").isEmpty());
        } finally {
            dao.close();
        }
    }
}
