/*
 * Drives a MediaPlayer that shows a local video file on a SurfaceView in the activity, along with
 * a current-time label, a duration label, a progress bar and a play icon. The constructor looks up
 * the views and creates the player. play loads a file asynchronously, and its prepared, completion
 * and error listeners move playStatus between NONE, PLAYING and PAUSED, with each end of playback
 * passing through onPlaybackEnd. Clicks on the surface or the icon step through these states, a
 * Handler-posted runnable refreshes the progress every 500 ms while playing, and destroying the
 * surface releases the player.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.AppInfoUtils;

import com.selsatec.chat.R;

import java.io.File;

public abstract class VideoPlayWrapper {

	private static final String TAG = VideoPlayWrapper.class.getSimpleName();

	/**
	 * Set to null by release and created again by play, so any code that uses it after a release
	 * has to check for null or go through play.
	 */
	private MediaPlayer mediaPlayer = null;
	private Activity activity = null;
	/**
	 * Kept by play even when loading fails, so that a later click in state NONE or a call to
	 * resume can retry the same file.
	 */
	private String videoFilePath = null;

	/*-----------------------------------
	* 视频进度（与进度条）*/
	private Handler handler = null;
	private ProgressBar progressBar = null;
	private Runnable progressRunnable = null;
	private boolean progressUpdating = false;

	/*-----------------------------------
	* 视频目标UI */
	private SurfaceView surfaceView = null;
	/**
	 * 播放到的当前时间
	 */
	private TextView currentTimeView = null;
	/**
	 * 视频时长
	 */
	private TextView durationView = null;
	/**
	 * 继续播放的图标，未播放或暂停时显示，播放中隐藏
	 */
	private ImageView continuePlayImageView = null;

	/*
	* ----------------------------------*/
	private PlayStatus playStatus = PlayStatus.NONE;

	enum PlayStatus {
		NONE, PLAYING, PAUSED;
	}

	/**
	 * Only surfaceDestroyed acts; once the surface is gone the player is released and the state
	 * goes back to NONE.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback(){
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 大小被改变【2】.");
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 被创建【1】.");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 被销毁【3】!");
			release();
		}
	};

	// 视频大小变化时，按屏幕方向把视频等比缩放到surfaceView内
	private MediaPlayer.OnVideoSizeChangedListener createVideoSizeListener() {
		return new MediaPlayer.OnVideoSizeChangedListener() {
			public void adjustVideoSize()
			{
				try {
					int videoWidth = mediaPlayer.getVideoWidth();
					int videoHeight = mediaPlayer.getVideoHeight();
					int surfaceWidth = surfaceView.getWidth();
					int surfaceHeight = surfaceView.getHeight();
					// The video is fitted to width by height in either orientation, as the surface
					// sides already follow the orientation. For example, a 1280x720 video on a
					// 1080x1920 portrait surface gives max = max(1.185, 0.375) = 1.185, so it is
					// shown at 1081x608.
					float max = Math.max((float) videoWidth / (float) surfaceWidth,
							(float) videoHeight / (float) surfaceHeight);

					//compute the new size of video and set it to surfaceView
					int videoWidthFinal = (int) Math.ceil((float) videoWidth / max);
					int videoHeightFinal = (int) Math.ceil((float) videoHeight / max);

					Log.d(TAG, "【播放短视频时自动计算视频显示大小】 [videoWidth="+videoWidthFinal+", videoHeight="+videoHeightFinal+"], "
									+ "[surfaceWidth="+surfaceWidth+", surfaceHeight="+surfaceHeight+"]"
									+ ", max="+max
									+ ", 计算结果=> [videoWidth="+videoWidthFinal+", videoHeight="+videoHeightFinal+"]"
					);

					ViewGroup.LayoutParams vcLayoutParams = surfaceView.getLayoutParams();
					vcLayoutParams.width = videoWidthFinal;
					vcLayoutParams.height = videoHeightFinal;
					surfaceView.setLayoutParams(vcLayoutParams);
				} catch (Exception e) {
					Log.w(TAG, "【播放短视频时自动计算视频显示大小】发生了异常："+e.getMessage(), e);
				}
			}

			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				adjustVideoSize();
			}
		};
	}

	/**
	 * Both views share one listener, so tapping the video or the play icon has the same effect.
	 */
	private void setupListeners() {
		//点击视频区域或播放图标时切换播放状态
		View.OnClickListener onVideoViewClicked = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSurfaceClick(view);
			}
		};

		surfaceView.setOnClickListener(onVideoViewClicked);
		continuePlayImageView.setOnClickListener(onVideoViewClicked);
	}

	/**
	 * Runs before setupListeners, because the listeners are attached to views that are found here.
	 */
	private void initViews() {
		mediaPlayer = new MediaPlayer();
		progressBar = (ProgressBar) activity.findViewById(R.id.common_short_video_player_ac_progressView);
		surfaceView = (SurfaceView) activity.findViewById(R.id.common_short_video_player_ac_videoView);
		currentTimeView = (TextView) activity.findViewById(R.id.common_short_video_player_ac_currentPlayTimeView);
		durationView = (TextView) activity.findViewById(R.id.common_short_video_player_ac_videoDurationView);
		continuePlayImageView = (ImageView) activity.findViewById(R.id.common_short_video_player_ac_continuePlayImageView);

		//监听surface的生命周期，surface被销毁时释放播放器
		surfaceView.getHolder().addCallback(surfaceCallback);
		surfaceView.getHolder().setKeepScreenOn(true);
		// A player created again in play() after release gets the same size listener there.
		mediaPlayer.setOnVideoSizeChangedListener(createVideoSizeListener());

		//进度
		handler = new Handler();
		// Posting the same Runnable instance lets stopProgressUpdates remove every pending run
		// with a single removeCallbacks call.
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				updateProgress();
			}
		};
	}

	/**
	 * NONE starts the stored file, PLAYING pauses and PAUSED resumes, so repeated taps toggle
	 * between pause and resume.
	 */
	private void onSurfaceClick(View v) {
		Log.d(TAG, "【视频播放器】正在点击surfaceView，当前playStatus="+playStatus);
		switch (playStatus) {
			case NONE:{
				if(videoFilePath != null)
					play(videoFilePath);
				else
					Log.d(TAG, "【视频播放器】正在点击surfaceView，且playStatus=NONE，但videoFilePath==null，无法播放视频！");
				break;
			}
			case PLAYING:{
				pause();
				break;
			}
			case PAUSED:{
				resume();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The progress bar's max is the duration in milliseconds, so the position is used as is, while
	 * the label shows whole seconds; for example, 65400 ms gives the bar 65400 and the label the
	 * format of 65 s.
	 */
	private void updateProgress()
	{
		if(mediaPlayer != null && mediaPlayer.isPlaying())
		{
			int curPosMS = mediaPlayer.getCurrentPosition();
			currentTimeView.setText(AppInfoUtils.formatTime(curPosMS/1000));
			progressBar.setProgress(curPosMS);
			// progressUpdating is only ever set to false, so this branch always runs and the
			// runnable reposts itself every 500 ms until the player stops playing or the callbacks
			// are removed.
			if(!progressUpdating)
			{
				progressUpdating = false;
				handler.postDelayed(progressRunnable, 500);
			}
		}
	}

	/**
	 * 更新"播"图标的显示或隐藏
	 * @see #playStatus
	 */
	private void updatePlayIconVisibility() {
		switch (playStatus) {
			case NONE: {
				continuePlayImageView.setVisibility(View.VISIBLE);
				break;
			}
			case PLAYING: {
				continuePlayImageView.setVisibility(View.GONE);
				break;
			}
			case PAUSED: {
				continuePlayImageView.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/////////////////////////
	//public methods
	/**
	 * 暂停（如果当前正在播放中）
	 */
	public void pause() {
		// Does nothing unless the player is actually playing, so a pause in state NONE or PAUSED
		// leaves the state unchanged.
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			playStatus = PlayStatus.PAUSED;

			stopProgressUpdates();
			updatePlayIconVisibility();

			Log.d(TAG, "【视频播放器】播放已被暂停。");
		}
	}

	/**
	 * 播放指定的视频文件。
	 *
	 * @param videoFilePath 本地视频文件路径
	 */
	public void play(String videoFilePath) {
		this.videoFilePath = videoFilePath;

		try {
			// A null path makes the File constructor throw inside the try, which ends playback
			// with an error.
			final File file = new File(this.videoFilePath);
			if (!file.exists()) {
				Log.w(TAG, "【视频播放器】视频文件" + this.videoFilePath + "不存在!");
				throw new Exception("【视频播放器】[play]视频文件不存在，本次播放不能继续！(file=" + file.getAbsolutePath() + ")");
			}

			if (this.mediaPlayer == null) {
				Log.w(TAG, "【视频播放器】[play]mediaPlayer居然=null，它不是在initViews里就实化好了吗？");
				this.mediaPlayer = new MediaPlayer();
				this.mediaPlayer.setOnVideoSizeChangedListener(createVideoSizeListener());
			} else {
				// reset returns a player that is already in use to its idle state, so that
				// setDataSource can be called again for the new file.
				this.mediaPlayer.reset();
			}

			progressBar.setProgress(0);

			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mediaPlayer.setDataSource(file.getAbsolutePath());
			Log.i(TAG, "【视频播放器】[play]mediaPlayer开始装载视频文件\""+file.getAbsolutePath() + "\"");
			//异步装载，装载完成后在onPrepared里开始播放
			this.mediaPlayer.prepareAsync();

			// Playback starts only here, once preparation has finished; play itself returns
			// straight after prepareAsync.
			this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件"+"\""+file.getAbsolutePath()+"\" 完成.");

						//把视频显示到surfaceView上
						mediaPlayer.setDisplay(surfaceView.getHolder());

						/*就因为已经ok了，所以直接播放*/
						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件"+"\""+file.getAbsolutePath()+"\" 马上开始播放(起始位置0ms)...");

						mediaPlayer.start();
						playStatus = PlayStatus.PLAYING;
						updatePlayIconVisibility();

						// The progress bar's max is set only after the player has prepared,
						// because getDuration has no value before that.
						mediaPlayer.seekTo(0);
						//设置进度条
						progressBar.setMax(mediaPlayer.getDuration());

						Log.i(TAG, "【视频播放器】>>>>>>>>>>> mediaPlayer.getDuration()="+mediaPlayer.getDuration());

						//如果视频总时长竟然<=0，那么就活生生的表示播放出错了吧
						if(mediaPlayer.getDuration() <= 0) {
							// A duration of zero or below is treated as an error, so the state
							// goes back to NONE and no progress updates are started.
							Log.e(TAG, "【视频播放器】[play_onPrepared]本次竟然mediaPlayer.getDuration()="+mediaPlayer.getDuration()+"！赶紧调用delayToPlayForErrorEtc()，不然视频就不往下播放了！");
							onPlaybackEnd(true);
						} else {
							durationView.setText(AppInfoUtils.formatTime(mediaPlayer.getDuration()/1000));

							startProgressUpdates();
						}
					} catch (Exception e) {
						Log.e(TAG, "【视频播放器】[play_onPrepared]出错了，", e);
						onPlaybackEnd(true);
					}
				}
			});

			this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						Log.i(TAG, "【视频播放器】[play_onCompletion]视频文件\"" + file.getAbsolutePath() + "\" 播放完毕.");

						// The player can already be null if the surface was destroyed before
						// completion.
						if(mediaPlayer != null) {
							mediaPlayer.stop();
						}

						onPlaybackEnd(false);
					} catch (Exception e) {
						Log.e(TAG, "【视频播放器】[play_onCompletion]出错了，", e);
						onPlaybackEnd(true);
					}
				}
			});

			this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(TAG, "【视频播放器】[play_onError]onError中的回调：播放出错，马上自动重播，what="+what+",extra="+extra);
					onPlaybackEnd(true);
					// Returning true marks the error handled, so the completion listener does not run
					// as well.
					return true;
				}
			});
		}
		catch (Exception e)
		{
			Log.e(TAG, "【视频播放器】[play]播放视频广告时发生了未知错误，" + e.getMessage(), e);
			onPlaybackEnd(true);
		}
	}

	/**
	 * Every end of playback, whether normal or failed, arrives here. A subclass that overrides
	 * this and does not call super leaves playStatus and the progress runnable unchanged.
	 */
	protected void onPlaybackEnd(boolean withError) {
		Log.d(TAG, "播放完成，到这里来了吗？？？withError="+withError);

		playStatus = PlayStatus.NONE;

		stopProgressUpdates();
		updatePlayIconVisibility();

		// With an error the bar stays where playback stopped. After a normal completion it is
		// filled to the duration.
		if(!withError) //出错时不把进度条设满值
			progressBar.setProgress(progressBar.getMax());
	}
	
	/** 恢复上一次暂停的播放状态进行播放，未暂停时重新播放
	 */
	public void resume() {
		// Only PAUSED continues from the current position; in every other state the stored file is
		// loaded again from the start.
		if(playStatus == PlayStatus.PAUSED) {
			mediaPlayer.start();
			playStatus = PlayStatus.PLAYING;

			startProgressUpdates();
			Log.d(TAG, "【视频播放器】播放已被恢复。。");
		}
		else {
			play(videoFilePath);

			Log.d(TAG, "【视频播放器】播放已重新开始。。。");
		}

		updatePlayIconVisibility();
	}

	/**
	 * 开始跟新进度条
	 * @see {@link #stopProgressUpdates()}
	 */
	public void startProgressUpdates()
	{
		// Removing callbacks first keeps at most one chain of progress runnables running.
		stopProgressUpdates();
		handler.postDelayed(progressRunnable, 0);
	}

	/**
	 * 释放
	 */
	public void release() {
		// Progress updates are stopped before the player is nulled. The updater checks for null,
		// but this also keeps it from being scheduled again.
		stopProgressUpdates();
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}

		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		playStatus = PlayStatus.NONE;

		updatePlayIconVisibility();
	}

	public void stopProgressUpdates()
	{
		// Clears every pending run of progressRunnable posted to this handler, including one that
		// has been delayed by 500 ms.
		handler.removeCallbacks(progressRunnable);
		progressUpdating = false;
	}

	/**
	 * The no-argument Handler in initViews binds to the looper of the calling thread, so this has
	 * to be constructed on a thread that has one, such as the UI thread.
	 */
	public VideoPlayWrapper(Activity ac) {
		this.activity = ac;

		initViews();
		setupListeners();
	}
}
