package app.ui.helper;

import android.content.Context;

import app.util.BaseDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * Dialog whose observer plays the voice-stopped sound when notified. The cancelable flag is passed
 * to BaseDialog unchanged.
 */
public class ObservedDialog extends BaseDialog
{

	public ObservedDialog(Context context, boolean cancelable)
	{
		super(context, cancelable, createLogoutObserver(context));
	}



	private static Observer createLogoutObserver(final Context context)
	{
		return (observable, o) -> ObservedDialog.onLogoutEvent(context, observable, o);
	}

	/**
	 * The observable and its argument are ignored. Only the context is used, and only to play the
	 * sound.
	 */
	private static void onLogoutEvent(Context context, Observable observable, Object o)
	{
		SoundPlayer.playVoiceStoppedSound(context);
	}
}
