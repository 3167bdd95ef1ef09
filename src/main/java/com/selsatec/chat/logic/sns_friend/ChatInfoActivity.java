/*
 * Shows the settings page for a one-to-one chat with the user whose uid and nickname come from the
 * launching Intent. onPrepare reads those two arguments, onInitData binds the views, and
 * onInitViews wires their listeners. Each onResume redraws the page through refreshView, using the
 * friends list, the alarm cache and AppPrefs. The mute and pin switches save their state from
 * their change listeners. The clear and create-group buttons go through confirm dialogs before
 * acting.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.ui.helper.ActivityIntents;
import app.ui.helper.AppPrefs;
import app.ui.helper.AppUtils;

import util.StringUtils;

import chat.FindUserTask;

import task.LoadingTask;

import java.util.ArrayList;

import message.MessageIntents;

/**
 * 聊天信息页.
 */
public class ChatInfoActivity extends ActivityRoot
{
	private static String TAG = "ChatInfoActivity";

	/** * 昵称. */
	private TextView nickNameView = null;
	/** * 头像. */
	private ImageView avatarView = null;
	/** * 是否访客标志. */
	private TextView guestFlagView = null;

	/** * 创建群聊入口. */
	private ImageView createGroupView = null;
	/** * 查询聊天记录按钮. */
	private Button searchMsgHistoryBtn = null;
	/** * 清空聊天记录. */
	private Button clearMsgHistoryBtn = null;

	/** 消息免打扰开关 */
	private Button msgNoPromptBtn;
	/**
	 * Checked means notifications are muted for uid; onMsgNoPromptChanged saves the inverse as the
	 * notify preference.
	 */
	private CheckBox msgNoPromptSwitch;
	/** 置顶开关 */
	private Button topBtn;
	/**
	 * Checked means the conversation is pinned in the alarm cache; refreshView reads the state
	 * from isUserAlarmEnabled.
	 */
	private CheckBox topSwitch;
	/** * 从Intent获得的用户UId. */
	private String uid = null;
	/** * 用户昵称. */
	private String nickname = null;

	/** 获取本类TAG. @return TAG */
	static String getTag()
	{
		return TAG;
	}

	/**
	 * Deletes the stored chat data for chatType and uid, then resets the alarm entry's content to
	 * null with -1L. The task yields true only when the alarm cache exists and both calls finish.
	 * A null cache or any exception yields false, which shows the error toast.
	 */
	public static void clearChatHistory(final Context context, final int chatType, final String uid)
	{
		new LoadingTask(context, "处理中，请稍候..")
		{
			@Override
			protected Boolean doInBackground(Object... params)
			{
				try
				{
					final AlarmCache alarmCache = MyApplication.getInstance()
							.getHelper().getAlarmCache();
					if (alarmCache != null)
					{
						AlarmCache.deleteAlarmData(context, chatType, uid, true,
								true);
						alarmCache.updateAlarmContent(chatType, uid, null, -1L, true);
						return true;
					}
				}
				catch (Exception e)
				{
					Log.w(ChatInfoActivity.getTag(), e);
				}
				return false;
			}

			@Override
			protected void onPostExecuteImpl(Object result)
			{
				if (result != null && result == Boolean.TRUE)
					WidgetUtils.showToast(context, "聊天记录清空成功！", WidgetUtils.ToastType.OK);
				else
					WidgetUtils.showToast(context, "清空失败，请稍后再试！", WidgetUtils.ToastType.ERROR);
			}
		}.execute();
	}

	/** * 显示"确定清空聊天记录"确认对话框. */
	private void showClearConfirmDialog()
	{
		// The nickname in the message comes from the Intent, not from the friends list. Only the
		// positive button acts, through onClearConfirmed; cancel just closes the dialog.
		new AlertDialogHelper.AlertDialogBuilder(getActivity())
				.setTitle(getResString(R.string.general_are_u_sure))
				.setMessage("确定清空和\"" + nickname + "\"的所有聊天记录吗？")
				.setPositiveButton(getResString(R.string.general_clear),
						(dlg, i) -> onClearConfirmed(dlg, i))
				.setNegativeButton(getResString(R.string.general_cancel)
						, null
				)
				.show();
	}

	/**
	 * 创建群聊. <br>
	 * 非好友时提示进入用户资料页面。
	 */
	private void createGroup()
	{
		// Only friends can start a group selection. For anyone else, confirming the dialog opens
		// their profile, where they can be added, and cancelling does nothing.
		if (isFriend())
		{
			GroupsFragment.startGroupSelect(getActivity(), uid);
		}
		else
		{
			WidgetUtils.showConfirmDialog(getActivity()
					, "对方还不是你的好友，无法创建群聊。"
							+ "点击\"" + getResString(R.string.general_ok) + "\"按钮进入用户资料页面，"
							+ "可进行加好友操作！"
					, getResString(R.string.general_prompt)
					, (ob, o) -> onCreateGroupConfirmed(o)
					, (ob, o) -> onCreateGroupCancelled(o));
		}
	}

	/** * 获取目标用户对象. */
	private UserEntity loadUserEntity()
	{
		// Any exception from the provider becomes null, which refreshView treats the same as "not
		// a friend".
		try
		{
			return getHelper().getFriendsListProvider()
					.getFriend(uid);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return null;
		}
	}

	/** * 判断目标用户是否本客户端登录用户的好友. */
	private boolean isFriend()
	{
		// An exception counts as "not a friend", so chat-type choices fall back to 8.
		try
		{
			return getHelper().getFriendsListProvider()
					.containsFriend(uid);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return false;
		}
	}

	/**
	 * Uses chat type 4 for a friend and 8 otherwise, the same rule as onTopChanged, so the cleared
	 * data matches the conversation's type.
	 */
	private void onClearConfirmed(final DialogInterface dlg, final int i)
	{
		//当前会话聊天类型
		int chatType = isFriend() ? 4 : 8;
		clearChatHistory(getActivity(),
				chatType, uid
		);
	}

	private void onCreateGroupConfirmed(Object o)
	{
		FindUserTask.openUserDetail(getActivity(), uid, null);
	}

	private static void onCreateGroupCancelled(Object o)
	{
	}

	private void onAvatarClick(View view)
	{
		FindUserTask.openUserDetail(getActivity(), uid, null);
	}

	private void toggleMsgNoPrompt(View btn)
	{
		// Flipping the switch fires onMsgNoPromptChanged, so the row button and the switch share
		// one save path.
		msgNoPromptSwitch.setChecked(!msgNoPromptSwitch.isChecked());
	}

	private void onMsgNoPromptChanged(CompoundButton sw, boolean isChecked)
	{
		// The stored flag is the inverse of the switch: checked (muted) saves notify=false.
		AppPrefs.setMsgNotify(getActivity(), !isChecked, uid);
	}

	private void toggleTop(View btn)
	{
		topSwitch.setChecked(!topSwitch.isChecked());
	}

	private void onTopChanged(CompoundButton sw, boolean isChecked)
	{
		// Pins or unpins under chat type 4 or 8 and passes the nickname currently on screen as the
		// title.
		final int chatType = isFriend() ? 4 : 8;
		AlarmCache.setAlwaysTopNow(getActivity()
				, isChecked
				, chatType
				, uid
				, nickNameView.getText().toString());
	}

	private void onCreateGroupClick(View view)
	{
		createGroup();
	}

	private void onClearClick(View view)
	{
		showClearConfirmDialog();
	}



	private void onSearchHistoryClick(View btn)
	{
		final int chatType = 0;
		startSearchHistory(getActivity(), chatType, uid);
	}

	public static void startSearchHistory(Context context, int chatType, String uid)
	{
		// Builds a summary model carrying only the chat type and target id, then opens the message
		// search screen for it.
		MsgSummaryContentDTO model = new MsgSummaryContentDTO();
		model.setChatType(chatType);
		model.setDataId(uid);//目标id
		final Intent intent = MessageIntents.buildIntent(context, null, model);
		context.startActivity(intent);
	}

	protected void refreshView()
	{
		// Both Intent arguments are required; without them the page shows an error and closes
		// before touching any view data.
		if (uid == null || nickname == null)
		{
			WidgetUtils.showAlert(this, this.getResString(R.string.general_error)
					, this.getResString(R.string.general_invalid_data)
			);
			Log.w(TAG, "无效的数据：uidFromIntent=" + uid + ", nicknameFromIntent="
					+ nickname);
			finish();
			return;
		}

		// Friendship here comes from whether loadUserEntity returned a user, not from isFriend(),
		// so a lookup exception also shows the guest layout.
		final UserEntity user = loadUserEntity();

		// Stays null for a non-friend with no alarm of type 8. The loader is still called for
		// every non-friend, but a friend with a blank file name keeps the layout's default image.
		final String avatarFileName;
		String alarmTitle = nickname;
		final boolean isFriend = user != null;
		if (isFriend)
		{
			avatarFileName = user.getUserAvatarFileName();
			alarmTitle = user.getNickNameWithRemark();
			guestFlagView.setVisibility(View.GONE);
		}
		else
		{
			avatarFileName = getHelper().getAlarmCache().getAlarm(8, uid) == null ? null
					: getHelper().getAlarmCache().getAlarm(8, uid).getAvatarFileName();
			guestFlagView.setVisibility(AppUtils.isSpecialUid(uid)
					? View.GONE
					: View.VISIBLE);
		}

		// 昵称、免打扰、置顶
		nickNameView.setText(alarmTitle);
		// setChecked fires the listeners from onInitViews when the state actually changes, so
		// refreshing writes back the value just read.
		msgNoPromptSwitch.setChecked(!AppPrefs.isMsgNotify(this, uid));
		final boolean isTopChecked = getHelper()
				.getAlarmCache().isUserAlarmEnabled(uid);
		topSwitch.setChecked(isTopChecked);

		// 有头像文件名或非好友时加载头像
		if (!StringUtils.isBlank(avatarFileName, true) || !isFriend)
			GroupAvatarLoader.loadUserAvatar(this, uid, avatarFileName
					, avatarView // 要显示的ImageView
					, 30
					, R.drawable.default_avatar_yuan_60_3x// 默认图片
					, true
					, false
			);
	}

	@Override
	protected void onPrepare()
	{
		// Expects at least two entries: index 0 is the uid and index 1 is the nickname.
		ArrayList<String> args = ActivityIntents.getChatArgs(getIntent());
		uid = args.get(0);
		nickname = args.get(1);
	}

	@Override
	protected void onInitViews()
	{
		// The views must already be assigned by onInitData; otherwise these calls throw
		// NullPointerException.
		avatarView.setOnClickListener(v-> onAvatarClick(v));

		msgNoPromptBtn.setOnClickListener(v->toggleMsgNoPrompt(v));
		msgNoPromptSwitch.setOnCheckedChangeListener((view, isChecked) ->
				{ onMsgNoPromptChanged(view, isChecked); });

		topSwitch.setOnCheckedChangeListener((view, isChecked) ->
				{ onTopChanged(view, isChecked); });
		topBtn.setOnClickListener(v->toggleTop(v));

		createGroupView.setOnClickListener(v-> onCreateGroupClick(v));
		clearMsgHistoryBtn.setOnClickListener(v->onClearClick(v));

		// 查询聊天记录按钮响应
		searchMsgHistoryBtn.setOnClickListener(v->onSearchHistoryClick(v));
	}

	@Override
	protected void onInitData(final Bundle savedInstanceState)
	{
		titleBarId = R.id.sns_chat_info_activity_titleBar;
		setContentView(R.layout.sns_chat_info_activity);

		nickNameView = findViewById(R.id.sns_chat_info_activity_nickNameView);
		avatarView = findViewById(R.id.sns_chat_info_activity_adavarImageView);
		guestFlagView = findViewById(R.id.sns_chat_info_activity_guestFlagView);

		// 查询、清空聊天记录
		searchMsgHistoryBtn = findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn);
		clearMsgHistoryBtn = findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn);

		createGroupView = findViewById(R.id.sns_chat_info_activity_createGroupImageView);

		// 免打扰、置顶
		msgNoPromptBtn = findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn);
		msgNoPromptSwitch = findViewById(R.id.sns_chat_info_activity_msgNoPromt_switch);
		topBtn = findViewById(R.id.sns_chat_info_activity_topBtn);
		topSwitch = findViewById(R.id.sns_chat_info_activity_top_switch);

		setTitle("聊天信息");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only request 1016 with RESULT_OK is handled: this page passes result 2002 back to its
		// caller and closes. Other request codes are only logged.
		if (requestCode == 1016)
		{
			if (resultCode == RESULT_OK)
			{
				setResult(2002);
				finish();
			}
		}
		else
		{
			Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Redraws on every resume, so changes made on pages opened from here, such as adding the
		// friend, show on return.
		refreshView();
	}
}
