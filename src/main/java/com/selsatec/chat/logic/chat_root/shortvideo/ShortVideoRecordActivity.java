/*
 * Records a short mp4 clip with sound from the default camera and returns it to the caller. The
 * surface callbacks set surfaceReady and open or release the camera. onResume reopens the camera
 * once the surface exists, and onPause releases it. A tap on the record button checks permissions
 * first. startRecording then hands the unlocked camera to a MediaRecorder and starts a main-thread
 * ticker, which refreshes the time label and stops at the limit. stopRecording and cancel share
 * the recorder, outputFile and startedAt fields: a non-null recorder means a recording is running,
 * and outputFile is cleared once the file is handed back or deleted.
 */
package com.selsatec.chat.logic.chat_root.shortvideo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import java.io.File;
import java.util.Locale;

import app.shortvideo.FileCacheUtils;
import permission.PermissionHelper;

/**
 * 短视频录制界面：摄像头预览，点击录制/停止，最长录制{@link #MAX_DURATION_MS}毫秒（到时自动停止）。
 * 录完以RESULT_OK交回extras：path（mp4文件路径）、duration（毫秒）、reachedMaxRecordTime（是否录满最长时长）；
 * 取消（返回键、取消按钮）时删除已录的文件并以RESULT_CANCELED返回。
 */
public class ShortVideoRecordActivity extends ActivityRoot implements SurfaceHolder.Callback
{
	private static final String TAG = ShortVideoRecordActivity.class.getSimpleName();
	/** 最长录制时长（与发送确认中提示的10秒一致） */
	public static final long MAX_DURATION_MS = 10000;

	private SurfaceHolder previewHolder = null;
	private boolean surfaceReady = false;
	private Button recordButton = null;
	private TextView timeView = null;

	private Camera camera = null;
	private MediaRecorder recorder = null;
	private File outputFile = null;
	private long startedAt = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The ticker reschedules itself at most once a second but never past the limit. At elapsed
	 * 9400 ms the label reads 00:09 and the next run comes 600 ms later. That run sees 10000 ms
	 * and stops with reachedMax true.
	 */
	private final Runnable ticker = new Runnable()
	{
		@Override
		public void run()
		{
			long elapsed = SystemClock.elapsedRealtime() - startedAt;
			if (elapsed >= MAX_DURATION_MS)
				stopRecording(true);
			else
			{
				showTime(elapsed);
				handler.postDelayed(this, Math.min(1000, MAX_DURATION_MS - elapsed));
			}
		}
	};

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		setContentView(R.layout.short_video_record_activity);
		SurfaceView preview = (SurfaceView) findViewById(R.id.short_video_record_preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(this);
		recordButton = (Button) findViewById(R.id.short_video_record_btn);
		timeView = (TextView) findViewById(R.id.short_video_record_time);
		showTime(0);
	}

	@Override
	protected void onInitViews()
	{
		recordButton.setOnClickListener(v -> {
			if (recorder == null)
				PermissionHelper.checkVideoCallPermissions(this, (o, arg) -> startRecording(),
						(o, arg) -> WidgetUtils.showToast(this, getResString(R.string.short_video_record_no_permission), WidgetUtils.ToastType.WARN));
			else
				stopRecording(false);
		});
		findViewById(R.id.short_video_record_cancel).setOnClickListener(v -> onBackPressed());
	}

	private void showTime(long elapsedMs)
	{
		// Seconds come from integer division, so 3500 ms shows "00:03 / 00:10". The minutes field
		// is the literal "00".
		timeView.setText(String.format(Locale.ROOT, "00:%02d / 00:%02d", elapsedMs / 1000, MAX_DURATION_MS / 1000));
	}

	private boolean openCamera()
	{
		// A camera that is already held is kept, so surfaceCreated, onResume and startRecording
		// can all call this.
		if (camera != null)
			return true;
		try
		{
			camera = Camera.open();
			if (camera == null)
				return false;
			// The preview is rotated for portrait, and the recorder gets the same 90 degrees as
			// its orientation hint.
			camera.setDisplayOrientation(90);
			// The preview starts only when the surface exists; otherwise the camera stays open
			// without a preview.
			if (surfaceReady)
			{
				camera.setPreviewDisplay(previewHolder);
				camera.startPreview();
			}
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "camera unavailable", e);
			// A failure part way through frees the opened camera, so the next call starts from
			// scratch.
			releaseCamera();
			return false;
		}
	}

	private void releaseCamera()
	{
		if (camera != null)
		{
			try
			{
				camera.stopPreview();
				camera.release();
			}
			catch (RuntimeException e)
			{
				Log.w(TAG, e);
			}
			camera = null;
		}
	}

	private void startRecording()
	{
		// A start while a recording is already running does nothing.
		if (recorder != null)
			return;
		String dir = FileCacheUtils.getShortVideoDirectorySlash();
		// When the short-video directory is null, the app cache directory is used instead.
		File folder = dir == null ? getCacheDir() : new File(dir);
		if (!folder.isDirectory())
			folder.mkdirs();
		outputFile = new File(folder, "temp_" + System.currentTimeMillis() + ".mp4");
		try
		{
			if (!openCamera())
				throw new IllegalStateException("no camera");
			// The camera must be unlocked before MediaRecorder can use it; releaseRecorder locks
			// it again.
			camera.unlock();
			recorder = new MediaRecorder();
			// MediaRecorder needs this order: sources, then output format, then encoders and
			// settings, then output file, prepare and start.
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoSize(640, 480);
			recorder.setVideoFrameRate(30);
			recorder.setVideoEncodingBitRate(1000000);
			recorder.setOrientationHint(90);
			recorder.setOutputFile(outputFile.getAbsolutePath());
			if (surfaceReady)
				recorder.setPreviewDisplay(previewHolder.getSurface());
			recorder.prepare();
			recorder.start();
		}
		catch (Exception e)
		{
			Log.w(TAG, "recording could not start", e);
			releaseRecorder();
			// Any failure undoes the partial setup and deletes the output file. recorder and
			// outputFile are left null, so the next tap starts over.
			outputFile.delete();
			outputFile = null;
			WidgetUtils.showToast(this, getResString(R.string.short_video_record_camera_faild), WidgetUtils.ToastType.WARN);
			return;
		}
		// The clock starts only after start() succeeded, and the first tick comes one second
		// later.
		startedAt = SystemClock.elapsedRealtime();
		recordButton.setText(R.string.short_video_record_stop);
		handler.postDelayed(ticker, 1000);
	}

	private void releaseRecorder()
	{
		if (recorder != null)
		{
			// reset comes before release. The camera is then locked again so the preview can keep
			// using it.
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		if (camera != null)
		{
			try
			{
				camera.lock();
			}
			catch (RuntimeException e)
			{
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * Stops the recording and hands the file back to the chat screen.
	 *
	 * @param reachedMax true when the time limit stopped it
	 */
	private void stopRecording(boolean reachedMax)
	{
		if (recorder == null)
			return;
		handler.removeCallbacks(ticker);
		// The duration is clamped so a late ticker run still reports at most 10000 ms.
		long duration = Math.min(SystemClock.elapsedRealtime() - startedAt, MAX_DURATION_MS);
		boolean ok = true;
		try
		{
			recorder.stop();
		}
		catch (RuntimeException e)
		{
			// stop() fails when nothing was recorded yet (a tap right after the start).
			Log.w(TAG, "nothing recorded", e);
			ok = false;
		}
		// The recorder is released whether or not stop succeeded; after a failed stop, cancel
		// deletes the file.
		releaseRecorder();
		if (!ok)
		{
			cancel();
			return;
		}
		Intent result = new Intent();
		result.putExtra("path", outputFile.getAbsolutePath());
		result.putExtra("duration", duration);
		result.putExtra("reachedMaxRecordTime", reachedMax);
		// outputFile is cleared so a later onPause or cancel does not delete the file that now
		// belongs to the caller.
		outputFile = null;
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	/** Drops what was recorded (if anything) and closes with RESULT_CANCELED. */
	private void cancel()
	{
		handler.removeCallbacks(ticker);
		if (recorder != null)
		{
			try
			{
				// stop is tried so the recorder can finish before it is released. Its failure is
				// only logged, since the file is deleted next anyway.
				recorder.stop();
			}
			catch (RuntimeException e)
			{
				Log.w(TAG, e);
			}
			releaseRecorder();
		}
		if (outputFile != null)
			outputFile.delete();
		outputFile = null;
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		cancel();
	}

	@Override
	protected void onPause()
	{
		// Leaving the screen releases the camera in every case. cancel also finishes the activity
		// with RESULT_CANCELED.
		super.onPause();
		// Leaving the screen while recording drops the recording.
		if (recorder != null)
			cancel();
		releaseCamera();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Before surfaceCreated has run, the camera is not opened here; surfaceCreated opens it
		// instead.
		if (surfaceReady)
			openCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceReady = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The camera is released with the surface, because its preview cannot go on without one.
		surfaceReady = false;
		releaseCamera();
	}
}
