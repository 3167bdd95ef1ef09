/*
 * A horizontal row holding one single-line text field that takes the row's free width, with the
 * platform's search string as its hint. Every change to the text, whether typed or set through
 * setKeyword, is passed as a plain string to the one registered OnQueryTextListener, if there is
 * one.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 搜索输入框：每次输入变化时把当前文本交给OnQueryTextListener。
 */
public class SearchInputView extends LinearLayout
{
	public interface OnQueryTextListener
	{
		void onQueryTextChanged(String query);
	}

	private final EditText editView;
	/**
	 * Stays null until setOnQueryTextListener is called; a later call replaces the earlier
	 * listener.
	 */
	private OnQueryTextListener onQueryTextListener = null;

	public SearchInputView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		editView = new EditText(context);
		editView.setSingleLine(true);
		editView.setHint(android.R.string.search_go);
		// Width 0 with weight 1 lets the field fill whatever width the row has left.
		addView(editView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		editView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// afterTextChanged also runs for setText, so setKeyword notifies the listener as
				// well.
				if (onQueryTextListener != null)
					onQueryTextListener.onQueryTextChanged(s.toString());
			}
		});
	}

	public void setOnQueryTextListener(OnQueryTextListener l)
	{
		this.onQueryTextListener = l;
	}

	public EditText getEditView()
	{
		return editView;
	}

	/** 填入关键字（会通知监听者），光标置于末尾 */
	public void setKeyword(String keyword)
	{
		editView.setText(keyword);
		// Selecting at the text's length puts the cursor after the last character, e.g. after
		// "cat" at index 3.
		editView.setSelection(editView.getText().length());
	}
}
