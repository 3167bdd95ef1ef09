/*
 * Abstract background task that fetches the friend list through FriendCache, parses the reply on
 * the main thread and passes the parsed list to the subclass's onFriendsLoaded. A failed or null
 * reply is only logged. doInBackground and onPostExecute only convert AsyncTask's untyped
 * arguments for the typed helper methods.
 */
package chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * <b>功能描述：</b>好友列表加载的Task。<br>
 * <b>使用说明：</b>这是一个独立的Task。<br>
 */
public abstract class FriendListLoadTask extends AsyncTask{
	private static final String TAG = "h";
	private Context context;

	public FriendListLoadTask(Context context) {
		this.context = context;
	}

	protected DataFromServer loadFriendsInBackground(String... params) {
		return FriendCache.fetchFriends(context);
	}

	protected void handleFriendResult(DataFromServer s) {
		if (s != null && s.isSuccess()) {

			// 2.1、根据服务器返回的json，解析成此对象集合
			ArrayList<UserEntity> friends = HttpRestHelper.parseFriendList((String)s.getReturnValue());
			// 2.1.1、重新设置每个好友的在线状态
			if(friends != null && friends.size() > 0) {
				for (UserEntity aFriend : friends) {
					aFriend.setLiveStatus(aFriend.getLiveStatus());
				}
			}

			// ** 交给子类处理加载到的好友列表
			onFriendsLoaded(friends);

			Log.d(TAG, "好友列表读取成功，共有好友数："
					+ ((friends != null) ? friends.size() : 0));
		} else {
			Log.e(TAG, "好友列表从服务端获取失败.");
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Every parameter must be a String or null, or the copy into String[] throws
		// ArrayStoreException; the fetch does not use the strings.
		return loadFriendsInBackground(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object success) {
		handleFriendResult((DataFromServer)success);
	}

	/** 加载成功后回调方法（处理加载成功的数据:好友列表） */
	protected abstract void onFriendsLoaded(ArrayList<UserEntity> friends);
}
