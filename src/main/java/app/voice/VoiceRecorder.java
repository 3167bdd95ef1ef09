package app.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.chat.R;

import java.io.File;
import java.util.Locale;

import util.AudioRecorder;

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
	/**
	 * A 60-second cap, checked on each tick.
	 */
	public static final long MAX_DURATION_MS = 60 * 1000;

	private final Activity activity;
	private final String targetId;
	private final String chatType;
	private final AudioRecorder recorder;

	private Button recordButton;
	private Button cancelButton;
	private TextView durationView;
	private ImageView volumeView;

	/**
	 * @param targetId the friend, stranger or group the voice goes to
	 * @param chatType the chat-type string ("0" friend, "1" stranger, "2" group)
	 */
	public VoiceRecorder(Activity activity, String targetId, String chatType)
	{
		this.activity = activity;
		this.targetId = targetId;
		this.chatType = chatType;
		recorder = new AudioRecorder(activity)
		{
			@Override
			protected void onVolume(double volume)
			{
				showVolume(volumeView, volume);
			}

			@Override
			protected void onTick(long millisRecorded)
			{
				showDuration(DURATION_FORMAT, durationView, millisRecorded);
				// Reaching the cap sends the recording as a second press would. stopRecorder's
				// isRecording check keeps a later tick or press from sending it twice.
				if (millisRecorded >= MAX_DURATION_MS)
					stopAndSend();
			}
		};
	}

	/** Asks the hosting dialog to hide. */
	public abstract void requestHide();

	/** Finds a view of the hosting dialog. */
	protected abstract View findView(int id);

	/** Called each time the dialog shows: binds the views and resets the display. */
	public void onShow()
	{
		// Views and listeners are bound only on the first show; later shows only reset the label
		// and the duration.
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
		// Each show starts from 0" and the start label, whatever the last session left.
		showDuration(DURATION_FORMAT, durationView, 0);
		recordButton.setText(R.string.chat_voice_record_start);
	}

	/** false: a recording in progress is discarded. */
	public void setActive(boolean active)
	{
		// Deactivating always discards the recording and never sends it.
		if (!active)
			cancel();
	}

	public boolean isRecording()
	{
		return recorder.isRecording();
	}

	private void start()
	{
		String dir = VoiceFiles.getVoiceDirWithSlash(activity);
		if (dir == null)
			dir = activity.getCacheDir().getAbsolutePath() + "/voice/";
		try
		{
			// Temp files are named temp_ plus the start time in milliseconds, e.g.
			// temp_<millis>.amr.
			recorder.startRecording(dir + "temp_" + System.currentTimeMillis() + ".amr");
		}
		catch (Exception e)
		{
			Log.w(TAG, "recording not started", e);
			// On failure the button keeps its start label, so the next press tries again.
			return;
		}
		recordButton.setText(R.string.chat_voice_record_send);
	}

	/** Stops recording and hands the file to VoiceMessageSender (too-short recordings are refused there). */
	private void stopAndSend()
	{
		String path = stopRecorder();
		if (path == null)
			return;
		// The duration is read after stop, so it covers the whole recording.
		new VoiceMessageSender(activity, chatType, targetId, path, recorder.getDuration()).sendPendingVoice();
		// The dialog hides only when a recording was actually handed on.
		requestHide();
	}

	private void cancel()
	{
		String path = stopRecorder();
		if (path != null)
			new File(path).delete();
	}

	private String stopRecorder()
	{
		if (!isRecording())
			return null;
		String path = recorder.stop();
		// recordButton is null if the dialog was never shown.
		if (recordButton != null)
			recordButton.setText(R.string.chat_voice_record_start);
		return path;
	}

	/** volume 0..100 (as AudioRecorder.onVolume gives it) shown as the volume image's level (0..10000). */
	public static void showVolume(ImageView view, double volume)
	{
		if (view != null)
			view.setImageLevel((int) (Math.max(0, Math.min(100, volume)) * 100));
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
