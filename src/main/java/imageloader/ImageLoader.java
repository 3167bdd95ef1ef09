/*
 * A static LruCache shares decoded bitmaps across all loaders, keyed by file path (or url) plus
 * the requested size. A miss on memory falls back to decoding the file on the calling thread. If
 * that also fails, one background download per key runs while later callers for the same key are
 * parked in waiting. When the download ends, the loading entry and the parked callers are removed
 * under the loading lock. Every callback then runs on the main thread.
 */
package imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.executor.BackgroundExecutor;
import app.util.HttpClientProvider;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads an image kept as a file in one folder (fileName), fetching it from its URL into that folder
 * when it is not there yet. A bitmap already in memory or on disk is returned at once; otherwise null
 * is returned and the callback is told on the main thread when the download ends.
 */
public class ImageLoader
{
	private static final String TAG = ImageLoader.class.getSimpleName();
	/**
	 * The limit is in bytes (8 MiB) because sizeOf reports each bitmap's byte count.
	 */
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
		void onLoaded(ImageView imageView, Bitmap bitmap);

		void onFailed(ImageView imageView);
	}

	private final String dirSlash;
	/**
	 * Both loading and waiting are guarded by the monitor of loading.
	 */
	private final Set<String> loading = new HashSet<>();
	private final Map<String, List<Pair<ImageView, ImageLoadCallback>>> waiting = new HashMap<>();
	private final Handler main = new Handler(Looper.getMainLooper());

	/** @param dirSlash the folder of the image files, ending with "/" */
	public ImageLoader(String dirSlash)
	{
		this.dirSlash = dirSlash;
	}

	public Bitmap loadBitmap(ImageView imageView, String url, String fileName, ImageLoadCallback callback)
	{
		return loadBitmapSized(imageView, url, fileName, callback, 0, 0);
	}

	/** As loadBitmap, decoded down to about maxWidth x maxHeight (0 = full size). */
	public Bitmap loadBitmapSized(ImageView imageView, String url, String fileName, ImageLoadCallback callback, int maxWidth, int maxHeight)
	{
		File file = fileOf(url, fileName);
		// The size is part of the key, so one file read at two sizes gives two entries, e.g.
		// "/dir/a.png@100x100" and "/dir/a.png@0x0".
		String key = (file == null ? url : file.getPath()) + "@" + maxWidth + "x" + maxHeight;
		Bitmap b = memory.get(key);
		if (b == null && file != null && file.isFile())
			b = decode(file, maxWidth, maxHeight);
		if (b != null)
		{
			memory.put(key, b);
			return b;
		}
		// Without a url nothing can be fetched, and without a file there is nowhere to store it;
		// the failure is still reported through the callback.
		if (url == null || file == null)
		{
			if (callback != null)
				main.post(() -> callback.onFailed(imageView));
			return null;
		}
		synchronized (loading)
		{
			// A second request for a key already downloading only registers its callback and
			// returns null; it starts no new download.
			if (!loading.add(key))
			{
				if (callback != null)
				{
					List<Pair<ImageView, ImageLoadCallback>> w = waiting.get(key);
					if (w == null)
					{
						w = new ArrayList<>();
						waiting.put(key, w);
					}
					w.add(new Pair<>(imageView, callback));
				}
				return null;
			}
		}
		BackgroundExecutor.execute(() -> {
			Bitmap got = null;
			List<Pair<ImageView, ImageLoadCallback>> waiters = null;
			try
			{
				got = download(url, file) ? decode(file, maxWidth, maxHeight) : null;
			}
			catch (Exception e)
			{
				Log.w(TAG, "image load failed: " + url, e);
			}
			finally
			{
				// Clearing the key in finally lets a failed or thrown download be retried by the
				// next request.
				synchronized (loading)
				{
					loading.remove(key);
					// Taking the waiters in the same lock as the removal means any caller arriving
					// later starts a fresh download instead of joining a list nobody reads.
					waiters = waiting.remove(key);
				}
			}
			final Bitmap result = got;
			final List<Pair<ImageView, ImageLoadCallback>> others = waiters;
			if (result != null)
				memory.put(key, result);
			// The starting caller's callback is posted first, then each parked one, all with the
			// same result.
			if (callback != null)
				main.post(() -> {
					if (result != null)
						callback.onLoaded(imageView, result);
					else
						callback.onFailed(imageView);
				});
			if (others != null)
				for (Pair<ImageView, ImageLoadCallback> p : others)
					main.post(() -> {
						if (result != null)
							p.second.onLoaded(p.first, result);
						else
							p.second.onFailed(p.first);
					});
		});
		return null;
	}

	private File fileOf(String url, String fileName)
	{
		if (dirSlash == null)
			return null;
		// A blank fileName makes the name "u" plus the url's hash in hex; otherwise only the last
		// path part of fileName is kept.
		String name = fileName == null || fileName.trim().isEmpty()
				? (url == null ? null : "u" + Integer.toHexString(url.hashCode())) : new File(fileName).getName();
		return name == null ? null : new File(dirSlash + name);
	}

	private static Bitmap decode(File file, int maxWidth, int maxHeight)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		if (maxWidth > 0 && maxHeight > 0)
		{
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), o);
			int sample = 1;
			// The sample doubles while halving still leaves both sides at or above the limit:
			// 1000x800 with 200x200 stops at sample 4, giving 250x200.
			while (o.outWidth / (sample * 2) >= maxWidth && o.outHeight / (sample * 2) >= maxHeight)
				sample *= 2;
			// Fresh options drop inJustDecodeBounds, so the second call decodes pixels.
			o = new BitmapFactory.Options();
			o.inSampleSize = sample;
		}
		return BitmapFactory.decodeFile(file.getPath(), o);
	}

	private static boolean download(String url, File file) throws Exception
	{
		try (Response r = HttpClientProvider.getHttpClient().newCall(new Request.Builder().url(url).build()).execute())
		{
			if (!r.isSuccessful() || r.body() == null)
				return false;
			// The whole body is read before the file is opened, so a transfer that fails while
			// reading creates no file.
			byte[] bytes = r.body().bytes();
			File dir = file.getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs())
				return false;
			try (FileOutputStream out = new FileOutputStream(file))
			{
				out.write(bytes);
			}
			return true;
		}
	}
}
