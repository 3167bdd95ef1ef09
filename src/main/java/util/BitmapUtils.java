/*
 * Converts any Drawable to a Bitmap. If the drawable already holds a bitmap, that bitmap is
 * returned instead of drawing a new one.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 位图工具。
 */
public abstract class BitmapUtils
{
	/**
	 * 把Drawable画成位图（按其固有大小，没有固有大小时为1×1）
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		// Returns the drawable's own bitmap object, so changing it also changes the drawable.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		// Drawables without a fixed size, such as a ColorDrawable, report -1. max raises that to
		// 1, so createBitmap gets a valid size.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
