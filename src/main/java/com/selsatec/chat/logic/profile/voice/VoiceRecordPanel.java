/*
 * Drives a voice-recording popup panel. startRecording sets up the recorder and UI on the main
 * thread, opens a temporary recording file on a background thread, and starts a one-minute
 * countdown. The send button stops the recording, keeps the file and passes it to upload. The
 * cancel button stops it and deletes the file. When the countdown ends, the recording is stopped
 * and a dialog asks whether to send it. stopRecorder is the only method that stops the recorder,
 * and stopAndHide wraps it with resetting the indicator and the duration text. Subclasses supply
 * view lookup, popup dismissal and what to do with the loaded result.
 */
package com.selsatec.chat.logic.profile.voice;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.helper.SoundPlayer;
import util.AudioRecorder;
import app.util.CountdownTimer;
import app.voice.VoiceFiles;
import app.voice.VoiceRecorder;

import file.Md5Utils;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

public abstract class VoiceRecordPanel
{
	private final static String TAG = "d";

	private Activity activity = null;
	private ViewGroup recordingLayout = null;
	private Animation lightAnimation = null;
	private ImageView volumeView = null;
	private ImageView lightEffectView = null;
	private TextView durationView = null;
	private View sendView = null;
	private Button cancelButton = null;

	/**
	 * Created in initRecorder. Its volume and tick callbacks redraw volumeView and durationView,
	 * reading those fields only when called, so the views can be bound after the recorder is
	 * created.
	 */
	private AudioRecorder recorder = null;

	/**
	 * Holds at most one countdown: startCountdown cancels any existing one first, and cancelTimer
	 * resets the reference to null.
	 */
	private CountdownTimer countdownTimer = null;


	/**
	 * 本面板对关联层（如：面板的 popup）的api。
	 */
	protected abstract View findViewById(int viewId);
	/**
	 * Receives whatever VoiceLoader reports on load, not the local recording path; see upload.
	 */
	protected abstract void onRecordReady(String wavFilePath);
	public abstract void dismissPopup();
	/** 录音面板 绑定 点击监听器 */
	protected void bindClickListeners()
	{
		sendView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				onSendClicked();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				finishRecording(true);
			}
		});
	}

	/** 录音面板初始化 控件视图 */
	protected void initViews()
	{
		this.recordingLayout = (ViewGroup)findViewById(R.id.main_more_profile_pvoice_recording_popup_llRecording);
		this.lightAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.chatting_list_view_voice_recording_light_rotate);
		this.sendView = findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend);
		this.volumeView = (ImageView)findViewById(R.id.main_more_profile_pvoice_recording_popup_viewVolumn);
		this.lightEffectView = (ImageView)findViewById(R.id.main_more_profile_pvoice_recording_popup_viewLightEfect);
		this.durationView = (TextView)findViewById(R.id.main_more_profile_pvoice_recording_popup_viewDuration);
		this.cancelButton = (Button)findViewById(R.id.main_more_profile_pvoice_recording_popup_btnCalcel);
	}

	/** 录音面板 录音工具类的初始化 */
	protected void initRecorder()
	{
		this.recorder = new AudioRecorder(this.activity)
		{
			@Override
			protected void onVolume(double volumeValue) {
				VoiceRecorder.showVolume(volumeView, volumeValue);
			}
			@Override
			protected void onTick(long millionsUntilFinished) {
				VoiceRecorder.showDuration(VoiceRecorder.DURATION_FORMAT, durationView, millionsUntilFinished);
			}
		};
	}

	/**
	 * With rebackMode true, stops the recorder, deletes its file and resets the indicator before
	 * closing the popup. With false it only closes the popup, which is the countdown dialog's
	 * case, where the recording was already stopped.
	 */
	private void finishRecording(boolean rebackMode)
	{
		if(rebackMode)
			this.stopAndHide(true);
		this.dismissPopup();
	}

	/**
	 * A null path means stopRecorder found no active recording or failed to stop it, so the user
	 * gets a warning toast instead of an upload. Both callers stop the recorder before calling
	 * this, so getDuration is read after stopping.
	 */
	private void upload(String wavFilePath)
	{
		if(wavFilePath != null)
		{
			new VoiceLoader(this.activity, wavFilePath, this.recorder.getDuration())
			{
				@Override
				protected void onLoaded(String rebackInfo) {
					onRecordReady(rebackInfo);
				}
			}.load();
		}
		else
			WidgetUtils.showToast(this.activity, this.activity.getString(R.string.main_more_profile_pvoice_upload_validpath) , WidgetUtils.ToastType.WARN);
	}

	private void showRecordingIndicator(boolean recordingMode)
	{
		if(recordingMode)
		{
			this.lightEffectView.startAnimation(this.lightAnimation);
			// 开启动画
			this.lightAnimation.setInterpolator(new LinearInterpolator());
			this.recordingLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			// 隐藏动画层
			this.recordingLayout.setVisibility(View.GONE);
			// 清除动画
			this.lightEffectView.clearAnimation();
			// 停止动画
			this.lightAnimation.setInterpolator(null);
		}
	}

	private void startCountdown()
	{
		// Cancels any earlier countdown so a restarted recording never has two timers that could
		// both fire onFinish.
		this.cancelTimer();

		// The limit is 1 * 60 * 1000 = 60,000 ms. onFinish stops the recorder but keeps the file,
		// then asks the user: the positive button closes the popup and uploads that file, and the
		// negative button only closes the popup without deleting it.
		VoiceRecordPanel thisObj = this;

		//  1分钟后自动停止录音
		countdownTimer = new CountdownTimer(1 * 60 * 1000)
		{
			// 已经到倒计时了，停止录音
			@Override
			protected void onFinish()
			{
				// 录音自动停止
				final String wavFilePath = thisObj.stopAndHide(false);
				new com.selsatec.android.widget.alert.AlertDialogHelper.AlertDialogBuilder(thisObj.activity)
				.setTitle(R.string.general_prompt)
				.setMessage(activity.getString(R.string.main_more_profile_pvoice_upload_timesolong_hint))
				.setPositiveButton(activity.getString(R.string.main_more_profile_pvoice_upload_timesolong_send),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						thisObj.dismissPopup();
						// 上传音频文件
						thisObj.upload(wavFilePath);
					}
				})
				.setNegativeButton(R.string.general_cancel,
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						thisObj.dismissPopup();
						thisObj.finishRecording(false);
					}
				})
				.show();
			}
		};
	}

	/**
	 * Stops with deletion off so the file survives for upload, closes the popup, then uploads. The
	 * path is null if no recording was active.
	 */
	public void onSendClicked()
	{
		// 停止录音、隐藏动画并将持续时间清0
		final String wavFilePath = this.stopAndHide(false);
		// 上传前先隐藏面板
		this.dismissPopup();
		// 上传音频文件
		this.upload(wavFilePath);
	}

	/**
	 * onPreExecute runs on the main thread before the background work. It stops any recording
	 * still running (keeping its file), prepares the recorder, shows the recorder's duration,
	 * shows the indicator, plays the start sound and starts the countdown. So the countdown is
	 * already running before the recorder has actually opened.
	 */
	public void startRecording()
	{
		VoiceRecordPanel thisObj = this;
		new AsyncTask<Object, Object, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object... params)
			{
				boolean open = false;
				try
				{
					// Each attempt gets a new name built from the "temp_" prefix and the current
					// time in milliseconds, the same prefix the constructor passes to
					// clearTempFiles.
					String wavFilePath = VoicePaths.getVoiceDirWithSlash(activity)
							+ VoiceFiles.buildAmrFileName("temp_" + System.currentTimeMillis());
					recorder.startRecording(wavFilePath);
					open = true;
				}
				catch(Exception eee)
				{
					// Any exception from building the path or starting the recorder is logged and
					// turned into false, which handleResult reports to the user.
					open = false;
					Log.e(TAG, "开启录音时出错了：" + eee.getMessage(), eee);
				}

				return open;
			}

			@SuppressWarnings("deprecation")
			@Override
			protected  void onPostExecute(Boolean open)
			{
				handleResult(open);
			}

			protected void handleResult(Boolean result)
			{
				// Only an explicit false takes the failure path. It undoes what onPreExecute set
				// up (countdown, indicator), and the dialog's button then stops the recorder,
				// deletes any file and closes the popup.
				if(result != null && !result)
				{
					thisObj.cancelTimer();
					thisObj.showRecordingIndicator(false);
					// 如果录音没能开启，则将询问框显示出来
					new com.selsatec.android.widget.alert.AlertDialogHelper.AlertDialogBuilder(activity)
					.setTitle(R.string.general_prompt)
					.setMessage(activity.getString(R.string.main_more_profile_pvoice_upload_startfaild))
					.setPositiveButton(R.string.general_yes,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							thisObj.stopAndHide(true);
							thisObj.dismissPopup();
						}
					}).show();
				}

			}

			@Override
			protected void onPreExecute()
			{
				// 初始化录音控件
				stopRecorder(false);
				recorder.prepare();

				// 显示时长
				VoiceRecorder.showDuration(VoiceRecorder.DURATION_FORMAT, durationView, recorder.getDuration());
				// 显示录音界面
				showRecordingIndicator(true);
				// 播放录音开始提示音
				SoundPlayer.playVoiceRecordingSound(activity);
				// 启动录音倒记时
				thisObj.startCountdown();
			}
		}.execute();
	}

	/**
	 * Always hides the indicator and resets the duration text to 0, even when nothing was
	 * recording. Returns stopRecorder's path, which can be null.
	 */
	public String stopAndHide(boolean deletewavFile)
	{
		// 停止录音
		String wavFullFilePath = this.stopRecorder(deletewavFile);
		// 隐藏界面元素
		this.showRecordingIndicator(false);
		// 将时间清0
		VoiceRecorder.showDuration(VoiceRecorder.DURATION_FORMAT, this.durationView, 0);

		return wavFullFilePath;
	}

	/**
	 * Cancels the countdown first, so the timer can't fire onFinish against a stopped recorder.
	 * Returns null when the recorder is not recording or stop throws. With deletewavFile true the
	 * deleted file's path is still returned; a failed delete is only logged.
	 */
	private String stopRecorder(boolean deletewavFile)
	{
		// 停止倒计时
		this.cancelTimer();

		if (this.recorder.isRecording())
		{
			try
			{
				String wavFullFilePath = this.recorder.stop();

				if(deletewavFile)
				{
					try
					{
						Md5Utils.deleteFile(wavFullFilePath);
					}
					catch (Exception e)
					{
						Log.e(TAG, e.getMessage(), e);
					}
				}

				return wavFullFilePath;
			}
			catch (Exception e)
			{
				Log.e(TAG, "停止录音时出错了：" + e.getMessage(), e);
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	private void cancelTimer()
	{
		if (this.countdownTimer != null)
		{
			this.countdownTimer.cancel();
			this.countdownTimer = null;
		}
	}

	/**
	 * Order matters: bindClickListeners dereferences sendView and cancelButton, which initViews
	 * assigns. The last call passes an age of 60 * 60 * 1000 = 3,600,000 ms with the "temp_"
	 * prefix that recording file names use.
	 */
	public VoiceRecordPanel(Activity activity)
	{
		this.activity = activity;
		// 录音控件的初始化
		this.initRecorder();
		// 初始化控件
		this.initViews();
		// 绑定事件
		this.bindClickListeners();
		// 清空临时目录
		VoiceRecorder.clearTempFiles(activity, 60 * 60 * 1000, "temp_");
	}
}
