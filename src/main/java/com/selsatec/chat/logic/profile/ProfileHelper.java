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
			return photos < 0 || voices < 0 ? null : new int[]{photos, voices};
		}

		private static int count(DataFromServer dfs)
		{
			if (dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null)
				return -1;
			List rows = new Gson().fromJson((String) dfs.getReturnValue(), List.class);
			return rows == null ? 0 : rows.size();
		}

		@Override
		protected void onTaskResult(Object result)
		{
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
