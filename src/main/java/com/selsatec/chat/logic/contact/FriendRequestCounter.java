package com.selsatec.chat.logic.contact;

import java.util.Observable;
import java.util.Observer;

/**
 * The number of unread incoming friend requests (the badge of the contacts tab's request row).
 * Observers get the new count (Integer) when it changes with notify set.
 */
public class FriendRequestCounter
{
	/**
	 * Observable.notifyObservers does nothing unless setChanged() was called. This marks every
	 * notify as a change, even when the count is the same.
	 */
	private final Observable observers = new Observable()
	{
		@Override
		public void notifyObservers(Object arg)
		{
			setChanged();
			super.notifyObservers(arg);
		}
	};
	private int unreadCount = 0;

	public synchronized int getUnreadCount()
	{
		return unreadCount;
	}

	public void setUnreadCount(int count, boolean notify)
	{
		int now;
		synchronized (this)
		{
			// Negative input is clamped, e.g. count -3 stores 0.
			unreadCount = Math.max(0, count);
			now = unreadCount;
		}
		// Observers run outside the lock, on the caller's thread.
		if (notify)
			observers.notifyObservers(now);
	}

	/** Adds delta (may be negative; the count never goes below 0). */
	public void updateUnreadCount(int delta, boolean notify)
	{
		int now;
		synchronized (this)
		{
			now = unreadCount + delta;
		}
		setUnreadCount(now, notify);
	}

	/** All requests read: the count goes to 0. */
	public void setAllRead(boolean notify)
	{
		setUnreadCount(0, notify);
	}

	public void addUnreadChangedObserver(Observer o)
	{
		observers.addObserver(o);
	}

	public void removeUnreadChangedObserver(Observer o)
	{
		observers.deleteObserver(o);
	}
}
