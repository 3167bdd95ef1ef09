/*
 * Loads friend requests that arrived while offline and turns them into an alarm entry and an
 * unread count. The background step fetches the requests for the logged-in user. The result step
 * parses them and treats the first request as the newest. It counts unread requests against the
 * last-read time and writes the results to the alarm cache and the friend-request manager. An
 * empty or failed result leaves both untouched.
 */
package chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import util.StringUtils;
import f0.AuthSession;
import app.ui.helper.AppPrefs;
import app.ui.helper.AppUtils;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * <b>功能描述：</b>离线好友请求加载的Task。<br>
 * <b>使用说明：</b>这是一个独立的Task。<br>
 */
public class OfflineFriendRequestTask extends AsyncTask{
	private Context context;

	public OfflineFriendRequestTask(Context context) {
		this.context = context;
	}


	/**
	 * 计算给定的好友请求列表中"未读"的总数。
	 * 时间戳晚于本地记录的“最后浏览时间”的请求视为"未读"，
	 * 遇到第一个不晚于该时间的请求即停止计数；没有“最后浏览时间”时全部视为"未读"。
	 *
	 * @param request_entities 请求集合
	 * @return 未读请求总数
	 */
	public static int countUnreadRequests(ArrayList<UserEntity> request_entities)
	{
		// Used only to time the count for the log line.
		long startTime = System.currentTimeMillis();
		int unreadCount = 0;

		long lastVisitTime = AppPrefs.getLastReadTime(MyApplication.getInstance());
		if(lastVisitTime > 0) {
			long requestTS;
			// The count relies on the list being newest first. Example with lastVisitTime 100 and
			// timestamps 300, 200, 0, 150, 90, 400: 300 and 200 count, 0 is skipped, 150 counts,
			// and 90 stops the loop, giving 3. The 400 after it is never reached.
			for(UserEntity ue: request_entities) {
				requestTS = StringUtils.getLongValue(ue.getEx10(), 0L);
				// 时间戳有效性检查
				if(requestTS > 0) {
					if(requestTS > lastVisitTime)
						unreadCount++;
					else
						break;
				}
			}
		}else {
			// With no stored last-read time, every request is unread, including those without a
			// valid timestamp.
			unreadCount = request_entities.size();
		}

		Log.i(OfflineFriendRequestTask.class.getSimpleName(), "计算出的本次\"未读\"加好友请求总数是 "
				+ unreadCount
				+ "，总耗时" + (System.currentTimeMillis() - startTime) + "ms !");

		return unreadCount;
	}

	/**
	 * 从服务端获取好友请求数据。
	 *
	 * @return 服务端返回结果，当前无登录用户时为默认的失败结果
	 */
	public static DataFromServer fetchFriendRequests(Context context) {
		AuthSession authSession = MyApplication.getInstanceFrom(context).getHelper();
		// 当前登录用户
		UserEntity fromServerU = authSession.getLocalUserInfo();
		if (fromServerU != null) {
			return HttpRestHelper.queryOfflineFriendRequests(fromServerU.getUser_uid());
		}
		// With no logged-in user, the error is reported and a failure is returned, so the result
		// step only logs.
		AppUtils.showFatalError(context);
		return DataFromServer.createDefaultFailed();
	}

	protected DataFromServer loadRequestsInBackground(String... params) {
		return fetchFriendRequests(context);
	}

	protected void handleRequestResult(DataFromServer s) {
		if (s != null && s.isSuccess()) {
			String jsonString = (String)s.getReturnValue();
			// 2.1、根据服务器返回的json，解析成此对象集合
			ArrayList<UserEntity> rosters = HttpRestHelper.parseFriendRequests(jsonString);
			if (rosters != null && rosters.size() > 0) {
				Log.d(OfflineFriendRequestTask.class.getSimpleName()
						, "离线好友请求读取成功，共有请求数：" + rosters.size());

				// ① 取第1条记录的时间戳
				UserEntity firstRequestUE = rosters.get(0);
				// The first record's timestamp is stored with the alarm, which matches the
				// newest-first order the count assumes.
				long lasttime = StringUtils.getLongValue(firstRequestUE.getEx10());
				// ② 计算本次好友请求的未读总数
				int unreadCount = countUnreadRequests(rosters);
				// 更新或插入本地缓存中
				MyApplication.getInstanceFrom(context).getHelper()
						.getAlarmCache().addFriendCheck(firstRequestUE.getUser_uid(), firstRequestUE.getNickname(), lasttime, unreadCount, true, false);
				// 更新未读数
				MyApplication.getInstance().getHelper().getFriendRequestManager().setUnreadCount(unreadCount, true);
			}

		} else {
			Log.e(OfflineFriendRequestTask.class.getSimpleName()
					, "离线好友请求从服务端获取失败.");
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadRequestsInBackground(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object success) {
		handleRequestResult((DataFromServer) success);
	}
}
