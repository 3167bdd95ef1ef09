/*
 * "My" page fragment that shows the current user's nickname, ID and avatar, the app version, and a
 * message-tone switch. inflateView finds the views and sets the switch from saved preferences;
 * onViewInitialized then attaches every listener. The user info is refreshed on each resume.
 * Logout asks for confirmation before calling relogin, and the version check runs a background
 * task whose result opens either an update dialog that downloads the new version or a dialog
 * saying the app is up to date.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import util.ConfigManager;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.common.dto.AutoUpdateInfoFromServer;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.ui.helper.AppPrefs;
import app.ui.helper.AppUtils;
import task.LoadingTask;
import chat.FindUserTask;
import version.AppVersion;

/**
 * “我的”页面（含用户头像和昵称、消息提示音开关、版本检查和退出登录）.
 */
public class MyFragment extends BaseFragment
{
	private static final String TAG4 = MyFragment.class.getSimpleName();
	private ViewGroup avatarContainer;
	private CheckBox messageToneSwitch ;
	private Button recordLoginNameButton ;
	private Button exitButton = null;
	private Button versionButton = null;
	private ImageView avatarView = null;


	// 主布局
	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container)
	{
		View fragment = inflater.inflate(R.layout.main_my_fragment, container, false);

		avatarContainer = fragment.findViewById(R.id.main_more_settings_currentUserBtn);
		messageToneSwitch = (CheckBox)fragment.findViewById(R.id.sms_block_info_switch);
		recordLoginNameButton = fragment.findViewById(R.id.main_more_settings_recordLoginNameBtn);
		exitButton = fragment.findViewById(R.id.main_more_settings_exitSystemBtn);

		avatarView = fragment.findViewById(R.id.main_more_settings_avatarView);
		versionButton = fragment.findViewById(R.id.main_more_settings_currentVersionBtn);
		// The switch is set before onViewInitialized attaches its listener, so restoring the saved
		// state neither writes the preference again nor shows a toast.
		messageToneSwitch.setChecked(AppPrefs.isMsgToneOpen(getContext()));
		return fragment;
	}

	@Override
	protected void onViewInitialized()
	{
		// Tapping the avatar image opens the user detail, while tapping the wider container opens
		// UserActivity for a result.
		avatarView.setOnClickListener(view -> openUserInfo(view));
		avatarContainer.setOnClickListener(view -> openUserActivity(view));
		exitButton.setOnClickListener(view -> confirmLogout(view));

		// This row only flips the checkbox; the change listener does the saving and the toast.
		recordLoginNameButton.setOnClickListener(view -> toggleMessageTone(view));
		messageToneSwitch.setOnCheckedChangeListener((button, z) -> onMessageToneChanged(button, z));
		versionButton.setOnClickListener(view -> checkVersion(view));
	}

	// 打开个人信息视图
	private void openUserInfo(View view)
	{
		UserEntity u = getCurrentUser();
		if (u != null)
		{
			// Nothing happens when there is no current user.
			FindUserTask.openUserDetail(getActivity(), u.getUser_uid(), null);
		}
	}

	
	// 加载更多-个人信息视图（返回时在onActivityResult中处理）
	private void openUserActivity(View view)
	{
		// Request code 1 is the one onActivityResult checks when UserActivity returns.
		startActivityForResult(new Intent(getContext(), UserActivity.class), 1);
	}

	// 注销退出登录
	private void confirmLogout(View view)
	{
		// Only the positive button logs out; the negative button has no listener and just closes
		// the dialog.
		new AlertDialogHelper.AlertDialogBuilder(getContext())
		.setTitle(getResourceString(R.string.general_are_u_sure))
		.setMessage(getResourceString(R.string.main_more_msg_tone_exit_to_login))
		.setPositiveButton(getResourceString(R.string.general_ok), (dialog, which) -> logout(dialog, which))
		.setNegativeButton(getResourceString(R.string.general_cancel), null).show();
	}

	private void logout(DialogInterface dialog, int which)
	{
		AppUtils.relogin(getActivity());
	}

	// 消息免打扰
	private void toggleMessageTone(View view)
	{
		messageToneSwitch.setChecked(!messageToneSwitch.isChecked());
	}

	private void onMessageToneChanged(CompoundButton buttonView, boolean isChecked)
	{
		// 持久化消息提示音开关
		AppPrefs.setMsgToneOpen(getActivity(), isChecked);

		WidgetUtils.showToast(getActivity(),
				isChecked ? getResourceString(R.string.main_more_msg_tone_opend_hint)
						: getResourceString(R.string.main_more_msg_tone_closed_hint),
				WidgetUtils.ToastType.OK);
	}

	// 版本检查
	private void checkVersion(View view)
	{
		// Each click starts a new task, since an AsyncTask-style task can run only once.
		new VersionCheckTask().execute();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshing on every resume picks up changes made on screens opened from here.
		refreshUserInfo();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK return before reaching super.onActivityResult.
		if(resultCode != Activity.RESULT_OK)
			return;

		// 从个人信息页面返回
		if(requestCode == 1)
		{
			getCurrentUser();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * 刷新用户信息及头像.
	 */
	private void refreshUserInfo()
	{
		try
		{
			// Nickname and Chat ID are filled only when a user is present; any exception during
			// the refresh is logged rather than thrown.
			UserEntity ue = getCurrentUser();
			if(ue != null)
			{
				((TextView) getView().findViewById(R.id.main_more_settings_currentUserInfoView)).setText(ue.getNickname());
				((TextView) getView().findViewById(R.id.main_more_settings_kchatIdView)).setText("Chat ID: "+ ue.getUser_uid());
			}
			((TextView) getView().findViewById(R.id.main_more_settings_currentVersionInfoView)).setText(AppVersion.getVersionName()+"("+AppVersion.getVersionCode()+")");

			// 加载头像
			GroupAvatarLoader.loadUserAvatarInFragment(MyFragment.this, ue.getUser_uid(), ue.getUserAvatarFileName(), avatarView, 30
					, R.drawable.default_avatar_yuan_60_3x, false, false);

		}
		catch (Exception e)
		{
			Log.w(TAG4, e);
		}
	}
	
	/**
	 * 异步请求检查更新信息.
	 */
	protected class VersionCheckTask extends LoadingTask
	{
		public VersionCheckTask()
		{
			// The loading text is shown by the task while the request runs.
			super(getActivity(), getResourceString(R.string.main_more_version_check_loading));
		}

		@Override
		protected DataFromServer doInBackground(Object... obj)
		{
			// The current version code is sent as a string, e.g. code 42 becomes "42", for the
			// server to compare.
			return HttpRestHelper.queryLatestVersion("" + AppVersion.getVersionCode());
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The fragment may have been detached while the request ran; without an activity there
			// is nothing to show a dialog on.
			if (getActivity() == null) {
				Log.w(TAG4, "getActivity() == null，VersionCheckAsyncTask.onPostExecuteImpl(..)无法继续!");
				return;
			}

			// Only a String result is parsed; any other result is logged as an error and no dialog
			// appears.
			if (result instanceof String)
			{
				final AutoUpdateInfoFromServer updateInfo =  HttpRestHelper.parseAutoUpdateInfo((String) result);
				AlertDialogHelper.AlertDialogBuilder adb;

      			// The update dialog is built only when the server says an update is needed;
      			// otherwise a simple up-to-date notice is prepared.
      			if (updateInfo.isNeedUpdate())
      			{
      				Log.d("MoreActivity", "isNeedUpdate?"+updateInfo.isNeedUpdate()+",getLatestClientAPKVercionCode="+updateInfo.getLatestClientAPKVercionCode()+",getLatestClientAPKFileSize="+updateInfo.getLatestClientAPKFileSize()+",getLatestClientAPKURL"+updateInfo.getLatestClientAPKURL());

					adb = new AlertDialogHelper.AlertDialogBuilder(getActivity())
							.setTitle(getResourceString(R.string.login_form_have_latest_version))
							.setMessage(getResourceString(R.string.login_form_have_latest_version_descrption))
							.setPositiveButton(getResourceString(R.string.login_form_have_latest_version_update_now)
									, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The manager gets the latest version code, file size and
									// download URL from the parsed update info.
									ConfigManager configManager = new ConfigManager(getActivity(), updateInfo.getLatestClientAPKVercionCode(), updateInfo.getLatestClientAPKFileSize(), updateInfo.getLatestClientAPKURL());

									try
									{
										// 检查并下载新版
										configManager.checkAndDownload();
									} catch (Exception e)
									{
										// A failure in the check or download shows an error toast
										// and is logged, so the dialog click does not crash.
										WidgetUtils.showToast(getActivity(), getResourceString(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
										Log.d("MoreActivity", "新版检查和下载时遇到错误，" + e.getMessage(), e);
									}
								}
							})
							.setNegativeButton(getResourceString(R.string.login_form_have_latest_version_ignore), null);
				}
      			else
      			{
      				adb = new AlertDialogHelper.AlertDialogBuilder(getActivity())
							.setTitle(R.string.general_prompt)
							.setMessage(R.string.main_more_version_check_is_latest)
							.setPositiveButton(R.string.general_ok, null);
				}

      			// Both branches assign adb, so exactly one dialog is shown per String result.
      			adb.show();
			}
			else
			{
				Log.e(TAG4, "服务端返回了无效的登陆反馈信息，result=" + result);
			}
		}
	}
}
