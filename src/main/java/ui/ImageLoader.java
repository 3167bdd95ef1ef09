/*
 * Adapts imageloader.ImageLoader for callers that only care about success. The callback's onLoaded
 * forwards to onImageLoaded, and failures are ignored unless onFailed is overridden.
 */
package ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 网络图片加载（商城用）：即imageloader.ImageLoader，图片存入本地缓存目录cacheDir，加载成功后回调onImageLoaded。
 */
public class ImageLoader extends imageloader.ImageLoader
{
	public interface ImageLoadCallback extends imageloader.ImageLoader.ImageLoadCallback
	{
		void onImageLoaded(ImageView imageView, Bitmap bitmap);

		default void onLoaded(ImageView imageView, Bitmap bitmap)
		{
			onImageLoaded(imageView, bitmap);
		}

		default void onFailed(ImageView imageView)
		{
		}
	}

	public ImageLoader(String cacheDir)
	{
		// Appends a slash so the base class gets a folder prefix, e.g. "cache" becomes "cache/". A
		// null folder stays null.
		super(cacheDir == null ? null : cacheDir + "/");
	}

	/**
	 * @return 内存或缓存目录中已有的图片；没有时返回null并开始后台下载，成功后回调callback
	 */
	public Bitmap loadImage(ImageView imageView, String url, ImageLoadCallback callback)
	{
		return loadBitmap(imageView, url, null, callback);
	}
}
