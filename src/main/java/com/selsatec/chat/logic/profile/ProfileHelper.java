package com.selsatec.chat.logic.profile;

import android.app.Activity;

import com.google.gson.Gson;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.util.List;

import task.AsyncTaskBase;

/**
 * Profile helpers shared by the own-profile and friend-profile screens.
 */
public abstract class ProfileHelper
{
	/** Download state of an item: status 0 none, 1 downloading (progress 0-100), 2 done, 3 failed. */
	public static class DownloadInfo
	{
		private int status = 0;
		private int progress = 0;

		public int getStatus() { return status; }

		public void setStatus(int status) { this.status = status; }

		public int getProgress() { return progress; }

		public void setProgress(int progress) { this.progress = progress; }
	}

	/** One album photo or voice intro of a user, as listed by the server. */
	public static class PhotoItem
	{
		private final String resourceId, fileName, ownerUid;
		private final long fileSize;
		private final String downloadCount;
		private final int type;
		private final DownloadInfo downloadInfo = new DownloadInfo();

		public PhotoItem(String resourceId, String fileName, long fileSize, String downloadCount, String ownerUid, int type)
		{
			this.resourceId = resourceId;
			this.fileName = fileName;
			this.fileSize = fileSize;
			this.downloadCount = downloadCount;
			this.ownerUid = ownerUid;
			this.type = type;
		}

		public String getResourceId() { return resourceId; }

		public String getFileName() { return fileName; }

		public String getDownloadCount() { return downloadCount; }

		public DownloadInfo getDownloadInfo() { return downloadInfo; }

		/** e.g. "820B", "12.5KB", "1.2MB" */
		public String getFileSizeHuman()
		{
			// Binary units, e.g. 1536 bytes gives "1.5KB" and 1048576 gives "1.0MB".
			if (fileSize < 1024)
				return fileSize + "B";
			if (fileSize < 1024 * 1024)
				return String.format(java.util.Locale.ROOT, "%.1fKB", fileSize / 1024.0);
			return String.format(java.util.Locale.ROOT, "%.1fMB", fileSize / (1024.0 * 1024));
		}
	}

	/** The photos (type 0) or voice intros (type 1) of uid: see {@link HttpRestHelper#queryProfileResources}. */
	public static DataFromServer queryFromServer(String uid, int type)
	{
		return HttpRestHelper.queryProfileResources(uid, type);
	}

	/** One server row [resourceId, fileName, fileSize, downloadCount, time] as an item. */
	public static PhotoItem parseItem(java.util.Vector row, String ownerUid, int type)
	{
		long size;
		try
		{
			// A size that cannot be parsed becomes 0 instead of failing the row.
			size = Long.parseLong(String.valueOf(row.get(2)));
		}
		catch (RuntimeException e)
		{
			size = 0;
		}
		// A row needs at least four entries. Index 4 (time) is not used.
		return new PhotoItem(String.valueOf(row.get(0)), String.valueOf(row.get(1)), size, String.valueOf(row.get(3)), ownerUid, type);
	}

	public static DataFromServer deleteFromServer(String resourceId, String fileName)
	{
		return HttpRestHelper.deleteProfileResource(resourceId, fileName);
	}

	/**
	 * Asks the server how many album photos and voice intros a user has, in the background, and
	 * hands the two counts to the callbacks on the main thread (nothing is called when the
	 * request fails).
	 */
	public static abstract class QueryPhotosAndPVoiceCountAsyncTask extends AsyncTaskBase
	{
		private final String uid;

		public QueryPhotosAndPVoiceCountAsyncTask(Activity activity, String uid)
		{
			super(activity, false);
			this.uid = uid;
		}

		public void executeTask()
		{
			execute();
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			int photos = count(HttpRestHelper.queryProfileResources(uid, 0));
			int voices = count(HttpRestHelper.queryProfileResources(uid, 1));
			// null when either query failed, so no callback runs on a partial answer.
			return photos < 0 || voices < 0 ? null : new int[]{photos, voices};
		}

		private static int count(DataFromServer dfs)
		{
			// -1 marks a failed request, unlike 0, which is a real empty list.
			if (dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null)
				return -1;
			// Only the number of rows matters. A JSON null body gives 0.
			List rows = new Gson().fromJson((String) dfs.getReturnValue(), List.class);
			return rows == null ? 0 : rows.size();
		}

		@Override
		protected void onTaskResult(Object result)
		{
			// Photos are reported before voices, and only when both counts are known.
			if (result instanceof int[])
			{
				onPhotosCountLoaded(((int[]) result)[0]);
				onVoicesCountLoaded(((int[]) result)[1]);
			}
		}

		protected abstract void onPhotosCountLoaded(int count);

		protected abstract void onVoicesCountLoaded(int count);
	}
}
