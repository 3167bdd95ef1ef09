package util;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * Records the microphone into an AMR file. While recording, onVolume (0-100) and onTick (ms
 * recorded so far) are called on the main thread about five times a second.
 */
public abstract class AudioRecorder
{
	private static final String TAG = AudioRecorder.class.getSimpleName();

	protected final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaRecorder mediaRecorder = null;
	private String filePath = null;
	private long startTime = 0;
	private long duration = 0;

	private final Runnable ticker = new Runnable()
	{
		@Override
		public void run()
		{
			// Read once into a local so that a stop() in between can't leave it null after the
			// check.
			MediaRecorder r = mediaRecorder;
			if (r == null)
				return;
			double volume = 0;
			try
			{
				int amp = r.getMaxAmplitude();
				// getMaxAmplitude gives the peak since the previous call (0 to 32767), and
				// 20·log10 turns it into decibels. For example 1000 gives 60 and 32767 gives about
				// 90. The result is capped at 100.
				volume = amp <= 0 ? 0 : Math.min(100, 20 * Math.log10(amp));
			}
			catch (RuntimeException e)
			{
				Log.w(TAG, e);
			}
			onVolume(volume);
			onTick(getDuration());
			// Reschedules itself every 200 ms (about five times a second) until stop() removes it
			// or the recorder is cleared.
			handler.postDelayed(this, 200);
		}
	};

	public AudioRecorder(Activity activity)
	{
		this.activity = activity;
	}

	protected abstract void onVolume(double volume);

	protected abstract void onTick(long millisRecorded);

	/** Resets the recorded time before a new recording. */
	public void prepare()
	{
		duration = 0;
		startTime = 0;
	}

	/** Starts recording into filePath (its folder is created); throws when the microphone can't be used. */
	public void startRecording(String filePath) throws Exception
	{
		File f = new File(filePath);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		MediaRecorder r = new MediaRecorder();
		try
		{
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			r.setOutputFile(filePath);
			r.prepare();
			r.start();
		}
		catch (Exception e)
		{
			// A recorder that failed to start is released here. The fields stay untouched, so
			// isRecording stays false.
			r.release();
			throw e;
		}
		// Fields are set only after start() succeeds, so a failed start leaves any earlier state
		// as it was.
		this.filePath = filePath;
		this.mediaRecorder = r;
		this.startTime = System.currentTimeMillis();
		this.duration = 0;
		handler.post(ticker);
	}

	public boolean isRecording()
	{
		return mediaRecorder != null;
	}

	/** Milliseconds recorded: running time while recording, the final length after stop(). */
	public long getDuration()
	{
		return mediaRecorder != null ? System.currentTimeMillis() - startTime : duration;
	}

	/** Stops recording; returns the file's path, or null when nothing was recorded. */
	public String stop()
	{
		MediaRecorder r = mediaRecorder;
		if (r == null)
			return null;
		// The final length is fixed before the field is cleared, so getDuration switches from
		// running time to this value.
		duration = System.currentTimeMillis() - startTime;
		mediaRecorder = null;
		handler.removeCallbacks(ticker);
		try
		{
			// MediaRecorder.stop throws when nothing usable was recorded, for example when it is
			// stopped right after start. That case returns null.
			r.stop();
			return filePath;
		}
		catch (RuntimeException e)
		{
			Log.w(TAG, e);
			return null;
		}
		finally
		{
			// Released on every path, including after a failed stop.
			r.release();
		}
	}
}
