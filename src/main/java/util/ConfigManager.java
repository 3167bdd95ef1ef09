/*
 * checkAndDownload either installs an APK already in the cache or downloads it first. A cached
 * copy is used only when its byte length, written as a decimal string, equals fileSize. The
 * download runs through BackgroundExecutor and then returns to the main thread, either to open the
 * installer or to show the error as a toast. A failed download deletes the partial file, so the
 * next check downloads again.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.executor.BackgroundExecutor;
import app.util.HttpClientProvider;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 新版安装包的下载与安装：从服务端给出的地址下载APK到缓存目录（已下载且大小相符时不再下载），完成后打开系统安装界面。
 */
public class ConfigManager
{
	private static final String TAG = ConfigManager.class.getSimpleName();

	private final Activity activity;
	private final String versionCode;
	private final String fileSize;
	private final String url;

	public ConfigManager(Activity activity, String versionCode, String fileSize, String url)
	{
		this.activity = activity;
		this.versionCode = versionCode;
		this.fileSize = fileSize;
		this.url = url;
	}

	/** 下载后的安装包文件 */
	public File getApkFile()
	{
		// Uses the external cache and falls back to the internal cache when the external one is
		// unavailable. The file name includes versionCode, so different versions use different
		// files.
		return new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(),
				"update_" + versionCode + ".apk");
	}

	public void checkAndDownload() throws Exception
	{
		if (url == null || url.trim().isEmpty())
			throw new IllegalArgumentException("no APK url");
		File apk = getApkFile();
		// For example, a 1048576-byte file matches fileSize "1048576" but not "1 MB". A null
		// fileSize never matches, so the file is downloaded again.
		if (apk.exists() && String.valueOf(apk.length()).equals(fileSize))
		{
			install(apk);
			return;
		}
		BackgroundExecutor.execute(() -> {
			try
			{
				download(apk);
				BackgroundExecutor.runOnMainThread(() -> install(apk));
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
				apk.delete();
				BackgroundExecutor.runOnMainThread(() -> WidgetUtils.showToast(activity, e.getMessage(), WidgetUtils.ToastType.ERROR));
			}
		});
	}

	private void download(File apk) throws Exception
	{
		Request req = new Request.Builder().url(HttpClientProvider.resolve(url)).build();
		try (Response res = HttpClientProvider.getHttpClient().newCall(req).execute())
		{
			// A failed HTTP status or a missing body becomes an IOException with the status code.
			// The caller shows its message as a toast.
			if (!res.isSuccessful() || res.body() == null)
				throw new java.io.IOException("HTTP " + res.code());
			try (InputStream in = res.body().byteStream(); OutputStream out = new FileOutputStream(apk))
			{
				byte[] buf = new byte[8192];
				// Copies until read returns -1. With a non-empty buffer, read never returns 0.
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
			}
		}
	}

	private void install(File apk)
	{
		// The installer gets the file through a content Uri with read permission granted. NEW_TASK
		// lets the installer start in its own task.
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(fileopen.FileOpenUtils.getUriForFile(activity, apk), "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}
}
