/*
 * Lets the user pick one chat target from up to four sources: recent chats, friends, groups, or
 * the members of one group. onPrepare reads the source bitmask, the filters, an extra object and a
 * group id from the intent. onInitData builds the views and loads the first allowed source.
 * Checking a radio button reloads with that source's code (1, 2, 4 or 8), and requestData turns
 * the source's records into TargetEntity rows. The adapter shows them and tracks which rows are
 * selected. OK returns the first selected row and the extra object to the caller.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alarm.AlarmItem;
import chat.FindGroupTask;
import chat.FindUserTask;
import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import emoji.FaceSpanUtils;
import app.ui.helper.ActivityIntents;
import util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择聊天目标的界面。
 * 可选择目标来源有：最近聊天人集合、好友集合、群组集合、群成员集合。
 */
public class TargetChooseActivity extends DataLoadableActivity
{
	private final static String logTag = "TargetChooseActivity";

	/** 当前包含所有数据的集合(显示在mListView中的数据) */
	private ArrayList entities = new ArrayList();

	/** 已支持的目标类型（可由几种目标类型按位OR在一起）*/
	private int sourceType = -1;
	/** 最近聊天界面的过滤器 */
	private TargetSourceFilter4LatestChatting latestChattingFilter = null;
	/** 好友界面的过滤器 */
	private TargetSourceFilter4Friend friendFilter = null;
	/** 群组界面的过滤器 */
	private TargetSourceFilter4Group groupFilter = null;
	/** 群成员界面的过滤器 */
	private TargetSourceFilter4GroupMember groupMemberFilter = null;

	/** 可空字段，调用者可自由定制该属性用作存储任意业务类型的额外数据 */
	private Serializable extraObject = null;

	private String groupId = null;

	/**
	 * Derived in onPrepare from the sourceType bits 1, 2, 4 and 8; at least one must be true for
	 * the screen to be usable.
	 */
	private boolean allowLatestChatting = false;
	private boolean allowFriends = false;
	private boolean allowGroups = false;
	private boolean allowGroupMembers = false;

	private RadioButton latestChattingRadio;
	private RadioButton friendsRadio;
	private RadioButton groupsRadio;
	private RadioButton groupMemberRadio;

	private Button okButton = null;

	private ViewGroup addGroupLayout = null;
	private RecyclerView listView;
	private TargetListAdapter adapter;

	/**
	 * Read by onBindViewHolder to show or hide each row's checkbox.
	 */
	private boolean checkboxVisible = true;
	/**
	 * When true, a tap clears every other selection and the OK label shows no count; when false,
	 * taps toggle rows and the label shows the count.
	 */
	private boolean singleSelect = false;

	private ViewGroup radioButtonsContainer;

	/**
	 * The adapter gets a null item listener because row taps are handled by listeners set in
	 * onBindViewHolder; its items come from createItems, which returns the entities field.
	 */
	private void initList() {
		//设置RecyclerView固定长度
		listView.setHasFixedSize(true);

		//添加分割线
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.user_choose_recycleview_divider));
		listView.addItemDecoration(dividerItemDecoration);

		listView.setLayoutManager(new LinearLayoutManager(this));

		adapter = new TargetListAdapter(this, null);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		this.titleBarId = R.id.target_choose_list_view_titleBar;
		setContentView(R.layout.target_choose_list);

		radioButtonsContainer = (ViewGroup) this.findViewById(R.id.target_choose_list_view_radioButonsContainer);
		latestChattingRadio = this.findViewById(R.id.target_choose_list_view_latestChattingRb);
		friendsRadio = this.findViewById(R.id.target_choose_list_view_friendsRb);
		groupsRadio = this.findViewById(R.id.target_choose_list_view_groupsRb);
		groupMemberRadio = this.findViewById(R.id.target_choose_list_view_groupMemberRb);
		addGroupLayout = this.findViewById(R.id.target_choose_list_view_addGroupLL);
		// The title bar's right button serves as OK and starts disabled until a row is selected.
		okButton = this.getTitleBar().getRightGeneralButton();
		GroupMemberActivity.layoutRightButton(this, okButton);
		updateOkButton(false);

		listView = this.findViewById(R.id.target_choose_list_listView);
		initList();

		//不允许的数据查询类别，直接退出界面
		if(!(this.allowLatestChatting || this.allowFriends || this.allowGroups || this.allowGroupMembers)) {
			// Reached when sourceType has none of the four bits set, e.g. 16; the value is shown
			// in the alert.
			WidgetUtils.showAlert(this, getResString(R.string.general_prompt), getString(R.string.target_choose_activity_no_surpported_source_type, this.sourceType));
			this.finish();
		}

		//sourceType只是单一类型时，不显示RadioButtons
		if (this.sourceType == 1) {
			// Only the exact single-bit values 1, 2, 4 and 8 hide the radio buttons, and the title
			// is built from that radio's label text. Every branch sets the same button, checkbox
			// and single-select values; only the title and the radio container's visibility
			// differ.
			setTitle(getString(R.string.target_choose_activity_selecte_some, latestChattingRadio.getText()));
			okButton.setVisibility(View.VISIBLE);
			checkboxVisible = true;
			singleSelect = true;
			radioButtonsContainer.setVisibility(View.GONE);
		}
		else if(this.sourceType == 2) {
			setTitle(getString(R.string.target_choose_activity_selecte_some, friendsRadio.getText()));
			okButton.setVisibility(View.VISIBLE);
			checkboxVisible = true;
			singleSelect = true;
			radioButtonsContainer.setVisibility(View.GONE);
		}
		else if(this.sourceType == 4) {
			setTitle(getString(R.string.target_choose_activity_selecte_some, groupsRadio.getText()));
			okButton.setVisibility(View.VISIBLE);
			checkboxVisible = true;
			singleSelect = true;
			radioButtonsContainer.setVisibility(View.GONE);
		}
		else if(this.sourceType == 8) {
			setTitle(getString(R.string.target_choose_activity_selecte_some, groupMemberRadio.getText()));
			okButton.setVisibility(View.VISIBLE);
			checkboxVisible = true;
			singleSelect = true;
			radioButtonsContainer.setVisibility(View.GONE);
		}
		//sourceType是可由几个类型按位OR在一起的值，不是单一类型时就显示RadioButtons供用户选择
		else {
			// Combined values such as 6 (friends plus groups) show the radios so the user can
			// switch between sources.
			setTitle(getResString(R.string.target_choose_activity_selecte_target));
			okButton.setVisibility(View.VISIBLE);
			checkboxVisible = true;
			singleSelect = true;
			radioButtonsContainer.setVisibility(View.VISIBLE);
		}

		this.setLoadOnCreate(false);

		// Checks and loads the first allowed source, in the order recent chats, friends, groups,
		// members; e.g. sourceType 6 starts on friends. The string codes match the ones
		// requestData parses.
		if(this.allowLatestChatting) {
			this.latestChattingRadio.setChecked(true);
			this.loadData(String.valueOf(1));
		}
		else if(this.allowFriends) {
			this.friendsRadio.setChecked(true);
			this.loadData(String.valueOf(2));
		}
		else if(this.allowGroups) {
			this.groupsRadio.setChecked(true);
			this.loadData(String.valueOf(4));
		}
		else if(this.allowGroupMembers) {
			this.groupMemberRadio.setChecked(true);
			this.loadData(String.valueOf(8));
		}
	}

	@Override
	protected void onInitViews()
	{
		// Each handler acts only on the checked event, so only the newly checked source is loaded.
		latestChattingRadio.setOnCheckedChangeListener((v, isChecked)->{
			onLatestChattingChecked(v, isChecked);
		});
		friendsRadio.setOnCheckedChangeListener((v, isChecked)->{
			onFriendsChecked(v, isChecked);
		});
		groupsRadio.setOnCheckedChangeListener((v, isChecked)->{
			onGroupsChecked(v, isChecked);
		});
		groupMemberRadio.setOnCheckedChangeListener((v, isChecked)->{
			onGroupMemberChecked(v, isChecked);
		});

		okButton.setOnClickListener((v)->{
			onOkClicked(v);
		});
	}

	@Override
	protected DataFromServer requestData(String... params)
	{
		// Start time, used only for the duration written to the log at the end.
		long s = System.currentTimeMillis();
		// params[0] carries the source code; a value that does not parse gives -1, and an empty
		// DataFromServer is then returned with no return value.
		int src = StringUtils.getIntValue(params[0], -1);
		DataFromServer dfs = new DataFromServer();
		if (src != -1) {
			ArrayList targets = new ArrayList();
			// Recent chats come from the alarm cache. Each item that passes the optional filter is
			// converted, and an empty or missing cache still succeeds with an empty list.
			if (src == 1) {
				ArrayListObservable array = getHelper().getAlarmCache().getList();
				if (array != null && array.getDataList().size() > 0) {
					for (AlarmItem alarm : (ArrayList<AlarmItem>) array.getDataList()) {
						if (this.latestChattingFilter != null) {
							if (!this.latestChattingFilter.allow(alarm)) {
								continue;
							}
						}
						TargetEntity target = createLatestChattingTarget(alarm);
						if (target != null) {
							targets.add(target);
						}
					}
				}
				dfs.setReturnValue(targets);
				dfs.setSuccess(true);
			} else if (src == 2) {
				// Friends come from the friends provider and go through the same
				// filter-then-convert steps as the other local sources.
				ArrayListObservable array = getHelper().getFriendsListProvider().getFriends(this, false);
				if (array != null && array.getDataList().size() > 0) {
					for (UserEntity user : (ArrayList<UserEntity>) array.getDataList()) {
						if (this.friendFilter != null) {
							if (!this.friendFilter.allow(user)) {
								continue;
							}
						}
						TargetEntity target = createFriendTarget(user);
						if (target != null) {
							targets.add(target);
						}
					}
				}
				dfs.setReturnValue(targets);
				dfs.setSuccess(true);
			} else if (src == 4) {
				// Groups come from the groups provider; the result always succeeds, even if the
				// list is empty.
				ArrayListObservable array = getHelper().getGroupsProvider().getGroups(null, false);
				if (array != null && array.getDataList().size() > 0) {
					for (GroupEntity group : (ArrayList<GroupEntity>) array.getDataList()) {
						if (this.groupFilter != null) {
							if (!this.groupFilter.allow(group)) {
								continue;
							}
						}
						TargetEntity target = createGroupTarget(group);
						if (target != null) {
							targets.add(target);
						}
					}
				}
				dfs.setReturnValue(targets);
				dfs.setSuccess(true);
			} else if (src == 8) {
				// dfs is replaced by the HTTP result, so a failed query is returned with its own
				// failure state. On success its return value is a string that is parsed into
				// member entities and then replaced by the target list.
				dfs = HttpRestHelper.queryGroupMembers(this.groupId);
				if (dfs.isSuccess()) {
					ArrayList members = HttpRestHelper.parseGroupMembers((String) dfs.getReturnValue());
					if (members != null && members.size() > 0) {
						for (GroupMemberEntity member : (ArrayList<GroupMemberEntity>) members) {
							if (this.groupMemberFilter != null) {
								if (!this.groupMemberFilter.allow(member)) {
									continue;
								}
							}
							TargetEntity target = createGroupMemberTarget(member);
							if (target != null) {
								targets.add(target);
							}
						}
					}
					//`@所有人`选项仅在当前登录用户是该群的群主时，才显示
					if (GroupCache.isGroupOwner(this.groupId)) {
						//“@所有人”创建和显示的位置，应该不受到过滤器过滤限制（即绝不应过滤掉它）
						targets.add(0, createAtAllTarget());
					}
					dfs.setReturnValue(targets);
				}
			}
		}
		Log.i(logTag, "数据加载完成，本次耗时：" + (System.currentTimeMillis() - s) + "毫秒。");
		//群成员的情况不需要再指定success = true，
		//内部调用RestAPI成功时本次调用会自然成功，未成功时本次调用也会自动返回失败
		return dfs;
	}

	@Override
	protected void onDataLoaded(Object returnValue) {
		// A null result becomes an empty list. The field is reassigned, so the same list is passed
		// to the adapter and also returned by createItems.
		this.entities = (returnValue!=null)?(ArrayList)returnValue:new ArrayList();
		this.adapter.setItems(entities);
		this.adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds the visible rows when the activity resumes, so the names and avatars that
		// onBindViewHolder reads from the friends provider are read again.
		this.adapter.notifyDataSetChanged();
	}

	private void onLatestChattingChecked(CompoundButton v, boolean isChecked) {
		if(isChecked) {
			this.executeLoad(false, String.valueOf(1));
		}
	}
	private void onFriendsChecked(CompoundButton v, boolean isChecked) {
		if(isChecked) {
			this.executeLoad(false, String.valueOf(2));
		}
	}
	private void onGroupsChecked(CompoundButton v, boolean isChecked) {
		if(isChecked) {
			this.executeLoad(false, String.valueOf(4));
		}
	}
	private void onGroupMemberChecked(CompoundButton v, boolean isChecked) {
		if(isChecked) {
			// Only the group-member source, the one loaded over HTTP, passes true as the first
			// argument to executeLoad.
			this.executeLoad(true, String.valueOf(8));
		}
	}

	/**
	 * Returns the first selected row. If none is selected, an alert is shown and the screen stays
	 * open.
	 */
	private void onOkClicked(View v) {
		TargetEntity selectedTarget = this.getSelectedTarget();
		if(selectedTarget != null) {
			Log.i(logTag, "【目标选择】选择完成，id="+selectedTarget.getTargetId()+", name="+selectedTarget.getTargetName());
			Intent data = new Intent();
			// The caller reads the chosen TargetEntity under "selected_user" and gets back, under
			// "extra_obj", the object it passed in, or null.
			data.putExtra("selected_user", selectedTarget);
			data.putExtra("extra_obj", extraObject);
			this.setResult(RESULT_OK, data);
			finish();
		}
		else {
			WidgetUtils.showAlert(this.getActivity(), getResString(R.string.general_prompt), getResString(R.string.target_choose_activity_selecte_target_empty));
		}
	}

	/**
	 * With count 3 in multi-select mode the label is the OK text followed by "(3)"; in
	 * single-select mode it is always the plain OK text. A count of 0 disables the button.
	 */
	private void onSelectedCountChanged(int count) {
		if(count > 0) {
			updateOkButton(true);
			if(this.singleSelect) {
				okButton.setText(getResString(R.string.general_ok));
			}
			else {
				okButton.setText(getResString(R.string.general_ok)+"("+count+")");
			}
		}
		else {
			updateOkButton(false);
		}
	}

	/**
	 * Restores the disabled style and the plain label, so no stale count stays after the selection
	 * is cleared.
	 */
	private void resetOkButton()
	{
		GroupMemberActivity.styleRightButton(this, okButton, false);
		okButton.setText(getResString(R.string.general_ok));
	}

	private void updateOkButton(boolean enable)
	{
		if(enable) {
			GroupMemberActivity.styleRightButton(this, okButton, true);
		}
		else {
			resetOkButton();
		}
	}

	private TargetEntity createAtAllTarget()
	{
		TargetEntity target = new TargetEntity();
		target.setTargetChatType(991);
		target.setTargetId("0");
		target.setTargetName(getResString(R.string.target_choose_activity_at_all));
		target.setTargetOtherInfo(getResString(R.string.target_choose_activity_group_owner_permision));
		target.setSelected(false);
		return target;
	}

	/**
	 * Chat type 2 marks a group; the subtitle shows the group's creation time instead of an ID.
	 */
	private TargetEntity createGroupTarget(GroupEntity group)
	{
		TargetEntity target = null;
		if(group != null) {
			target = new TargetEntity();
			target.setTargetChatType(2);
			target.setTargetId(group.getG_id());
			target.setTargetName(group.getG_name());
			target.setTargetOtherInfo(getString(R.string.target_choose_activity_group_create_time, group.getCreate_time()));
			target.setSelected(false);
		}
		return target;
	}

	/**
	 * Members get the friend chat type 0 only if the friends provider contains their uid, and 1
	 * otherwise. This controls how the avatar is loaded in onBindViewHolder.
	 */
	private TargetEntity createGroupMemberTarget(GroupMemberEntity member)
	{
		TargetEntity target = null;
		if(member != null) {
			// 好友为0，非好友为1
			int chatType = !getHelper().getFriendsListProvider().containsFriend(member.getUser_uid()) ? 1 : 0;

			target = new TargetEntity();
			target.setTargetChatType(chatType);
			target.setTargetId(member.getUser_uid());
			target.setTargetName(GroupCache.pickName(member.getNickname(), member.getNickname_ingroup()));
			target.setTargetOtherInfo("ID："+member.getUser_uid());
			target.setUserAvatarFileName(member.getUserAvatarFileName());
			target.setSelected(false);
		}
		return target;
	}

	/**
	 * Alarm types map as 4 to 0, 8 to 1 and 9 to 2. Any other type keeps -1 and is still added,
	 * and such a row matches none of the avatar branches when bound.
	 */
	private TargetEntity createLatestChattingTarget(AlarmItem alarm) {
		TargetEntity target = null;
		if(alarm != null) {
			// 由提醒类型换算出目标的聊天类型
			int chatType = -1;
			switch (alarm.getAlarmType()) {
				case 4:
					chatType = 0;
					break;
				case 8:
					chatType = 1;
					break;
				case 9:
					chatType = 2;
					break;
			}
			target = new TargetEntity();
			target.setTargetChatType(chatType);
			target.setTargetId(alarm.getDataId());
			target.setTargetName(alarm.getTitle());
			target.setTargetOtherInfo(alarm.getAlarmContent());
			target.setUserAvatarFileName(alarm.getAvatarFileName());
			target.setSelected(false);
		}
		return target;
	}

	/**
	 * Friends always get chat type 0. The avatar file name stored here is not used for type-0
	 * rows, because onBindViewHolder looks up the friend again.
	 */
	private TargetEntity createFriendTarget(UserEntity user) {
		TargetEntity target = null;
		if(user != null) {
			target = new TargetEntity();
			target.setTargetChatType(0);
			target.setTargetId(user.getUser_uid());
			target.setTargetName(user.getNickname());
			target.setTargetOtherInfo("ID："+user.getUser_uid());
			target.setUserAvatarFileName(user.getUserAvatarFileName());
			target.setSelected(false);
		}
		return target;
	}

	/**
	 * Returns the first selected row in list order, or null if none is selected.
	 */
	private TargetEntity getSelectedTarget() {
		TargetEntity target = null;
		for(TargetEntity entity : (List<TargetEntity>)adapter.getItems()) {
			if(entity.isSelected()) {
				target = entity;
				break;
			}
		}
		return target;
	}

	/**
	 * Called from the adapter's onDataChanged to drive the OK button state.
	 */
	public int countSelected() {
		int count = 0;
		for(TargetEntity entity : (List<TargetEntity>)adapter.getItems()) {
			if(entity.isSelected()) {
				count ++;
			}
		}
		return count;
	}

	@Override
	protected void onPrepare()
	{
		// The parsed list is positional: 0 is the source bitmask, 1 to 4 are the filters for the
		// four sources, 5 is the extra object and 6 is the group id.
		ArrayList objs = ActivityIntents.parseTargetChooseActivityIntent(this.getIntent());
		this.sourceType = ((Integer)objs.get(0)).intValue();
		// Each bit enables one source. For example, sourceType 10 (8 | 2) allows friends and group
		// members only.
		this.allowLatestChatting = (this.sourceType & 1) == 1;
		this.allowFriends = (this.sourceType & 2) == 2;
		this.allowGroups = (this.sourceType & 4) == 4;
		this.allowGroupMembers = (this.sourceType & 8) == 8;

		Object latestChattingFilter = objs.get(1);
		Object friendFilter = objs.get(2);
		Object groupFilter = objs.get(3);
		Object groupMemberFilter = objs.get(4);
		Object extraObj = objs.get(5);
		Object groupId = objs.get(6);
		if(latestChattingFilter != null) {
			this.latestChattingFilter = (TargetSourceFilter4LatestChatting)latestChattingFilter;
		}
		if(friendFilter != null) {
			this.friendFilter = (TargetSourceFilter4Friend)friendFilter;
		}
		if(groupFilter != null) {
			this.groupFilter = (TargetSourceFilter4Group)groupFilter;
		}
		if(groupMemberFilter != null) {
			this.groupMemberFilter = (TargetSourceFilter4GroupMember)groupMemberFilter;
		}
		if(extraObj != null) {
			this.extraObject = (Serializable)extraObj;
		}
		if(groupId != null) {
			this.groupId = (String)groupId;
		}
	}

	/**
	 * Binds TargetEntity rows and handles row and avatar taps through two listener instances that
	 * all rows share.
	 */
	private class TargetListAdapter extends ARecyclerViewAdapter
	{
		/**
		 * One instance serves every row; the entity is set immediately before onClick is called,
		 * so each tap acts on the row that was tapped.
		 */
		private SelectClickListener selectListener = new SelectClickListener();
		private InfoClickListener infoListener = new InfoClickListener();

		/**
		 * Used in single-select mode before the tapped row is marked as selected.
		 */
		private void clearSelection() {
			for(TargetEntity target : (List<TargetEntity>)this.getItems()) {
				target.setSelected(false);
			}
		}

		private void onInfoClick(TargetEntity target, View view) {
			this.infoListener.setEntity(target);
			this.infoListener.onClick(view);
		}

		private void onSelectClick(TargetEntity target, View view) {
			this.selectListener.setEntity(target);
			this.selectListener.onClick(view);
		}

		public TargetListAdapter(Activity ctx, ItemClickListener listener)
		{
			super(ctx, R.layout.target_choose_list_item, listener);
		}

		@Override
		protected List createItems()
		{
			// Supplies the activity's current entities list as the adapter's items.
			return entities;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			super.onBindViewHolder(holder, position);

			ItemViewHolder viewHolder = (ItemViewHolder) holder;

			TargetEntity entity = (TargetEntity)this.items.get(position);
			if(checkboxVisible) {
				viewHolder.selectCheckBox.setVisibility(View.VISIBLE);
			}
			else {
				viewHolder.selectCheckBox.setVisibility(View.GONE);
			}
			viewHolder.nameView.setText(entity.getTargetName());
			viewHolder.idView.setText(entity.getTargetOtherInfo());
			viewHolder.selectCheckBox.setChecked(entity.isSelected());

			// Recent-chat rows show the last message with emoji spans and use the size-7 avatar
			// style. Other sources show plain text and size 25.
			boolean isShowAlarmAvatar = latestChattingRadio.isChecked();
			if (isShowAlarmAvatar) {
				if (!StringUtils.isEmpty(entity.getTargetOtherInfo(), true)) {
					SpannableString spannableString = FaceSpanUtils.buildSpannableText(getActivity(), entity.getTargetOtherInfo(), 50, 50, 0);
					viewHolder.idView.setText(spannableString);
				}
			}

			// Clears any pending image load on the recycled view, so an earlier row's avatar
			// cannot appear on this row.
			Glide.with(context).clear(viewHolder.avatarView);
			if (entity.getTargetChatType() != 991) {
				viewHolder.idView.setTextColor(getResources().getColor(R.color.gray_dark_for_text));

				// The rounded default avatar is used for recent chats and the circular one
				// elsewhere; groups always override it with the group icon.
				int defaultGroupAvatarId = R.drawable.default_avatar_for_contact_40dp_21pxround;
				if(!isShowAlarmAvatar) {
					defaultGroupAvatarId = R.drawable.default_avatar_yuan_50_3x;
				}
				if (entity.getTargetChatType() == 1) {
					viewHolder.avatarView.setImageResource(defaultGroupAvatarId);
					if (entity.getTargetId() != null) {
						GroupAvatarLoader.loadUserAvatar(getContext(), entity.getTargetId(),
								entity.getUserAvatarFileName(), viewHolder.avatarView,
								isShowAlarmAvatar ? 7 : 25, defaultGroupAvatarId, true, false);
					}
				} else if (entity.getTargetChatType() == 2) {
					defaultGroupAvatarId = R.drawable.groupchat_groups_icon_default_r21px;
					viewHolder.avatarView.setImageResource(defaultGroupAvatarId);
					if (entity.getTargetId() != null) {
						GroupAvatarLoader.loadGroupAvatar(Glide.with(getContext()), entity.getTargetId(),
								viewHolder.avatarView, 7, false, defaultGroupAvatarId);
					}
				} else if (entity.getTargetChatType() == 0) {
					viewHolder.avatarView.setImageResource(defaultGroupAvatarId);
					if (entity.getTargetId() != null) {
						String userAvatarFileName = null;
						// For friend-type rows the avatar file name and the name with remark come
						// from the friends provider. If the uid is not a friend, the file name
						// stays null and the default avatar is requested.
						UserEntity user = getHelper().getFriendsListProvider().getFriend(entity.getTargetId());
						if (user != null) {
							userAvatarFileName = user.getUserAvatarFileName();
							// On the group-member tab the name chosen by GroupCache.pickName is
							// kept rather than being replaced by the friend remark.
							if (!groupMemberRadio.isChecked()) {
								viewHolder.nameView.setText(user.getNickNameWithRemark());
							}
						}
						// An empty file name tells the loader to use the default avatar.
						boolean isDefault = StringUtils.isEmpty(userAvatarFileName, true);
						GroupAvatarLoader.loadUserAvatar(getContext(), entity.getTargetId(), userAvatarFileName,
								viewHolder.avatarView,
								isShowAlarmAvatar ? 7 : 25, defaultGroupAvatarId, isDefault, false);
					}
				}
				// Tapping an avatar opens group or user details; selection is only changed by
				// tapping the row itself.
				viewHolder.avatarView.setOnClickListener((v) -> {
					onInfoClick(entity, v);
				});
			}
			else {
				// The "@all" row keeps its fixed icon and red subtitle and gets no detail click.
				viewHolder.idView.setTextColor(getResources().getColor(R.color.common_list_light_red_for_text));
				viewHolder.avatarView.setImageResource(R.drawable.contact_list_header_my_groups_ico_45dp_y);
			}

			viewHolder.contentLayout.setOnClickListener((v)->{
				onSelectClick(entity, v);
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new ItemViewHolder(inflater.inflate(layoutId, parent, false));
		}

		@Override
		protected void onDataChanged()
		{
			// An empty list hides the list and shows the alternative layout instead; the OK button
			// state is then recomputed from the selection.
			if(getItemCount() > 0) {
				addGroupLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			else {
				addGroupLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			onSelectedCountChanged(countSelected());
		}

		private class InfoClickListener implements View.OnClickListener
		{
			private TargetEntity entity = null;

			public void setEntity(TargetEntity entity) {
				this.entity = entity;
			}

			@Override
			public void onClick(View v)
			{
				// Chat type 2 opens group details, and every other type, including -1, opens user
				// details. Rows with a null id do nothing.
				if (this.entity != null && this.entity.getTargetId() != null) {
					if (this.entity.getTargetChatType() == 2) {
						FindGroupTask.openGroupDetail(getActivity(), this.entity.getTargetId(), null);
					} else {
						FindUserTask.openUserDetail(getActivity(), this.entity.getTargetId(), null);
					}
				}
			}
		}

		private class SelectClickListener implements View.OnClickListener
		{
			private TargetEntity entity = null;

			public void setEntity(TargetEntity entity) {
				this.entity = entity;
			}

			@Override
			public void onClick(View v)
			{
				// Single-select example: tapping B while A is selected clears A and selects B. In
				// multi-select mode a tap only toggles the tapped row.
				if(entity != null) {
					if(singleSelect) {
						clearSelection();
					}
					entity.setSelected((singleSelect)?true:!entity.isSelected());
					TargetListAdapter.this.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Caches the row's views, which onBindViewHolder fills and wires for each position.
		 */
		class ItemViewHolder extends RecyclerView.ViewHolder
		{
			private ViewGroup contentLayout = null;

			private TextView nameView = null;
			private TextView idView = null;
			private CheckBox selectCheckBox = null;
			private ImageView avatarView = null;

			public ItemViewHolder(View view)
			{
				super(view);

				this.contentLayout = (ViewGroup)view.findViewById(R.id.target_choose_list_item_contentLL);
				this.nameView = (TextView) view.findViewById(R.id.target_choose_list_item_nameView);
				this.idView = (TextView) view.findViewById(R.id.target_choose_list_item_idView);
				this.selectCheckBox = (CheckBox) view.findViewById(R.id.target_choose_list_item_selectCb);
				this.avatarView = (ImageView) view.findViewById(R.id.target_choose_list_item_imageView);
			}
		}
	}
}
