/*
 * A custom View draws a row of count dots, centred horizontally near its bottom edge. The dot at
 * index uses the selected bitmap and all the others use the unselected one. setCount and setIndex
 * trigger a redraw, but setSpace does not.
 */
package com.selsatec.mall.logic.shop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selsatec.chat.R;

import util.BitmapUtils;

public class IndicationDotList extends View {
	
	private int count = 0;
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
		this.invalidate();
	}

	private int spacing = 16;
	/**
	 * Static and taken from the unselected bitmap, so all instances share one dot size.
	 */
	private static int dotWidth;
	private static int dotHeight;
	
	private int index = 0;
	
	private Bitmap unselectedDot = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.chatting_morefunc_pager_indicator_unselected_icon));
	private Bitmap selectedDot = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.chatting_morefunc_pager_indicator_selected_icon));
	
	public IndicationDotList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		dotWidth = unselectedDot.getWidth();
		dotHeight = unselectedDot.getHeight();
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		// Dots are centered horizontally, 12px above the bottom edge
		int startX = (getWidth() - dotWidth * count - (count -1) * spacing) / 2;
		// drawBitmap takes a top-left corner, so this y is the top edge of each dot.
		int y = getHeight() - 12 - dotHeight / 2;
		
		Paint paint = new Paint();
		
		for(int i = 0; i < count; i++)
		{
			// Both branches give startX + i*(dotWidth+spacing). For example, with width 200,
			// dotWidth 10, count 3 and spacing 16, startX is (200-30-32)/2 = 69, so the dots sit
			// at 69, 95 and 121.
			float x = index == i ? startX + dotWidth * i + spacing * i : startX + dotWidth * i + spacing * i;
			
			canvas.drawBitmap((Bitmap)(index == i ? selectedDot : unselectedDot), 
					x, y, paint);
		}
	}

	/**
	 * An index outside 0..count-1 leaves every dot unselected.
	 */
	public void setIndex(int index) {
		
		this.index = index;
		invalidate();
	}

	public void setSpace(int spacing) {
		
		// No invalidate here, so a new spacing only shows on the next redraw.
		this.spacing = spacing;
	}
}
