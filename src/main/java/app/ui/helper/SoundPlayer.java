/*
 * Plays the app's short UI sounds through the app.util.SoundPlayer singleton, which is named in
 * full because this class has the same simple name. Each method does nothing, or returns null,
 * when AppPrefs reports message tones off.
 */
package app.ui.helper;

import android.content.Context;
import android.media.MediaPlayer;

import com.selsatec.chat.R;

public abstract class SoundPlayer
{
	public static void playVoiceStoppedSound(Context context)
	{
		if(AppPrefs.isMsgToneOpen(context))
		{
			app.util.SoundPlayer.getInstance(context).play(R.raw.audio_voice_stoped);
		}
	}
	public static void playVoiceSendSound(Context context)
	{
		if(AppPrefs.isMsgToneOpen(context))
		{
			app.util.SoundPlayer.getInstance(context).play(R.raw.audio_voice_send);
		}
	}
	public static void playVoiceRecordingSound(Context context)
	{
		if(AppPrefs.isMsgToneOpen(context))
		{
			app.util.SoundPlayer.getInstance(context).play(R.raw.audio_voice_recording);
		}
	}

	public static void playPointsSound(Context context)
	{
		if(AppPrefs.isMsgToneOpen(context))
		{
			app.util.SoundPlayer.getInstance(context).play(R.raw.audio_tojifen);
		}
	}


	public static void playPromptSound(Context context)
	{
		if(AppPrefs.isMsgToneOpen(context))
		{
			app.util.SoundPlayer.getInstance(context).play(R.raw.audio_prompt);
		}
	}

	public static void playEndSound(Context context)
	{
		if(AppPrefs.isMsgToneOpen(context))
		{
			app.util.SoundPlayer.getInstance(context).play(R.raw.audio_playend);
		}
	}

	/**
	 * Returns a started, looping player that keeps sounding until stopped, so the caller owns it
	 * and must stop and release it; null means tones are off or the player could not be created.
	 */
	public static MediaPlayer playCalling(Context context, String from)
	{
		if(AppPrefs.isMsgToneOpen(context))
		{
			MediaPlayer mp = app.util.SoundPlayer.getInstance(context).createPlayer(R.raw.audio_calling);
			if (mp != null)
			{
				mp.setLooping(true);
				mp.start();
			}
			return mp;
		}
		return null;
	}

	/**
	 * Same as playCalling but with the audio_calling2 sound.
	 */
	public static MediaPlayer playCallingAlt(Context context, String from)
	{
		if(AppPrefs.isMsgToneOpen(context))
		{
			MediaPlayer mp = app.util.SoundPlayer.getInstance(context).createPlayer(R.raw.audio_calling2);
			if (mp != null)
			{
				mp.setLooping(true);
				mp.start();
			}
			return mp;
		}
		return null;
	}

	public static void playFriendAddedSound(Context context)
	{
		if(AppPrefs.isMsgToneOpen(context))
		{
			app.util.SoundPlayer.getInstance(context).play(R.raw.audio_new_friend_add_sucess);
		}
	}

	/**
	 * Like the other one-shot sounds, this returns nothing, so the sound cannot be stopped from
	 * here.
	 */
	public static void playMessageSound(Context context)
	{
		if(AppPrefs.isMsgToneOpen(context))
		{
			app.util.SoundPlayer.getInstance(context).play(R.raw.audio_msg);
		}
	}


}
