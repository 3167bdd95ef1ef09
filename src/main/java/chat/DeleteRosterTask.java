/*
 * Deletes one friend in the background and then updates local state from the server reply. doWork
 * passes the first given user to deleteInBackground, which stores it in selectedUser and submits
 * the delete for the logged-in user. onResult then passes the reply to onDeleteResult. On success,
 * that user's alarm entry and friend-cache entry are removed and the main screen opens; otherwise
 * a warning toast names the user. selectedUser is written in the background step and read in the
 * result step, so doWork must have run first.
 */
package chat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.BackgroundTask;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;

/**
 * <b>功能描述：</b>删除单个好友。<br>
 * <b>使用说明：</b>删除好友功能为独立的Task。
 */
public class DeleteRosterTask extends BackgroundTask {
	private final static String TAG = "a";
	private UserEntity selectedUser = null;
	private final Context context;

	public DeleteRosterTask(Context context){
		this.context = context;
	}

	private DataFromServer requestDelete(UserEntity friend) {
		DataFromServer returnS = null;
		if (friend != null) {
			UserEntity reqester = MyApplication.getInstanceFrom(context).getHelper().getLocalUserInfo();
			String myUserID = reqester.getUser_uid();
			returnS = HttpRestHelper.submitDeleteFriend(myUserID, friend.getUser_uid());
		}
		return returnS;
	}

	@Override
	protected Object doWork(Object[] params) {
		// The cast works only when the array's runtime type is UserEntity[]; an Object[] that
		// merely holds users fails with ClassCastException.
		return deleteInBackground((UserEntity[])params);
	}

	@Override
	protected void onResult(Object success) {
		onDeleteResult((DataFromServer)success);
	}

	protected DataFromServer deleteInBackground(UserEntity... params) {
		if(params != null && params.length > 0) {
			// Only the first user is deleted and any further entries are ignored.
			selectedUser = params[0];
			return requestDelete(selectedUser);
		}
		// With no users the result is null and selectedUser stays null, so onDeleteResult's
		// failure branch throws on the nickname lookup and the exception is only logged.
		return null;
	}
	
	protected void onDeleteResult(DataFromServer success) {
		try {
			if (success != null && success.isSuccess()) {	// 删除好友成功

				// ** 第1步：从本地Alarm列表中找到该对象
				int alarmIndex = MyApplication.getInstanceFrom(context).getHelper()
						.getAlarmCache().findIndex(4, selectedUser.getUser_uid());
				// 把此提示从缓存中移除
				if (alarmIndex >= 0)
					MyApplication.getInstanceFrom(context).getHelper().getAlarmCache().removeAlarm(context, alarmIndex, true);
				
				// ** 第2步：更新好友缓存
				FriendCache friendCache = MyApplication.getInstanceFrom(context).getHelper().getFriendsListProvider();
				// The success toast appears only when the cache held the friend and removed it,
				// but the main screen opens either way.
				if(friendCache != null && friendCache.removeFriend(selectedUser.getUser_uid())) {
					WidgetUtils.showToast(context
							, MessageFormat.format(context.getString(R.string.roster_list_delete_return_success)
									, selectedUser.getNickNameWithRemark())
							, WidgetUtils.ToastType.OK);
				}

				// 打开主界面
				Intent intent = new Intent(context.getPackageName() + ".main");
				context.startActivity(intent);

			} else {												// 删除好友失败
				WidgetUtils.showToast(context
						, MessageFormat.format(context.getString(R.string.roster_list_delete_return_failure)
								, selectedUser.getNickNameWithRemark()
								, success == null ? "" : success.getReturnValue())
						, WidgetUtils.ToastType.WARN);
			}
		}catch (Exception ex) {
			Log.w(TAG, ex);
		}
	}
}
