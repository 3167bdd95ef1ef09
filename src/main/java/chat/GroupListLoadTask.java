/*
 * Abstract background task that fetches the group list through GroupCache, parses it on the main
 * thread and passes the list to the subclass's onGroupsLoaded. A failed or null reply is only
 * logged, and onGroupsLoaded is then not called.
 */
package chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * <b>功能描述：</b>群列表加载的Task。<br>
 * <b>使用说明：</b>这是一个独立的Task。<br>
 */
public abstract class GroupListLoadTask extends AsyncTask{
	private static final String TAG = FriendListLoadTask.class.getSimpleName();
	private Context context;

	public GroupListLoadTask(Context context) {
		this.context = context;
	}

	protected DataFromServer loadGroupsInBackground(String... params) {
		return GroupCache.fetchGroups(context);
	}

	protected void handleGroupResult(DataFromServer s) {
		if (s != null && s.isSuccess()) {
			// 2.1、根据服务器返回的json，解析成此对象集合
			ArrayList<GroupEntity> rosters = HttpRestHelper.parseGroupList((String)s.getReturnValue());
			// The parsed list can be null and is passed on unchanged.
			onGroupsLoaded(rosters);
			Log.d(TAG, "群组列表读取成功，共有群组数：" + (rosters == null ? 0 : rosters.size()));
		} else {
			Log.e(TAG, "群组列表从服务端获取失败.");
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Parameters must all be Strings or null for the copy into String[]; the fetch ignores
		// them.
		return loadGroupsInBackground(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object success) {
		handleGroupResult((DataFromServer) success);
	}

	/** 加载成功后回调方法（处理加载成功的数据:群列表） */
	protected abstract void onGroupsLoaded(ArrayList<GroupEntity> rosters);
}
