package com.selsatec.android;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * A list that tells its observers (java.util.Observer, e.g. app.util.UiObserver) when it changes.
 * Each notification carries an {@link UpdateDataToObserver}: the kind of change and the item.
 * Methods with a boolean "notify" argument change the list silently when it is false.
 */
public class ArrayListObservable extends Observable
{
	public enum UpdateTypeToObserver { unknow, add, remove, set, clear }

	/** What changed: the kind of change and the item concerned (may be null). */
	public static class UpdateDataToObserver
	{
		private final UpdateTypeToObserver updateType;
		private final Object extraData;

		public UpdateDataToObserver(UpdateTypeToObserver updateType, Object extraData)
		{
			this.updateType = updateType;
			this.extraData = extraData;
		}

		public UpdateTypeToObserver getUpdateType() { return updateType; }

		public Object getExtraData() { return extraData; }
	}

	/** An ArrayList whose removeRange is public (so it can be called like any list method). */
	public static class DataList extends ArrayList
	{
		public DataList()
		{
		}

		public DataList(java.util.Collection c)
		{
			super(c);
		}

		@Override
		public void removeRange(int fromIndex, int toIndex)
		{
			super.removeRange(fromIndex, toIndex);
		}
	}

	/**
	 * putData replaces this list. A list taken earlier from getDataList no longer sees changes,
	 * and changes made through it notify no one.
	 */
	private ArrayList dataList = new DataList();

	public ArrayList getDataList() { return dataList; }

	/**
	 * These reads are not synchronized with the writing methods.
	 */
	public Object get(int index) { return dataList.get(index); }

	public int size() { return dataList.size(); }

	/** Appends the item and notifies (type add). */
	public void add(Object o) { insert(dataList.size(), o, true); }

	/** Inserts the item at index and notifies (type add). */
	public void add(int index, Object o) { insert(index, o, true); }

	/**
	 * index must be from 0 to size(); otherwise ArrayList throws IndexOutOfBoundsException.
	 */
	public synchronized void insert(int index, Object o, boolean notify)
	{
		dataList.add(index, o);
		if (notify)
			notifyObservers(new UpdateDataToObserver(UpdateTypeToObserver.add, o));
	}

	/** Removes the item at index; returns it, or null when the index is out of range. */
	public synchronized Object remove(int index, boolean notify)
	{
		// Unlike insert, an out-of-range index returns null instead of throwing.
		if (index < 0 || index >= dataList.size())
			return null;
		Object o = dataList.remove(index);
		if (notify)
			notifyObservers(new UpdateDataToObserver(UpdateTypeToObserver.remove, o));
		return o;
	}

	/** Replaces the whole content with a copy of the given list (null = empty). */
	public synchronized void putData(ArrayList all, boolean notify)
	{
		// The data is copied, so later changes to all are not seen here.
		dataList = all == null ? new DataList() : new DataList(all);
		if (notify)
			notifyObservers(new UpdateDataToObserver(UpdateTypeToObserver.set, null));
	}

	public synchronized void clear(boolean notify)
	{
		dataList.clear();
		if (notify)
			notifyObservers(new UpdateDataToObserver(UpdateTypeToObserver.clear, null));
	}

	/** Tells every observer about the given change. */
	@Override
	public void notifyObservers(Object update)
	{
		// Observable only notifies while its changed flag is set, and it clears the flag
		// afterwards. Observers run on the caller's thread, inside the lock when called from the
		// synchronized methods.
		setChanged();
		super.notifyObservers(update);
	}

	public void removeObserver(Observer o) { deleteObserver(o); }
}
