// Stand-in for the video-call SDK's P2P signalling controller (com.vc.core.P2PController). There is
// no P2P server here: login succeeds at once, and request/receive/close actions only keep the state
// of the current session (0 = sent).
package com.vc.core;

import android.content.Context;

import com.vc.sdk.iface.ILoginEventListener;
import com.vc.sdk.iface.IReceiveEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class P2PController
{
	private static P2PController instance = null;

	private final CopyOnWriteArrayList<IReceiveEventListener> listeners = new CopyOnWriteArrayList<>();
	private ILoginEventListener loginListener = null;
	/** peer of the current action and its type (1 voice, 2 video), 0 when idle */
	private long peer = 0;
	private int actionType = 0;

	public static synchronized P2PController getInstance()
	{
		if (instance == null)
			instance = new P2PController();
		return instance;
	}

	public void initNet(Context context)
	{
	}

	public void uinit()
	{
		listeners.clear();
		peer = 0;
		actionType = 0;
	}

	public void setLoginEventListener(ILoginEventListener l)
	{
		loginListener = l;
	}

	/** Logs in to the P2P server; here it succeeds at once (the listener hears onLoginSucc). */
	public int userLogin(long uid, String key)
	{
		ILoginEventListener l = loginListener;
		if (l != null)
			l.onLoginSucc(uid, null);
		return 0;
	}

	public void userLogOut(long uid)
	{
	}

	public void registryRequestEventListener(IReceiveEventListener l)
	{
		if (l != null && !listeners.contains(l))
			listeners.add(l);
	}

	public void unRegistryRequestEventListener(IReceiveEventListener l)
	{
		listeners.remove(l);
	}

	/** Passes an event (e.g. from a test) to every registered listener. */
	public void dispatchEvent(int eventId, long fromAccount, byte[] detail)
	{
		for (IReceiveEventListener l : listeners)
			l.onReceiveEvent(eventId, fromAccount, detail);
	}

	/** Asks peer for a call of type (1 voice, 2 video). */
	public int requestAction(long me, long peer, int apn, int type)
	{
		this.peer = peer;
		this.actionType = type;
		return 0;
	}

	/** Answers peer's call of type. */
	public int receiveAction(long me, long peer, int apn, int type, int extra)
	{
		this.peer = peer;
		this.actionType = type;
		return 0;
	}

	/** Ends the call of type with peer. */
	public int closeAction(long me, long peer, int type)
	{
		if (this.peer == peer)
		{
			this.peer = 0;
			this.actionType = 0;
		}
		return 0;
	}

	public long getPeer()
	{
		return peer;
	}

	public int getActionType()
	{
		return actionType;
	}
}
