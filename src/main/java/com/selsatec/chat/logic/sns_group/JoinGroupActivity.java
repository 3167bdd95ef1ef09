/*
 * Screen reached by scanning a group QR code. It splits the scanned value into a group id and the
 * sharer's uid, then shows the group. If the group is already in the local groups provider, the
 * button just opens its chat. Otherwise auto load is enabled, showLoadingIf asks
 * JoinGroupViewModel for the group info, and the result is passed to the base class's
 * handleResult. The sharer is resolved as the local user, a friend, or a user fetched through the
 * view model. Joining is submitted through the view model, and onJoinResult stores the group,
 * raises its member count, posts a join notice and opens the chat.
 */
package com.selsatec.chat.logic.sns_group;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.ui.helper.ActivityIntents;

import app.util.AppInfoUtils;

import util.StringUtils;

import app.chat.message.GroupSystemMessages;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.DataLoadableActivity2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.sns_group.viewmodel.JoinGroupViewModel;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * 扫码加群界面类。
 *
 */
public class JoinGroupActivity extends DataLoadableActivity2 {

	private final static String TAG5 = JoinGroupActivity.class.getSimpleName();
	
	/** VM */
	private JoinGroupViewModel viewModel;

	/** （扫码）加入的目标群id。 */
	private String groupId = null;
	/** 分享该加群二维码的用户id（uid）。 */
	private String sharedByUid = null;
	/** 标识本次加群的渠道。 */
	private int joinBy = 0;
	/** （扫码）加入的目标群DTO。 */
	private GroupEntity groupInfo = null;
	/** 分享该加群二维码的用户信息。 */
	private UserEntity sharedByUser = null;

	private ImageView groupAvatar = null;
	private TextView groupNameView = null;
	private TextView groupDescView = null;
	private Button joinButton = null;
	
	@Override
	protected void onPrepare()
	{
		ArrayList params =
				ActivityIntents.parseJoinGroupIntent(this.getIntent());
		// groupId和sharedByUid的拼接字符串
		String qCodeGroupId = (String)params.get(0);
		if(qCodeGroupId != null){
			try
			{
				// The value is split at its last underscore: "g12_u34" gives groupId "g12" and
				// sharedByUid "u34". With no underscore, lastIndexOf returns -1 and substring(0,
				// -1) throws. The catch logs the exception, and both fields stay null for the
				// check in onInitData.
				this.groupId = qCodeGroupId.substring(0, qCodeGroupId.lastIndexOf("_"));
				this.sharedByUid = qCodeGroupId.substring(qCodeGroupId.lastIndexOf("_") + 1);
				Log.v(TAG5, "initDataFromIntent中：gid=" + groupId + ", sharedByUid=" + sharedByUid);
			}
			catch (Exception e)
			{
				Log.w(TAG5, e);
			}
		}
		// 加群渠道
		this.joinBy = (int)params.get(1);
	}
	
	@Override
	protected void onInitViews()
	{
		joinButton.setOnClickListener(this::onJoinClick);
	}
	
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		// 设置顶部title
		this.titleBarId = R.id.groupchat_join_group_title_bar;
		setContentView(R.layout.groupchat_join_group_activity);

		groupAvatar = this.findViewById(R.id.groupchat_join_group_imageView);
		groupNameView = this.findViewById(R.id.groupchat_join_group_nameView);
		groupDescView = this.findViewById(R.id.groupchat_join_group_descView);
		joinButton = this.findViewById(R.id.groupchat_join_group_okBtn);

		this.setTitle(getResString(R.string.join_group_activity_title));

		// Auto load starts off. initJoinState turns it on only when the group is not yet local, so
		// an already joined group is shown from local data.
		setAutoLoad(false);

		// For an invalid code, the error dialog ends the activity and initJoinState never runs, so
		// no observers are registered.
		if(StringUtils.isEmpty(groupId, true) ||
				StringUtils.isEmpty(sharedByUid, true)) {
			Log.w(TAG5, "无效的群id="+groupId+"、sharedByUid="+sharedByUid+"(joinBy="+joinBy+")！");
			// 弹出错误窗口提示
			this.showErrorAndExit(getResString(R.string.join_group_activity_invalid_qrcode));
		} else {
			// 初始化加群操作所需的一系列数据
			initJoinState();
		}
	}

	@Override
	protected void onAfterCreate()
	{
		// 初始化VM
		viewModel = new ViewModelProvider(JoinGroupActivity.this).get(JoinGroupViewModel.class);
	}

	@Override
	protected void onDataLoaded(String json)
	{
		// 群信息
		if(json != null)
		{
			// 从服务端返回的json解析出来DTO
			GroupEntity groupInfo = HttpRestHelper.parseGroupEntity(json);

			// A parse that yields null is treated the same as a missing response: the group is
			// reported as not existing and the screen closes.
			if(groupInfo != null)
			{
				this.groupInfo = groupInfo;

				// UI更新
				this.showGroupInfo(groupInfo);
			}
			else
			{
				showErrorAndExit(
						getResString(R.string.join_group_activity_group_not_exists));
			}
		}
		else
		{
			this.showErrorAndExit(getResString(R.string.join_group_activity_group_not_exists));
		}
	}

	/**
	 * 初始化加群状态。
	 *
	 */
	protected void initJoinState(){
		// 加载群头像
		loadGroupAvatar();

		// Membership is judged by the local groups provider alone: a hit means the user has
		// already joined.
		GroupEntity groupInfoLocal = MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(this.groupId);
		if(groupInfoLocal != null)
		{
			//本地有这个group，说明已经加入了，直接更新按钮状态
			this.joinButton.setText(getResString(R.string.join_group_activity_btn_text1));
			this.joinButton.setBackgroundResource(R.drawable.common_btn_lightgray_weixin_2019);
			this.joinButton.setTextColor(getResources().getColor(R.color.common_list_light_red_for_text));

			this.showGroupInfo(groupInfoLocal);
		}
		else
		{
			this.joinButton.setText(getResString(R.string.join_group_activity_btn_text2));
			this.joinButton.setBackgroundResource(R.drawable.common_btn_lightred_2019);
			this.joinButton.setTextColor(getResources().getColor(R.color.white));

			// Only this branch needs the server's group info; the request itself is issued from
			// showLoadingIf.
			setAutoLoad(true);
		}

		// 判断加群时的sharedByUser信息以辅助了解是从哪个好友那里分享而来的
		if(this.sharedByUid != null
				&& this.sharedByUid.equals(getLocalUserInfo().getUser_uid()))
		{
			// 分享者正是本地用户自已
			this.sharedByUser = getLocalUserInfo();
			Log.v(TAG5, "分享者正是本地用户自已：sharedByUid="+sharedByUid);
		}
		else
		{
			// A sharer who is neither the local user nor a friend is fetched from the server, and
			// sharedByUser stays null until onSharedByUserLoaded parses the reply.
			if(!MyApplication.getInstance().getHelper().getFriendsListProvider().containsFriend(this.sharedByUid))
			{
				Log.v(TAG5, "分享者是陌生人，马上开始从网络加载......");
				// 先从远程服务器上加载这个用户
				viewModel.loadSharedByUserInfo(this.sharedByUid);
			}
			else
			{
				// 从本地获取该用户
				sharedByUser = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(sharedByUid);
				Log.v(TAG5, "分享者是好友：sharedByUid="+sharedByUid+"，sharedByUser="+sharedByUser);
			}
		}

		// VM订阅
		viewModel.getGroupInfoData().observe(this, dataFromServer -> forwardDataResult(this, dataFromServer));
		// Three streams are observed: group info goes to handleResult, sharer info goes to
		// onSharedByUserLoaded, and the join result goes to onJoinResult.
		viewModel.getSharedByUserData().observe(this, this::onSharedByUserLoaded);
		viewModel.getSubmitJoinData().observe(this, this::onJoinResult);
	}

	private void onSharedByUserLoaded(DataFromServer dataFromServer){
		// 尝试解析出result来
		String result = null;
		boolean loadSuccess = false;
		// Only a successful response with a non-null return value is parsed. Any failure leaves
		// sharedByUser null, so the join request later sends the raw uid in place of the sharer's
		// name.
		if(dataFromServer != null && dataFromServer.isSuccess())
		{
			Object returnValue = dataFromServer.getReturnValue();
			if(returnValue != null){
				result = (String)returnValue;
				loadSuccess = true;
			}
			else
				Log.w(TAG5, "processLoadedSharedByUserInfo中jsonOfResult=null!");
		}
		else
		{
			Log.w(TAG5, "processLoadedSharedByUserInfo中无法解析result内容，因为dataFromServer="
					+dataFromServer+"， dataFromServer.isSuccess()?"
					+(dataFromServer == null ? null : dataFromServer.isSuccess()));
		}

		// 解析json到VO
		if(loadSuccess)
			sharedByUser = HttpRestHelper.parseUserEntity(result);
	}

	private void onJoinResult(DataFromServer dataFromServer){
		// The loading dialog from onJoinClick is dismissed first, so it closes even when
		// checkResult rejects the response.
		dismissLoading();

		if (dataFromServer == null || !checkResult(dataFromServer)) {
			return;
		}

		System.out.println("--成功");
		// 从返回信息中判断是否加群成功
		boolean joinSucess = "1".equals((String)dataFromServer.getReturnValue());
		if(joinSucess  && this.groupInfo != null)
		{
			// The server's copy of the group is added locally before the member count is raised by
			// 1 and the notice is sent; the same object is then passed to updateGroup.
			MyApplication.getInstance().getHelper().getGroupsProvider().addGroup(groupInfo);

			GroupMemberActivity.updateMemberCount(getActivity(), groupId, 1);

			// 向群中发送系统通知消息
			GroupSystemMessages.sendJoinGroupNotice(getActivity(), joinBy,
					sharedByUser == null?null:sharedByUser.getNickname(),
							this.groupId, this.groupInfo.getG_name(), StringUtils.getIntValue(this.groupInfo.getG_member_count(), 0));

			MyApplication.getInstance().getHelper().getGroupsProvider().updateGroup(groupInfo);

			WidgetUtils.showToast(JoinGroupActivity.this,
					getResString(R.string.join_group_activity_join_sucess), WidgetUtils.ToastType.OK);

			// 进入群聊天界面
			startActivity(ActivityIntents.createGroupChatIntent(
					getActivity(), groupId, groupInfo.getG_name()));

			// 关闭本activity
			finish();
		}
		else
		{
			Log.w(TAG5, "扫码加群失败，原因是：joinSucess="+joinSucess+"， groupInfo="+groupInfo);
			WidgetUtils.showToast(JoinGroupActivity.this,
					R.string.join_group_activity_join_fail, WidgetUtils.ToastType.WARN);
		}

	}
	/**
	 * Static helper that passes the group-info result from the observer lambda to the activity's
	 * handleResult.
	 */
	private static void forwardDataResult(JoinGroupActivity joinGroupActivity, DataFromServer dataFromServer){
		joinGroupActivity.handleResult(dataFromServer);
	}

	@Override
	protected void showLoadingIf(boolean isManualRefresh, String tip){
		super.showLoadingIf(isManualRefresh, tip);

		// Each time the base class shows the loading state, the group info request is issued for
		// the current groupId.
		viewModel.loadGroupInfo(groupId);
	}

	/**
	 * 显示错误提示信息并退出。
	 *
	 * @param messages
	 */
	private void showErrorAndExit(String messages){
		// The dialog cannot be cancelled, so the OK button, which finishes the activity, is the
		// only way out.
		new AlertDialogHelper.AlertDialogBuilder(JoinGroupActivity.this)
				.setTitle(getResources().getString(R.string.general_error))
				.setMessage(messages)
				.setPositiveButton(getResources().getString(R.string.general_ok),
						(dialog, which) -> getActivity().finish()).setCancelable(false).show();
	}

	/**
	 * 加群确认按钮点击事件的回调处理方法。
	 *
	 * @param v
	 */
	private void onJoinClick(View v){
		// 进入群聊前，先看看本地是否已有这个群的信息
		GroupEntity groupInfoLocal = MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(this.groupId);
		// Already joined: opens the chat directly without contacting the server, using the local
		// copy's id and name.
		if(groupInfoLocal != null)
		{

			// 进入群聊天界面
			startActivity(ActivityIntents.createGroupChatIntent(
					getActivity(), groupInfoLocal.getG_id(), groupInfoLocal.getG_name()));
			// 关闭本activity（必须）
			finish();
		}
		else
		{
			// The sharer's nickname is sent when known. Otherwise the uid is sent instead, for
			// example while the stranger lookup is still pending or after it failed.
			showLoading(getResString(R.string.join_group_activity_join_loading));

			// 到服务器上申请加入群
			viewModel.submitJoinGroup(groupId, sharedByUid,
					sharedByUser ==null?sharedByUid:sharedByUser.getNickname(), joinBy);

		}
	}

	/**
	 * 显示群信息。
	 */
	private void showGroupInfo(GroupEntity dto){
		// A null group leaves the name and member count views unchanged.
		if(dto != null)
		{
			// 显示群名
			groupNameView.setText(dto.getG_name());
			// 显示群成员数
			groupDescView.setText(AppInfoUtils.formatString(getActivity(),
					R.string.join_group_activity_group_member_count,
					dto.getG_member_count()));
		}
	}

	/**
	 * 尝试通过网络加载群头像。
	 *
	 */
	public void loadGroupAvatar(){
		// Passes a default drawable resource, whereas the group list passes -1 and sets its
		// default icon itself.
		GroupAvatarLoader.loadGroupAvatar(Glide.with(this),
				groupId, groupAvatar,
				7, false, R.drawable.groupchat_groups_icon_default_r21px);
	}
}
