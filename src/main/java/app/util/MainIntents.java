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

	/** An image on the server, opened by the system's viewer (dir: where the app keeps such images; unused here). */
	public static Intent createImageDownloadIntent(android.content.Context context, String url, String dir)
	{
		return new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(url), "image/*");
	}

	/** A local video file, played by the system's player. */
	public static Intent createVideoPlayIntent(android.content.Context context, String path)
	{
		return new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(new java.io.File(path)), "video/*")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	/** A video on the server, streamed by the system's player (dir unused). */
	public static Intent createVideoDownloadIntent(android.content.Context context, String url, String dir)
	{
		return new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(url), "video/*");
	}
}
