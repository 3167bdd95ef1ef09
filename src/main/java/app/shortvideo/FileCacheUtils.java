package app.shortvideo;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;

import app.chat.filesend.DownloadPaths;

/**
 * Folders, file names and download URLs of short videos and their first-frame thumbnails.
 * A video is saved as "<duration ms>_<md5>.mp4"; its thumbnail as "<video name without extension>.jpg".
 */
public abstract class FileCacheUtils
{
	/** The local short-video folder, ending with "/" (null without a cache folder). */
	public static String getShortVideoDirectorySlash()
	{
		return dir("shortvideo");
	}

	/** The local thumbnail folder, ending with "/" (null without a cache folder). */
	public static String getThumbDir()
	{
		return dir("shortvideo_thumb");
	}

	public static String getVideoFileName(long durationMs, String md5)
	{
		// 5300 ms and md5 "m" give "5300_m.mp4", whose thumbnail is "5300_m.jpg".
		return durationMs + "_" + md5 + ".mp4";
	}

	public static String getThumbFileName(String videoFileName)
	{
		if (videoFileName == null)
			return null;
		// Only the last dot ends the name: "a.b.mp4" gives "a.b.jpg". A name with no dot just gets
		// ".jpg" appended.
		int dot = videoFileName.lastIndexOf('.');
		return (dot < 0 ? videoFileName : videoFileName.substring(0, dot)) + ".jpg";
	}

	/**
	 * Videos travel as large files: downloaded by md5 through the large-file download (file_name
	 * names the local copy).
	 */
	public static String getShortVideoDownloadUrl(Context context, String fileName, String md5)
	{
		String url = DownloadPaths.buildDownloadUrl(context, md5, 0);
		// Null when buildDownloadUrl gives null; otherwise file_name is added to its query.
		return url == null ? null : url + "&file_name=" + fileName;
	}

	/** The thumbnail on the server, by its file name and the video's md5 (null when nobody is logged in). */
	public static String getThumbUrl(Context context, String thumbFileName, String md5)
	{
		UserEntity me = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
		if (me == null)
			return null;
		return "https://www.chatserver.example/BinaryDownloader?action=svthumb_d&user_uid=" + me.getUser_uid()
				+ "&file_name=" + thumbFileName + "&file_md5=" + md5;
	}

	/** A folder beside the app's file folder (app.chat.filesend.DownloadPaths) */
	private static String dir(String name)
	{
		String fileDir = app.chat.filesend.DownloadPaths.getFileDirectory();
		// The folder is a sibling of the file folder: a file folder "/x/files" gives
		// "/x/shortvideo/". Null when there is no file folder.
		return fileDir == null ? null : new File(fileDir).getParent() + "/" + name + "/";
	}
}
