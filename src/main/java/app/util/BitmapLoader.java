/*
 * Scales bitmaps down to fit a box and writes them as JPEG; computeScaleRatio gives the ratio that
 * scaleBitmap then applies.
 */
package app.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 图片缩放与保存。
 */
public abstract class BitmapLoader
{
	private static final String TAG = BitmapLoader.class.getSimpleName();

	/** 使bitmap不超出maxWidth×maxHeight的缩放比例（不放大，最大为1） */
	public static float computeScaleRatio(Bitmap bitmap, int maxWidth, int maxHeight)
	{
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
			return 1f;
		// For 2000×1000 into 1000×1000 the ratios are 0.5 and 1.0; the smaller one, 0.5, gives
		// 1000×500.
		float r = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		// Capping at 1 keeps small images at their own size.
		return Math.min(r, 1f);
	}

	/** 按ratio缩放；recycleSource为true且得到新图时回收原图。ratio为1时原样返回 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float ratio, boolean recycleSource)
	{
		if (bitmap == null || ratio == 1f)
			return bitmap;
		// At least 1 pixel each way, since a very small ratio could round to 0, which
		// createScaledBitmap rejects.
		int w = Math.max(1, Math.round(bitmap.getWidth() * ratio));
		int h = Math.max(1, Math.round(bitmap.getHeight() * ratio));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		// createScaledBitmap can return the same object when the size is unchanged; recycling it
		// then would destroy the result.
		if (recycleSource && scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}

	/** 以JPEG（quality 0-100）保存到file */
	public static boolean saveBitmapToFile(Bitmap bitmap, int quality, File file)
	{
		if (bitmap == null || file == null)
			return false;
		// The stream is closed by try-with-resources; any failure gives false.
		try (OutputStream out = new FileOutputStream(file))
		{
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return false;
		}
	}
}
