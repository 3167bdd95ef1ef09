/*
 * Builds one page of a grid menu. The constructor inflates the page layout into this frame, finds
 * the GridView in it, and fills it through an adapter over the caller's item list, which must hold
 * PlusMenuItem objects. Each cell shows an item's name and icon. A tap looks the item up by
 * position and hands it to its ItemClickListener, skipping items that have none. The adapter keeps
 * no copy of the list, so the grid shows whatever the list holds at its next redraw.
 */
package app.widgets;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * "+"号功能面板的一页：一个GridView，每格一个图标和名字，点击时交给该项的ItemClickListener。
 */
public class PlusMenuModel extends FrameLayout
{
	/** 一个功能项的点击处理，id为该功能的编号 */
	public abstract static class ItemClickListener
	{
		private final int id;

		public ItemClickListener(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}

		public abstract void onClick(Object item);
	}

	public static class PlusMenuItem
	{
		private final ItemClickListener listener;
		private final String name;
		private final Drawable icon;

		public PlusMenuItem(ItemClickListener listener, String name, Drawable icon)
		{
			this.listener = listener;
			this.name = name;
			this.icon = icon;
		}

		public ItemClickListener getListener()
		{
			return listener;
		}

		public String getName()
		{
			return name;
		}

		public Drawable getIcon()
		{
			return icon;
		}
	}

	private final GridView gridview;

	public PlusMenuModel(Activity activity, int layoutId, int gridViewId, int itemLayoutId, int itemNameId, int itemImageId
			, final ArrayList items)
	{
		super(activity);
		// Inflated with attachToRoot false and then added by hand, so the layout's own layout
		// params are resolved against this frame.
		View root = LayoutInflater.from(activity).inflate(layoutId, this, false);
		addView(root);
		gridview = (GridView) root.findViewById(gridViewId);
		gridview.setAdapter(new BaseAdapter()
		{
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
				// The row id is just the position, so ids do not stay with an item when the list
				// changes.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses a recycled cell when the grid offers one. Name and icon are set on every
				// call, so a reused cell never keeps the previous item's content.
				View v = convertView != null ? convertView : LayoutInflater.from(activity).inflate(itemLayoutId, parent, false);
				PlusMenuItem item = (PlusMenuItem) items.get(position);
				((TextView) v.findViewById(itemNameId)).setText(item.getName());
				((ImageView) v.findViewById(itemImageId)).setImageDrawable(item.getIcon());
				return v;
			}
		});
		// The lambda's id argument is the position-based row id, not the listener's id; the item
		// itself is what onClick receives.
		gridview.setOnItemClickListener((parent, view, position, id) -> {
			PlusMenuItem item = (PlusMenuItem) items.get(position);
			if (item.getListener() != null)
				item.getListener().onClick(item);
		});
	}

	public GridView getGridview()
	{
		return gridview;
	}
}
