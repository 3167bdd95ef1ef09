/*
 * Shows a list of group members or friends and lets the user tick some of them, in one of four
 * modes read from the launching Intent: creating a group chat from friends, viewing or managing an
 * existing group's members, inviting friends who are not yet members, or choosing a new owner.
 * onPrepare reads the mode, group id, owner flag and a preselected uid, and onInitData builds the
 * title, title-bar button and adapter for that mode. requestData fetches members from the server,
 * or the friends list locally, and onDataLoaded filters that into the list MemberAdapter shows.
 * Each row tap flips the entity's selected flag and goes through the adapter's
 * notifyDataSetChanged, which recounts the selection to relabel and light the button. The button
 * starts CreateGroupTask or TransferOwnerTask, which submit the selection, update the cached group
 * and finish the page with a result.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.message.GroupSystemMessages;
import app.ui.helper.ActivityIntents;
import util.StringUtils;
import chat.FindUserTask;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import ui.ArrayListAdapter;
import task.LoadingTask;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 群成员列表和选择页面（可以在该页面完成被选好友列表或群成员列表的选择）。
 * <br>
 * 本页面在不同地方使用：创建群聊（选择好友）、查看/管理群成员、邀请好友入群、转让群主。
 */
public class GroupMemberActivity extends DataLoadableActivity
{
	/**
	 * Tag for log output, taken from the class's simple name.
	 */
	private final static String logTag = GroupMemberActivity.class.getSimpleName();
	
	/**
	 * Shown in place of the list whenever the adapter has no rows; toggled in
	 * MemberAdapter.notifyDataSetChanged.
	 */
	private ViewGroup addGroupLayout = null;
	/**
	 * Title bar's right button, fetched in onInitData; its text and enabled state follow the
	 * number of selected rows.
	 */
	private Button rightButton = null;
	/**
	 * List the adapter reads through createListData; replaced in onDataLoaded, with
	 * GroupMemberEntity elements.
	 */
	private ArrayList members = null;
	private ListView listView;
	/**
	 * Its list data is the source for every selection query (selectedMembers, selectedMemberInfos,
	 * countSelected, findSelectedMember).
	 */
	private MemberAdapter mAdapter;

	// 从Intent中获得参数
	// 0=创建群组，发起群聊（选择当前好友列表成员），1=管理群成员（要分是否群主两种情况分别对待），2=邀请新好友入群（选择当前好友列表成员），3=群主转让（则只选择1个成员）
	private int usedFor = -1;
	// 群id
	private String gid = null;
	// 当前用户是否为群主
	private boolean isOwner = false;
	// 创建群聊时（usedFor=0），列表中该uid对应的成员默认选中且不可取消
	private String ownerUid = null;
	// 是否支持勾选（false时点击列表项将查看用户信息）
	private boolean selectable = true;
	// 群主转让模式下只能单选
	private boolean transferMode = false;

	/**
	 * Switches the button between a lit, clickable style and a translucent, disabled style; a null
	 * button is ignored, so callers need no check.
	 */
	public static void styleRightButton(Context ctx, Button rightButton, boolean escalateLight)
	{
		if (rightButton == null) return;

		if (escalateLight) 
		{
			rightButton.setBackgroundResource(R.drawable.common_btn_red_2018);
			rightButton.setTextColor(ctx.getResources().getColor(R.color.white));
			rightButton.setEnabled(true);
		}
		else
		{
			rightButton.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
			rightButton.setTextColor(ctx.getResources().getColor(R.color.white_50transparent));
			rightButton.setEnabled(false);
		}
	}

	/**
	 * Makes the button visible with a 15 dp right margin and a 32 dp height, both converted to
	 * pixels for the given context.
	 */
	public static void layoutRightButton(Context ctx, Button rightButton)
	{		
		if (rightButton == null) return;

		rightButton.setVisibility(View.VISIBLE);
		WidgetUtils.setMargins(rightButton, 
				0,
				0, 
				WidgetUtils.dip2px(ctx, 15), 
				0);
		WidgetUtils.setHeight(rightButton, WidgetUtils.dip2px(ctx, 32)); //h = 32
	}

	/**
	 * 更新缓存中的群成员总数，并把新值作为结果返回给上一页面。
	 * 
	 * @param memCountIncrease 群成员数的增量：正数代表增加新成员，负数代表移除群成员
	 */
	public static void updateMemberCount(Activity a, String gid, int memCountIncrease)
	{
		// 缓存中更新群成员数量
		GroupEntity ge = MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(gid);
		// When the group is not in the cache, neither the count nor the activity result is
		// touched.
		if(ge != null)
		{
			// The stored count string is parsed with 1 as getIntValue's second argument, then the
			// delta is added; for example "5" with -2 gives 3, while "2" with -4 gives -2, which
			// the check below raises to 1.
			int newMemberCount = StringUtils.getIntValue(ge.getG_member_count(), 1);

			newMemberCount = newMemberCount + memCountIncrease;
			// 群成员数量最少为1
			if(newMemberCount <= 0) 
				newMemberCount = 1;

			// Stored back as a string, the form the cached entity keeps it in.
			final String newMemberCountStr = newMemberCount + "";
			ge.setG_member_count(newMemberCountStr);

			// 把新的成员总数回传给调用者
			Intent intent = new Intent();
			// The caller reads the new count from this extra; only the result is set here, the
			// activity is not finished.
			intent.putExtra("__currentGroupMemberCount__", newMemberCountStr);
			
			a.setResult(Activity.RESULT_OK, intent);
		}
	}

	/**
	 * 初始化右上角按钮
	 */
	private void resetRightButton()
	{
		// Always restores the dim, disabled style first; the label then depends on the mode: an
		// owner managing members sees the delete label, every other mode the confirm label.
		styleRightButton(this, rightButton, false);
		if(usedFor == 1 && isOwner)
		{
			rightButton.setText("删除");
		}
		else
		{
			rightButton.setText("确定");
		}
	}

	/**
	 * 设置右上角按钮是否可用。
	 * 
	 * @param enabled true表示点亮按钮，否则会恢复初始状态
	 */
	private void setRightButtonEnabled(boolean enabled)
	{
		// The lit state keeps whatever text the caller sets next; the dim state goes through
		// resetRightButton, which also drops any count suffix.
		if(enabled)
		{
			styleRightButton(this, rightButton, true);
		}
		else
			resetRightButton();
	}

	/**
	 * 将UserEntity对象数据转换为GroupMemberEntity对象（gid属性将被设为当前群id）。
	 * 
	 * @param entity
	 * @return entity为null时返回null
	 */
	private GroupMemberEntity toGroupMember(UserEntity entity)
	{
		// Only uid, nickname and avatar file name are copied from the user; selection starts
		// cleared and the group id is this page's gid.
		if(entity != null)
		{
			GroupMemberEntity gm = new GroupMemberEntity();
			gm.setG_id(gid);
			gm.setUser_uid(entity.getUser_uid());
			gm.setNickname(entity.getNickname());
			gm.setSelected(false);
			gm.setUserAvatarFileName(entity.getUserAvatarFileName());
			
			return gm;
		}
		
		return null;
	}
	
	/**
	 * 选中的成员数据。
	 * 
	 * @return
	 */
	private ArrayList<GroupMemberEntity> selectedMembers()
	{
		// Filters the adapter's current rows by their selected flag, keeping list order; an empty
		// list comes back when nothing is ticked.
		ArrayList<GroupMemberEntity> selectedGroupMembers = new ArrayList<GroupMemberEntity>();
		ArrayList tempMembers = mAdapter.getListData();
		for(Iterator<GroupMemberEntity> it = tempMembers.iterator(); it.hasNext();) 
		{
			GroupMemberEntity member = it.next();
			if(member.isSelected())
			{
				selectedGroupMembers.add(member);
			}
		}

		return selectedGroupMembers;
	}
	
	/**
	 * 选中的成员数据：本方法返回的list中的元素也是一个list，只包含群id、用户id和用户昵称这几项值。
	 * 
	 * @return 返回值将是一个元素值为ArrayList的list对象，该ArrayList的第1个元素为群id、第2个元素为用户id、第3个元素为用户昵称
	 */
	private ArrayList<ArrayList> selectedMemberInfos()
	{
		// Same filter as selectedMembers, but each hit becomes a three-item list [gid, uid,
		// nickname], the shape passed as the second parameter to TransferOwnerTask for removal and
		// invitation.
		ArrayList<ArrayList> member_infos = new ArrayList<ArrayList>();
		ArrayList tempMembers = mAdapter.getListData();
		for(Iterator<GroupMemberEntity> it = tempMembers.iterator(); it.hasNext();) 
		{
			GroupMemberEntity member = it.next();
			if(member.isSelected())
			{
				ArrayList member_info = new ArrayList();
				member_info.add(member.getG_id());
				member_info.add(member.getUser_uid());
				member_info.add(member.getNickname());
	
				member_infos.add(member_info);
			}
		}
		return member_infos;
	}
	
	/**
	 * 查找被选中的第1个记录（本方法只用于群主转让时）：该记录将作为新的群主。
	 * 
	 * @return 返回选中的第1个，没有选中项时返回null
	 */
	private GroupMemberEntity findSelectedMember()
	{
		// Returns the first selected row in list order; in transfer mode MemberSelectListener
		// keeps at most one row selected, so this is the only one. TransferOwnerTask calls it in
		// both doInBackground and onPostExecuteImpl, and each call reads the live adapter data.
		ArrayList tempMembers = mAdapter.getListData();
		for(Iterator<GroupMemberEntity> it = tempMembers.iterator(); it.hasNext();) 
		{
			GroupMemberEntity member = it.next();
			if(member.isSelected())
			{
				return member;
			}
		}
		return null;
	}
	
	/**
	 * 本Activity的右上角按钮的点击事件。
	 * 
	 * @param view 右上角按钮的点击事件参数
	 */
	private void onRightButtonClick(View view)
	{
		// The button is enabled only while countSelected is above zero (see
		// updateRightButtonCount), so clicks arrive with at least one row ticked; the mode picks
		// which task runs.
		switch (usedFor)
		{
			case 0:
			{
				// 执行建群
				if(selectedMembers().size() > 0)
				{
					// The empty String array is ignored; createGroup builds the member list itself
					// from the current selection.
					new CreateGroupTask().execute(new String[0]);
				}
				else
					WidgetUtils.showToast(GroupMemberActivity.this, "请选择要加入群聊的好友！", WidgetUtils.ToastType.WARN);
				break;
			}
			case 1:
			{
				// Non-owners in mode 1 have the button hidden in onInitData, and this check skips
				// any click from them as well.
				if(isOwner)
				{
					// 请求服务端，执行删除群成员
					ArrayList<ArrayList> memberInfos = selectedMemberInfos();
					if(memberInfos != null && memberInfos.size() > 0)
					{
						// Action code 1 means removal; the member info lists travel as the second
						// parameter.
						new TransferOwnerTask().execute(1// 操作类型
								, memberInfos);// 附加参数
					}
				}
				break;
			}
			case 2:
			{
				// 邀请入群
				new TransferOwnerTask().execute(2// 操作类型
						, selectedMemberInfos());// 附加参数
				break;
			}
			case 3:
			{
				// 请求服务端：执行群主转让
				new TransferOwnerTask().execute(3// 操作类型
				);// 后台Task中会到界面上找到转让的目标成员对象进行操作

				break;
			}
		}
	}

	/**
	 * 更新右上角按钮的显示（按钮上面显示的人数仅对多选的情况下才有意义、而群主转让只能单选）。
	 */
	private void updateRightButtonCount(int count)
	{
		// With a count of 3, an owner managing members sees "删除(3)", transfer mode shows plain
		// "确定" since only one row can be ticked, and creating or inviting shows "确定(3)"; a count
		// of 0 returns the button to its disabled initial state.
		if(count > 0)
		{
			setRightButtonEnabled(true);
			if(usedFor == 1 && isOwner)
			{
				rightButton.setText("删除(" + count +")");
			}
			else if(usedFor == 3)
			{
				rightButton.setText("确定");
			}
			else
			{
				rightButton.setText("确定(" + count +")");
			}
		}
		else
		{
			setRightButtonEnabled(false);
		}
	}

	/**
	 * 把界面上选中的成员总数返回。
	 * 
	 * @return
	 */
	public int countSelected()
	{
		// Called from every adapter notifyDataSetChanged to refresh the button, scanning the whole
		// list each time.
		int selectedCount = 0;
		
		ArrayList tempMembers = mAdapter.getListData();
		for(Iterator<GroupMemberEntity> it = tempMembers.iterator(); it.hasNext();) 
		{
			GroupMemberEntity groupMemberEntity = it.next();
			if(groupMemberEntity.isSelected())
				selectedCount ++;
		}
		return selectedCount;
	}

	@Override
	protected void onPrepare()
	{
		// The parsed list has fixed positions: 0 mode, 1 group id, 2 owner flag, 3 preselected
		// uid; the casts below depend on those types.
		ArrayList uifs = ActivityIntents.parseGroupMemberIntent(getIntent());
		usedFor = (Integer)uifs.get(0);
		gid = (String)uifs.get(1);
		isOwner = (Boolean)uifs.get(2);
		ownerUid = (String)uifs.get(3);

		Log.w(logTag, "【群成员查看】Intent传进来的参数：usedForForInit=" + usedFor
				+ ", gidForInit=" + gid
				+ ", isGroupOwnerForInit=" + isOwner
				);
	}

	@Override
	protected void onInitViews()
	{
		// rightButton must already be assigned by onInitData, or this line throws.
		rightButton.setOnClickListener((v) -> onRightButtonClick(v));
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		// Title bar id is assigned before getTitleBar is used below.
		titleBarId = R.id.groupchat_groupmember_list_view_titleBar;
		
		setContentView(R.layout.groupchat_groupmember_list);

		addGroupLayout = (ViewGroup)this.findViewById(R.id.groupchat_groupmember_list_view_addGroupLL);
		// 保存起来以备update时用
	    rightButton = getTitleBar().getRightGeneralButton();
	    rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	    
	    layoutRightButton(this, rightButton);
	    
	    // The button starts disabled and lights up only once a row is ticked.
	    setRightButtonEnabled(false);
		
		listView = (ListView)this.findViewById(R.id.groupchat_groupmember_list_listView);

		// 初始化listview
		if(members == null)
			members = new ArrayList<GroupMemberEntity>();

		// The adapter's createListData returns the members field, which is why an empty list is
		// created first to serve until data loads.
		mAdapter = new MemberAdapter(this);
		listView.setAdapter(mAdapter);
		
		// 设置标题
		switch (usedFor)
		{
			// In mode 1 a non-owner only views members and a tap opens user details; an owner may
			// tick members for removal.
			case 1:
			{	
				
				if(!isOwner)
				{
					// 非群主只有查看群成员信息的功能
					// 显示标题
					setTitle("查看群员");
					// 隐藏右上角按钮
					rightButton.setVisibility(View.GONE);
					// 不能勾选群员
					selectable = false;
				}
				else
				{
					// 当前用户是群主，则拥有删除群成员的功能
					// 显示标题
					setTitle("管理群员");
					// 显示右上角按钮
					rightButton.setVisibility(View.VISIBLE);
					// 能够勾选群员
					selectable = true;
				}
				break;
			}
			case 0:
			{
				// 显示标题
				setTitle("创建群聊");
				// 显示右上角按钮
				rightButton.setVisibility(View.VISIBLE);
				// 能够勾选群员
				selectable = true;
				break;
			}
			// Modes 2 and 3 keep the button as layoutRightButton left it and selectable at its
			// default true.
			case 2:
			{    
				// 显示标题
				setTitle("邀请入群");
				break;
			}
			case 3:
			{
				// 显示标题
				setTitle("选择新群主");

				// 群主转让时，能够选择的只有1个
				transferMode = true;
				
				break;
			}
		}	

		// 查看/管理群员时可从这里邀请好友入群，群主还可转让群主
		View invite = findViewById(R.id.groupchat_groupmember_list_view_inviteBtn);
		View transfer = findViewById(R.id.groupchat_groupmember_list_view_transferBtn);
		// The invite entry shows in mode 1 for everyone, the transfer entry only for the owner;
		// each reopens this activity in mode 2 or 3, with the request code equal to the mode.
		invite.setVisibility(usedFor == 1 ? View.VISIBLE : View.GONE);
		transfer.setVisibility(usedFor == 1 && isOwner ? View.VISIBLE : View.GONE);
		invite.setOnClickListener(v -> startActivityForResult(ActivityIntents.createGroupSelectIntent(this, 2, gid, isOwner, ownerUid), 2));
		transfer.setOnClickListener(v -> startActivityForResult(ActivityIntents.createGroupSelectIntent(this, 3, gid, isOwner, ownerUid), 3));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any child page returning RESULT_OK ends this page too, forwarding the child's data
		// unchanged, so the caller sees the new member count or updated group info.
		super.onActivityResult(requestCode, resultCode, data);
		// 邀请或转让成功后群员已变，本页面把结果传回并关闭（与删除群员成功后一样）
		if (resultCode == Activity.RESULT_OK)
		{
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	protected DataFromServer requestData(String... params)
	{
		// Default empty result; modes 1 to 3 replace it with the server response, and any other
		// mode value returns it as it is.
		DataFromServer dfs = new DataFromServer();
		
		switch (usedFor)
		{
			case 1:
			{	
				dfs = HttpRestHelper.queryGroupMembers(gid);
				break;
			}
			case 0:
			{
				// Mode 0 needs no network: the local friends list is wrapped as a successful
				// result.
				dfs.setSuccess(true);
				
				ArrayList<GroupMemberEntity> result = new ArrayList<GroupMemberEntity>();
				
				ArrayListObservable friends = getHelper().getFriendsListProvider().getFriends(this, false);
				if(friends != null && friends.getDataList().size() > 0)
				{
					for(Iterator<UserEntity> it = friends.getDataList().iterator(); it.hasNext();) 
					{
						UserEntity bi = it.next();
						
						GroupMemberEntity gm = toGroupMember(bi);
						if(gm != null)
						{
							// ownerUid对应的成员默认选中且不可取消
							if(ownerUid != null && ownerUid.equals(gm.getUser_uid()))
							{
								gm.setSelected(true);
								gm.setEditable(false);
							}

							result.add(gm);
						}
					}
				}
				
				dfs.setReturnValue(result);
				break;
			}
			case 2:
			{
				// 先获取群成员列表
				dfs = HttpRestHelper.queryGroupMembers(gid);

				break;
			}
			case 3:
			{
				// 先获取群成员列表
				dfs = HttpRestHelper.queryGroupMembers(gid);

				break;
			}
		}
		return dfs;
	}
	
	@Override
	protected void onDataLoaded(Object rao)
	{
		switch (usedFor)
		{
		case 1:
		{
			// The server result arrives as a string and is parsed into entities; a null result
			// leaves the previous members list in place.
			if (rao != null)
			{
				members = HttpRestHelper.parseGroupMembers((String) rao);
			}
			break;
		}
			case 0:
			{
				// Mode 0 receives the entity list built in requestData directly.
				members = (ArrayList)rao;
				break;
			}
		case 2:
		{
			ArrayList<GroupMemberEntity> result = new ArrayList<GroupMemberEntity>();

			// 传递上来的是服务器群成员结果集字符串 
			if (rao != null)
			{
				// Keeps only friends whose uid matches no member: the inner loop breaks on the
				// first match, and reaching the last index without one adds the friend. With
				// members [a, b], friend c passes i=0 and i=1 unmatched and is added at the last
				// index, while friend a breaks at i=0.
				ArrayList<GroupMemberEntity> gmes4Server = HttpRestHelper.parseGroupMembers((String) rao);

				// 可邀请入群的好友列表
				ArrayListObservable friends = MyApplication.getInstanceFrom(this).getHelper().getFriendsListProvider().getFriends(this, false);

				for (Iterator<UserEntity> it = friends.getDataList().iterator(); it.hasNext(); )
				{
					UserEntity bi = it.next();
					for (int i = 0; i < gmes4Server.size(); i++)
					{
						GroupMemberEntity member = gmes4Server.get(i);

						boolean inGroup = bi.getUser_uid().equals(member.getUser_uid());
						if (inGroup)
						{
							Log.i(logTag, "[i=" + i + "]A正在匹配friend.getUser_uid()=" + bi.getUser_uid() + "，member.getUser_uid()=" + member.getUser_uid() + "， 匹配了吗？" + inGroup);
							break;
						}

						Log.i(logTag, "[i=" + i + "]B正在匹配friend.getUser_uid()=" + bi.getUser_uid() + "，member.getUser_uid()=" + member.getUser_uid() + "， 匹配了吗？" + inGroup);
						// 与所有群成员都不匹配的好友才加入邀请列表
						if (i == gmes4Server.size() - 1)
						{
							GroupMemberEntity gm = toGroupMember(bi);
							if (gm != null)
							{
								result.add(gm);
							}
						}
					}
				}
			}

			members = result;
			break;
		}
			case 3:
			{
				// The current user is dropped from the candidate list; with no local user info or
				// an empty server list, members stay as they were.
				UserEntity ownerBean = MyApplication.getInstanceFrom(this).getHelper().getLocalUserInfo();
				if(ownerBean != null)
				{
					// 传递上来的是服务器群成员结果集字符串
					ArrayList<GroupMemberEntity> gmes4Server = HttpRestHelper.parseGroupMembers((String) rao);
					int ownerInGroupMembers = -1;
					if (gmes4Server.size() > 0)
					{
						for (int i = 0; i < gmes4Server.size(); i++)
						{
							if (ownerBean.getUser_uid().equals(gmes4Server.get(i).getUser_uid()))
							{
								ownerInGroupMembers = i;
								break;
							}
						}

						// 群主自己不能作为转让目标，从列表中删除之
						if (ownerInGroupMembers != -1)
						{
							gmes4Server.remove(ownerInGroupMembers);
						}

						members = gmes4Server;
					}
				}
				break;
			}
		}
		
		// Rebinds the list; the adapter's notifyDataSetChanged override also toggles the empty
		// layout and refreshes the button count.
		mAdapter.setListData(members);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume()
	{
        super.onResume();
        // Redraws rows when the page comes back to the front, which also recounts the selection.
        mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 将List<GroupMemberEntity>界面相关的渲染操作封装到此处。
	 */
	private class MemberAdapter extends ArrayListAdapter
	{
        /**
         * Rows are inflated from the group member item layout.
         */
        public MemberAdapter(Activity c) 
		{
			super(c, R.layout.groupchat_groupmember_list_item);
        }
        
        /**
         * 取消所有已被选中的项
         */
        private void clearSelection()
        {
        	// Used only in transfer mode, to keep a single row selected.
        	ArrayList<GroupMemberEntity> ods = getListData();
			for(Iterator<GroupMemberEntity> it = ods.iterator(); it.hasNext();) 
			{
				it.next().setSelected(false);
			}
        }
        
        /**
         * 群主自己在管理群成员时被锁定（不可勾选、点击无任何效果）？
         * 
         * @param gme 要判断的对象
         * @return true表示锁定， false则反是
         */
        private boolean isSelfLocked(GroupMemberEntity gme)
        {
        	// True only for the owner's own row while managing members, so the owner cannot tick
        	// and remove themselves.
        	return 
	    			// 管理群成员时
	    			usedFor == 1
	    			&&
	    			// 给群主锁定
	    			isOwner
	    			&&
	    			isCurrentUser(gme);
        }
        
        /**
         * 是否为当前用户。
         * 
         * @param gme 要判断的对象
         * @return true表示是当前用户，否则反之
         */
        private boolean isCurrentUser(GroupMemberEntity gme)
        {
        	// Compares uids with the local user; false when either side is null, and gme must
        	// carry a uid.
        	UserEntity curentUser = MyApplication.getInstanceFrom(GroupMemberActivity.this).getHelper().getLocalUserInfo();
        	return curentUser != null && gme != null
	    			&& gme.getUser_uid().equals(curentUser.getUser_uid());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
		{
        	GroupMemberEntity groupMember = null;
			
			// A null convertView means a fresh row, the only case in which click listeners are
			// created below.
			boolean notUsedBefore = convertView == null;
			groupMember = (GroupMemberEntity)listData.get(position);

            View rowView = null;
            if (notUsedBefore) 
            {
                rowView = layoutInflater.inflate(itemLayoutId, null);
            }
            else 
            {
            	rowView = convertView;
            }

			// 列表项内容viewgroup
			ViewGroup contentLL = (ViewGroup)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_contentLL);
			
			// 昵称view
			TextView nameView = (TextView)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_nameView);
			
			// ID view
			TextView idView = (TextView)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_idView);

			// 复选框
			CheckBox selectCB = (CheckBox)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_selectCb);

	        // 头像
			ImageView avatarIV = (ImageView)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_imageView);

			// 群主标识
			TextView ownerFlagView = (TextView)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
			
			// “我”标识
			TextView myselfFlagView = (TextView)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);

            // 复选框的显隐：可勾选时显示（群主管理群成员时，自己那一项不显示）
            boolean mineOpLocked = isSelfLocked(groupMember);
            // The checkbox is hidden in read-only mode and on the owner's own row while managing.
            if(selectable && !mineOpLocked)
            	selectCB.setVisibility(View.VISIBLE);
            else
            	selectCB.setVisibility(View.GONE);

            // 不可编辑的成员其选中框置为不可用
            selectCB.setEnabled(groupMember.isEditable());
            
			// 设置群主标识
			GroupEntity ge = MyApplication.getInstanceFrom(context).getHelper().getGroupsProvider().findGroup(gid);
			// Owner badge comes from the cached group's owner uid; with no cached group, no badge
			// appears.
			if(ge != null && groupMember.getUser_uid().equals(ge.getG_owner_user_uid()))
			{
				ownerFlagView.setVisibility(View.VISIBLE);
			}
			else
				ownerFlagView.setVisibility(View.GONE);

			// 设置“我”标识
			myselfFlagView.setVisibility(isCurrentUser(groupMember) ? View.VISIBLE: View.GONE);

			if (notUsedBefore) 
			{
				// The listener type is fixed when the row is inflated: toggling selection when
				// selectable, opening user details otherwise. selectable is set in onInitData
				// before any rows exist, so recycled rows keep the matching type.
				View.OnClickListener contentLLOCL;
				if (selectable)
				{
					contentLLOCL = new MemberSelectListener();
				}
				else
					contentLLOCL = new MemberChatListener();
				
				contentLL.setOnClickListener(contentLLOCL);
				// Stored as the tag so a recycled row can retarget the same listener to its new
				// entity below instead of creating another.
				contentLL.setTag(contentLLOCL);
				
				MemberChatListener mcl = new MemberChatListener();
				// The avatar always opens user details, even in selection modes.
				avatarIV.setOnClickListener(mcl);
				avatarIV.setTag(mcl);
			}

			// Display name is chosen by GroupCache.pickName from the nickname and the in-group
			// nickname.
			nameView.setText(GroupCache.pickName(groupMember.getNickname(), groupMember.getNickname_ingroup()));
			
			idView.setText("ID：" +groupMember.getUser_uid());
			selectCB.setChecked(groupMember.isSelected());

			// 先清除该ImageView上之前的加载请求，避免复用时显示别人的头像
			Glide.with(context).clear(avatarIV);
			// 先放默认头像
			avatarIV.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			
			String avatarFileName = groupMember.getUserAvatarFileName();
			// Loads only when a file name is present; otherwise the default avatar set above
			// remains.
			if(!StringUtils.isEmpty(avatarFileName, true))
				GroupAvatarLoader.loadUserAvatar(context
	    				, groupMember.getUser_uid()
	    				, avatarFileName
						, avatarIV
						, 25
						, R.drawable.default_avatar_yuan_50_3x
						, false
						, false);

			// 把当前数据项关联到复用的listener上
	        if(selectable)
	        	((MemberSelectListener)contentLL.getTag()).setEntity(groupMember);
	        else
				((MemberChatListener)contentLL.getTag()).setEntity(groupMember);

			((MemberChatListener)avatarIV.getTag()).setEntity(groupMember);

            return rowView;
        }
        
        /**
         * 本listener用于点击列表项时勾选或取消勾选对应的成员（数据项在运行时通过setEntity传递进来，
         * 这样listener可随列表项一起复用）。
         */
        private class MemberSelectListener implements View.OnClickListener
        {
            /** 当前对应的数据项 */
            private GroupMemberEntity groupMember = null;
        	
        	/**
        	 * Called on every getView bind, so the listener always points at the row's current
        	 * entity.
        	 */
        	public void setEntity(GroupMemberEntity friend)
        	{
        		this.groupMember = friend;
        	}
        	
			@Override
			public void onClick(View view) 
			{
                // Null until the first bind; entries that are not editable and the owner's locked
                // row ignore taps.
                if (groupMember != null) 
                {
                	// 不可编辑的群成员不执行任何动作
                	if(!groupMember.isEditable())
                		return;

                	// 群主自己是被锁定的
					if(isSelfLocked(groupMember))
						return ;
					
					// In multi-select a tap toggles the row; in transfer mode, with A ticked, a
					// tap on B clears all and ticks B, and tapping an already ticked row leaves it
					// ticked.
					if(!transferMode)
						groupMember.setSelected(!groupMember.isSelected());
					else
					{
						// 在群主转让模式下，先把所有已经选中的记录全设为未被选状态，然后当前记录才被置为选中状态
						clearSelection();
						groupMember.setSelected(true);
					}
					// Goes through the override below, which redraws and updates the button count.
					notifyDataSetChanged();

                }
			}
        }
        
        /**
         * 本listener用于点击后打开该成员的用户信息（数据项在运行时通过setEntity传递进来，
         * 这样listener可随列表项一起复用）。
         */
        private class MemberChatListener implements View.OnClickListener
        {
            /** 当前对应的数据项 */
            private GroupMemberEntity groupMember = null;
        	
        	public void setEntity(GroupMemberEntity friend)
        	{
        		this.groupMember = friend;
        	}
        	
			@Override
			public void onClick(View view) 
			{
                // Details open only for a row with a known uid.
                if (groupMember != null && groupMember.getUser_uid() != null)
                {
					FindUserTask.openUserDetail(GroupMemberActivity.this.getActivity(), groupMember.getUser_uid(), null);
				}
			}
        }

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();

			// An empty list shows addGroupLayout in place of the list.
			if(getListData().size() > 0)
			{
				addGroupLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

			}else
			{
				addGroupLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}

			// 更新人数显示
			updateRightButtonCount(countSelected());
		}

		@Override
		protected ArrayList createListData() {
			// Returns the activity's current members field.
			return members;
		}
	}
	
    /**
     * 用选中的好友创建群聊。
     */
    private class CreateGroupTask extends LoadingTask
    {
		/**
		 * Read on the UI thread in the constructor.
		 */
		private UserEntity currentUser = null;
    	
    	/**
    	 * 返回选中的成员，需要时在最后追加"我"。
    	 * 
    	 * @return
    	 */
    	private ArrayList<GroupMemberEntity> buildMembers(boolean setMeInto)
    	{
    		
			// The local user is appended at the end only when setMeInto is true, a local user
			// exists and at least one friend is ticked; that entry's nickname comes from
			// GroupCache.getGroupNickname.
			ArrayList<GroupMemberEntity> selectedGroupMembers = selectedMembers();

			// 将我加到群里
			if(setMeInto)
			{
				if(currentUser != null && selectedGroupMembers.size() >0)
				{
					GroupMemberEntity me = new GroupMemberEntity();
					me.setNickname(GroupCache.getGroupNickname(context, gid));
					me.setUser_uid(currentUser.getUser_uid());
					me.setUserAvatarFileName(currentUser.getUserAvatarFileName());
					selectedGroupMembers.add(me);
				}
			}
    		return selectedGroupMembers;
    	}
    	
		/**
		 * 注意：本构造方法是在UI线程中被调用的。
		 */
		public CreateGroupTask()
		{
			// Shows the submitting message while the task runs and caches the local user.
			super(GroupMemberActivity.this, GroupMemberActivity.this.getResString(R.string.general_submitting));
			currentUser = MyApplication.getInstanceFrom(GroupMemberActivity.this).getHelper().getLocalUserInfo();
		}
    	
    	protected DataFromServer createGroup(String... params)
    	{
			// The request list includes the creator; the success path later calls
			// buildMembers(false) so the invitation notice names only the picked friends.
			ArrayList<GroupMemberEntity> members = buildMembers(true);
			return HttpRestHelper.submitCreateGroup(currentUser.getUser_uid()
					, GroupCache.getGroupNickname(context, gid)
					, members);
    	}
    	
    	@Override
    	protected Object doInBackground(Object[] params)
    	{
			return createGroup((String[])params);
    	}
    	
		@Override
		protected void onPostExecuteImpl(Object result)
		{   
			// A null result shows nothing.
			if(result != null)
			{
				// 服务器返回10001时表示：10秒内不能重复建群
				if("10001".equals((String)result))
				{
					new AlertDialogHelper.AlertDialogBuilder(GroupMemberActivity.this)
							.setTitle(R.string.general_error)
							.setMessage("10秒内不能多次建群，请稍后再试！")
							.setPositiveButton(R.string.general_ok, null)
							.setNegativeButton(R.string.general_cancel, null)
							.show();
				}
				else
				{
					// 要么直接返回群信息，要么是建群失败
					GroupEntity group = HttpRestHelper.parseGroupEntity((String)result);

					if(group != null)
					{
						// 群信息入缓存
						MyApplication.getInstanceFrom(GroupMemberActivity.this).getHelper().getGroupsProvider().addGroup(group);

						// 提示建群成功
						WidgetUtils.showToast(GroupMemberActivity.this, "建群成功了！", WidgetUtils.ToastType.OK);

						ArrayList<GroupMemberEntity> members = buildMembers(false);

						GroupSystemMessages.sendMembersInvitedNotice(GroupMemberActivity.this, members, group.getG_id(), group.getG_name());
						

						// Opens the new group's chat, then closes this page with RESULT_OK and no
						// data.
						GroupMemberActivity.this.startActivity(ActivityIntents.createGroupChatIntent(GroupMemberActivity.this, 
								group.getG_id(), group.getG_name()));
						GroupMemberActivity.this.setResult(Activity.RESULT_OK);
						GroupMemberActivity.this.finish();
					}
					// 错误了
					else
					{
						new AlertDialogHelper.AlertDialogBuilder(GroupMemberActivity.this)
								.setTitle(R.string.general_error)
								.setMessage("建群失败，请稍后再试！")
								.setPositiveButton(R.string.general_ok, null)
								.setNegativeButton(R.string.general_cancel, null)
								.show();
					}
				}
			}
		}
    }
	
	/**
	 * 删除群成员、邀请入群、转让群主的提交任务类。
	 */
	protected class TransferOwnerTask extends LoadingTask
	{
		// 存储不同的操作类型
		private int action = 0;
		private Object[] args = null;
		private UserEntity currentUser = null;
		
		/**
		 * 注意：本构造方法是在UI线程中被调用的。
		 */
		public TransferOwnerTask()
		{
			super(GroupMemberActivity.this, GroupMemberActivity.this.getResString(R.string.general_submitting));
			currentUser = MyApplication.getInstanceFrom(GroupMemberActivity.this).getHelper().getLocalUserInfo();
		}
		
		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			args = params;
			// params[0] is the action code; actions 1 and 2 need the list in params[1] and a local
			// user, while action 3 finds its target itself.
			action = (Integer)params[0];
			if(action == 1 && currentUser != null)
			{
				return HttpRestHelper.submitRemoveMembers(currentUser.getUser_uid()
						, GroupCache.getGroupNickname(context, gid)
						, gid
						, (ArrayList)params[1]);
			}
			else if(action == 2 && currentUser != null)
			{
				return HttpRestHelper.submitInviteMembers("0"
						, currentUser.getUser_uid()
						, GroupCache.getGroupNickname(context, gid)
						, gid
						, (ArrayList)params[1]);
			}
			// 群主转让的请求
			else if(action == 3)
			{
				// 从选中界面上找到转让的目标成员对象
				GroupMemberEntity transferTo = GroupMemberActivity.this.findSelectedMember();
				GroupEntity ge = MyApplication.getInstanceFrom(context).getHelper().getGroupsProvider().findGroup(gid);

				Log.i(logTag, "【转让群主-DEBUG-A】gme=" + transferTo
						+ ", ge=" + ge
						+", GroupsProvider.sie=" + MyApplication.getInstanceFrom(context).getHelper().getGroupsProvider().groupCount());

				if(transferTo != null && ge != null)
				{
					Log.e(logTag, "【转让群主-DEBUG-B】HTTP请求已经提交了！！！");
					return HttpRestHelper.submitTransferOwner(currentUser.getUser_uid()
							, transferTo.getUser_uid()
							, GroupCache.pickName(transferTo.getNickname(), transferTo.getNickname_ingroup())
							, gid);
				}
			}
			
			// Unmet conditions or an unknown action code yield an unsuccessful result.
			DataFromServer r = new DataFromServer();
			r.setSuccess(false);
			return r;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{   
			String resultCode = (String)result;
			// The result is read as a code string: "1" is success; for action 3, "2" (no longer
			// owner) and "3" (target not in group) give specific tips, and other codes the generic
			// failure tip.
			boolean updateSucess = "1".equals(resultCode);
			String tip = GroupMemberActivity.this.getResString(updateSucess?
					R.string.user_info_update_success
					:R.string.general_faild);
			
			Log.e(logTag, "【转让群主-DEBUG-C】进onPostExecuteImpl里了，updateSucess=" + updateSucess + "， result=" + result);

			if(updateSucess)
			{
				// 删除（则更新群成员数量）
				if(action == 1)
				{
					// The ticked rows are still on screen at this point, so their count is the
					// delta: removing 2 members passes -2.
					ArrayList<GroupMemberEntity> removedMembers = selectedMembers();
					
					// 因为是删除，所以传递负数值
					updateMemberCount(GroupMemberActivity.this, gid, -removedMembers.size());

					GroupEntity ge = MyApplication.getInstanceFrom(GroupMemberActivity.this).getHelper().getGroupsProvider().findGroup(gid);
					if(ge != null)
					{
						// 发本地通知
						GroupSystemMessages.sendMembersRemovedNotice(GroupMemberActivity.this, removedMembers, gid, ge.getG_name());
						
						MyApplication.getInstanceFrom(context).getHelper().getGroupsProvider().updateGroup(ge);
					}
				}
				// 转让群主
				else if(action == 3)
				{
					// 从选中界面上找到转让的目标成员对象
					GroupMemberEntity transferTo = GroupMemberActivity.this.findSelectedMember();
					Log.e(logTag, "【转让群主-DEBUG-D】transferTo=" + transferTo);
					if(transferTo != null)
					{
						// 从缓存中取得群信息
						GroupEntity ge = MyApplication.getInstanceFrom(GroupMemberActivity.this).getHelper().getGroupsProvider().findGroup(gid);
						Log.e(logTag, "【转让群主-DEBUG-E】ge=" + ge);
						if(ge != null)
						{
							// 更新缓存里的群主信息，并发群通知
							ge.setG_owner_user_uid(transferTo.getUser_uid());
							ge.setG_owner_name(GroupCache.pickName(transferTo.getNickname(), transferTo.getNickname_ingroup()));

							isOwner = false;

							// 发本地通知
							GroupSystemMessages.sendOwnerTransferNotice(GroupMemberActivity.this, ge.getG_owner_name(), gid, ge.getG_name());
							
							// 把最新数据传回调用者
							{
								Intent intent = new Intent();
								// The caller receives the updated group entity through this extra.
								intent.putExtra("__updatedGroupInfo__", ge);
								
								GroupMemberActivity.this.setResult(Activity.RESULT_OK, intent);
							}
							
							finishActivity();

							Log.e(logTag, "【转让群主-DEBUG-F】activityFinish了！");
						}

					}
				}
				// 添加群成员
				else if(action == 2)
				{
					ArrayList<GroupMemberEntity> members = selectedMembers();
					// Invitations add the ticked count to the cached member count.
					updateMemberCount(GroupMemberActivity.this, gid, members.size());

					GroupEntity ge = MyApplication.getInstanceFrom(GroupMemberActivity.this).getHelper().getGroupsProvider().findGroup(gid);
					if(ge != null)
					{
						// 发本地通知
						GroupSystemMessages.sendMembersInvitedNotice(GroupMemberActivity.this, members, gid, ge.getG_name());

						MyApplication.getInstanceFrom(context).getHelper().getGroupsProvider().updateGroup(ge);
					}

					// Replaces the generic success tip.
					tip = "邀请成功！";
				}
			}
			// 更新失败时...
			else
			{
				// 群转让失败的处理
				if(action == 3)
				{
					// 针对群主转让的错误码
					if("2".equals(resultCode))
					{
						tip = "您已不是群主，本次转让失败！";
					}
					else if("3".equals(resultCode))
					{
						// 从选中界面上找到转让的目标成员对象
						GroupMemberEntity transferTo = GroupMemberActivity.this.findSelectedMember();
						if(transferTo != null)
						{
							// The tip names the target by the same display name rule used in the
							// list.
							tip = GroupCache.pickName(transferTo.getNickname(), transferTo.getNickname_ingroup()) + "不在群内，本次转让失败！";
						}
					}
				}
				
			}

			// 提示文本的显示，成功后关闭本界面
			if(updateSucess)
			{
				// On success a toast is shown and the page closes; on failure only a warning toast
				// appears and the page stays open for another try.
				WidgetUtils.showToast(GroupMemberActivity.this, tip, WidgetUtils.ToastType.OK);
				finishActivity();
			}
			else
				WidgetUtils.showToast(GroupMemberActivity.this, tip, WidgetUtils.ToastType.WARN);
		}

		/**
		 * 关闭当前Activity。
		 */
		private void finishActivity()
		{
			// Closes the enclosing activity.
			GroupMemberActivity.this.finish();
		}
	}
}
