/*
 * Runs ChunkUploader on its own thread against the server from AppTestSupport, recording each
 * listener callback as a short string. One test uploads 300,000 bytes and compares them with the
 * bytes the server stored under the file's MD5. The other checks that a paused uploader reports
 * only a pause. It also checks that a URL the server refuses yields an error and no success.
 */
package apphelpers;

import static com.selsatec.chat.testutil.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.testutil.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.upload.ChunkUploader;
import app.upload.UploadListener;
import app.util.AppInfoUtils;
import stubserver.ChatServer;

/** the chunked, resumable upload of a large file. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    /**
     * Keeps the callbacks in call order; only the progress percent is recorded and the other
     * arguments are ignored.
     */
    private static final class Events implements UploadListener {
        final List<String> seen = new ArrayList<>();
        public void onProgress(String n, String m, String p, int progress, int c, int cs) { seen.add("progress " + progress); }
        public void onError(String n, String m, String p, int code, int c, int cs) { seen.add("error"); }
        public void onSuccess(String n, String m, String p, int c, int cs) { seen.add("done"); }
        public void onPause(String n, String m, String p, int c, int cs) { seen.add("paused"); }
    }

    /**
     * The file MD5 serves as both id and MD5, and the upload starts at chunk 1; the servlet name
     * is appended to a fixed host to pick the endpoint.
     */
    private static ChunkUploader uploader(File f, String servlet, Events events) {
        String md5 = AppInfoUtils.getFileMD5(f.getPath());
        return new ChunkUploader.Builder().setFileName(f.getName()).setId(md5).setFilePath(f.getPath()).setFileMd5(md5)
                .setUrl("https://www.upload-host.example/" + servlet).setStartChunk(1).setListener(events).build();
    }

    @Test
    public void aLargeFileGoesUpInChunksAndArrivesWhole() throws Exception {
        ChatServer server = AppTestSupport.server();
        AppTestSupport.loginNewUser("Pia");
        // 300,000 bytes of value 7; the expected events show exactly two progress steps, 50 then
        // 100, before done.
        byte[] data = new byte[300_000];
        Arrays.fill(data, (byte) 7);
        File f = new File(MyApplication.getInstance().getCacheDir(), "big.bin");
        Files.write(f.toPath(), data);
        Events events = new Events();
        // The uploader runs on a separate thread, so the test waits for the done event before
        // asserting.
        new Thread(uploader(f, "BigFileUploader", events)).start();
        waitFor(() -> events.seen.contains("done"));
        assertEquals(List.of("progress 50", "progress 100", "done"), events.seen);
        // The server keeps the reassembled file keyed by MD5, so equal arrays show every chunk
        // arrived complete and in order.
        assertArrayEquals(data, server.accounts().files.bigFile(AppInfoUtils.getFileMD5(f.getPath())));
    }

    @Test
    public void aPausedUploadIsReportedAsPausedAndARefusedChunkAsAnError() throws Exception {
        AppTestSupport.server();
        AppTestSupport.loginNewUser("Quin");
        File f = new File(MyApplication.getInstance().getCacheDir(), "paused.bin");
        Files.write(f.toPath(), new byte[1000]);
        Events events = new Events();
        ChunkUploader u = uploader(f, "BigFileUploader", events);
        // With UPLOAD_PAUSE set before the thread starts, the only event the run reports is
        // paused.
        u.setUploadStatus(ChunkUploader.UPLOAD_PAUSE);
        new Thread(u).start();
        // Waits for the first event of any kind, then checks it is the only one.
        waitFor(() -> !events.seen.isEmpty());
        assertEquals(List.of("paused"), events.seen);

        Events refused = new Events();
        new Thread(uploader(f, "NoSuchUploader", refused)).start(); // the server answers 404
        waitFor(() -> refused.seen.contains("error"));
        // An error must arrive, and done must not.
        assertFalse(refused.seen.contains("done"));
    }
}
