package app.files;

import java.io.File;
import java.io.FileFilter;

/**
 * This class implements a filter based on file extension.
 */
public class ExtensionFileFilter
implements FileFilter
{
	private String[] extensions;

	public ExtensionFileFilter(String extensions[])
	{
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File file)
	{
		if (file.isDirectory())
		{
			return true; // 目录
		}

		// A null or empty extension list accepts every file.
		if (extensions == null || extensions.length <= 0)
		{
			return true; // 不过滤任何文件扩展名
		}

		for(int i=0;i<extensions.length;i++)
		{
			// 扩展名大小写风格均可
			if(file.getName().endsWith(extensions[i].toLowerCase())
					|| file.getName().endsWith(extensions[i].toUpperCase()))
			{
				return true; // 找到了
			}
		}

		return false; // 未找到此扩展名文件
	}
}
