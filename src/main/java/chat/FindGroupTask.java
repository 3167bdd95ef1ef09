/*
 * Opens a group chat only after deciding that the current user belongs to the group.
 * openGroupDetail tries these in order: a group entity handed in from the group list, a server
 * lookup run as a FindGroupTask when the network is up and a user is logged in, and a lookup in
 * the local group cache. If all of them fail it shows a warning toast. The task's background step
 * queries the group by group id and user id. Its result step then refreshes or drops the cached
 * group and either opens the chat or shows a not-found dialog.
 */
package chat;

import android.app.Activity;
import android.util.Log;

import network.NetworkState;
import task.LoadingTask;
import app.ui.helper.ActivityIntents;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

/**
 * <b>功能描述：</b>查找群信息的任务实现类。<br>
 */
public class FindGroupTask extends LoadingTask {
	private static final String TAG = "d";
	private String groupId = null;
	private String myUserId = null;

	/**
	 * 构造方法。
	 *
	 * @param w {@link Activity}对象引用
	 */
	public FindGroupTask(Activity w)
	{
		super(w, w.getString(R.string.general_loading));
	}

	/**
	 * 打开指定群ID的群聊天界面，本方法会自动判断当前用户是否是该群的成员（不是则提示错误，是则显示
	 * 群聊天界面）。
	 *
	 * @param act 启动该方法的目标Activity对象引用
	 * @param gid 要打开的群id
	 * @param gInfoFromGroupList 从群列表中赶过来时传进来的GroupEntity
	 */
	public static void openGroupDetail(final Activity act, String gid, GroupEntity gInfoFromGroupList) {
		if(gInfoFromGroupList != null){// 如果是从群列表赶过来的（并且直接把要进入的群对象也传过来了），
			act.startActivityForResult(
					ActivityIntents.createGroupChatIntent(act, gInfoFromGroupList)
					, 1007);
			return;
		}
		// 如果不是从群列表赶过来的调用场景
		if (NetworkState.getInstance().isConnected()) {	// 如果网络畅通
			// 则从网上加载此群的详情以判断“我是否已是该群的成员”，如是则可打开群聊界面，否则无法进入
			UserEntity loginUser = MyApplication.getInstance().getHelper().getLocalUserInfo();
			if(loginUser != null)	{
				(new FindGroupTask(act)).execute(gid, loginUser.getUser_uid());
				return;
			}
		}
		// 尝试到本地缓存中查找是否存在该群的gid信息，以判断当前用户是否是该群成员
		GroupCache groupCache = MyApplication.getInstance().getHelper().getGroupsProvider();
		// Reached when offline, or when online but no local user is known.
		if(groupCache != null) {
			GroupEntity gTmp = groupCache.findGroup(gid);
			if(gTmp != null) {
				act.startActivityForResult(
						ActivityIntents.createGroupChatIntent(act, gTmp)
						, 1007);
				return;
			}
		}
		WidgetUtils.showToastLong(act, act.getResources().getString(R.string.chat_message_send_error), WidgetUtils.ToastType.WARN);
	}

	@Override
	protected DataFromServer doInBackground(Object... params) {
		// The assignments keep both ids in fields so that the result step can log them.
		DataFromServer s = HttpRestHelper.queryGroupInfo(groupId = (String)params[0]
				, myUserId = (String)params[1]);
		return s;
	}
	
	@Override
	protected void onPostExecuteImpl(Object result) {
		if(result != null) {
			// The result is cast to String, so it must arrive as the server's JSON text rather
			// than as the DataFromServer returned above.
			GroupEntity g = HttpRestHelper.parseGroupEntity((String)result);
			if(g != null) { // 如果群信息在服务器端存在
				if(g.myselfIsInGroup()) { // 我在此群内
					Log.i(TAG, "【查询群信息】" +
							"gid=" + groupId +
							", myUserId=" + myUserId +
							" 【结果：YES-我在此群内】(尝试更新群列表缓存中的信息为最新）");
					MyApplication.getInstanceFrom(context).getHelper().getGroupsProvider().updateGroup(g);
					((Activity)context).startActivityForResult(
							ActivityIntents.createGroupChatIntent(context, g)
							, 1007);
					return;
				} else {	// 我不在此群内
					Log.i(TAG, "【查询群信息】" +
							"gid=" + groupId +
							", myUserId=" + myUserId +
							" 【结果：NO-我已不在此群内！】(尝试清除群列表缓存中的记录）");
					// After the stale group is removed, the code falls through to the same dialog
					// shown for a group that was not found.
					MyApplication.getInstanceFrom(context).getHelper().getGroupsProvider().removeGroup(g.getG_id());
				}
			}
		}

		new AlertDialogHelper.AlertDialogBuilder(context).setTitle(R.string.general_tip)
				.setMessage("没有查到该群信息，该群已解散或您已不在群内！")
				.setNegativeButton(R.string.general_ok, null).show();
	}
}
