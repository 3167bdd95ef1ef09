/*
 * Static helpers for the keyboard, clipboard, browser, time and count text, file MD5, video length
 * and first frame, manifest meta-data, the photo album and email checks. Each method stands alone;
 * those that read files or system data return null, 0 or false when they fail instead of throwing.
 */
package app.util;

import java.util.regex.Pattern;

/**
 * 应用中常用的校验与格式工具。
 */
public abstract class AppInfoUtils
{
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/** 让输入框获得焦点并弹出软键盘 */
	public static void showKeyboard(android.app.Activity activity, android.widget.EditText editText)
	{
		// The view gets focus first, because the input method shows the keyboard only for a
		// focused view.
		editText.requestFocus();
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
				activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(editText, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
	}

	/** 收起软键盘（hideSoftInput是同一操作） */
	public static void hideKeyboard(android.app.Activity activity, android.widget.EditText editText)
	{
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
				activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the edit text's window token; a null edit text does
		// nothing.
		if (imm != null && editText != null)
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/** 把文字复制到系统剪贴板 */
	public static void copyText(android.content.Context context, String text)
	{
		android.content.ClipboardManager cm = (android.content.ClipboardManager)
				context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		if (cm != null)
			cm.setPrimaryClip(android.content.ClipData.newPlainText("text", text));
	}

	/** 应用名称（清单中application的label） */
	/** 用系统中的浏览器打开网址 */
	public static void openWithBrowser(android.content.Context context, String url)
	{
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
		if (!(context instanceof android.app.Activity))
			intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 秒数显示为"mm:ss"（一小时以上为"h:mm:ss"） */
	public static String formatTime(int seconds)
	{
		int s = Math.max(seconds, 0);
		// Negative input shows as 00:00; 125 gives "02:05" and 3725 gives "1:02:05". Locale.ROOT
		// keeps ASCII digits.
		return s >= 3600 ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
				: String.format(java.util.Locale.ROOT, "%02d:%02d", s / 60, s % 60);
	}

	public static String getAppName(android.content.Context context)
	{
		// loadLabel returns a CharSequence, so it is turned into a String here.
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	/** 数组中是否有与value相等的元素（数组为null时为false） */
	public static boolean contains(String[] array, String value)
	{
		if (array == null)
			return false;
		for (String s : array)
			if (s == null ? value == null : s.equals(value))
				return true;
		return false;
	}

	/** 文件内容的MD5（32位小写十六进制）；读不了时为null */
	public static String getFileMD5(String filePath)
	{
		// The stream is closed by try-with-resources; any failure, such as a missing file, gives
		// null.
		try (java.io.InputStream in = new java.io.FileInputStream(filePath))
		{
			return app.hash.DigestUtil.md5Hex(in);
		}
		catch (Exception e)
		{
			android.util.Log.w("AppInfoUtils", e);
			return null;
		}
	}

	/** The length of a video file in milliseconds; 0 when it can't be read. */
	public static long getVideoDuration(String videoPath)
	{
		android.media.MediaMetadataRetriever r = new android.media.MediaMetadataRetriever();
		try
		{
			r.setDataSource(videoPath);
			String d = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration metadata is a text number of milliseconds; text that does not parse
			// falls into the catch and gives 0.
			return d == null ? 0 : Long.parseLong(d);
		}
		catch (Exception e)
		{
			return 0;
		}
		finally
		{
			// release runs even after a failure, and an error from it is ignored so it cannot
			// replace the result.
			try { r.release(); } catch (Exception ignored) { }
		}
	}

	/** 视频文件的第一帧；取不到时为null */
	public static android.graphics.Bitmap getVideoThumbnail(String videoPath)
	{
		android.media.MediaMetadataRetriever r = new android.media.MediaMetadataRetriever();
		try
		{
			r.setDataSource(videoPath);
			// Asks for the frame at time 0 microseconds, the start of the video.
			return r.getFrameAtTime(0);
		}
		catch (Exception e)
		{
			android.util.Log.w("AppInfoUtils", e);
			return null;
		}
		finally
		{
			try { r.release(); } catch (Exception ignored) { }
		}
	}

	/** 清单中application的meta-data字符串值；没有时为null */
	public static String getMetaData(android.content.Context context, String name)
	{
		try
		{
			android.content.pm.ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
			// metaData is null when the manifest has no meta-data; a missing or non-string entry
			// also gives null.
			return ai.metaData == null ? null : ai.metaData.getString(name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Saves the picture into the device's photo album; false when it could not be saved. */
	public static boolean saveBitmapToAlbum(android.app.Activity activity, android.graphics.Bitmap bitmap)
	{
		try
		{
			// insertImage returns the new image's address or null, so null means not saved; the
			// title holds the current time in milliseconds.
			return android.provider.MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
					"qrcode_" + System.currentTimeMillis(), null) != null;
		}
		catch (Exception e)
		{
			android.util.Log.w(AppInfoUtils.class.getSimpleName(), e);
			return false;
		}
	}

	/** A badge count: "99+" above 99. */
	public static String formatCount(int count)
	{
		// 100 gives "99+" and 99 gives "99"; zero and negative counts are shown as they are.
		return count > 99 ? "99+" : String.valueOf(count);
	}

	/** The string resource formatted with java.text.MessageFormat ({0}, {1}...). */
	public static String formatString(android.content.Context context, int resId, Object... args)
	{
		// MessageFormat treats single quotes as escapes, so a literal quote in the resource must
		// be written twice.
		return java.text.MessageFormat.format(context.getString(resId), args);
	}

	public static boolean isValidEmail(String email)
	{
		return email != null && EMAIL.matcher(email).matches();
	}
}
