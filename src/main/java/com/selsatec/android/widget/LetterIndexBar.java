/*
 * Draws the 27 index labels in equal cells down the view's height and maps the touch position to a
 * cell. A press or drag reports each newly entered label once and highlights it. Lifting or
 * cancelling clears the highlight and reports the release. selectedIndex is the only state, shared
 * by drawing and touch handling, with -1 meaning nothing is selected.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖排字母索引条（A-Z和#）：按下或滑过某个字母时通知onLetterSelected，抬起时通知onLetterReleased。
 */
public class LetterIndexBar extends View
{
	public interface OnLetterIndexSelectionListener
	{
		void onLetterSelected(String letter);

		void onLetterReleased();
	}

	private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnLetterIndexSelectionListener listener = null;
	private int selectedIndex = -1;

	public LetterIndexBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnLetterIndexSelectionListener(OnLetterIndexSelectionListener listener)
	{
		this.listener = listener;
	}

	/** 取消选中的字母 */
	public void resetSelection()
	{
		selectedIndex = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float cell = getHeight() / (float) LETTERS.length;
		// The text size is 80% of the smaller of a cell's height and the view's width, but never
		// below 8.
		paint.setTextSize(Math.max(8f, Math.min(cell * 0.8f, getWidth() * 0.8f)));
		for (int i = 0; i < LETTERS.length; i++)
		{
			paint.setColor(i == selectedIndex ? Color.rgb(0x1E, 0x88, 0xE5) : Color.DKGRAY);
			// The baseline sits 80% of the way down each cell. With a 540-pixel view each cell is
			// 20 pixels, so A sits at y 16 and B at y 36.
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.8f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches above or below the bar are clamped to the first or last label, so dragging off
		// either end keeps reporting A or #. A zero height also clamps to A. For a 540-pixel bar,
		// a touch at y 110 gives 110/540*27 = 5.5, truncated to 5, the letter F.
		int index = getHeight() <= 0 ? -1 : (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Only a change of cell is reported, so moving within one letter does not repeat
				// the callback.
				if (index != selectedIndex)
				{
					selectedIndex = index;
					if (listener != null)
						listener.onLetterSelected(LETTERS[index]);
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				resetSelection();
				if (listener != null)
					listener.onLetterReleased();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
