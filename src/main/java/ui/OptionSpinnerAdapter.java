/*
 * Shows an OptionList in a Spinner. A spinner position is used directly as an index into the list.
 * Labels are drawn by position, and the selected value is read or set by mapping between positions
 * and values through OptionList.
 */
package ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * 把OptionList显示在一个Spinner中（构造时即设为该Spinner的adapter），按值读取或设定选中项。
 */
public class OptionSpinnerAdapter extends BaseAdapter
{
	private final Spinner spinner;
	private final OptionList options;

	public OptionSpinnerAdapter(Spinner spinner, OptionList options)
	{
		this.spinner = spinner;
		// A null list becomes an empty one, so the other methods never see null.
		this.options = options == null ? new OptionList() : options;
		spinner.setAdapter(this);
	}

	public OptionList getOptions()
	{
		return options;
	}

	/** @return 选中项的值，没有选中项时为null */
	public Object getSelectedValue()
	{
		int p = spinner.getSelectedItemPosition();
		// Spinner reports -1 when nothing is selected. The upper bound covers a position that has
		// no option behind it.
		return p < 0 || p >= options.size() ? null : options.getValue(p);
	}

	/** 选中值为value的项（没有该值时不变） */
	public void setSelectedValue(Object value)
	{
		int p = options.indexOf(value);
		if (p >= 0)
			spinner.setSelection(p);
	}

	@Override
	public int getCount()
	{
		return options.size();
	}

	@Override
	public Object getItem(int position)
	{
		return options.getValue(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View bind(int position, View convertView, ViewGroup parent, int layout)
	{
		// A recycled view is reused as it is. Both platform layouts contain a TextView with id
		// android.R.id.text1, which the cast depends on.
		View v = convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(options.getLabelAt(position));
		return v;
	}
}
