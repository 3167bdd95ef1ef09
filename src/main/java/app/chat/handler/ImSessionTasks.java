package app.chat.handler;

import android.content.Context;
import android.content.Intent;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.service.GeniusService;

import f0.AuthSession;

/**
 * What runs around an IM login (AuthSession's event, task and data-sync managers, one object):
 * reset() drops the friends' live status of the previous connection, start()/stop() keep the
 * background service up while the connection is, and sync() reloads friends and groups.
 */
public class ImSessionTasks
{
	private Context started;

	public void reset()
	{
		MyApplication.getInstance().getHelper().getFriendsListProvider().setAllOffline();
	}

	public synchronized void start(Context context)
	{
		// Keeps the application context rather than the caller's, so an activity passed in is not
		// held after it closes.
		started = context.getApplicationContext();
		started.startService(new Intent(started, GeniusService.class));
	}

	public synchronized void stop()
	{
		// stop() before any start() does nothing, and clearing started makes a second stop() do
		// nothing too.
		if (started != null)
			started.stopService(new Intent(started, GeniusService.class));
		started = null;
	}

	public void sync(Context context)
	{
		AuthSession s = MyApplication.getInstance().getHelper();
		// Both reloads are asynchronous: sync returns before friends or groups are loaded.
		s.getFriendsListProvider().reloadFriendsAsync(context);
		s.getGroupsProvider().reloadGroupsAsync(context);
	}
}
