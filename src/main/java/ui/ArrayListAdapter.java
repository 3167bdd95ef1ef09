/*
 * Keeps the rows of a list view in one ArrayList. getCount and getItem read it through
 * getListData, so a subclass that overrides getListData changes what the adapter shows. A row's
 * position also serves as its item id.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 以ArrayList为数据的列表adapter：子类实现getView，用itemLayoutId加载每一行。
 * 初始数据来自createListData()（构造时调用，子类可返回共享的列表，此时removeItem等操作直接作用于该列表）。
 */
public abstract class ArrayListAdapter extends BaseAdapter
{
	protected Activity context;
	protected LayoutInflater layoutInflater;
	protected int itemLayoutId;
	protected ArrayList listData;

	public ArrayListAdapter(Activity context, int itemLayoutId)
	{
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.itemLayoutId = itemLayoutId;
		// createListData runs inside this constructor, before the subclass's own field
		// initialisers, so an override must not rely on those fields. A null return becomes an
		// empty list.
		ArrayList initial = createListData();
		this.listData = initial == null ? new ArrayList() : initial;
	}

	protected ArrayList createListData()
	{
		return new ArrayList();
	}

	public Context getContext()
	{
		return context;
	}

	public ArrayList getListData()
	{
		return listData;
	}

	/** 换用新的数据列表（null为空列表），不自动刷新 */
	public void setListData(java.util.List list)
	{
		// An ArrayList is kept as the same object. Any other List is copied, so later changes to
		// the original list are not seen.
		this.listData = list == null ? new ArrayList() : (list instanceof ArrayList ? (ArrayList) list : new ArrayList(list));
	}

	/** 删除一行并刷新 */
	public void removeItem(int position)
	{
		// An out-of-range position is ignored, and no refresh happens.
		if (position >= 0 && position < listData.size())
		{
			listData.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return getListData().size();
	}

	@Override
	public Object getItem(int position)
	{
		return getListData().get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
