package file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** File names and file contents: extensions, copying, reading and deleting files. */
public abstract class Md5Utils
{
	/** The text after the last dot of the name (without folders); a name without a dot is returned as it is. */
	public static String getExtension(String fileNameOrPath)
	{
		// A null name gives null instead of an exception, and only the last path segment is
		// searched, so a dot in a folder name never counts.
		if (fileNameOrPath == null)
			return null;
		String name = new File(fileNameOrPath).getName();
		int dot = name.lastIndexOf('.');
		// Unlike getFileExtension, a name without a dot returns the whole name, e.g. "README"
		// gives "README"; "a.tar.gz" gives "gz" in both.
		return dot < 0 ? name : name.substring(dot + 1);
	}

	/** The extension of the file's name (text after the last dot), or null when it has none. */
	public static String getFileExtension(String fileNameOrPath)
	{
		if (fileNameOrPath == null)
			return null;
		String name = new File(fileNameOrPath).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot + 1);
	}

	/** Copies from to to (its folder is created); false when it fails. */
	public static boolean copyFile(File from, File to) throws IOException
	{
		if (from == null || to == null || !from.isFile())
			return false;
		File dir = to.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			return false;
		// An existing target is overwritten from the start, not appended to.
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to))
		{
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		}
		return true;
	}

	/** The whole file, or null when it can't be read. */
	public static byte[] readFileBytes(File f)
	{
		try
		{
			return f == null ? null : Files.readAllBytes(f.toPath());
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static boolean deleteFile(String path)
	{
		return path != null && new File(path).delete();
	}
}
