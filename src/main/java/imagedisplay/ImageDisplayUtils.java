/*
 * Wraps the bitmap in a rounded drawable as the image, and optionally adds a stroked rounded shape
 * as the background.
 */
package imagedisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/** Shows a bitmap with rounded corners and, when strokeWidth > 0, a frame of the given colour. */
public abstract class ImageDisplayUtils
{
	public static void displayRoundedBitmap(Context ctx, Bitmap bitmap, ImageView view, int radiusPx, int strokeWidth, int strokeColorRes)
	{
		if (bitmap == null || view == null)
			return;
		RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(ctx.getResources(), bitmap);
		d.setCornerRadius(radiusPx);
		view.setImageDrawable(d);
		// The frame needs both a positive width and a positive colour resource id; otherwise only
		// the rounding is applied.
		if (strokeWidth > 0 && strokeColorRes > 0)
		{
			GradientDrawable frame = new GradientDrawable();
			frame.setCornerRadius(radiusPx);
			frame.setStroke(strokeWidth, ContextCompat.getColor(ctx, strokeColorRes));
			view.setBackground(frame);
			// Padding by the stroke width insets the image so the frame stays visible around it.
			view.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
		}
	}

	public static void displayRoundedResource(Context ctx, int resId, ImageView view, int radiusPx, int strokeWidth, int strokeColorRes)
	{
		// BitmapFactory returns null for resources it cannot decode as a bitmap; then the resource
		// is shown unrounded.
		Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), resId);
		if (b != null)
			displayRoundedBitmap(ctx, b, view, radiusPx, strokeWidth, strokeColorRes);
		else if (view != null)
			view.setImageResource(resId);
	}
}
