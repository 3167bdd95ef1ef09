/**
 * Stand-in for the FloatMenu class of the com.noober.floatmenu library (a small popup menu shown at
 * a screen point). Only the members the app calls: a vertical list of rows, one per item (its
 * toString() is the label), each row reporting its position to the item-click listener.
 */
package com.noober.floatmenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FloatMenu
{
	public interface OnItemClickListener
	{
		void onClick(View v, int position);
	}

	private final Activity activity;
	private final int itemWidthDp;
	private final List<Object> items = new ArrayList<>();
	private OnItemClickListener listener;
	private PopupWindow popup;

	public FloatMenu(Activity activity, int itemWidthDp)
	{
		this.activity = activity;
		this.itemWidthDp = itemWidthDp;
	}

	public void items(List<?> itemList)
	{
		items.clear();
		items.addAll(itemList);
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}

	public void show(Point point)
	{
		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		float density = activity.getResources().getDisplayMetrics().density;
		for (int i = 0; i < items.size(); i++)
		{
			final int position = i;
			TextView row = new TextView(activity);
			row.setText(String.valueOf(items.get(i)));
			row.setTextColor(Color.BLACK);
			int pad = (int) (10 * density);
			row.setPadding(pad, pad, pad, pad);
			row.setOnClickListener(v -> {
				dismiss();
				if (listener != null)
					listener.onClick(v, position);
			});
			list.addView(row, new LinearLayout.LayoutParams((int) (itemWidthDp * density), LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		popup = new PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, point.x, point.y);
	}

	public void dismiss()
	{
		if (popup != null && popup.isShowing())
			popup.dismiss();
	}
}
