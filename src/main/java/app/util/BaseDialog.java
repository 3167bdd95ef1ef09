/*
 * Adds nothing to AudioPlayer; the constructor passes its three arguments straight through.
 */
package app.util;

import android.content.Context;

import java.util.Observer;

import media.AudioPlayer;

/**
 * 语音播放器（名字虽为Dialog，并不显示界面）：见media.AudioPlayer。
 */
public class BaseDialog extends AudioPlayer
{
	public BaseDialog(Context context, boolean notifyOnStop, Observer stopObserver)
	{
		super(context, notifyOnStop, stopObserver);
	}
}
