/*
 * Shows the profile of one user taken from the launching intent, with a different layout and
 * button set depending on whether that user is in the cached friends list. onPrepare reads the
 * user, onInitData binds the views, and onInitViews wires the click listeners. onInitData also
 * pushes the user into onDataLoaded itself and starts a background task that fills up to four
 * photo thumbnails. For friends, a popup menu offers deletion and the remark editor is opened for
 * a result; a successful edit redraws the friend-only details from the friends cache. Most
 * handlers and both background tasks read the shared user field.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.helper.ActivityIntents;
import app.ui.helper.AppUtils;
import app.util.AppInfoUtils;

import util.StringUtils;

import chat.DeleteRosterTask;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.logic.profile.photo.PhotoFileHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import popup.BasePopupDialog;

import java.text.MessageFormat;
import java.util.Vector;

import avatar.AvatarViewer;
import friendreq.FriendRequestHelper;

/**
 * 朋友详情信息界面。
 */
public class FriendInfoActivity extends DataLoadableActivity
{
	/**
	 * Tag used when logging an unexpected value passed to onDataLoaded.
	 */
	private static String logTag = "FriendInfoActivity";

	/**
	 * 备注名设置返回后设定的请求码
	 */
	public final int requestCode = 1;
	/**
	 * 右上角“更多”按钮（加好友时不创建）
	 */
	private Button moreButton = null;
	/**
	 * Replaced on every showPopMenu call and kept so that onPopMenuItemClick can dismiss the menu
	 * that is showing.
	 */
	private PopMenuDialog popMenuDialog = null;

	/**
	 * 头像下面（一排）的各种信息块
	 */
	private ViewGroup photosLayout = null;
	/**
	 * Both layouts are only made visible by the count query in onDataLoaded when the count is
	 * above zero; a zero count hides only the number.
	 */
	private ViewGroup voicesLayout = null;

	/**
	 * “照片”、“语音”下面的数字信息
	 */
	private TextView photosCountView = null;
	private TextView voicesCountView = null;

	/**
	 * Shows the nickname with the remark applied, while originalNickNameView shows the raw
	 * nickname and is visible only for friends who have a remark.
	 */
	private TextView nickNameView = null;
	private TextView originalNickNameView = null;
	private TextView uidView = null;
	private TextView registerTimeView = null;
	private TextView statusView = null;
	private TextView latestLoginTimeView = null;
	private TextView guestFlagView = null;

	private TextView whatsUpView = null;
	private TextView otherCaptionView = null;

	private ImageView avatarView = null;
	private Button addFriendButton = null;
	private Button tempChatButton = null;

	// 备注名、手机号等
	private ViewGroup remarkLayout = null;
	private ViewGroup mobileNumLayout = null;
	private ViewGroup moreDescLayout = null;
	/** 手机号下面的一条分隔线 */
	private View mobileNumSeparator = null;
	/** 更多描述下面的一条分隔线 */
	private View moreDescSeparator = null;
	private Button setRemarkButton = null;
	private Button mobileNumButton = null;
	private Button moreDescButton = null;
	private TextView mobileNumView = null;
	private TextView moreDescView = null;

	/**
	 * Set once in onPrepare from the intent and read by nearly every handler, so most of them
	 * assume it is non-null.
	 */
	private UserEntity user = null;

	/**
	 * Returns false after showing a warning toast when a check fails. The self check compares
	 * uids, so a missing local user info never counts as self. Both callers pass false for the
	 * second flag, so only the self check runs from them.
	 */
	private boolean checkTempChat(boolean checkMyself, boolean checkHasAddFriend)
	{
		boolean r = true;
		String mUid = getLocalUserInfo() == null ? null : getLocalUserInfo().getUser_uid();
		if (checkMyself && user.getUser_uid().equals(mUid))
		{
			WidgetUtils.showToast(getActivity(),
					getResString(R.string.sns_friend_info_form_tempchat_self_tip),
					WidgetUtils.ToastType.WARN);
			return false;
		}
		if (checkHasAddFriend && isFriend())
		{
			WidgetUtils.showToast(getActivity(), AppInfoUtils.formatString(this,
							R.string.sns_friend_info_form_tempchat_hasadd_tip,
							user.getNickname()),
					WidgetUtils.ToastType.WARN);
			return false;
		}
		return r;
	}

	/**
	 * 将时间戳格式化为日期字符串。
	 */
	private static String formatTime(String timeStamp)
	{
		// Converts the stored timestamp to the default time zone and renders it minute-precise,
		// for example 2-digit month and day with a 24-hour clock.
		return TimeToolKit.convertTimstampToDefaultTimeZone(timeStamp,
				"yyyy-MM-dd HH:mm");
	}

	private boolean isFriend()
	{
		// Reads the friends cache on each call, so separate calls can disagree if the cache
		// changes in between; a null user or cache counts as not a friend.
		final FriendCache fCache = getHelper().getFriendsListProvider();
		return user != null && fCache != null && fCache.hasCachedFriend(user.getUser_uid());
	}

	// button listeners
	private void onMoreClick(View v)
	{
		this.showPopMenu();
	}

	private void onVideoChatClick(View v)
	{
		// The same button starts a friend chat for friends but sends a friend request for everyone
		// else; its label is set to match in onInitData.
		if (!checkTempChat(true, false))
			return;

		if (isFriend())
		{
			FriendChattingActivity.startChat(this, user.getUser_uid(), user.getNickname());
		}
		else
		{
			UserEntity u = getHelper().getLocalUserInfo();
			// Falls back to "1" when there is no local user info, and passes 1 as the default to
			// the integer conversion, so the request always gets a limit.
			int maxFriend = StringUtils.getIntValue(u == null ? "1" : u.getMaxFriend(), 1);

			FriendRequestHelper.addFriend(this, user.getUser_uid(), user.getNickname(), maxFriend);
		}
	}

	private void onTempChatClick(View v)
	{
		if (!checkTempChat(true, false))
			return;

		Intent intent;
		// Friends get the normal chat screen, and other users get a temporary chat that also
		// carries their nickname.
		if (isFriend())
		{
			intent = ActivityIntents.createChatIntent(getActivity(), user.getUser_uid());
		}
		else
		{
			intent = ActivityIntents.createTempChatIntent(getActivity(), user.getUser_uid(), user.getNickname());
		}

		startActivity(intent);
	}

	private void onAvatarClick(View v)
	{
		// System accounts are refused first, then users without an avatar file name, and only then
		// is the avatar viewer opened.
		if (AppUtils.isSpecialUid(user.getUser_uid()))
		{
			WidgetUtils.showToast(getActivity(), "系统账号，没有头像可看哦！",
					WidgetUtils.ToastType.WARN);
		}
		else
		{
			if (StringUtils.isEmpty(user.getUserAvatarFileName()))
				WidgetUtils.showToast(getActivity(), getResString(R.string.user_info_avatar_image_not_exists),
						WidgetUtils.ToastType.WARN);
			else
			{
				AvatarViewer.viewAvatar(getActivity(), user.getUser_uid(), null);
			}
		}
	}

	private void onPhotosClick(View v)
	{
		if (user != null)
		{
			Intent intent = ActivityIntents.photosIntent(getActivity(), user.getUser_uid(), false);
			this.startActivity(intent);
		}
	}

	private void onVoicesClick(View v)
	{
		if (user != null)
		{
			Intent intent = ActivityIntents.voicesIntent(getActivity(), user.getUser_uid(), false);
			this.startActivity(intent);
		}
	}

	private void onSetRemarkClick(View v)
	{
		Intent intent = ActivityIntents.buildRemarkEditIntent(getActivity(), user.getUser_uid());
		// The result comes back through onActivityResult, which refreshes the remark-related rows.
		startActivityForResult(intent, requestCode);
	}

	private void onDeleteConfirm(DialogInterface dialog, int which)
	{
		// Deletes this single user from the roster; it runs only from the positive button of the
		// confirmation dialog.
		new DeleteRosterTask(getActivity()).executeTask(new UserEntity[] { user });
	}

	// poupup menu stuff
	private class PopMenuDialog extends BasePopupDialog
	{

		/**
		 * Inflates the popup layout and gives the base dialog the id of the inner pop layout
		 * together with the listener from showPopMenu.
		 */
		public PopMenuDialog(Activity mActivity, View.OnClickListener clickListener)
		{

			super(mActivity, clickListener, R.layout.sns_friend_info_popmenu_dialog,
					R.id.sns_friend_info_popmenu_dialog_pop_layout);
		}

		private Button deleteButton;
		private Button cancelButton;

		@Override
		protected void initContentView(View contentView) {
			deleteButton = (Button) contentView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete);
			cancelButton = (Button) contentView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_cancel);

			// Cancel uses the base popup's own listener, while delete uses the inherited
			// clickListener, which leads to onPopMenuItemClick.
			cancelButton.setOnClickListener(getClickListener());
			deleteButton.setOnClickListener(clickListener);
		}

	}

	public void showPopMenu()
	{
		FriendInfoActivity mActivity = this;
		View.OnClickListener _clickListener = (v) ->
		{
			mActivity.onPopMenuItemClick(v);
		};
		popMenuDialog =  new PopMenuDialog(this,  _clickListener);
		// Anchored to the root layout and shown at the bottom, centred horizontally, with no
		// offset.
		popMenuDialog.showAtLocation(this.findViewById(R.id.sns_friend_info_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void onPopMenuItemClick(View v)
	{
		// Dismisses before acting, so the confirmation dialog does not appear on top of the menu;
		// only the delete button id is handled.
		this.popMenuDialog.dismiss();
		int viewId = v.getId();

		if (viewId == R.id.sns_friend_info_popmenu_dialog_btn_delete)
		{
			new AlertDialogHelper.AlertDialogBuilder(getActivity())
					.setTitle(R.string.roster_list_delete_title)
					.setMessage(MessageFormat.format(
							getResString(R.string.roster_list_delete_confirm_message),
							user.getNickNameWithRemark()))
					.setPositiveButton(R.string.general_yes, (dialog, which) -> onDeleteConfirm(dialog, which))
					.setNegativeButton(R.string.general_no, null)
					.show();
		}
	}

	private void refreshDetails(UserEntity u)
	{
		// Also called from onActivityResult with a fresh cache entry, so the name is set again
		// here to show a changed remark.
		this.nickNameView.setText(u.getNickNameWithRemark());

		if (isFriend())
		{
			// The raw nickname is worth showing only when a remark replaces it in the main name
			// line.
			if (!StringUtils.isEmpty(u.getFriendRemark()))
				this.originalNickNameView.setVisibility(View.VISIBLE);
			else
				this.originalNickNameView.setVisibility(View.GONE);

			// 手机、更多说明处理
			this.mobileNumView.setText(u.getFriendMobileNum());
			this.moreDescView.setText(u.getFriendMoreDesc());

			// Each optional row and its separator line are hidden or shown together, so an empty
			// value leaves no stray divider.
			if (StringUtils.isEmpty(u.getFriendMobileNum(), true))
			{
				mobileNumLayout.setVisibility(View.GONE);
				mobileNumSeparator.setVisibility(View.GONE);
			}
			else
			{
				mobileNumLayout.setVisibility(View.VISIBLE);
				mobileNumSeparator.setVisibility(View.VISIBLE);
			}
			if (StringUtils.isEmpty(u.getFriendMoreDesc(), true))
			{
				moreDescLayout.setVisibility(View.GONE);
				moreDescSeparator.setVisibility(View.GONE);
			}
			else
			{
				moreDescLayout.setVisibility(View.VISIBLE);
				moreDescSeparator.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			//没什么要处理的，只要刷新昵称为 正确的昵称即可！
		}
	}

	@Override
	protected void onPrepare()
	{
		// Takes the first element of the list parsed from the intent; the cast assumes that
		// element is a UserEntity.
		user = (UserEntity) ActivityIntents.parseFriendInfoIntent(this.getIntent()).get(0);
	}

	@Override
	protected void onInitViews()
	{
		// moreButton is only created in the friend branch of onInitData, so its listener is wired
		// under the same friendship check.
		if (isFriend())
		{
			final FriendInfoActivity me = this;
			this.moreButton.setOnClickListener((v) ->
			{
				me.onMoreClick(v);
			});
		}

		final FriendInfoActivity me = this;
		this.addFriendButton.setOnClickListener((v) ->
		{
			me.onVideoChatClick(v);
		});
		this.tempChatButton.setOnClickListener((v) ->
		{
			me.onTempChatClick(v);
		});
		this.findViewById(R.id.sns_friend_info_form_friendAdavarImageView).setOnClickListener((v) ->
		{
			me.onAvatarClick(v);
		});
		this.photosLayout.setOnClickListener((v) ->
		{
			me.onPhotosClick(v);
		});
		this.voicesLayout.setOnClickListener((v) ->
		{
			me.onVoicesClick(v);
		});
		// The remark, mobile number and description buttons all open the same remark editor, and
		// only for friends, whose remark layout is visible.
		if (isFriend())
		{
			// 备注名、手机号等
			View.OnClickListener clkListener = (v) ->
			{
				me.onSetRemarkClick(v);
			};
			this.setRemarkButton.setOnClickListener(clkListener);

			this.mobileNumButton.setOnClickListener(clkListener);
			this.moreDescButton.setOnClickListener(clkListener);
		}

	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		// The layout must be set before any findViewById below, and titleBarId is assigned before
		// the title bar is used for the more button.
		titleBarId = R.id.sns_friend_info_form_titleBar;
		setContentView(R.layout.sns_friend_info);
		this.nickNameView = (TextView) this
				.findViewById(R.id.sns_friend_info_form_nickNameView);
		this.originalNickNameView = (TextView) this
				.findViewById(R.id.sns_friend_list_form_item_originalNickNameView);
		this.uidView = (TextView) this
				.findViewById(R.id.sns_friend_info_form_uidView);
		this.registerTimeView = (TextView) this
				.findViewById(R.id.sns_friend_info_form_registerTimeView);
		this.latestLoginTimeView = (TextView) this
				.findViewById(R.id.sns_friend_info_form_latestLoginTimeView);
		this.guestFlagView = (TextView) this
				.findViewById(R.id.sns_friend_info_form_guestFlagView);

		this.addFriendButton = (Button) this
				.findViewById(R.id.sns_friend_info_form_addFriendBtn);
		this.tempChatButton = (Button) this
				.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn);

		this.avatarView = (ImageView) this
				.findViewById(R.id.sns_friend_info_form_friendAdavarImageView);
		this.statusView = (TextView) this
				.findViewById(R.id.sns_friend_list_form_item_status);
		this.whatsUpView = (TextView) this
				.findViewById(R.id.sns_friend_list_form_item_whatsupView);
		this.otherCaptionView = (TextView) this
				.findViewById(R.id.sns_friend_list_form_item_othercaptionView);

		this.photosLayout = (ViewGroup) this
				.findViewById(R.id.sns_friend_list_form_item_photos_LL);
		this.voicesLayout = (ViewGroup) this
				.findViewById(R.id.sns_friend_list_form_item_profilevoices_LL);

		this.photosCountView = (TextView) this
				.findViewById(R.id.sns_friend_list_form_item_photos_count);
		this.voicesCountView = (TextView) this
				.findViewById(R.id.sns_friend_list_form_item_pvoices_count);

		// 备注名、手机号等
		this.remarkLayout = (ViewGroup) this
				.findViewById(R.id.sns_friend_list_form_layout_remark);
		this.mobileNumLayout = (ViewGroup) this
				.findViewById(R.id.sns_friend_list_form_item_mobileNumLayout);
		this.moreDescLayout = (ViewGroup) this
				.findViewById(R.id.sns_friend_list_form_item_moreDescLayout);
		this.mobileNumSeparator = (View) this
				.findViewById(R.id.sns_friend_list_form_item_mobileNumHSeperator);
		this.moreDescSeparator = (View) this
				.findViewById(R.id.sns_friend_list_form_item_moreDescHSeperator);
		this.setRemarkButton = (Button) this
				.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn);
		this.mobileNumButton = (Button) this
				.findViewById(R.id.sns_friend_list_form_item_mobileNumBtn);
		this.moreDescButton = (Button) this
				.findViewById(R.id.sns_friend_list_form_item_moreDescBtn);
		this.mobileNumView = (TextView) this
				.findViewById(R.id.sns_friend_list_form_item_mobileNum_text);
		this.moreDescView = (TextView) this
				.findViewById(R.id.sns_friend_list_form_item_update_moreDesc_text);

		// 如果是好友（不是加好友）则显示右上角的“更多”按钮
		if (isFriend())
		{
			// Friends get video chat and chat labels, a more button and no guest flag. Other users
			// get add-friend and temporary-chat labels, with the remark block hidden.
			this.addFriendButton.setText(getResString(
					R.string.sns_friend_info_form_info_friend_video_chat));
			this.addFriendButton.setTextColor(getResources().getColor(
					R.color.common_list_light_blue_for_text));
			WidgetUtils.setButtonIcon(this, R.drawable.sns_friend_info_form_video_ico, addFriendButton);
			this.tempChatButton.setText(getResString(
					R.string.sns_friend_info_form_info_friend_chat));
			this.guestFlagView.setVisibility(View.GONE);

			this.remarkLayout.setVisibility(View.VISIBLE);
			this.moreButton = getTitleBar().addRightButton(R.drawable.common_title_btn_more);
		}
		else
		{
			this.addFriendButton.setText(getResString(R.string.sns_friend_info_form_info_add_friend));
			WidgetUtils.setButtonIcon(this, R.drawable.sns_friend_info_form_add_ico, addFriendButton);
			this.tempChatButton.setText(getResString(R.string.sns_friend_info_form_info_temporay_chat_ex));

			this.remarkLayout.setVisibility(View.GONE);
			// Special uids are labelled with a fixed administrator text, and every other
			// non-friend gets the guest flag string.
			this.guestFlagView.setText(AppUtils.isSpecialUid(user.getUser_uid()) ? "管理员" : getResString(R.string.sns_friend_info_form_info_guest_flag));
		}

		this.setTitle(R.string.sns_friend_info_form_title);
		// Automatic loading is turned off because the user already came with the intent; the data
		// is handed to onDataLoaded on the next line.
		this.setLoadOnCreate(false);

		this.onDataLoaded(user);

		// 异步加载
		new PreviewPhotosAsyncTask(this).execute();
	}

	@Override
	protected DataFromServer requestData(String... params)
	{
		// No server request is made; the profile data arrives through the intent, so this override
		// has nothing to fetch.
		return null;
	}

	@Override
	protected void onDataLoaded(Object dataToView)
	{
		// Anything other than a UserEntity is logged and shown in a long toast instead of being
		// bound to the views.
		if (dataToView != null
				&& (dataToView instanceof UserEntity))
		{
			UserEntity groupMember = ((UserEntity) dataToView);
			this.nickNameView.setText(groupMember.getNickNameWithRemark());

			this.originalNickNameView.setText("昵称：" + groupMember.getNickname());
			this.uidView.setText(groupMember.getUser_uid());
			this.registerTimeView.setText(groupMember.getRegister_time());
			this.latestLoginTimeView
					.setText(StringUtils.isEmpty(groupMember
							.getLatest_login_time()) ? "从未登陆" : formatTime(groupMember.getLatest_login_time()));
			this.statusView
					.setText(groupMember.isOnline() ? getResString(
							R.string.sns_friend_list_form_item_status_online)
							: getResString(R.string.sns_friend_list_form_item_status_offline));
			this.statusView.setTextColor(groupMember.isOnline() ? getResources()
					.getColor(R.color.sns_friend_list_form_item_status_txt_color_online)
					: getResources()
					.getColor(R.color.sns_friend_list_form_item_status_txt_color_offline));

			// An empty status leaves whatever text the layout already holds, while an empty
			// description is shown as "-".
			if (!StringUtils.isEmpty(groupMember.getWhatsUp(), true))
				this.whatsUpView.setText(groupMember.getWhatsUp());
			this.otherCaptionView
					.setText(StringUtils.isEmpty(groupMember.getUserDesc(), true) ? "-"
							: groupMember.getUserDesc());

			int userStatusImgResId = groupMember
					.isMan() ? R.drawable.sns_friend_list_form_item_male_img
					: R.drawable.sns_friend_list_form_item_female_img;

			Drawable drawable = getResources().getDrawable(userStatusImgResId);
			// setCompoundDrawables draws using the drawable's bounds, so they are set to its
			// minimum size first; without this the gender icon would have empty bounds.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			this.statusView.setCompoundDrawables(null, null, drawable, null);

			// 加载头像
			if (!StringUtils.isEmpty(this.user.getUserAvatarFileName()))
			{
				GroupAvatarLoader.loadUserAvatar(this,
						user.getUser_uid(), user.getUserAvatarFileName(), avatarView, 35,
						R.drawable.default_avatar_yuan_70_3x, true, true);
			}

			refreshDetails(groupMember);
		}
		else
		{
			Log.w(logTag, "dateToView=" + dataToView);
			WidgetUtils.showToastLong(this, "dateToView=" + dataToView, WidgetUtils.ToastType.WARN);
		}

		// Without a user the count query below cannot build its uid, so an error dialog is shown
		// and the method stops.
		if (user == null)
		{
			new AlertDialogHelper.AlertDialogBuilder(this)
					.setTitle("提示")
					.setMessage("APP出现了未知异常，请退出后再重新启动应用！")
					.setPositiveButton(getResString(R.string.general_ok), null)
					.show();
			return;
		}

		// The anonymous task overrides its two callbacks to update the photo and voice rows with
		// the counts it loads for this uid.
		new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, user.getUser_uid())
		{
			@Override
			protected void onPhotosCountLoaded(int value)
			{//照片
				// A positive count reveals the whole row together with the number; zero or less
				// only hides the number, leaving the row's visibility as it was.
				if (value > 0)
				{
					(photosLayout).setVisibility(View.VISIBLE);

					(photosCountView).setVisibility(View.VISIBLE);
					(photosCountView).setText(String.valueOf(value));
				}
				else
				{
					(photosCountView).setVisibility(View.GONE);
				}
			}

			@Override
			protected void onVoicesCountLoaded(int value)
			{//语音介绍
				if (value > 0)
				{
					(voicesLayout).setVisibility(View.VISIBLE);

					(voicesCountView).setVisibility(View.VISIBLE);
					(voicesCountView).setText(String.valueOf(value));
				}
				else
				{
					(voicesCountView).setVisibility(View.GONE);
				}

			}
		}.executeTask();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//如果修改备注名成功，则刷新界面
		switch (resultCode)
		{
			// Any result other than RESULT_OK returns before the superclass handler is called.
			case Activity.RESULT_OK:
			{
				switch (requestCode)
				{
					case 1:
						if (this.user != null)
						{
							// Re-reads the friend from the cache rather than reusing the intent
							// copy, so the edited remark, mobile number and description appear;
							// the user field itself is not replaced.
							final UserEntity _u = getHelper().getFriendsListProvider()
									.getFriend(user.getUser_uid());
							if (_u != null)
								refreshDetails(_u);
						}
						break;
				}
				break;
			}
			default:
				return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches this user's photo list in the background, then on the UI thread fills the preview
	 * row with at most four thumbnails.
	 */
	public class PreviewPhotosAsyncTask extends AsyncTask<Object, Void, DataFromServer>
	{
		/**
		 * Passed to the avatar loader and to PhotoFileHelper when building each thumbnail URL.
		 */
		private Context context = null;

		public PreviewPhotosAsyncTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// Runs off the UI thread and reads the outer user field, which onPrepare has set
			// before onInitData starts this task.
			final String user_uid = FriendInfoActivity.this.user.getUser_uid();
			return HttpRestHelper.queryPhotosList(user_uid);
		}

		protected void showPreviewPhotos(DataFromServer data)
		{
			// A null or failed response leaves the preview row untouched.
			if (data != null && data.isSuccess())
			{
				try
				{
					String listData = (String) data.getReturnValue();
					// The return value is a JSON array of arrays; each inner array is expected to
					// hold the photo file name at index 0.
					Vector<Vector> photosList = new Gson().fromJson(listData,
							new TypeToken<Vector<Vector>>()
							{
							}.getType());
					// With six photos, slots 0 to 3 are filled and the loop stops when k reaches
					// 4. With two photos, only the first two slots become visible.
					int photosCount = photosList.size();
					if (photosCount > 0)
					{
						ViewGroup previewLayout = (ViewGroup) findViewById(R.id.sns_friend_list_form_item_photos_previewLL);
						ImageView[] photoViews = new ImageView[4];
						photoViews[0] = (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview1View);
						photoViews[1] = (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview2View);
						photoViews[2] = (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview3View);
						photoViews[3] = (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview4View);
						previewLayout.setVisibility(View.VISIBLE);

						// k moves to the next of the four preview slots, one slot per returned
						// photo; photos beyond the fourth are not previewed.
						int k = 0;
						for (Vector v : photosList)
						{
							if (k >= photoViews.length)
								break;
							// The thumbnail is requested by adding the "th_" prefix to the stored
							// photo name.
							String photo_name = (String) v.get(0);
							ImageView imageView = photoViews[k];
							imageView.setVisibility(View.VISIBLE);
							GroupAvatarLoader.loadUserAvatarSized(context,
									PhotoFileHelper.getPhotoUrl(context, FriendInfoActivity.this.user.getUser_uid(), "th_" + photo_name),
									null, imageView, 10, R.drawable.common_default_img_no_border_50dp_3x_r30px, -1, false, false);
							k++;
						}
					}
				}
				catch (Exception e)
				{
					// Any parse, cast or view lookup failure is only logged, so a bad response
					// leaves the previews partly filled or not shown at all.
					Log.w(PreviewPhotosAsyncTask.class.getSimpleName(), e.getMessage(), e);
				}
			}
		}

		@Override
		protected void onPostExecute(DataFromServer data)
		{
			// onPostExecute runs on the UI thread, which is why the views are changed here and not
			// in doInBackground.
			showPreviewPhotos(data);
		}
	}

}
