package network;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * The state of this client's connection to the chat server: who is logged in on it.
 * (net.NetworkState and app.net.NetworkState are the same class.)
 */
public class NetworkState
{
	private static final NetworkState INSTANCE = new NetworkState();

	public static NetworkState getInstance()
	{
		return INSTANCE;
	}

	/** True while a user is logged in, i.e. the app talks to the server (images may be fetched fresh). */
	public boolean isEnabled()
	{
		// This depends on the login only, not on connectivity; isConnected checks the device
		// network.
		return getUserId() != null;
	}

	/** The server refused the login token: forget it, so it is not sent again (the user must log in anew). */
	public void invalidate()
	{
		MyApplication app = MyApplication.getInstance();
		UserEntity me = app == null || app.getHelper() == null ? null : app.getHelper().getLocalUserInfo();
		// Only the token on the in-memory local user is cleared. This does nothing while the
		// application or its helper is not up.
		if (me != null)
			me.setToken(null);
	}

	/** True when the device has a connected (or connecting) network. */
	public boolean isConnected()
	{
		MyApplication app = MyApplication.getInstance();
		if (app == null)
			return false;
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// getSystemService may return null, and getActiveNetworkInfo returns null with no active
		// network; both count as not connected.
		android.net.NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnectedOrConnecting();
	}

	/** The uid of the logged-in user, or null when nobody is logged in. */
	public String getUserId()
	{
		MyApplication app = MyApplication.getInstance();
		UserEntity me = app == null || app.getHelper() == null ? null : app.getHelper().getLocalUserInfo();
		return me == null ? null : me.getUser_uid();
	}
}
