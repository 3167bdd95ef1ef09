/*
 * Builds a horizontal title bar in code: a back button, a title taking the remaining width, and a
 * right button hidden until addRightButton shows it. Both buttons get fixed resource ids, so other
 * code can find them by id. The back button finishes the host only when the view's context is an
 * Activity.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标题栏：左侧返回按钮（关闭所在的Activity）、标题、右侧通用按钮（默认隐藏）。
 */
public class CustomeTitleBar extends LinearLayout
{
	private final Button leftGeneralButton;
	private final TextView titleView;
	private final Button rightGeneralButton;

	public CustomeTitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		leftGeneralButton = new Button(context);
		leftGeneralButton.setText("<");
		leftGeneralButton.setOnClickListener(v -> {
			if (getContext() instanceof Activity)
				((Activity) getContext()).finish();
		});
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextSize(18);
		rightGeneralButton = new Button(context);
		rightGeneralButton.setVisibility(GONE);

		leftGeneralButton.setId(com.selsatec.chat.R.id.widget_title_left_generalBtn);
		rightGeneralButton.setId(com.selsatec.chat.R.id.widget_title_right_generalBtn);
		addView(leftGeneralButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 lets the title fill whatever space the two buttons leave.
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(rightGeneralButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public TextView getTitleView()
	{
		return titleView;
	}

	public Button getLeftGeneralButton()
	{
		return leftGeneralButton;
	}

	public Button getRightGeneralButton()
	{
		return rightGeneralButton;
	}

	/** Shows the right button with the given background art (no text) and returns it. */
	public Button addRightButton(int drawableResId)
	{
		// Clears the text so only the background drawable shows.
		rightGeneralButton.setText("");
		rightGeneralButton.setBackgroundResource(drawableResId);
		rightGeneralButton.setVisibility(VISIBLE);
		return rightGeneralButton;
	}

	public void setLeftBackButtonVisible(boolean visible)
	{
		// INVISIBLE rather than GONE keeps the button's space, so the title does not shift when
		// the back button is hidden.
		leftGeneralButton.setVisibility(visible ? VISIBLE : INVISIBLE);
	}
}
