/*
 * Keeps an ordered list of java.util.Observer instances and calls update on each one with a null
 * Observable and the given data.
 */
package app.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * Observer模式实现类：用于管理一组Observer。
 *
 */
public class ObserverList
{
	private static final  String TAG = "z";

	private final List observers = new ArrayList();

	public void addObserver(Observer o)
	{
		if (o != null)
		{
			// Duplicates are kept, so an observer added twice is updated twice and needs two
			// removals.
			this.observers.add(o);
		}
		else
		{
			Log.w(TAG, "无效的参数，o=null！");
		}
	}

	public void notifyObservers(Object data)
	{
		for (Object oo : this.observers)
		{
			if (oo != null)
			{
				((Observer)oo).update(null, data);
			}
		}
	}

	public void removeObserver(Observer o)
	{
		if (o != null)
		{
			this.observers.remove(o);
		}
		else
		{
			Log.w(TAG, "无效的参数，o=null！");
		}
	}
}
