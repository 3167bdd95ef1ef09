/*
 * At most one MediaPlayer is held at a time; each play releases the previous one first. When
 * playback finishes, the player is released and the completion observer gets the file path. stop
 * notifies its observer only if a player existed and notifyOnStop is set.
 */
package media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * 播放本地声音文件（如.amr语音）：一次只放一个，放完时通知completion观察者；notifyOnStop为true时
 * 手动停止也通知stop观察者（例如播放"停止"提示音）。
 */
public class AudioPlayer
{
	private static final String TAG = AudioPlayer.class.getSimpleName();

	protected final Context context;
	private final boolean notifyOnStop;
	private final Observer stopObserver;
	private Observer completionObserver = null;
	private MediaPlayer player = null;

	public AudioPlayer(Context context, boolean notifyOnStop, Observer stopObserver)
	{
		this.context = context;
		this.notifyOnStop = notifyOnStop;
		this.stopObserver = stopObserver;
	}

	public void setCompletionObserver(Observer completionObserver)
	{
		this.completionObserver = completionObserver;
	}

	/** 停止正在放的，从头播放filePath */
	public void play(String filePath) throws Exception
	{
		// Releasing first means a new play cuts off the old sound without sending a stop
		// notification.
		releasePlayer();
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(filePath);
		// On completion the observer receives the path of the file that finished as its argument.
		mp.setOnCompletionListener(p -> {
			releasePlayer();
			if (completionObserver != null)
				completionObserver.update(null, filePath);
		});
		mp.prepare();
		mp.start();
		// The field is set only once prepare and start have returned.
		player = mp;
	}

	public boolean isPlaying()
	{
		try
		{
			// A MediaPlayer in a wrong state throws here; that counts as not playing.
			return player != null && player.isPlaying();
		}
		catch (IllegalStateException e)
		{
			return false;
		}
	}

	public void stop()
	{
		// True whenever a player is held, even one already paused or finished.
		boolean wasPlaying = player != null;
		releasePlayer();
		if (wasPlaying && notifyOnStop && stopObserver != null)
			stopObserver.update(null, null);
	}

	public void release()
	{
		releasePlayer();
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			try
			{
				player.release();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			player = null;
		}
	}
}
