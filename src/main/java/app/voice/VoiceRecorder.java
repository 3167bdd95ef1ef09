package app.voice;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.chat.R;

import java.io.File;
import java.util.Locale;

/**
 * The voice-message recorder shown inside a chat's voice dialog (layout
 * chatting_list_view_voice_recording_popup): the record button starts recording and, pressed
 * again, stops and sends the voice message to the chat's target; cancel discards it. Recording
 * stops and sends by itself after MAX_DURATION_MS. Also holds the small display helpers other
 * voice recorders share (volume, duration, clearing temp files).
 */
public abstract class VoiceRecorder
{
	private static final String TAG = VoiceRecorder.class.getSimpleName();
	public static final String DURATION_FORMAT = "%d\"";
	public static final long MAX_DURATION_MS = 60 * 1000;

	private final Activity activity;
	private final String targetId;
	private final String chatType;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Button recordButton;
	private Button cancelButton;
	private TextView durationView;
	private ImageView volumeView;

	private MediaRecorder mediaRecorder;
	private String recordingPath;
	private long startTime;

	/**
	 * @param targetId the friend, stranger or group the voice goes to
	 * @param chatType the chat-type string ("0" friend, "1" stranger, "2" group)
	 */
	public VoiceRecorder(Activity activity, String targetId, String chatType)
	{
		this.activity = activity;
		this.targetId = targetId;
		this.chatType = chatType;
	}

	/** Asks the hosting dialog to hide. */
	public abstract void requestHide();

	/** Finds a view of the hosting dialog. */
	protected abstract View findView(int id);

	/** Called each time the dialog shows: binds the views and resets the display. */
	public void onShow()
	{
		if (recordButton == null)
		{
			recordButton = (Button) findView(R.id.chatting_list_view_voice_recording_popup_btnRecord);
			cancelButton = (Button) findView(R.id.chatting_list_view_voice_recording_popup_btnCancel);
			durationView = (TextView) findView(R.id.chatting_list_view_voice_recording_popup_viewDuration);
			volumeView = (ImageView) findView(R.id.chatting_list_view_voice_recording_popup_viewVolume);
			recordButton.setOnClickListener(v -> {
				if (isRecording())
					stopAndSend();
				else
					start();
			});
			cancelButton.setOnClickListener(v -> {
				cancel();
				requestHide();
			});
		}
		showDuration(DURATION_FORMAT, durationView, 0);
		recordButton.setText(R.string.chat_voice_record_start);
	}

	/** false: a recording in progress is discarded. */
	public void setActive(boolean active)
	{
		if (!active)
			cancel();
	}

	public boolean isRecording()
	{
		return mediaRecorder != null;
	}

	private void start()
	{
		String dir = VoiceFiles.getVoiceDirWithSlash(activity);
		if (dir == null)
			dir = activity.getCacheDir().getAbsolutePath() + "/voice/";
		new File(dir).mkdirs();
		recordingPath = dir + "temp_" + System.currentTimeMillis() + ".amr";
		try
		{
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(recordingPath);
			mediaRecorder.prepare();
			mediaRecorder.start();
		}
		catch (Exception e)
		{
			Log.w(TAG, "recording not started", e);
			release();
			return;
		}
		startTime = System.currentTimeMillis();
		recordButton.setText(R.string.chat_voice_record_send);
		handler.post(ticker);
	}

	private final Runnable ticker = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isRecording())
				return;
			long elapsed = System.currentTimeMillis() - startTime;
			showDuration(DURATION_FORMAT, durationView, elapsed);
			try
			{
				showVolume(volumeView, mediaRecorder.getMaxAmplitude() / 32767.0);
			}
			catch (RuntimeException ignored)
			{
			}
			if (elapsed >= MAX_DURATION_MS)
				stopAndSend();
			else
				handler.postDelayed(this, 200);
		}
	};

	/** Stops recording and hands the file to VoiceMessageSender (too-short recordings are refused there). */
	private void stopAndSend()
	{
		long duration = System.currentTimeMillis() - startTime;
		String path = recordingPath;
		if (!stopRecorder())
			return;
		new VoiceMessageSender(activity, chatType, targetId, path, duration).sendPendingVoice();
		requestHide();
	}

	private void cancel()
	{
		String path = recordingPath;
		if (stopRecorder() && path != null)
			new File(path).delete();
	}

	private boolean stopRecorder()
	{
		if (mediaRecorder == null)
			return false;
		handler.removeCallbacks(ticker);
		boolean ok = true;
		try
		{
			mediaRecorder.stop();
		}
		catch (RuntimeException e)
		{
			ok = false;
		}
		release();
		if (recordButton != null)
			recordButton.setText(R.string.chat_voice_record_start);
		return ok;
	}

	private void release()
	{
		if (mediaRecorder != null)
			mediaRecorder.release();
		mediaRecorder = null;
	}

	/** volume 0..1 shown as the volume image's level (0..10000). */
	public static void showVolume(ImageView view, double volume)
	{
		if (view != null)
			view.setImageLevel((int) (Math.max(0, Math.min(1, volume)) * 10000));
	}

	/** millis shown in whole seconds through format (e.g. DURATION_FORMAT). */
	public static void showDuration(String format, TextView view, long millis)
	{
		if (view != null)
			view.setText(String.format(Locale.US, format, millis / 1000));
	}

	/** Deletes files named prefix* in the voice folder that are older than maxAgeMs. */
	public static void clearTempFiles(Context context, long maxAgeMs, String prefix)
	{
		String dir = VoiceFiles.getVoiceDir(context);
		File[] files = dir == null ? null : new File(dir).listFiles();
		if (files == null)
			return;
		long now = System.currentTimeMillis();
		for (File f : files)
			if (f.getName().startsWith(prefix) && now - f.lastModified() > maxAgeMs)
				f.delete();
	}
}
