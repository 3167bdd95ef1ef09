/*
 * Measures call time with elapsedRealtime, which keeps counting during sleep and is not affected
 * by changes to the wall clock. A tick posted to a main-looper Handler reports the time and
 * reposts itself every second until stop.
 */
package app.timer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * 通话计时：start后每秒在主线程中以"mm:ss"（满一小时为"h:mm:ss"）调用updateTime，stop后停止；
 * getDuration为已通话的秒数。
 */
public abstract class CallTimer
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long startedAt = 0;
	private boolean running = false;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if (!running)
				return;
			updateTime(format(getDuration()));
			handler.postDelayed(this, 1000);
		}
	};

	public CallTimer(Activity activity)
	{
	}

	protected abstract void updateTime(String time);

	public void start()
	{
		// Removing any pending tick first means a repeated start leaves only one tick posted; the
		// count restarts from zero.
		handler.removeCallbacks(tick);
		startedAt = android.os.SystemClock.elapsedRealtime();
		running = true;
		handler.post(tick);
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}

	/** 已计时的秒数（停止后保持停止时的值） */
	public int getDuration()
	{
		return startedAt == 0 ? 0 : (int) ((stoppedOrNow() - startedAt) / 1000);
	}

	private long stoppedAt = 0;

	/**
	 * While running, each call stores the current clock in stoppedAt; after stop, the last stored
	 * time is returned.
	 */
	private long stoppedOrNow()
	{
		if (running)
			stoppedAt = android.os.SystemClock.elapsedRealtime();
		return stoppedAt;
	}

	public static String format(int seconds)
	{
		// 3725 seconds gives h=1, m=2, s=5, shown as "1:02:05"; 65 seconds gives "01:05".
		// Locale.ROOT keeps the digits ASCII.
		int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
		return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%02d:%02d", m, s);
	}
}
