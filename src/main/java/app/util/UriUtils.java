package app.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a Uri into a local File.
 */
public abstract class UriUtils
{
	/**
	 * A file: Uri gives its file; a content: Uri is copied into the app's cache folder and that
	 * copy is returned. Null when the Uri cannot be read.
	 */
	public static File getFileFromUri(Context context, Uri uri)
	{
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return new File(uri.getPath());
		// The timestamp keeps repeated copies of the same Uri from overwriting each other.
		// Characters outside A-Z, a-z, 0-9, '.', '_' and '-' become '_', so "my photo.jpg" becomes
		// "my_photo.jpg".
		File copy = new File(context.getCacheDir(), "uri_" + System.currentTimeMillis() + "_"
				+ String.valueOf(uri.getLastPathSegment()).replaceAll("[^A-Za-z0-9._-]", "_"));
		try (InputStream in = context.getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(copy))
		{
			if (in == null)
				return null;
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return copy;
		}
		catch (Exception e)
		{
			// Any read or write failure gives null instead of a partial result.
			return null;
		}
	}
}
