/*
 * An activity that reports its own create, start, stop and destroy steps to registered listeners.
 * Listeners live in one list guarded by that list's monitor, and a listener is never held twice.
 * Each lifecycle method runs the base step first, then calls every listener on a copy of the list
 * taken under the lock. Because of the copy, a listener may add or remove listeners while it is
 * being called.
 */
package com.selsatec.android.widget.cropimage;

import android.os.Bundle;

import com.selsatec.android.widget.BaseActivity;

import java.util.ArrayList;

/**
 * 可被监听生命周期的Activity：登记的LifeCycleListener在本Activity创建、开始、停止和销毁时得到通知。
 */
public class MonitoredActivity extends BaseActivity
{
	public interface LifeCycleListener
	{
		void onActivityCreated(MonitoredActivity activity);

		void onActivityStarted(MonitoredActivity activity);

		void onActivityStopped(MonitoredActivity activity);

		void onActivityDestroyed(MonitoredActivity activity);
	}

	/** 各回调都为空，子类只重写需要的 */
	public static class LifeCycleAdapter implements LifeCycleListener
	{
		@Override
		public void onActivityCreated(MonitoredActivity activity)
		{
		}

		@Override
		public void onActivityStarted(MonitoredActivity activity)
		{
		}

		@Override
		public void onActivityStopped(MonitoredActivity activity)
		{
		}

		@Override
		public void onActivityDestroyed(MonitoredActivity activity)
		{
		}
	}

	private final ArrayList<LifeCycleListener> listeners = new ArrayList<LifeCycleListener>();

	public void addLifeCycleListener(LifeCycleListener listener)
	{
		synchronized (listeners)
		{
			// A listener that is already registered is not added again, so it gets each callback
			// once.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeLifeCycleListener(LifeCycleListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private ArrayList<LifeCycleListener> snapshot()
	{
		// The copy lets callbacks run outside the lock and keeps iteration unaffected when a
		// listener changes the list mid-loop.
		synchronized (listeners)
		{
			return new ArrayList<LifeCycleListener>(listeners);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		for (LifeCycleListener l : snapshot())
			l.onActivityCreated(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		for (LifeCycleListener l : snapshot())
			l.onActivityStarted(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		for (LifeCycleListener l : snapshot())
			l.onActivityStopped(this);
	}

	@Override
	protected void onDestroy()
	{
		// Listeners are told after the base class's onDestroy has run.
		super.onDestroy();
		for (LifeCycleListener l : snapshot())
			l.onActivityDestroyed(this);
	}
}
