package fileopen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens a local file in an outside viewer app chosen by the file's type.
 */
public abstract class FileOpenUtils
{
	private static final String TAG = FileOpenUtils.class.getSimpleName();

	/** Returns false when the file is missing or no installed app can open it. */
	public static boolean openFile(Context context, String filePath)
	{
		File file = new File(filePath);
		if (!file.exists())
			return false;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		// The read grant lets the viewer open the content Uri. NEW_TASK is needed because context
		// may not be an Activity.
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(getUriForFile(context, file), mime == null ? "*/*" : mime)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException | SecurityException e)
		{
			Log.w(TAG, "no app opens " + filePath, e);
			return false;
		}
		catch (RuntimeException e)
		{
			// a plain file Uri may not be handed to another app on newer Android versions
			if (!"file".equals(intent.getData().getScheme()))
				throw e;
			Log.w(TAG, "cannot share " + filePath, e);
			return false;
		}
	}

	/** The content Uri of the app's FileProvider that lets another app read a local file. */
	public static Uri getUriForFile(Context context, File file)
	{
		try
		{
			// The authority must match the FileProvider declared for this package. getUriForFile
			// throws for a file outside its configured paths, which lands in the catch.
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		}
		catch (Exception e)
		{
			// no FileProvider declared for this folder
			return Uri.fromFile(file);
		}
	}
}
