/*
 * Handles one file download at a time. The file's md5, name, directory, length and status live in
 * fields shared by the task callbacks and the pause, cancel and query methods. startDownload
 * cancels any current task, stores the new file's details and builds a FileDownloader task. That
 * task's callbacks move the status to downloading, complete or paused, and pass each event, keyed
 * by md5, to the optional DownloadListener. When the local copy already has the full length, the
 * task completes without using the network. Pausing keeps the file details, so startDownload can
 * be called again for the same file with its local length.
 */
package com.selsatec.chat.network.http.bigfile;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import httpbase.FileDownloader;

import app.chat.filesend.DownloadPaths;

/**
 * 本类是一个文件下载任务的操作类，功能有开始下载、暂停、取消。
 */
public class BigFileDownloadManager
{
	private static final String TAG = BigFileDownloadManager.class.getSimpleName();
	
	/**
	 * Status is null before any download and after reset; FILE_NOT_COMPLETE is set only by
	 * cancelTask2.
	 */
	public enum FileStatus
	{
		FILE_COMPLETE, FILE_DOWNLOADING,
		FILE_DOWNLOAD_PAUSE, FILE_NOT_COMPLETE
	};

	private Context context = null;
	
	private DownloadListener listener = null;
	
	/**文件名*/
	private String fileName;
	/**文件下载后保存的目录*/
	private String fileDir;
	/**文件的唯一标识md5值*/
	private String fileMd5;
	/**文件的大小*/
	private long fileLength;
	
	/**文件当前状态*/
	private FileStatus fileStatus = null;
	
	/**
	 * 当前的文件下载任务。
	 */
	private FileDownloader.DownloadTask task = null;
	
	public BigFileDownloadManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Stops the running task but keeps fileMd5, fileName and the other details, so isSameMd5 still
	 * matches and onPause receives the paused file's md5; the status becomes paused even when no
	 * task exists.
	 */
	public void pauseTask2()
	{
		Log.d(TAG, "[大文件下载管理器] pauseTask()已被调用。。");
		logStatus();
		
		if(task != null)
		{
			try
			{
				task.cancel(true);
				task = null;
				
				Log.i(TAG, "[大文件下载管理器] pauseTask()成功【OK】");
			}
			catch (Exception e)
			{
				Log.w(TAG, "[大文件下载管理器] pauseTask()时发生了异常【NO】", e);
			}
		}
		this.fileStatus = FileStatus.FILE_DOWNLOAD_PAUSE;
		
		if(listener != null)
			listener.onPause(this.fileMd5);
	}

	public boolean isPaused()
	{
		return this.fileStatus == FileStatus.FILE_DOWNLOAD_PAUSE;
	}

	public boolean isDownloading()
	{
		return this.fileStatus == FileStatus.FILE_DOWNLOADING;
	}

	public boolean isSameMd5(String md5)
	{
		// Case-insensitive, so "ABC" and "abc" match; false when either md5 is null.
		return this.fileMd5 !=null && (md5 != null && this.fileMd5.toLowerCase().equals(md5.toLowerCase()));
	}

	public FileStatus getFileStatus()
	{
		return fileStatus;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Clears every file detail and the task reference without cancelling the task.
	 */
	public void reset()
	{
		this.task = null;
		this.fileName = null;
		this.fileDir = null;
		this.fileMd5 = null;
		this.fileLength = 0;
		this.fileStatus = null;
	}

	public void cancelTask2(boolean canCallback)
	{
		Log.d(TAG, "[大文件下载管理器] cancelTask()已被调用。。");
		logStatus();
		// Captured before reset() so onCancel still receives the md5 that was being cancelled.
		String md5 = this.fileMd5;
		
		if(task != null)
		{
			try
			{
				task.cancel(true);
				reset();
				
				Log.i(TAG, "[大文件下载管理器] cancelTask()成功【OK】");
			}
			catch (Exception e)
			{
				Log.w(TAG, "[大文件下载管理器] cancelTask()时发生了异常【NO】", e);
			}
		}

		// Set even when no task existed, in which case the earlier file details are left in place.
		this.fileStatus = FileStatus.FILE_NOT_COMPLETE;

		// 回调：通知监听器
		if(canCallback && listener != null)
			listener.onCancel(md5);
	}

	public void logStatus()
	{
		Log.w(TAG, "[大文件下载管理器] [fileStatus=" + fileStatus + ", isDownloading?" + isDownloading() + "]"
				+ "fileName=" + fileName + ", fileDir=" + fileDir
				+ ", fileMd5=" + fileMd5 + ", fileLen=" + fileLength);
	}
	
	/**
	 * 开始文件下载。会先取消当前的任务。
	 *
	 * 本方法可以用在已下载过并下载到一半的文件的继续下载逻辑中。
	 */
	public void startDownload(String fileMd5, long localFileLength, String FileDirOnServer, String fileName,
			long fileLength)
	{
		// This always fires onCancel first, with the previous md5 (null when there was none).
		cancelTask2(true);
		
		this.fileMd5 = fileMd5;
		this.fileDir = FileDirOnServer;
		this.fileName = fileName;
		this.fileLength = fileLength;
		
		String url = DownloadPaths.buildDownloadUrl(context, fileMd5, localFileLength);
		
		Log.d(TAG, "[大文件下载管理器]马上开始从" + url + "下载文件数据了。。。。。。。。");
		logStatus();
		task = new FileDownloader.DownloadTask(context, url, fileDir, fileName, fileLength)
		{

			// 上一次通知过的进度，用于过滤重复的进度通知
			private int lastProgress = -1;

			@Override
			protected void onPreExecute()
			{
				Log.d(TAG, "[大文件下载管理器] onPreExecute -------------" );
				logStatus();

				// Reset so the first progress value of this run is always reported.
				lastProgress = -1;
				
				fileStatus = FileStatus.FILE_DOWNLOADING;
				
				if(listener != null)
					listener.onStart(BigFileDownloadManager.this.fileMd5);
			}

			@Override
			protected void onPostExecute_onException(Exception e)
			{
				Log.e(TAG, "[大文件下载管理器] onPostExecute_onException -------------", e );
				logStatus();

				// A failure is handled as a pause: the listener gets onPause and then onError, and
				// the file details stay in place for a retry.
				pauseTask2();
				
				if(listener != null)
					listener.onError(BigFileDownloadManager.this.fileMd5, e);

			}

			@Override
			protected void onPostExecute_onSucess(String path)
			{
				Log.i(TAG, "[大文件下载管理器] onPostExecute_onSucess(" + path + ") -------------" );
				logStatus();

				fileStatus = FileStatus.FILE_COMPLETE;
				
				if(listener != null)
					listener.onSuccess(BigFileDownloadManager.this.fileMd5, path);
			}

			@Override
			protected void onProgressUpdate(Integer... progress)
			{
				// Drops repeated values; for example, updates 42, 42, 43 notify the listener only
				// for 42 and 43.
				if (progress[0] != lastProgress)
				{
					Log.d(TAG, "[大文件下载管理器] onProgressUpdate(" + progress[0] + ") -------------");

					// 通知监听器
					if (listener != null)
						listener.onProgress(BigFileDownloadManager.this.fileMd5, progress);
					
					lastProgress = progress[0];
				}
			}
		};
		
		// 如果要下载的文件已完整存在于本地，则直接告之已完成下载即可，而不用真的进行下载
		if(localFileLength == fileLength)
		{
			// Reached when the lengths are equal, e.g. 1048576 and 1048576; otherwise execute()
			// starts the transfer from the URL built with the local length.
			Log.i(TAG, "[大文件下载管理器] 文件" + fileName +"已经下载完成了，本次任务不需要真的从网络下载！(_currentLength="
					+ localFileLength + ", _fileLength=" + fileLength + ")");
			task.completeWithoutDownload();
		}
		else
		{
			task.execute();
		}
	}
	
	public void setListener(DownloadListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * 大文件下载事件监听器.
	 */
	public abstract static class DownloadListener
	{
		protected abstract void onPause(String fileMd5);
		
		protected abstract void onProgress(String fileMd5, Integer... progress);
		
		protected abstract void onError(String fileMd5, Exception e);
		
		protected abstract void onStart(String fileMd5);
		
		protected abstract void onSuccess(String fileMd5, String path);

		protected abstract void onCancel(String fileMd5);
	}
	
}
