package storage;

import app.chat.media.MessageMediaUtils;

/** Where a picked image is put before the preview screen compresses and renames it (in the image folder). */
public abstract class ImagePaths
{
	/** The one temporary image file (each pick overwrites it); null without a cache folder. */
	public static String getTempDir()
	{
		String dir = MessageMediaUtils.getImageDirectorySlash();
		// Null passes straight through, so callers can tell that there is no image folder to write
		// into.
		return dir == null ? null : dir + "picked_temp.jpg";
	}
}
