package com.selsatec.chat.logic.alarm.impl;

import java.util.Observer;

/**
 * The unread mark of the world chat (BBS): one observer (the conversations screen) is told when it
 * changes; the world-chat message handler sets it, opening the world chat clears it.
 */
public class BbsNotifier
{
	private Observer observer;
	private boolean unread = false;

	public void setObserver(Observer observer)
	{
		this.observer = observer;
	}

	public synchronized boolean isUnread()
	{
		return unread;
	}

	public void setUnread(boolean unread)
	{
		synchronized (this)
		{
			this.unread = unread;
		}
		// The observer is read once and called outside the lock. It is called on every set, even
		// when the value does not change, with the new value as its argument.
		Observer o = observer;
		if (o != null)
			o.update(null, unread);
	}
}
