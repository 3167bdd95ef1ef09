/*
 * Reads a picked file's name, type, size and modification time, and copies the file's content into
 * a local file. For file: Uris the data comes straight from the file system; for other Uris it
 * comes from a content-resolver query. Both methods report failure through their return value,
 * null or false, instead of throwing.
 */
package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.selsatec.chat.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Files picked through a content Uri: their name, type and size, and a copy into an app folder. */
public abstract class FileUtils
{
	public static class FileInfo
	{
		private final String name, type;
		private final long size, lastModified;

		/**
		 * Only this class creates FileInfo. A size or time of 0 means the value was not available,
		 * and the type is always null for file: Uris.
		 */
		FileInfo(String name, String type, long size, long lastModified)
		{
			this.name = name;
			this.type = type;
			this.size = size;
			this.lastModified = lastModified;
		}

		public String getName() { return name; }

		public String getType() { return type; }

		public long getSize() { return size; }

		public long getLastModified() { return lastModified; }
	}

	/** Null when the Uri can't be queried. */
	public static FileInfo getFileInfo(Context context, Uri uri)
	{
		if (uri == null)
			return null;
		// file: Uris are read straight from the file system. A missing path or a directory gives
		// null.
		if ("file".equals(uri.getScheme()))
		{
			File f = new File(uri.getPath());
			return f.isFile() ? new FileInfo(f.getName(), null, f.length(), f.lastModified()) : null;
		}
		try (Cursor c = context.getContentResolver().query(uri, null, null, null, null))
		{
			if (c == null || !c.moveToFirst())
				return null;
			// Columns are looked up by name, and a column the provider lacks becomes null or 0
			// instead of an error.
			int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME), s = c.getColumnIndex(OpenableColumns.SIZE);
			int m = c.getColumnIndex("last_modified");
			return new FileInfo(n < 0 ? null : c.getString(n), context.getContentResolver().getType(uri),
					s < 0 ? 0 : c.getLong(s), m < 0 ? 0 : c.getLong(m));
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	public static boolean copyUriToFile(Uri uri, File to)
	{
		File dir = to.getParentFile();
		// Creates the parent folder if it does not exist. If that fails, the method returns false
		// before any stream is opened.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			return false;
		// Both streams are closed on every exit. The destination file is opened before the null
		// check, so when false is returned it may be left empty or partly written.
		try (InputStream in = MyApplication.getInstance().getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(to))
		{
			if (in == null)
				return false;
			byte[] buf = new byte[8192];
			int k;
			while ((k = in.read(buf)) > 0)
				out.write(buf, 0, k);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
