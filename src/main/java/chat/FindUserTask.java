/*
 * Looks up a user and opens that user's detail screen, updating local caches on the way.
 * openUserDetail sends the local user to their own profile screen and uses a passed-in roster
 * entity directly. Otherwise it starts a FindUserTask when online, or checks the friend cache when
 * offline. The background step stores its three parameters in fields and queries the server. The
 * result step then either refreshes the cached friend or records an alarm before opening the
 * detail screen, or it shows a not-found dialog. The dialog's invite action reads searchKey, which
 * only the background step sets.
 */
package chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import network.NetworkState;
import task.LoadingTask;
import app.ui.helper.ActivityIntents;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

/**
 * <b>功能描述：</b>查找用户的任务实现类。<br>
 */
public class FindUserTask extends LoadingTask {

	/** 是否为按邮箱搜索，false为默认 */
	private boolean mailSearch = false;
	/** 本次要搜索的关键字 */
	private String searchKey = null;
	/** 本次要搜索的原始文本 */
	private String searchText = null;

	/**
	 * 构造方法。
	 *
	 * @param w {@link Activity}对象引用
	 */
	public FindUserTask(Activity w)
	{
		super(w, w.getString(R.string.general_loading));
	}

	/**
	 * 打开指定user_uid的User详情，本方法会自动判断——是打开自己的还是别人的详情。
	 *
	 * @param user_uid 要查看的用户id
	 */
	public static void openUserDetail(final Activity act, String user_uid, UserEntity fromRosterListUser) {
		if(MyApplication.getInstance().getHelper().isLocalUser(user_uid))	{	// 跳转到我自己的详情界面
			Intent intent = new Intent(act, UserActivity.class);
			act.startActivityForResult(intent, 1);
		} else {
			if(fromRosterListUser != null) {// 如果是从好友列表赶过来的（并且直接把要看的用户对象也传过来了）
				// 则认为当前用户必定是他/她（user_uid）的好友
				act.startActivity(ActivityIntents.createUserInfoIntent(act, fromRosterListUser));
			}else {	// 如果不是从好友列表赶过来的调用场景
				if (NetworkState.getInstance().isConnected()) {	// 如果网络畅通
					// 则从网上加载用户的详情
					(new FindUserTask(act)).execute(false, null, user_uid);
				}else {	// 如果网络不可用
					// 则尝试到本地缓存中查找是否存在该用户，以判断对方是否是好友
                    FriendCache friendCache = MyApplication.getInstance().getHelper().getFriendsListProvider();
                    // A uid that is in the cache but returns a null entity still ends in the
                    // warning toast below.
                    if(friendCache.containsFriend(user_uid)) {
						// 获取找到的用户实体
						UserEntity u = friendCache.getFriend(user_uid);
						if(u != null) { // 如果成功获取到
							act.startActivity(ActivityIntents.createUserInfoIntent(act, u));
							return;
						}
					}
                    WidgetUtils.showToastLong(act, act.getResources().getString(R.string.chat_message_send_error), WidgetUtils.ToastType.WARN);
				}
			}
		}
	}

	@Override
	protected DataFromServer doInBackground(Object... params) {
		DataFromServer s = HttpRestHelper.queryUser(mailSearch = (Boolean)params[0]
				, searchKey = (String)params[1], searchText = (String)params[2]);
		return s;
	}
	
	@Override
	protected void onPostExecuteImpl(Object result) {
		UserEntity u = null;
		if(result != null) {
			u = HttpRestHelper.parseUserEntity((String)result);
		}
		if(u != null) { // 如果查找到了该用户
            // 判断查找到的用户在缓存中是否是当前用户的好友，如果是则同时更新该好友的信息
			FriendCache fc = MyApplication.getInstance().getHelper().getFriendsListProvider();
			if(fc != null && fc.containsFriend(u.getUser_uid())) { // 说明用户在缓存中是用户的好友
				// 把最新的好友信息同时更新到本地缓存中
				fc.addFriendAt(Math.max(0, fc.indexOfFriend(u.getUser_uid())), u);
			} else {// 将查找到的用户加到提示记录中
				// Reached when the friend cache is missing or the user is not in it.
				AlarmCache alarmCache = MyApplication.getInstance().getHelper().getAlarmCache();
				if(alarmCache != null)
					alarmCache.addUserAlarm(8, u.getUser_uid(), u.getNickname(), u.getUserAvatarFileName(), true);
			}

			// context comes from LoadingTask; this null check and the one in the failure branch
			// skip all UI work when it is absent.
			if(context != null) {
				// 打开用户详情界面
				context.startActivity(ActivityIntents.createUserInfoIntent(context, u));
			}
		} else {
			if(context != null)	{	// 未查到该用户
				AlertDialogHelper.AlertDialogBuilder builder;
				// Only a mail search offers the invite, since the invite is addressed to searchKey
				// as a mail address.
				if(mailSearch) {
					builder = new AlertDialogHelper.AlertDialogBuilder(context)
							.setTitle(R.string.sns_find_firend_form_mail_not_exist)
							.setMessage(R.string.sns_find_firend_form_mail_not_exist_tip)	
							.setPositiveButton(R.string.sns_find_firend_form_invite_uid, (dialog, which) -> inviteFriend(dialog, which))
							.setNegativeButton(R.string.general_back, null);
				} else {
					builder = new AlertDialogHelper.AlertDialogBuilder(context)
							.setTitle(R.string.general_tip)
							.setMessage(R.string.sns_find_firend_form_uid_not_exist_tip)
							.setNegativeButton(R.string.general_ok, null);
				}
				builder.show();
			}
		}
	}

	/** 
	 * 向searchKey（邮箱地址）发出好友邀请的方法（只在邮箱搜索时使用）
	 */
	private void inviteFriend(DialogInterface dialog, int which)
	{
		((Activity)context).startActivity(ActivityIntents.createInviteIntent((Activity)context, searchKey));
	}
}
