/*
 * Robolectric tests for the short-video recorder, opened with the same intent the chat screens
 * build. Before each test, camera and microphone permissions are granted and the activity is
 * built. A test taps record and advances the main looper's clock by the recording time, then reads
 * the result code and intent the activity set as it finished. A second tap after 3 s returns an
 * .mp4 path and duration; 12 s reaches MAX_DURATION_MS without a second tap; back during recording
 * cancels with no data.
 */
package shortvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.shortvideo.ShortVideoRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import app.ui.helper.ActivityIntents;

/** The short-video recorder as the chat screens open it: record/stop hands back path and duration; cancel hands back nothing. */
@RunWith(RobolectricTestRunner.class)
public class ShortVideoRecordJobsTest {
    private ShortVideoRecordActivity recorder;

    @Before
    public void open() {
        // Permissions are granted before the activity is built, so permission checks during
        // creation or on the first click succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        recorder = Robolectric.buildActivity(ShortVideoRecordActivity.class,
                ActivityIntents.createShortVideoIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    /**
     * Starts recording and then moves the paused main looper's clock forward by d, running any
     * delayed callbacks that fall due within it, such as a recording timer or the time limit.
     */
    private void record(Duration d) {
        recorder.findViewById(R.id.short_video_record_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void stopAfterThreeSecondsReturnsTheFileAndDuration() {
        record(Duration.ofSeconds(3));
        recorder.findViewById(R.id.short_video_record_btn).performClick();

        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent result = shadowOf(recorder).getResultIntent();
        assertTrue(result.getStringExtra("path"), result.getStringExtra("path").endsWith(".mp4"));
        // Duration comes back in milliseconds. Integer division by 1000 tolerates sub-second
        // drift, so anything from 3000 to 3999 ms counts as 3.
        assertEquals(3L, result.getLongExtra("duration", 0) / 1000);
        // The default of true makes a missing extra fail the assertion.
        assertFalse(result.getBooleanExtra("reachedMaxRecordTime", true));
    }

    @Test
    public void recordingStopsItselfAtTheTimeLimit() {
        // Twelve seconds is expected to pass MAX_DURATION_MS, so there is no second click: the
        // recorder has to stop and finish by itself.
        record(Duration.ofSeconds(12));

        assertTrue(recorder.isFinishing());
        Intent result = shadowOf(recorder).getResultIntent();
        // The reported duration equals the limit exactly, not the 12 s of looper time that passed.
        assertEquals(ShortVideoRecordActivity.MAX_DURATION_MS, result.getLongExtra("duration", 0));
        assertTrue(result.getBooleanExtra("reachedMaxRecordTime", false));
    }

    @Test
    public void backWhileRecordingCancelsAndDropsTheFile() throws Exception {
        record(Duration.ofSeconds(2));
        recorder.onBackPressed();

        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        // With no result intent, the caller receives no path, so the recording is not handed on.
        assertNull(shadowOf(recorder).getResultIntent());
    }
}
