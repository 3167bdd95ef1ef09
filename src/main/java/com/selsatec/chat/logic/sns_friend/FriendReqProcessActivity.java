/*
 * Shows one incoming friend request, whose sender arrives as a UserEntity in the launching intent,
 * and lets the user accept it, reject it or open the sender's profile. onPrepare must run before
 * onInitData, which displays requestUser and loads its avatar. Accepting and rejecting run
 * AcceptFriendTask and RefuseFriendTask. Those tasks reach this activity's private state only
 * through the package-level static helpers. On success they call applyFriendResult, which sets
 * RESULT_OK with the sender uid under "__friendInfoForInit__", and then finish the screen.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.helper.ActivityIntents;
import util.StringUtils;

import chat.FindUserTask;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;

public class FriendReqProcessActivity extends DataLoadableActivity 
{
	private static String TAG = "FriendReqProcessActivity";

	private TextView nicknameView = null;
	private TextView uidAndMailView = null;
	private TextView remarkView = null;	
	private ImageView avatarView = null;	
	private Button agreeButton = null;
	private Button rejectButton = null;
	private LinearLayout personInfoLayout = null;

	private UserEntity requestUser = null;

	/**
	 * These static accessors are how the task classes in this package read the sender, build the
	 * command body and set the result while the members stay private.
	 */
	static UserEntity getRequestUser(FriendReqProcessActivity activity)
	{
		return activity.requestUser;
	}

	static CMDBody4ProcessFriendRequest getProcessRequest(FriendReqProcessActivity activity)
	{
		return activity.buildProcessRequest();
	}

	static void applyFriendResult(FriendReqProcessActivity activity)
	{
		activity.setFriendResult();
	}

	private CMDBody4ProcessFriendRequest buildProcessRequest() 
	{
		// The command carries the local user's uid and nickname plus the sender uid. It is rebuilt
		// on each call from the current local user info.
		UserEntity localUser= MyApplication.getInstanceFrom(this).getHelper().getLocalUserInfo();
		CMDBody4ProcessFriendRequest ret = new CMDBody4ProcessFriendRequest();
		ret.setLocalUserUid(localUser.getUser_uid());
		ret.setSrcUserUid(this.requestUser.getUser_uid());
		ret.setLocalUserNickName(localUser.getNickname());
		return ret;
	}

	private void onAgreeClicked(View view) 
	{
		UserEntity localUser = MyApplication.getInstanceFrom(this).getHelper().getLocalUserInfo();
		// The friend limit comes from the local user's maxFriend, read as an int with 1 passed as
		// the fallback. With no local user the limit is 1.
		String userMaxFriend = localUser == null ? "1": localUser.getMaxFriend();
		int maxFriend = StringUtils.getIntValue(userMaxFriend, 1);

		// If the sender is already a friend, only a tip is shown and nothing is sent.
		if(MyApplication.getInstanceFrom(this).getHelper().getFriendsListProvider().containsFriend(this.requestUser.getUser_uid())) 
		{
			// 该用户已经是好友时给出提示
			WidgetUtils.showToast(this
					, MessageFormat.format(getResString(R.string.sns_friend_request_process_form_tip)
					, this.requestUser.getNickname())
					, WidgetUtils.ToastType.INFO);
			return;
		} 
		else if(MyApplication.getInstanceFrom(this).getHelper().getFriendsListProvider().friendCount() >= maxFriend) 
		{
			// Reached when the friend count is at or above the limit, for example 1 friend with a
			// limit of 1. The dialog shows the limit and no command is sent.
			new AlertDialogHelper.AlertDialogBuilder(this)
			.setTitle(MessageFormat.format(getResString(R.string.sns_friend_request_process_form_only_one_friend_tip)
			, maxFriend))
			.setMessage(MessageFormat.format(getResString(R.string.sns_friend_request_process_form_only_one_friend_message)
			, maxFriend))
			.setPositiveButton(R.string.general_ok, null).show();

			return;
		}
		
		// 发送同意好友指令
		AcceptFriendTask task = new AcceptFriendTask(this);
		task.execute();
	}

	private void onRejectClicked(View view) 
	{
		// Unlike the accept path, this tip does not return, so the reject command is still sent
		// after it.
		if(MyApplication.getInstanceFrom(this).getHelper().getFriendsListProvider().containsFriend(requestUser.getUser_uid())) 
		{
			// 该请求之前已处理过时给出提示
			WidgetUtils.showToast(this
					, MessageFormat.format(getResString(R.string.sns_friend_request_process_form_tip)
					, this.requestUser.getNickname())
					, WidgetUtils.ToastType.INFO);
		}
		
		// 发送拒绝好友指令
		RefuseFriendTask task = new RefuseFriendTask(this);
		task.execute();
	}
	
	/**
	 * 个人信息区域的点击事件处理方法：打开该用户的详情界面.
	 * 
	 * @param view
	 */
	private void onProfileClicked(View view)
	{
		// Opens the sender's detail view from their uid through FindUserTask.
		FindUserTask.openUserDetail(this.getActivity(), this.requestUser.getUser_uid(), null);
	}

	/***
	 * 把好友的uid作为结果通知给调用者.
	 */
	private void setFriendResult()
	{
		// The same key is read in FriendsReqListActivity.onActivityResult to drop requests with
		// this uid from its list.
		Intent resultData = new Intent();
		// 把好友uid传回给调用者
		resultData.putExtra("__friendInfoForInit__", requestUser.getUser_uid());

		this.setResult(RESULT_OK, resultData);
	}
	
	@Override
	protected void onPrepare()
	{
		// Takes the first request argument from the intent. onInitData and every click handler
		// dereference requestUser, so it has to be present.
		this.requestUser = (UserEntity)ActivityIntents.getRequestArgs(this.getIntent()).get(0);
    }
	
	@Override
	protected void onInitViews()
	{
		// The handlers use the views found in onInitData, so that method has to run first.
		this.agreeButton.setOnClickListener((view)->{onAgreeClicked(view);});
		this.rejectButton.setOnClickListener((view)->{onRejectClicked(view);});
		this.personInfoLayout.setOnClickListener((view)->{onProfileClicked(view);});
	}
	 
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{		
		// The sender is shown straight from the intent argument. Loading on create is turned off,
		// so nothing is fetched from the server here.
		this.titleBarId = R.id.sns_friend_request_process_form_titleBar;
		this.setContentView(R.layout.sns_friend_request_process_form);

		this.nicknameView = (TextView)this.findViewById(R.id.sns_friend_request_process_form_nicknameView);
		this.uidAndMailView = (TextView)this.findViewById(R.id.sns_friend_request_process_form_uidAndMailView);
		this.remarkView = (TextView)this.findViewById(R.id.sns_friend_request_process_form_bzView);

		this.agreeButton = (Button)this.findViewById(R.id.sns_friend_request_process_form_agreeBtn);
		this.rejectButton = (Button)this.findViewById(R.id.sns_friend_request_process_form_rejectBtn);
		this.avatarView = (ImageView)this.findViewById(R.id.sns_friend_request_process_form_faceView);
		this.personInfoLayout = (LinearLayout)this.findViewById(R.id.sns_friend_request_person_info_LL);

		this.setTitle(R.string.sns_friend_request_process_form_title);
		
		// 不在创建时从服务端加载数据
		this.setLoadOnCreate(false);

		// 先把参数数据显示出来
		this.onDataLoaded(this.requestUser);

		// 头像加载
		GroupAvatarLoader.loadUserAvatar(this, requestUser.getUser_uid()
				, this.requestUser.getUserAvatarFileName(), this.avatarView , 30
				, R.drawable.default_avatar_yuan_60_3x,true,true);
	}

	@Override
	protected void onDataLoaded(Object dateToView)
	{
		if( dateToView != null && dateToView instanceof UserEntity )
		{
			final UserEntity requestUser = (UserEntity)dateToView;

			this.nicknameView.setText(requestUser.getNickname());
			this.uidAndMailView.setText(requestUser.getUser_uid());
			
			// The sender's Ex1 text goes into the remark view only when it is non-empty; otherwise
			// the layout's own text stays.
			if(!StringUtils.isEmpty(this.requestUser.getEx1()))
				this.remarkView.setText(this.requestUser.getEx1());
		}
		else
		{
			Log.w(TAG, "dateToView=" + dateToView);
			WidgetUtils.showToast(this, "dateToView=" + dateToView, WidgetUtils.ToastType.WARN);
		}
	}

	@Override
	protected DataFromServer requestData(String... params)
	{
		// Returns no data; the screen relies only on the intent argument.
		return null;
	}
}
