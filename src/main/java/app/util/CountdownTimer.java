package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot timer that starts when it is created: after the given time onFinish runs on the main
 * thread, unless cancel() was called first.
 */
public abstract class CountdownTimer
{
	/**
	 * Main looper, so onFinish runs on the main thread whichever thread created the timer.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable fire = this::fire;
	/**
	 * Makes onFinish run at most once, and never after cancel.
	 */
	private boolean done = false;

	public CountdownTimer(long millis)
	{
		handler.postDelayed(fire, millis);
	}

	private void fire()
	{
		if (done)
			return;
		done = true;
		onFinish();
	}

	/** The time is up. */
	protected abstract void onFinish();

	/** Stops the timer; onFinish will not run. */
	public void cancel()
	{
		done = true;
		handler.removeCallbacks(fire);
	}
}
