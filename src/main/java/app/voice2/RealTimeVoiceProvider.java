/*
 * Base class for real-time voice calls bound to an Activity. init2 gets the AudioManager, takes
 * the VcController from the P2pManager singleton, initializes it and registers a headset-plug
 * receiver. startAudio needs the controller that init2 sets, and starts audio only if initAudio
 * succeeds. release unregisters the receiver, uninitializes the controller and turns the
 * speakerphone back on. While registered, the receiver turns the speakerphone off when a headset
 * is plugged in and on when it is removed.
 */
package app.voice2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.vc.core.VcController;

/**
 * 本类完成实时语音通话的相关控制。
 */
public abstract class RealTimeVoiceProvider {
	protected VcController myController = null;
	private final static String TAG = "t";

	private HeadsetReceiver headsetReceiver = null;
	protected Activity activity = null;

	protected AudioManager audioManager = null;

	public RealTimeVoiceProvider(Activity activity) {
		this.activity = activity;
	}

	protected boolean startAudio() {
		boolean result = false;
		if (this.myController != null) {
			// If initAudio returns false, startAudio is never called and false is returned to the
			// caller.
			result = this.myController.initAudio(
					activity.getApplicationContext(), 0);

			if (result) {
				this.myController.startAudio();
			}
		} else {
			Log.e(TAG, ("audioStart fail,myController is null"));
		}

		return result;
	}

	protected void init2() {
		this.audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);

		this.myController = P2pManager.getInstance(activity).getVcController();
		this.myController.init(activity.getApplicationContext());

		//注册耳机广播接收者
		this.headsetReceiver = new HeadsetReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.HEADSET_PLUG");
		activity.registerReceiver(headsetReceiver,filter);
	}

	protected void release() {
		Log.i(TAG, "RealTimeVoiceProvider.release begin...");

		// The null check lets release run more than once, or before init2, without unregistering
		// twice.
		if (this.headsetReceiver != null) {
			this.activity.unregisterReceiver(headsetReceiver);
			this.headsetReceiver = null;
		}

		if (this.myController != null) {
			this.myController.uninit();
		}
		if (this.audioManager != null) {
			this.audioManager.setSpeakerphoneOn(true);
			this.audioManager = null;
		}

		Log.i(TAG, ("RealTimeVoiceProvider.release end..."));
	}

	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
				// A missing state extra counts as 0, so the speakerphone is switched on.
				if(intent.getIntExtra("state", 0) == 1) {
					Log.d(TAG, ("broadcasts speakerphone off"));
					audioManager.setSpeakerphoneOn(false);
				}
				else {
					Log.d(TAG, ("broadcasts speakerphone on"));
					audioManager.setSpeakerphoneOn(true);
				}
			}
		}
	}
}
