package base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView adapter over a list of items with one row layout; subclasses write getView.
 */
public abstract class BaseListAdapter extends BaseAdapter
{
	protected final Activity context;
	protected final LayoutInflater inflater;
	protected final int layoutRes;
	protected List items = new ArrayList();

	public BaseListAdapter(Activity context, int layoutRes)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
	}

	public List getItems()
	{
		return items;
	}

	/** Replaces the items (null = none) and refreshes the list. */
	public void setItems(List items)
	{
		this.items = items == null ? new ArrayList() : items;
		notifyDataSetChanged();
	}

	public void removeItem(int index)
	{
		items.remove(index);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
