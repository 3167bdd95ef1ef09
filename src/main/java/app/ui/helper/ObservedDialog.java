package app.ui.helper;

import android.content.Context;

import app.util.BaseDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * Voice player (a BaseDialog, which is an AudioPlayer) whose stop observer plays the voice-stopped
 * sound. The notifyOnStop flag is passed to BaseDialog unchanged.
 */
public class ObservedDialog extends BaseDialog
{

	public ObservedDialog(Context context, boolean notifyOnStop)
	{
		super(context, notifyOnStop, createStopSoundObserver(context));
	}



	private static Observer createStopSoundObserver(final Context context)
	{
		return (observable, o) -> ObservedDialog.onPlaybackStopped(context, observable, o);
	}

	/**
	 * The observable and its argument are ignored. Only the context is used, and only to play the
	 * sound.
	 */
	private static void onPlaybackStopped(Context context, Observable observable, Object o)
	{
		SoundPlayer.playVoiceStoppedSound(context);
	}
}
