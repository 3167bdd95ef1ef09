/*
 * Runs tasks on one shared worker pool that grows as needed, or posts them to the main looper
 * through a single Handler.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池与主线程切换的工具类。
 */
public abstract class BackgroundExecutor
{
	private static final ExecutorService workers = Executors.newCachedThreadPool();
	private static Handler mainHandler = null;

	/**
	 * 在后台线程中执行
	 */
	public static void execute(Runnable task)
	{
		workers.execute(task);
	}

	public static void runOnWorkerThread(Runnable task)
	{
		execute(task);
	}

	/**
	 * 在主线程中执行（总是异步投递）
	 */
	public static synchronized void runOnMainThread(Runnable task)
	{
		// The Handler is created on first use under the class lock, so concurrent first callers
		// still share one instance.
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(task);
	}
}
