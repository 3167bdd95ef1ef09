/*
 * Lists the friend requests received by the local user and marks which ones are new. requestData
 * fetches them through OfflineFriendRequestTask. onDataLoaded parses the returned JSON string into
 * UserEntity objects and wraps each in a VerificationItem. It also updates the alarm cache, the
 * unread count and the saved last-read time. FriendRequestAdapter draws each row and switches
 * between the list and the empty-state layout. Tapping a row opens the requester's detail screen
 * with request code 1, and a RESULT_OK answer removes that requester's rows.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import model.VerificationItem;
import ui.ArrayListAdapter;
import app.ui.helper.ActivityIntents;
import app.ui.helper.AppPrefs;
import util.StringUtils;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

import chat.OfflineFriendRequestTask;

/**
 * 好友请求列表.
 */
public class FriendsReqListActivity extends DataLoadableActivity
{
	/**
	 * Holds the VerificationItem rows. Its notifyDataSetChanged also switches between the list and
	 * noAlarmsLayout.
	 */
	private FriendRequestAdapter adapter = null;
	// 显示此列表的listview
	private ListView requestListView = null;
	// 没有数据时显示的布局
	private LinearLayout noAlarmsLayout = null;

	/**
	 * 初始化所有UI界面各组件事件响应方法的辅助方法.
	 */
	private void initEvents()
	{
		// list item点击事件
		this.requestListView.setOnItemClickListener((parent, view, position, id) -> {
            FriendsReqListActivity.this.onItemClicked(parent, view, position, id);
        });

		// “没有验证提醒”的事件点击
		this.noAlarmsLayout.setOnClickListener((view) -> {
            FriendsReqListActivity.this.onNoAlarmsClicked(view);
        });
	}

    /**
     * 初始化本界面各UI组件的事件.
     */
    @Override
    protected void onInitViews()
    {
        // 所有UI界面各组件事件响应方法的统一入口
        this.initEvents();
    }

	/**
	 * @param savedInstanceState
	 */
	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		this.titleBarId = R.id.main_verification_reminders_list_titleBar;
		this.setContentView(R.layout.sns_friends_req_list_activity);

		this.noAlarmsLayout = (LinearLayout)this.findViewById(R.id.main_verification_reminders_list_noAlarmsLL);
		this.requestListView = (ListView)this.findViewById(R.id.main_verification_reminders_list_listView);

		// 初始化空白数据的adapter
		this.adapter = new FriendRequestAdapter(this);
		this.requestListView.setAdapter(this.adapter);
		this.setTitle(R.string.verification_reminders_title);
	}

	/**
	 * 从服务端加载数据.
	 */
	@Override
	protected DataFromServer requestData(String... params)
	{
		return OfflineFriendRequestTask.fetchFriendRequests(this);
	}

	/**
	 * 服务端加载数据成功后将数据显示到UI的回调方法.
	 * 
	 * 此方法将在服务端加载数据完成（即远程方法{@link #requestData(String...)}返回）后被ui线程回调.
	 * 
	 * @param requestResults 服务端加载到的要显示给UI的数据对象.
	 */
	@Override
	protected void onDataLoaded(Object requestResults)
	{
		// A null result leaves the list, counts and last-read time untouched.
		if(requestResults != null)
		{
			ArrayList<UserEntity> friendrequests = HttpRestHelper.parseFriendRequests((String)requestResults);// "requestResults"就是json字符串
			ArrayList<VerificationItem> items = new ArrayList<VerificationItem>();

			if(friendrequests.size() > 0)
			{
        		// Read before the loop, so every item is compared with the previous last-read time
        		// rather than the one saved below.
        		long lastTimeInMills = AppPrefs.getLastReadTime(MyApplication.getInstance());

                for(UserEntity uIfo:friendrequests)
				{
                    // An item is new only when its Ex10 time is strictly after the last-read time.
                    // With last read 1000, Ex10 "1500" is new, while "1000" and "800" are not.
                    long timeInMills = StringUtils.getLongValue(uIfo.getEx10());
                    String msg = uIfo.getEx1();
                    // Blank request messages fall back to the default reminder text.
                    if(StringUtils.isBlank(msg, true))
                    	msg = this.getResString(R.string.verification_reminders_list_item_content);
					items.add(new VerificationItem(msg
							, timeInMills, timeInMills > lastTimeInMills, uIfo));
				}
				// The first parsed entry is treated as the newest. Its time becomes the new
				// last-read time, so on the next load it and anything not later are no longer new.
				// It is also the entry recorded in the alarm cache.
				UserEntity newestItem = friendrequests.get(0);  	
				long millis = StringUtils.getLongValue(newestItem.getEx10());   	
				MyApplication.getInstanceFrom(this).getHelper().getAlarmCache().addFriendCheck(newestItem.getUser_uid()
						, newestItem.getNickname(), millis, 0, true, false);
				MyApplication.getInstanceFrom(this).getHelper().getFriendRequestManager().setUnreadCount(0, true);
				AppPrefs.setLastReadTime(this,millis);
			}
			else
			{
				// With no requests, the friend-check alarm is cleared and all requests are marked
				// read.
				MyApplication.getInstanceFrom(this).getHelper().getAlarmCache().clearFriendCheck();
				MyApplication.getInstanceFrom(this).getHelper().getFriendRequestManager().setAllRead(true);
			}

			this.adapter.setListData(items);
		}
	}

	/**
	 * 对应UI界面的listView列表中每行item的view由本对应类来显示及处理.
	 */
	private class FriendRequestAdapter extends ArrayListAdapter
	{
		/**
		 * 默认构造函数.
		 * 
		 * @param context 对应UI主界面.
		 */
		public FriendRequestAdapter(Activity context)
		{
			super(context,R.layout.sns_friends_req_list_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled: a fresh view is inflated only when convertView is null, so every
			// field and visibility below is reset on each call.
			boolean needInflate = convertView == null;
			VerificationItem item = (VerificationItem)this.listData.get(position);
			View view = convertView;  

			if (needInflate)
			{
				view = this.layoutInflater.inflate(this.itemLayoutId, null);
			}

			TextView nicknameView = (TextView)view.findViewById(R.id.main_verification_reminders_list_item_titleView);
			TextView msgView = (TextView)view.findViewById(R.id.main_verification_reminders_list_item_msgView);
			TextView dateView = (TextView)view.findViewById(R.id.main_verification_reminders_list_item_dateView);
			ImageView avatarView = (ImageView)view.findViewById(R.id.main_verification_reminders_list_item_iconView);// 此即item里的头像view了
			
			ImageView arrowImg = (ImageView)view.findViewById(R.id.multi_chatting_list_view_arrowIco);
			Button believe = (Button)view.findViewById(R.id.multi_chatting_list_view_agreeBtn);		
			
			// 显示昵称、内容和日期
			nicknameView.setText(item.getUser().getNickname());
			msgView.setText(item.getContent());
			dateView.setText(item.getDate());
			
			// 新请求显示同意按钮，否则显示箭头和日期
			if(item.isNew())
			{
				believe.setVisibility(View.VISIBLE);
				arrowImg.setVisibility(View.GONE);
				dateView.setVisibility(View.GONE);
			} 
			else
			{
				believe.setVisibility(View.GONE);
				arrowImg.setVisibility(View.VISIBLE);
				dateView.setVisibility(View.VISIBLE);
			}
		
			// 先清图片
			Glide.with(this.context).clear(avatarView);
			avatarView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			
			// 设置头像图片
			String avatarFileName = null;
			String targetId = null;
			
			if(item.getUser() != null)
			{
				avatarFileName = item.getUser().getUserAvatarFileName();
				targetId = item.getUser().getUser_uid();	
			}

			if(!StringUtils.isEmpty(avatarFileName))
			{
				// Only items with a user and a non-empty avatar file name get a real avatar load.
				GroupAvatarLoader.loadUserAvatar(this.context, targetId, avatarFileName
						, avatarView, 25, R.drawable.default_avatar_yuan_50_3x
						, false, false);
			}	

			return view;
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		
			// Runs after every data change, so exactly one of the empty-state layout and the list
			// is visible.
			if(this.getCount() <= 0)
			{
				// 没有好友请求数据时，显示没有数据的提示布局
				noAlarmsLayout.setVisibility(View.VISIBLE);
				requestListView.setVisibility(View.GONE);
			} 
			else
			{
				// 有数据时隐藏没有数据的提示布局
				noAlarmsLayout.setVisibility(View.GONE);
				requestListView.setVisibility(View.VISIBLE);
			}
		}		
	}

	// 事件类的统一方法封装处.

	private void removeRequestItem(String userUid)
	{
		// Walks backwards so removing an item does not shift the indexes still to be visited.
		// Every matching item, including duplicates, is removed and lowers the alarm and request
		// unread counts by one each.
		for(int j = this.adapter.getListData().size() - 1;j >= 0; j--)
		{
			VerificationItem item = (VerificationItem)this.adapter.getListData().get(j);

			if(item.getUser() != null && item.getUser().getUser_uid().equals(userUid))
			{
				this.adapter.removeItem(j);
				MyApplication.getInstanceFrom(FriendsReqListActivity.this).getHelper().getAlarmCache().addUnreadCount(1, null, -1);
				// 更新未读数
				MyApplication.getInstance().getHelper().getFriendRequestManager().updateUnreadCount(-1, true);
			}
		}
	}

	private void onItemClicked(AdapterView parent, View view, int position, long id)
	{
		VerificationItem item = (VerificationItem)this.adapter.getItem(position);

		// Items without a user cannot open a detail screen, so a non-cancelable notice is shown
		// instead.
		if(item.getUser() != null)
		{
			// 显示好友信息界面
			this.startActivityForResult(ActivityIntents.buildUserDetailIntent(this, item.getUser()), 1);
		}
		else
		{
			new AlertDialogHelper.AlertDialogBuilder(this)
					.setCancelable(false)
					.setTitle(this.getResString(R.string.general_prompt))
					.setMessage(this.getResString(R.string.verification_reminders_goto_friendinfo_invalid_data))
					.setPositiveButton(this.getResString(R.string.general_got_it), null)
					.show();
		}
	}

	private void onNoAlarmsClicked(View view)
	{
		// The empty-state layout leads to the add-friend screen.
		this.startActivity(ActivityIntents.createAddFriendIntent(this));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one used in onItemClicked. On RESULT_OK, the returned
		// "__friendInfoForInit__" uid names the rows to remove; FriendReqProcessActivity sets that
		// same key.
		if(requestCode == 1 && resultCode == RESULT_OK)
		{
			// 该请求已处理，将其从列表里删除
			this.removeRequestItem(data.getStringExtra("__friendInfoForInit__"));
		}
	}
}
