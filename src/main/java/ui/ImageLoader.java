package ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import app.executor.BackgroundExecutor;
import app.util.HttpClientProvider;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络图片加载：已在内存中的图片立即返回；否则返回null，并在后台读取（先读本地缓存目录，再从网络下载并存入该目录），
 * 读到后在主线程中回调ImageLoadCallback。
 */
public class ImageLoader
{
	private static final String TAG = ImageLoader.class.getSimpleName();
	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024)
	{
		@Override
		protected int sizeOf(String key, Bitmap value)
		{
			return value.getByteCount();
		}
	};

	public interface ImageLoadCallback
	{
		void onImageLoaded(ImageView imageView, Bitmap bitmap);
	}

	private final File cacheDir;
	private final Set<String> loading = new HashSet<String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * @param cacheDir 本地缓存目录（不存在时创建）
	 */
	public ImageLoader(String cacheDir)
	{
		this.cacheDir = cacheDir == null ? null : new File(cacheDir);
	}

	/**
	 * @return 内存中已有的图片；没有时返回null并开始后台加载，加载成功后回调callback
	 */
	public Bitmap loadImage(final ImageView imageView, final String url, final ImageLoadCallback callback)
	{
		if (url == null)
			return null;
		Bitmap cached = memory.get(url);
		if (cached != null)
			return cached;
		synchronized (loading)
		{
			if (!loading.add(url))
				return null;
		}
		BackgroundExecutor.execute(() -> {
			Bitmap b = null;
			try
			{
				b = fetch(url);
			}
			catch (Exception e)
			{
				Log.w(TAG, "图片加载失败：" + url, e);
			}
			finally
			{
				synchronized (loading)
				{
					loading.remove(url);
				}
			}
			if (b != null)
			{
				memory.put(url, b);
				final Bitmap result = b;
				mainHandler.post(() -> {
					if (callback != null)
						callback.onImageLoaded(imageView, result);
				});
			}
		});
		return null;
	}

	private Bitmap fetch(String url) throws Exception
	{
		File file = cacheDir == null ? null : new File(cacheDir, Integer.toHexString(url.hashCode()) + ".img");
		if (file != null && file.isFile())
		{
			Bitmap b = BitmapFactory.decodeFile(file.getPath());
			if (b != null)
				return b;
		}
		try (Response response = HttpClientProvider.getHttpClient().newCall(new Request.Builder().url(url).build()).execute())
		{
			if (!response.isSuccessful() || response.body() == null)
				return null;
			byte[] bytes = response.body().bytes();
			if (file != null && (cacheDir.isDirectory() || cacheDir.mkdirs()))
			{
				try (FileOutputStream out = new FileOutputStream(file))
				{
					out.write(bytes);
				}
			}
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
	}
}
