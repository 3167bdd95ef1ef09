/*
 * Lets the user send an email invitation to a friend from a single address field. onPrepare reads
 * an optional preset address from the launch intent, onInitData inflates the form and pre-fills
 * that address, and onInitViews wires the send button. The button validates the input before
 * starting InviteMailTask, which posts the address with the local user's nickname, mail and uid,
 * and a success dialog follows. The base class's automatic load is turned off, and sending goes
 * through InviteMailTask instead.
 */
package com.selsatec.chat.logic.sns_friend;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.helper.ActivityIntents;

import app.util.AppInfoUtils;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import task.LoadingTask;

/**
 * 邀请好友（发送邮件邀请）的主Activity。
 */
public class InviteFriendActivity extends DataLoadableActivity {

	/** 邮箱 EditText */
	private EditText mailEdit = null;
	/** 发送 TextView */
	private TextView sendButton = null;
	private String presetMail = null;

	@Override
	protected void onPrepare()
	{
		// Null when the intent carries no address. onInitData pre-fills the field only when this
		// is non-null, so this must run before onInitData.
		presetMail = ActivityIntents.parseInviteFriendIntent(this.getIntent());
	}

	/**
	 * 绑定事件监听器。
	 */
	@Override
	protected void onInitViews()
	{
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 先对用户输入的数据进行基本验证
				if (String.valueOf(mailEdit.getText()).trim().length() <= 0){
					mailEdit.setError(getResString(R.string.sns_invite_friend_form_send_mail_hint));
					return;
				} else if (!AppInfoUtils.isValidEmail(String.valueOf(mailEdit.getText()).trim())) {
					mailEdit.setError(getResString(R.string.sns_invite_friend_form_validate_mail_not_format));
					return;
				}
				// 基本验证通过，开始发送邮件
				new InviteMailTask().execute(new String[0]);
			}
		});
	}

	/**
	 * 完成初始化显示相关的初始化。
	 */
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		// 设置顶部title
		this.titleBarId = R.id.sns_invite_friend_form_titleBar;
		setContentView(R.layout.sns_invite_friend_withmail_form);
		
		// 邮箱 EditText
		mailEdit = (EditText)this.findViewById(R.id.invite_friend_form_sendToMailEdit);
		sendButton = (TextView)this.findViewById(R.id.invite_friend_form_sendBtn);

		this.setTitle(R.string.sns_invite_friend_form_title);

		// Turns off the base class's automatic load, since nothing is fetched until the user taps
		// send.
		setLoadOnCreate(false);

		if(this.presetMail != null)
			mailEdit.setText(this.presetMail);
	}
	
	@Override
	protected DataFromServer requestData(String... params)
	{
		// Not part of this screen's sending path; the invitation is sent by InviteMailTask rather
		// than by the base class's load.
		return null;
	}
	
	@Override
	protected void onDataLoaded(Object data)
	{
	}
	
	/**
	 * 发送邀请邮件的异步任务。
	 */
	private class InviteMailTask extends LoadingTask 
	{
		public InviteMailTask() {
			super(InviteFriendActivity.this, InviteFriendActivity.this.getResString(R.string.general_loading));
		}

		/**
		 * Re-reads the field when the task runs, trimmed the same way as in validation, and sends
		 * it with the local user's nickname, mail and uid as the inviter's details.
		 */
		protected DataFromServer sendInviteMail(String... params) {
			// 发送邀请邮件
			DataFromServer dataFromServer = HttpRestHelper.submitInviteFriend(
					String.valueOf(mailEdit.getText()).trim(),
					MyApplication.getInstanceFrom(InviteFriendActivity.this).getHelper().getLocalUserInfo().getNickname(),
					MyApplication.getInstanceFrom(InviteFriendActivity.this).getHelper().getLocalUserInfo().getUser_mail(),
					MyApplication.getInstanceFrom(InviteFriendActivity.this).getHelper().getLocalUserInfo().getUser_uid());
			return dataFromServer;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The String[] cast matches the empty String[] passed to execute; sendInviteMail does
			// not read the array's contents.
			return sendInviteMail((String[]) params);
		}

		/**
		 * Shows the success dialog only while the activity is not finishing, so no dialog is
		 * attached to a closing window. Its OK button just dismisses it.
		 */
		@Override
		protected void onPostExecuteImpl(Object result) {
			// The success dialog is skipped when the activity is finishing. Only a successful
			// result gets here; a failed one is shown as an error toast by LoadingTask.
			if (InviteFriendActivity.this != null 
					&& !InviteFriendActivity.this.isFinishing()){
				// 弹窗提示：邮件发送成功
				new AlertDialogHelper.AlertDialogBuilder(InviteFriendActivity.this)
					.setTitle(R.string.general_tip)
					.setMessage(R.string.sns_invite_friend_form_send_invite_success_message)
					.setPositiveButton(R.string.general_ok, null)
					.show();
			}
		}
	}
}
