/*
 * Stores values and labels in two parallel lists. add always grows both lists together, so index i
 * in one list belongs to index i in the other.
 */
package ui;

import java.util.ArrayList;

/**
 * 一组选项：每项是一个值和它的显示文字。
 */
public class OptionList
{
	private final ArrayList<Object> values = new ArrayList<Object>();
	private final ArrayList<String> labels = new ArrayList<String>();

	public OptionList add(Object value, String label)
	{
		values.add(value);
		labels.add(label);
		return this;
	}

	public int size()
	{
		return values.size();
	}

	public Object getValue(int index)
	{
		return values.get(index);
	}

	public String getLabelAt(int index)
	{
		return labels.get(index);
	}

	/** @return 值所在的位置，没有时为-1（值按字符串比较） */
	public int indexOf(Object value)
	{
		for (int i = 0; i < values.size(); i++)
			if (String.valueOf(values.get(i)).equals(String.valueOf(value)))
				return i;
		return -1;
	}

	/** @return 值的显示文字，没有该值时为null */
	public String getLabel(Object value)
	{
		int i = indexOf(value);
		return i < 0 ? null : labels.get(i);
	}
}
