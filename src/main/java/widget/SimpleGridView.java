package widget;

import android.app.Activity;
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
 * A page with a GridView (layout layoutId, grid gridId) of GridItems; each cell is itemLayoutId
 * with a name TextView and an ImageView. A tap calls the item's ItemClickListener with its data.
 * Subclasses give their own cells through createAdapter.
 */
public class SimpleGridView extends FrameLayout
{
	private final GridAdapter gridViewAdapter;

	public SimpleGridView(Activity activity, int layoutId, int gridId, int itemLayoutId, int nameViewId,
			int imageViewId, ArrayList data)
	{
		super(activity);
		View root = LayoutInflater.from(activity).inflate(layoutId, this, true);
		GridView grid = (GridView) root.findViewById(gridId);
		// Called from this constructor, so an override runs before its subclass's fields are set
		// and must not rely on them.
		gridViewAdapter = createAdapter(activity, itemLayoutId, nameViewId, imageViewId, data);
		grid.setAdapter(gridViewAdapter);
		grid.setOnItemClickListener((parent, view, position, id) -> {
			// getItem is cast, so the list must hold only GridItems. A null item, or one without a
			// listener, ignores the tap.
			GridItem item = (GridItem) gridViewAdapter.getItem(position);
			if (item != null && item.listener != null)
				item.listener.onItemClick(item.getData());
		});
	}

	/** The cells' adapter; the default one shows each item's text and image. */
	protected GridAdapter createAdapter(Activity activity, int itemLayoutId, int nameViewId, int imageViewId, ArrayList data)
	{
		GridAdapter a = new GridAdapter(activity, itemLayoutId, nameViewId, imageViewId);
		a.setListData(data);
		return a;
	}

	public GridAdapter getGridViewAdapter()
	{
		return gridViewAdapter;
	}

	/** Adapter over a list of GridItems. */
	public static class GridAdapter extends BaseAdapter
	{
		protected Activity context;
		protected LayoutInflater layoutInflater;
		protected ArrayList listData = new ArrayList();
		protected int itemResId;
		protected int textViewResId;
		protected int imageViewResId;

		public GridAdapter(Activity context, int itemResId, int textViewResId, int imageViewResId)
		{
			this.context = context;
			this.layoutInflater = LayoutInflater.from(context);
			this.itemResId = itemResId;
			this.textViewResId = textViewResId;
			this.imageViewResId = imageViewResId;
		}

		public void setListData(ArrayList listData)
		{
			// null becomes an empty list. The given list is kept, not copied, so later changes to
			// it show after notifyDataSetChanged.
			this.listData = listData == null ? new ArrayList() : listData;
			notifyDataSetChanged();
		}

		/** Removes the cell at this position (if any) and redraws. */
		public void removeItem(int position)
		{
			// An out-of-range position changes nothing but still redraws.
			if (position >= 0 && position < listData.size())
				listData.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return listData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position serves as the id, so ids shift after removeItem.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = layoutInflater.inflate(itemResId, null);
			GridItem item = (GridItem) listData.get(position);
			((TextView) convertView.findViewById(textViewResId)).setText(item.getText());
			// Only an Integer is taken as a drawable resource id. Anything else clears the image,
			// so a reused cell does not keep the previous item's picture.
			if (item.getImage() instanceof Integer)
				((ImageView) convertView.findViewById(imageViewResId)).setImageResource((Integer) item.getImage());
			else
				((ImageView) convertView.findViewById(imageViewResId)).setImageDrawable(null);
			return convertView;
		}
	}

	/** One cell: its tap listener (which holds the cell's data object), text and image (a resource id, or null). */
	public static class GridItem
	{
		private final ItemClickListener listener;
		private final String text;
		private final Object image;

		public GridItem(ItemClickListener listener, String text, Object image)
		{
			this.listener = listener;
			this.text = text;
			this.image = image;
		}

		/** The data object the cell stands for (held by its listener). */
		public Object getData()
		{
			// The data lives in the listener, so an item without one has none.
			return listener == null ? null : listener.getData();
		}

		public String getText()
		{
			return text;
		}

		public Object getImage()
		{
			return image;
		}
	}

	/** Tap on a cell: onItemClick gets the data object given to the constructor. */
	public abstract static class ItemClickListener
	{
		private final Object data;

		public ItemClickListener(Object data)
		{
			this.data = data;
		}

		public Object getData()
		{
			return data;
		}

		public abstract void onItemClick(Object data);
	}
}
