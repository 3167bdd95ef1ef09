package com.selsatec.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The app's background service: the main screen binds it for as long as it lives, which keeps
 * the process (and with it the IM connection) up while the app is in the background.
 */
public class GeniusService extends Service
{
	public class LocalBinder extends Binder
	{
		public GeniusService getService()
		{
			return GeniusService.this;
		}
	}

	/**
	 * One binder for all clients; getService always hands back this same service instance.
	 */
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
