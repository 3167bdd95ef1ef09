/*
 * Lets the user edit the remark, mobile number and description stored for one friend, and saves
 * them to the server. onPrepare takes the friend uid from the intent. onInitData finds the views,
 * looks the friend up in the local friends list and fills the fields through onDataLoaded.
 * onInitViews wires the listeners, so it depends on the views that onInitData has already found.
 * Every edit re-runs hasContentChanged to enable or disable the title-bar save button. Saving runs
 * UpdateRemarkTask, which on success updates the cached UserEntity, the alarm title and other
 * screens, then returns RESULT_OK.
 */
package com.selsatec.chat.logic.sns_friend;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import task.LoadingTask;
import app.ui.helper.ActivityIntents;
import app.ui.helper.AppUtils;
import app.ui.helper.ReceiverUtils;
import util.StringUtils;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

/**
 * 修改朋友界面.
 */
public class FriendRemarkEditActivity extends DataLoadableActivity
{
	private final static String TAG = FriendRemarkEditActivity.class.getSimpleName();

	private EditText remarkView = null;
	
	private EditText mobileNumView = null;
	
	private EditText moreDescView = null;

	// 备注\好友来源\介绍::输入长度限制
	private TextView remarkLengthCountView = null;
	private TextView mobileNumLengthCountView = null;
	private TextView moreDescLengthCountView = null;

	private Button saveButton = null;

	/**
	 * Uid of the friend being edited, taken from the first element of the friend arguments in the
	 * launching intent.
	 */
	private String friendUid = null;
	
	/**
	 * Locally cached entry for friendUid. It is the baseline for hasContentChanged and is updated
	 * in place after a successful save.
	 */
	private UserEntity friendInfo = null;
 
	@Override
	protected void onPrepare()
	{
		this.friendUid = (String)ActivityIntents.getFriendArgs(this.getIntent()).get(0);
    }
	
	@Override
	protected void onInitViews()
	{
		this.saveButton.setOnClickListener((view) -> {
            onSaveClicked(view);
        });
		
		// 添加输入框变化时的监听，以便在内容真有变化后再启用确定按钮
    	TextWatcher twAdmin = new TextWatcher()
    	{
  	  		@Override
  	  		public void onTextChanged(CharSequence s, int start, int before,int count)
  	  		{	
  	  			refreshSaveButton();// 刷新按钮状态
  	  		}
  	  		@Override
  	  		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
  	  		@Override
  	  		public void afterTextChanged(Editable s) { }
    	}; 
    	// One watcher serves all three fields, so a change in any of them rechecks all three
    	// against the stored values.
    	this.remarkView.addTextChangedListener(twAdmin);
    	this.mobileNumView.addTextChangedListener(twAdmin);
    	this.moreDescView.addTextChangedListener(twAdmin);

    	// 添加字数限制提示绑定
    	WidgetUtils.bindLengthCounter(this.remarkView, this.remarkLengthCountView);
    	WidgetUtils.bindLengthCounter(this.mobileNumView, this.mobileNumLengthCountView);
    	WidgetUtils.bindLengthCounter(this.moreDescView, this.moreDescLengthCountView);
	}
	 
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{		
		this.titleBarId = R.id.sns_friend_remark_edit_form_titleBar;
		this.setContentView(R.layout.sns_friend_remark_edit_form);

		this.remarkView = (EditText)this.findViewById(R.id.sns_friend_remark_edit_form_remarkView);
		this.mobileNumView = (EditText)this.findViewById(R.id.sns_friend_remark_edit_form_mobileNumView);
		this.moreDescView = (EditText)this.findViewById(R.id.sns_friend_remark_edit_form_moreDescView);
		
		this.remarkLengthCountView = (TextView)this.findViewById(R.id.sns_friend_remark_edit_form_remarkLengthCountView);
		this.mobileNumLengthCountView = (TextView)this.findViewById(R.id.sns_friend_remark_edit_form_mobileNumLengthCountView);
		this.moreDescLengthCountView = (TextView)this.findViewById(R.id.sns_friend_remark_edit_form_moreDescLengthCountView);

		this.saveButton = this.getTitleBar().getRightGeneralButton();
		GroupMemberActivity.layoutRightButton(this, this.saveButton);
		
		// 确定按钮初始为不可用状态
		setSaveButtonEnabled(false);

		this.setTitle(R.string.sns_friend_remark_edit_title);
		
		// 不在创建时从服务端加载数据
		this.setLoadOnCreate(false);

		// The friend comes from the local friends list instead of the server, which is why
		// requestData returns null.
		if(this.friendUid != null)
			this.friendInfo = MyApplication.getInstance().getHelper().getFriendsListProvider().getFriend(this.friendUid);
		if(this.friendInfo == null)
		{
			Log.w(TAG, "this.friendInfo == null！");
			WidgetUtils.showAlert(this, getResString(R.string.general_prompt), getResString(R.string.sns_friend_remark_edit_hint_for_invalide_data));	
			// finish() does not end this method, so onDataLoaded still runs with a null friendInfo
			// and takes its warning branch.
			this.finish();
		}
		
		this.onDataLoaded(this.friendInfo);
	}

	/**
	 * 更新（备注、电话号码、介绍）到服务器的异步类.
	 */
	private class UpdateRemarkTask extends LoadingTask
	{
		/**
		 * Sends the trimmed field values together with the local and friend uids. Without a local
		 * user it shows the fatal-error screen and returns a default failure instead of calling
		 * the server.
		 */
		@Override
		protected DataFromServer doInBackground(Object[] params)
		{
			UserEntity localUser = MyApplication.getInstance().getHelper().getLocalUserInfo();
			
			if(localUser != null)
			{
				return HttpRestHelper.updateFriendRemark(remarkView.getText().toString().trim()
						, mobileNumView.getText().toString().trim(), moreDescView.getText().toString().trim()
						, localUser.getUser_uid(), friendUid);
			}
			else
			{
				AppUtils.showFatalError(this.context);
				return DataFromServer.createDefaultFailed();
			}
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// Only a result equal to the string "1" is treated as success. Any other value shows
			// the update-failed toast and keeps the form open.
			if("1".equals((String)result))
			{
				// 更新成功：显示提示、更新本地好友信息，以便界面即时更新
				WidgetUtils.showToast(FriendRemarkEditActivity.this, getResString(R.string.general_update_successfully), WidgetUtils.ToastType.OK);
		
				// 先更新本地缓存的好友信息，这样后面的通知才能显示新的昵称
				friendInfo.setFriendRemark(remarkView.getText().toString().trim());
				friendInfo.setFriendMobileNum(mobileNumView.getText().toString().trim());
				friendInfo.setFriendMoreDesc(moreDescView.getText().toString().trim());
				
				// 且需要保存本地数据，方便其它界面显示此值时都能显示最新值
				AlarmCache ac = MyApplication.getInstance().getHelper().getAlarmCache();
				// The alarm cache may be null; in that case the stored alarm title is not
				// refreshed and only the broadcast below runs.
				if(ac != null)
					ac.setAlarmTitleAndSave(4, friendInfo.getUser_uid(), friendInfo.getNickNameWithRemark(), true);
				
				// 通知其它界面此人的最新显示名
				ReceiverUtils.notifyFriendChanged(MyApplication.getInstance(), friendInfo.getUser_uid(), friendInfo.getNickNameWithRemark());
				
				// 处理完成，返回
				setResult(RESULT_OK);
				// RESULT_OK tells the caller that the remark was saved.
				finish();
			}
			else
			{
				WidgetUtils.showToast(FriendRemarkEditActivity.this, getResString(R.string.general_update_fail), WidgetUtils.ToastType.ERROR);
			}
		}
		
		public UpdateRemarkTask()
		{
			super(FriendRemarkEditActivity.this, FriendRemarkEditActivity.this.getResString(R.string.general_submitting));
		}
	}

    private void onSaveClicked(View view)
    {
		// 执行请求
		new UpdateRemarkTask().execute();
    }

    /**
	 * 按钮状态控制:（设置为不可用状态）
	 */
	private void disableSaveButton()
	{
		// Disabling restyles the button and also resets its label to the save text. Enabling only
		// restyles it and keeps the label.
		GroupMemberActivity.styleRightButton(this, this.saveButton, false);
		this.saveButton.setText(this.getResString(R.string.general_save));
	}

	/**
	 * 按钮状态控制:（设置为可用或不可用状态）
	 * @param useable
	 */
	private void setSaveButtonEnabled(final boolean useable)
	{
		if(useable)
		{
			GroupMemberActivity.styleRightButton(this, this.saveButton, true);
		}
		else
		{
			this.disableSaveButton();
		}
	}

	/**
	 * 是否允许改变按钮状态：只有真正有内容改变才允许。
	 * @return true允许改变，否则false
	 */
	private boolean hasContentChanged()
	{
		// Without a loaded friend there is nothing to compare, so the button stays disabled.
		if(this.friendInfo == null)
			return false;
		
		String remark = this.remarkView.getText().toString().trim();// 备注
		String mobileNum = this.mobileNumView.getText().toString().trim();// 电话号码
		String moreDesc = this.moreDescView.getText().toString().trim();// 介绍
		
		// 取目前本地的讯息
		String friendRemark = this.friendInfo.getFriendRemark();// 备注
		String friendMobileNum = this.friendInfo.getFriendMobileNum();// 电话号码
		String friendMoreDesc = this.friendInfo.getFriendMoreDesc();// 介绍
		
		// Field text is trimmed but the stored value is not. Example: stored "Tom" and typed "Tom
		// " trim to equal values, so there is no change. Stored null and typed "  " trims to
		// empty, so there is no change. Stored null and typed "A" counts as changed.
		boolean hasChanged4Remark = ((friendRemark != null && !friendRemark.equals(remark)) || (friendRemark == null && !StringUtils.isEmpty(remark)));// 备注
		boolean hasChanged4MobileNum = ((friendMobileNum != null && !friendMobileNum.equals(mobileNum)) || (friendMobileNum == null && !StringUtils.isEmpty(mobileNum)));// 电话号码
		boolean hasChanged4MoreDesc = ((friendMoreDesc != null && !friendMoreDesc.equals(moreDesc)) || (friendMoreDesc == null && !StringUtils.isEmpty(moreDesc)));// 介绍
		
		return (hasChanged4Remark || hasChanged4MobileNum || hasChanged4MoreDesc);
	}

	/**
	 * 改变按钮状态：只有真正有内容改变才启用。
	 */
	private void refreshSaveButton()
	{
		this.setSaveButtonEnabled(this.hasContentChanged());
	}

	@Override
	protected void onDataLoaded(Object dateToView)
	{
		// Only a UserEntity fills the fields. Any other value, including null, is logged and shown
		// in a warning toast instead.
		if( dateToView != null && dateToView instanceof UserEntity )
		{
			final UserEntity friendInfo = (UserEntity)dateToView;

			this.remarkView.setText(friendInfo.getFriendRemark());
			this.mobileNumView.setText(friendInfo.getFriendMobileNum());
			this.moreDescView.setText(friendInfo.getFriendMoreDesc());
		}
		else
		{
			Log.w(TAG, "dateToView=" + dateToView);
			WidgetUtils.showToast(this, "dateToView=" + dateToView, WidgetUtils.ToastType.WARN);
		}

		// The remark field is made editable in both branches.
		WidgetUtils.setEditable(this.remarkView, true);
	}

	@Override
	protected DataFromServer requestData(String... params)
	{
		// Nothing is fetched from the server here; the friend comes from the local list in
		// onInitData.
		return null;
	}
}
