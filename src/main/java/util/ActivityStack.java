/*
 * Keeps one process-wide list of activities. Callers register an activity and unregister it when
 * it ends, and finishAll finishes every activity still registered. All methods synchronize on the
 * single instance.
 */
package util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录当前存活的Activity，以便需要时一并关闭。
 */
public class ActivityStack
{
	private static final ActivityStack instance = new ActivityStack();
	private final List<Activity> activities = new ArrayList<>();

	public static ActivityStack getInstance()
	{
		return instance;
	}

	public synchronized void register(Activity activity)
	{
		// Duplicates are ignored, so an activity registered twice is still removed by a single
		// unregister.
		if (!activities.contains(activity))
			activities.add(activity);
	}

	public synchronized void unregister(Activity activity)
	{
		activities.remove(activity);
	}

	/** 关闭所有已记录的Activity（如注销或被踢后回到登录界面时） */
	public synchronized void finishAll()
	{
		// Iterates over a copy, so a change to the list while activities are finishing cannot
		// break the loop.
		for (Activity a : new ArrayList<>(activities))
			a.finish();
		activities.clear();
	}

}
