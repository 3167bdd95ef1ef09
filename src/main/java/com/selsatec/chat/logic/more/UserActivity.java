/*
 * Shows the signed-in user's profile screen and lets the user change nickname, gender, status
 * text, description and password through dialogs. onInitData binds the views, reads the local user
 * into the user field and paints it. onInitViews then wires each button to a dialog whose save
 * handler starts an UpdateUserInfoTask. The task carries a numeric mode plus arguments and calls
 * the matching HttpRestHelper update off the main thread; on a success result it copies the new
 * values into the shared user object and repaints. Photo and voice counts come from a profile
 * query started on each repaint, and from results returned by the photos and voices screens under
 * request codes 1 and 2.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import task.LoadingTask;

import ui.ActivityViewHelper;
import chat.FindUserTask;

import java.lang.reflect.Field;

import app.ui.helper.ActivityIntents;
import app.ui.helper.AppPrefs;
import app.ui.helper.AppUtils;
import util.StringUtils;

public class UserActivity extends DataLoadableActivity {

	private final static String TAG = UserActivity.class.getSimpleName();

	private TextView nameText;
	private TextView uidText;
	private TextView emailText;
	private TextView sexText;
	private Button changePswButton;
	private TextView whatsUpText;
	private TextView userDescText;
	private TextView photosCountText;
	private TextView voicesCountText;

	/**
	 * Must be set by onInitData before onInitViews runs, because onInitViews attaches its click
	 * listener without a null check.
	 */
	private ImageView avatarView = null;
	/**
	 * Current user as read in onInitData. It may be null, and every save handler returns early in
	 * that case. The update task changes this same object in place on success.
	 */
	private UserEntity user;

	private Button nickNameButton;
	private Button qrCodeButton;
	private Button sexButton;
	private Button whatsUpButton;
	private Button userDescButton;
	private Button photosButton;
	private Button voicesButton;

	/**
	 * Created in onInitData. It receives every activity result whose request code is neither 1 nor
	 * 2.
	 */
	private ActivityViewHelper mainHelper = null;

	/**
	 * 显示"更新进度
	 */
	protected class UpdateUserInfoTask extends LoadingTask {

		/**
		 * Selects the request: 0 is nickname and sex, 1 is password, 2 is status text and 3 is
		 * description. It is set in doInBackground and read again in onPostExecuteImpl.
		 */
		private int mode = 0;
		/**
		 * Keeps the full execute arguments so the post step can copy the submitted values into
		 * user. Index 0 is always the mode.
		 */
		private Object[] args = null;

		public UpdateUserInfoTask() {
			super(UserActivity.this, UserActivity.this.getResString(R.string.general_submitting));
		}

		@Override
		protected void onPostExecuteImpl(Object result) {
			// The server result is read as a string code. "1" means success, and in password mode
			// "2" means the old password was rejected. Example: mode 1 with "2" gives success
			// false and the old-password message; any other code that is not "1" gives the general
			// error.
			String r = (String) result;
			boolean success = "1".equals(r);

			int msg = success ? R.string.user_info_update_success
					: R.string.general_error;

			if (mode == 1) {// 修改密码
				if ("2".equals(r))
					msg = R.string.user_info_update_user_psw_old_psw_false;
			} else if (mode == 0) {// 修改性别和昵称
				// Mode 0 arguments are (mode, nickname, sex, uid), so indexes 1 and 2 hold the
				// submitted nickname and sex.
				if (success) {
					user.setNickname((String) args[1]);
					user.setUser_sex((String) args[2]);

					refreshUserInfo();
				} else {
					// Only mode 0 swaps in its own failure text; modes 2 and 3 keep the general
					// error on failure.
					msg = R.string.user_info_update_failure;
				}
			} else if (mode == 2) {// 修改签名
				if (success) {
					user.setWhatsUp((String) args[1]);
					refreshUserInfo();
				}
			} else if (mode == 3) {// 修改其它说明
				if (success) {
					user.setUserDesc((String) args[1]);
					refreshUserInfo();
				}
			}

			// success chooses the toast style and msg chooses its text.
			AppUtils.showToastResource(UserActivity.this,
					success, msg, Toast.LENGTH_SHORT);
		}

		@Override
		protected DataFromServer doInBackground(Object... params) {
			// Arguments are stored before branching so the post step later sees exactly what was
			// submitted.
			this.args = params;
			mode = (Integer) params[0];
			if (mode == 1) {// 修改密码
				// 参数为：old_password,new_password,user_uid
				String old_password = (String) params[1];
				String new_password = (String) params[2];
				String user_uid = (String) params[3];

				return HttpRestHelper.changePassword(old_password, new_password,
						user_uid);
			} else if (mode == 0) {// 修改性别和昵称
				// 参数为：nickname,user_sex,user_uid
				String nickname = (String) params[1];
				String user_sex = (String) params[2];
				String user_uid = (String) params[3];
				return HttpRestHelper.updateNicknameAndSex(nickname, user_sex, user_uid);
			} else if (mode == 2) {// 修改签名
				// 参数为：whatsup,user_uid
				String whatsup = (String) params[1];
				String user_uid = (String) params[2];
				return HttpRestHelper.updateWhatsUp(whatsup, user_uid);
			} else if (mode == 3) {// 修改其它说明
				// 参数为：userDesc,user_uid
				String userDesc = (String) params[1];
				String user_uid = (String) params[2];
				return HttpRestHelper.updateUserDesc(userDesc, user_uid);
			} else if (mode == 0) {
				DataFromServer r = new DataFromServer();
				r.setSuccess(false);
				return r;
			}
			// A mode outside 0 to 3 sends nothing and returns null.
			return null;
		}
	}

	/**
	 * Uses reflection to write the boolean field mShowing declared on the dialog's direct
	 * superclass. The password handlers pass false after a failed check so the dialog stays open,
	 * and true otherwise. If the field is absent or cannot be set, the exception is logged and the
	 * dialog is left as it was.
	 */
	private void setDialogShowing(DialogInterface dialog, boolean showing) {
		try {
			Class<?> cls = dialog.getClass().getSuperclass();
			Field field = cls.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, showing);
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
		}
	}

	/**
	 * The checks run in a fixed order, and the first failure sets an error on the matching field
	 * and returns false. The order is: old empty, new empty, repeat empty, new and repeat differ,
	 * new shorter than six characters, new equal to old. Example: old "abc123" with new and repeat
	 * both "abc12" passes the match check but fails on length 5.
	 */
	private boolean validatePasswordInputs(TextView etO, TextView etN,
			TextView etNR) {
		String oPsw = String.valueOf(etO.getText());
		String nPsw = String.valueOf(etN.getText());
		String nPswR = String.valueOf(etNR.getText());

		if (StringUtils.isEmpty(oPsw)) {
			etO.setError(getResString(R.string.user_info_update_user_psw_invalid_hint1));
			return false;
		}

		if (StringUtils.isEmpty(nPsw)) {
			etN.setError(getResString(R.string.user_info_update_user_psw_invalid_hint2));
			return false;
		}

		if (StringUtils.isEmpty(nPswR)) {
			etNR.setError(getResString(R.string.user_info_update_user_psw_invalid_hint3));
			return false;
		}

		if (!nPsw.equals(nPswR)) {
			etN.setError(getResString(R.string.user_info_update_user_psw_new_psw_not_equal));
			etNR.setError(getResString(R.string.user_info_update_user_psw_new_psw_not_equal));
			return false;
		}

		if (nPsw.length() < 6) {
			etN.setError(getResString(R.string.user_info_update_user_psw_length));
			return false;
		}

		if (oPsw.equals(nPsw)) {
			etN.setError(getResString(R.string.user_info_update_user_psw_old_equal_new));
			return false;
		}

		return true;
	}

	@Override
	public void finish() {
		// Every exit reports RESULT_OK to the caller, whether or not any edit was made.
		this.setResult(Activity.RESULT_OK);

		super.finish();
	}

	/**
	 * These static forwarders take the activity explicitly. The anonymous count task below calls
	 * the two show methods through them.
	 */
	static UserEntity getUser(UserActivity me) {
		return me.user;
	}

	static void refreshUserInfoFor(UserActivity me) {
		me.refreshUserInfo();
	}

	static void showVoicesCountFor(UserActivity me, int count) {
		me.showVoicesCount(count);
	}

	static void showPhotosCountFor(UserActivity me, int count) {
		me.showPhotosCount(count);
	}

	@Override
	protected void onInitViews() {
		// Each handler receives the clicked view, but the handlers act on the activity's own
		// fields rather than on that view.
		avatarView.setOnClickListener(v -> {
			openUserCard(v);
		});

		qrCodeButton
				.setOnClickListener((View.OnClickListener) v -> openQrCode(v));

		nickNameButton.setOnClickListener(v -> showNicknameDialog(v));

		whatsUpButton.setOnClickListener(v -> {
			showWhatsUpDialog(v);
		});

		userDescButton
				.setOnClickListener((View.OnClickListener) v -> showUserDescDialog(v));

		sexButton.setOnClickListener(v -> showGenderDialog(v));

		changePswButton
				.setOnClickListener((View.OnClickListener) v -> showChangePasswordDialog(v));

		photosButton.setOnClickListener(v -> onPhotosClick(v));

		voicesButton.setOnClickListener(v -> onVoicesClick(v));

		// The base setup runs only after every listener is attached.
		super.onInitViews();
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		this.titleBarId = R.id.user_info_title_bar;
		// setContentView must come before the findViewById calls below, which look up views from
		// this layout.
		setContentView(R.layout.user_info);

		nameText = (TextView) findViewById(R.id.user_info_name_text);
		uidText = (TextView) findViewById(R.id.user_info_uid_text);
		emailText = (TextView) findViewById(R.id.user_info_email_text);
		sexText = (TextView) findViewById(R.id.user_info_sex_text);
		changePswButton = (Button) findViewById(R.id.user_info_update_psw_btn);

		whatsUpText = (TextView) findViewById(R.id.user_info_update_whatsup_text);
		userDescText = (TextView) findViewById(R.id.user_info_update_othercaption_text);

		photosCountText = (TextView) findViewById(R.id.user_info_photos_count);
		voicesCountText = (TextView) findViewById(R.id.user_info_voices_count);

		avatarView = (ImageView) findViewById(R.id.main_more_settings_avatarView);

		nickNameButton = (Button) findViewById(R.id.user_info_nick_nameBtn);
		qrCodeButton = (Button) findViewById(R.id.user_info_other_qrcodeBtn);
		sexButton = (Button) findViewById(R.id.user_info_sexBtn);
		whatsUpButton = (Button) findViewById(R.id.user_info_what_s_up_btn);
		userDescButton = (Button) findViewById(R.id.user_info_other_captionBtn);
		photosButton = (Button) findViewById(R.id.user_info_photosBtn);
		voicesButton = (Button) findViewById(R.id.user_info_profilevoicesBtn);

		this.setTitle(R.string.user_info_title);

		// Passes false to setLoadOnCreate. requestData returns null and onDataLoaded does nothing,
		// so data here comes from the local user and from the tasks started below.
		this.setLoadOnCreate(false);

		// The current user may be null. In that case refreshUserInfo and loadAvatar draw nothing,
		// and the save handlers send nothing.
		this.user = MyApplication.getInstanceFrom(this).getHelper()
				.getLocalUserInfo();

		// Badges and texts are painted only after all views are bound; refreshUserInfo also starts
		// the count query.
		refreshNewFlags();

		refreshUserInfo();

		this.mainHelper = new ActivityViewHelper(this,
				findViewById(R.id.user_info_MainLL));

		loadAvatar();
	}

	@Override
	protected DataFromServer requestData(String... params) {
		return null;
	}

	@Override
	protected void onDataLoaded(Object data) {
		// 无需实现
	}

	private void openUserCard(View v) {
		// Reads the user through getLocalUserInfo rather than the cached field, and opens the
		// detail screen only when a user is present.
		UserEntity u = getLocalUserInfo();
		if (u != null) {
			FindUserTask.openUserDetail(this,
					u.getUser_uid(), null);
		}
	}

	private void openQrCode(View v) {
		Intent intent = ActivityIntents.createMyQrCodeIntent(this);
		// A null intent is skipped rather than started.
		if (intent != null) {
			startActivity(intent);
		}
	}

	private void onPasswordConfirm(EditText etO, EditText etN, EditText etNR,
			DialogInterface dialog, int which) {
		// With no user, nothing is sent and the dialog state is not touched.
		if (user == null)
			return;
		if (validatePasswordInputs(etO, etN, etNR)) {
			String pNew = String.valueOf(etN.getText());
			String pOld = String.valueOf(etO.getText());
			// Mode 1 arguments are (mode, old, new, uid), in the same order that doInBackground
			// reads them.
			new UpdateUserInfoTask().execute(1, pOld, pNew, user.getUser_uid());
			setDialogShowing(dialog, true);// 验证通过后可以关闭
		} else {
			setDialogShowing(dialog, false);// 验证不通过就不允许关闭
		}
	}

	private void onPasswordCancel(DialogInterface dialog, int which) {
		// Cancel always lets the dialog close, undoing any earlier false set by a failed save.
		setDialogShowing(dialog, true);
	}

	private void showChangePasswordDialog(View v) {

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.user_info_update_user_psw,
				(ViewGroup) findViewById(R.id.user_info_update_user_psw_LL));

		final EditText etO = (EditText) view
				.findViewById(R.id.user_info_update_user_psw_old_psw);
		final EditText etN = (EditText) view
				.findViewById(R.id.user_info_update_user_psw_new_psw);
		final EditText etNR = (EditText) view
				.findViewById(R.id.user_info_update_user_psw_repeat_new_psw);

		// The three fields start empty on every open.
		etO.setText("");
		etN.setText("");
		etNR.setText("");

		new AlertDialogHelper.AlertDialogBuilder(
				UserActivity.this)
						.setTitle(getResString(R.string.user_info_update_psw_title))
						.setView(view)
						.setPositiveButton(
								getResString(R.string.general_save),
								(diag, which) -> onPasswordConfirm(etO, etN,
										etNR, diag, which))
						.setNegativeButton(getResString(R.string.general_cancel),
								(diag, which) -> onPasswordCancel(diag, which))
						.show();
	}

	private void onPhotosClick(View v) {
		UserEntity u = this.user;
		if (u != null) {
			// Request code 1 is matched in onActivityResult to update the photo count.
			startActivityForResult(ActivityIntents.photosIntent(this, u.getUser_uid(),
					true), 1);
		}

		// The new-photo badge is cleared even when there is no user and no screen was opened.
		AppPrefs.putBoolean(this, "__my_profile_photo_new__", false);
		refreshNewFlags();
	}

	private void onVoicesClick(View v) {
		UserEntity u = this.user;
		if (u != null) {
			// Request code 2 is matched in onActivityResult to update the voice count; the voice
			// badge below is cleared the same way as the photo badge.
			startActivityForResult(ActivityIntents.voicesIntent(this, u.getUser_uid(),
					true), 2);
		}
		
		AppPrefs.putBoolean(this, "__my_profile_voice_new__", false);
		refreshNewFlags();
	}

	private void saveNickname(EditText et, DialogInterface dialog, int which) {
		if (user == null)
			return;
		// Empty input only shows a toast. Otherwise the trimmed text is compared with the current
		// nickname, and a mode 0 request is sent with the untrimmed text and the unchanged sex.
		// Example: with current "Ann", the input "Ann " sends nothing.
		if (!StringUtils.isEmpty(et.getText().toString())) {
			if (!(user.getNickname().equals(et.getText().toString().trim()))) {
				new UpdateUserInfoTask().execute(0, et.getText().toString(),
						user.getUser_sex(), user.getUser_uid());
			}
		} else {
			Toast.makeText(UserActivity.this,
					R.string.user_info_update_nick_name_validate,
					Toast.LENGTH_LONG).show();
		}
	}

	private void showNicknameDialog(View v) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(
				R.layout.user_info_update_user_nickname,
				(ViewGroup) findViewById(R.id.user_info_update_user_nickname_LL));
		
		EditText edit = (EditText) view.findViewById(R.id.user_info_update_user_nicknameView);
		
		// A null user prefills an empty box.
		edit.setText(user == null ? "" : user.getNickname());
		
		WidgetUtils.showSoftInput(edit, true);
		
		new AlertDialogHelper.AlertDialogBuilder(UserActivity.this).setTitle(
				getResString(R.string.user_info_update_nick_name_title)).setView(
				view).setPositiveButton(getResString(R.string.general_save),
				(diag, which) -> saveNickname(edit, diag, which)).setNegativeButton(
						getResString(R.string.general_cancel), null).show();
	}

	private void saveWhatsUp(EditText et, DialogInterface dialog, int which) {
		if (user == null)
			return;
		// An update is sent when there is no current value or it differs from the trimmed input.
		if ((user.getWhatsUp() == null)
				|| (!(user.getWhatsUp().equals(et.getText().toString().trim())))) {
			// Mode 2 arguments are (mode, text, uid). The text sent is untrimmed even though the
			// comparison above used the trimmed form.
			new UpdateUserInfoTask().execute(2, et.getText().toString(), user
					.getUser_uid());
		}
	}

	private void showWhatsUpDialog(View v) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.user_info_update_whatsup,
				(ViewGroup) findViewById(R.id.user_info_update_what_s_up_LL));

		EditText edit = (EditText) view
				.findViewById(R.id.user_info_update_whatsupView);
		TextView textCountView = (TextView) view.findViewById(R.id.user_info_other_whatsup_form_moreDescLengthCountView);
		
		WidgetUtils.bindLengthCounter(edit, textCountView);
		
		edit.setText(user == null ? "" : user.getWhatsUp());
		
		WidgetUtils.showSoftInput(edit, true);
		edit.requestFocus();
		
		new AlertDialogHelper.AlertDialogBuilder(UserActivity.this).setTitle(
				getResString(R.string.user_info_what_s_up)).setView(view)
				.setIcon(R.drawable.user_info_edit_icon_whatsup)
				.setPositiveButton(getResString(R.string.general_save),
						(diag, which) -> saveWhatsUp(edit, diag, which))
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
	}

	private void saveUserDesc(EditText et, DialogInterface dialog, int which) {
		if (user == null)
			return;
		// Follows the same rule as the status text, but with mode 3. A request goes out when no
		// description is stored or when the stored one differs from the trimmed input.
		if ((user.getUserDesc() == null)
				|| (!(user.getUserDesc().equals(et.getText().toString().trim())))) {
			new UpdateUserInfoTask().execute(3, et.getText().toString(), user
					.getUser_uid());
		}
	}

	private void showUserDescDialog(View v) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.user_info_update_othercaption,
				(ViewGroup) findViewById(R.id.user_info_update_othercaption_LL));

		EditText edit = (EditText) view
				.findViewById(R.id.user_info_update_othercaptionView);
		TextView textCountView = (TextView) view.findViewById(R.id.user_info_other_caption_form_moreDescLengthCountView);
		
		WidgetUtils.bindLengthCounter(edit, textCountView);
		
		edit.setText(user == null ? "" : user.getUserDesc());
		WidgetUtils.showSoftInput(edit, true);
		
		new AlertDialogHelper.AlertDialogBuilder(UserActivity.this).setTitle(
				getResString(R.string.user_info_other_caption)).setIcon(
				R.drawable.user_info_edit_icon_othercaption).setView(view)
				.setPositiveButton(getResString(R.string.general_save),
						(diag, which) -> saveUserDesc(edit, diag, which))
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
	}

	private void saveGender(RadioButton rb1, DialogInterface dialog, int which) {
		if (user == null)
			return;
		// Sends a mode 0 request with the nickname unchanged, and sex "1" when male is checked or
		// "0" otherwise. It is skipped only when the user is already male and male stays checked.
		// Example: a female user saving with female checked still sends "0".
		if ((!user.isMan()) || (!rb1.isChecked())) {
			new UpdateUserInfoTask().execute(0, user.getNickname(), rb1
					.isChecked() ? "1" : "0", user.getUser_uid());
		}
	}

	private void showGenderDialog(View v) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.user_info_update_gender,
				(RadioGroup) findViewById(R.id.user_info_update_gender_radio_group));

		RadioButton rb1 = (RadioButton) view
				.findViewById(R.id.user_info_update_gender_male);
		RadioButton rb2 = (RadioButton) view
				.findViewById(R.id.user_info_update_gender_female);
		// Female is preselected when there is no user or when the user is not male.
		if ((user != null) && user.isMan()) {
			rb1.setChecked(true);
		} else {
			rb2.setChecked(true);
		}

		new AlertDialogHelper.AlertDialogBuilder(UserActivity.this).setTitle(
						getResString(R.string.user_info_update_gender_title)).setIcon(
				R.drawable.user_info_edit_icon_sex).setView(view)
				.setPositiveButton(getResString(R.string.general_save),
						(diag, which) -> saveGender(rb1, diag, which))
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
	}

	/**
	 * Assumes user is non-null; its only caller runs inside refreshUserInfo's null check. The
	 * anonymous subclass forwards each loaded count to the matching show method.
	 */
	private void loadPhotoAndVoiceCounts() {
		new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this,
				user.getUser_uid()) {
			@Override
			protected void onPhotosCountLoaded(int count) {
				showPhotosCountFor(UserActivity.this, count);
			}

			@Override
			protected void onVoicesCountLoaded(int count) {
				showVoicesCountFor(UserActivity.this, count);
			}
		}.execute();
	}

	/**
	 * Paints every field from user and does nothing when user is null. Because it ends by starting
	 * the count query, each successful update also refetches the photo and voice counts.
	 */
	private void refreshUserInfo() {
		Log.e(TAG, "----> u=" + user);
		if (user != null) {
			Log.e(TAG, "----> u is not null");

			nameText.setText(user.getNickname());
			uidText.setText(user.getUser_uid());
			emailText.setText(user.getUser_mail());
			// Any user that is not male is shown as female.
			sexText
					.setText(getResString(user.isMan() ? R.string.user_info_sex_male
							: R.string.user_info_sex_female));
			// When the status text is empty by StringUtils' check with the extra flag, the entry
			// hint is shown instead. The description below follows the same rule with its own
			// hint.
			if (!StringUtils.isEmpty(user.getWhatsUp(),
					true)) {
				whatsUpText.setText(user.getWhatsUp());
			} else {
				whatsUpText
						.setText(getResString(R.string.user_info_what_s_up_enter_hint));
			}
			if (!StringUtils.isEmpty(user.getUserDesc(),
					true)) {
				userDescText.setText(user.getUserDesc());
			} else {
				userDescText
						.setText(getResString(R.string.user_info_other_caption_hint));
			}

			Log.e(TAG, "----> u.getUserAvatarFileName="
					+ user.getUserAvatarFileName() + ", isNull?"
					+ (user.getUserAvatarFileName() == null));
			if (StringUtils.isEmpty(user.getUserAvatarFileName())) {
				Log.e(TAG, "----> u.isMan?" + user.isMan());
			}

			loadPhotoAndVoiceCounts();
		}
	}

	private void refreshNewFlags() {
		View photoNewFlagView = findViewById(R.id.user_info_photos_viewNewFlag);
		View voiceNewFlagView = findViewById(R.id.user_info_voices_viewNewFlag);

		// Both badge prefs default to true, so each badge shows until its photo or voice screen
		// has been opened once.
		boolean newPhotoFlag = AppPrefs.getBoolean(this,
				"__my_profile_photo_new__", true);
		boolean newVoiceFlag = AppPrefs.getBoolean(this,
				"__my_profile_voice_new__", true);

		if (newPhotoFlag)
			photoNewFlagView.setVisibility(View.VISIBLE);
		else
			photoNewFlagView.setVisibility(View.GONE);

		if (newVoiceFlag)
			voiceNewFlagView.setVisibility(View.VISIBLE);
		else
			voiceNewFlagView.setVisibility(View.GONE);
	}

	private void showVoicesCount(int count) {
		// A zero or negative count hides the label instead of showing a number.
		if (count > 0) {
			voicesCountText.setVisibility(View.VISIBLE);
			voicesCountText.setText(String.valueOf(count));
		} else
			voicesCountText.setVisibility(View.GONE);
	}

	private void showPhotosCount(int count) {
		if (count > 0) {
			photosCountText.setVisibility(View.VISIBLE);
			photosCountText.setText(String.valueOf(count));
		} else
			photosCountText.setVisibility(View.GONE);
	}

	// 加载头像
	public void loadAvatar() {
		// Looks up the avatar view again by the same id that avatarView holds. With no user, the
		// view is left as it is.
		UserEntity u = user;
		if (u != null) {
			GroupAvatarLoader.loadUserAvatar(this, u.getUser_uid(),
					u.getUserAvatarFileName(),
					(ImageView) findViewById(R.id.main_more_settings_avatarView), 30,
					R.drawable.default_avatar_yuan_60_3x, false, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 1 and 2 come from the photo and voice screens; every other code is handed to
		// mainHelper.
		if (requestCode == 1 || requestCode == 2) {
			if (resultCode == RESULT_OK) {
				Bundle ex = data.getExtras();
				if (ex != null) {
					// Only RESULT_OK is read. A missing count key makes getInt return 0, which
					// hides the label.
					int count = ex
							.getInt("__current_count_");

					if (requestCode == 1) {
						photosCountText.setText(String.valueOf(count));
						showPhotosCount(count);
					} else if (requestCode == 2) {
						voicesCountText.setText(String.valueOf(count));
						showVoicesCount(count);
					}
				}
			}
		} else {
			mainHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

}
