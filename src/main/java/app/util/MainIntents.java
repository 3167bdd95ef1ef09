package app.util;

import android.content.Intent;

/**
 * Intents that leave the app's own screens.
 */
public abstract class MainIntents
{
	/**
	 * 回到桌面
	 */
	public static Intent createHomeIntent()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// The home screen has to be started as a new task; this also makes the intent usable from
		// a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/** The in-app viewer of a local image file. */
	public static Intent createImageViewIntent(android.content.Context context, String path)
	{
		// the preview screen's argument list [0 = a file path, path, -, -], shown by the plain viewer
		return app.ui.helper.ActivityIntents.createImagePreviewIntent(context, 0, path, null, null)
				.setClass(context, com.selsatec.android.widget.ImageViewActivity.class);
	}

	/** An image on the server, downloaded into dir and shown by the in-app viewer. */
	public static Intent createImageDownloadIntent(android.content.Context context, String url, String dir)
	{
		// The viewer gets the local path it expects plus the URL to fetch it from.
		return createImageViewIntent(context, localCopy(url, dir))
				.putExtra(com.selsatec.android.widget.ImageViewActivity.EXTRA_DOWNLOAD_URL, url);
	}

	/** A local video file, played by the system's player (read through the app's FileProvider). */
	public static Intent createVideoPlayIntent(android.content.Context context, String path)
	{
		// The external player needs the read grant to open the FileProvider content Uri.
		return new Intent(Intent.ACTION_VIEW).setDataAndType(fileopen.FileOpenUtils.getUriForFile(context, new java.io.File(path)), "video/*")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	/** A video on the server, downloaded into dir and played by the in-app player. */
	public static Intent createVideoDownloadIntent(android.content.Context context, String url, String dir)
	{
		// The in-app player gets both the local target path and the URL to download.
		return new Intent(context, com.selsatec.android.shortvideo.ShortVideoPlayerActivity.class)
				.putExtra(com.selsatec.android.shortvideo.ShortVideoPlayerActivity.EXTRA_VIDEO_PATH, localCopy(url, dir))
				.putExtra(com.selsatec.android.shortvideo.ShortVideoPlayerActivity.EXTRA_VIDEO_URL, url);
	}

	/** Where the download of url is kept: in dir, under the address's file_name. */
	private static String localCopy(String url, String dir)
	{
		String name = url == null ? null : android.net.Uri.parse(url).getQueryParameter("file_name");
		// getName drops any directory part of file_name, so the file stays inside dir. For
		// example, file_name=a/b.jpg with dir "/d" gives "/d/b.jpg".
		return new java.io.File(dir, new java.io.File(String.valueOf(name)).getName()).getPath();
	}
}
