/*
 * Shows the user's groups in a RecyclerView backed by an activity-scoped GroupsViewModel.
 * createContentView builds the list and subscribes to the view model's group data. onResume and
 * setUserVisibleHint ask the view model to reload, and each emission lands in onGroupsLoaded,
 * which replaces the adapter items and ends the loading state. The adapter switches between the
 * list and a create-group entry depending on whether any items exist. Tapping a row opens its
 * group chat, and the create entry starts group selection with request code 1016, whose OK result
 * refreshes the visible rows.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.helper.ActivityIntents;
import app.ui.helper.AppPrefs;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.sns_group.viewmodel.GroupsViewModel;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.List;

/**
 * 群聊主界面（群列表界面）。
 *
 */
public class GroupsFragment extends DataLoadableFragment {

	private static final String TAG = GroupsFragment.class.getSimpleName();

	/** “显示添加群”的父View */
	private ViewGroup addGroupLayout = null;
	/** 显示群列表View */
	private RecyclerView groupList;
	/** 显示群列表的RecyclerViewAdapter引用 */
	private GroupsAdapter adapter;
	/** 群列表的容器LayoutManager */
	private LinearLayoutManager layoutManager = null;
	/** List页面的ViewModel */
	private GroupsViewModel viewModel;

	/**
	 * 构建群头像的下载地址，本地用户信息不存在时返回null。
	 */
	public static String buildAvatarUrl(String g_id){
		// Stays null when no local user info is available, so callers must handle a null result.
		String photofileName = null;
		if(MyApplication.getInstance().getHelper().getLocalUserInfo() !=null) {
			// Combines the local user's uid with the group id plus ".jpg" as query values.
			photofileName = "https://www.chat-server.example/BinaryDownloader?action=gavartar_d&user_uid="
					+ MyApplication.getInstance().getHelper().getLocalUserInfo().getUser_uid() + "&file_name=" + g_id + ".jpg";
		}
		return photofileName;
	}
	

	/**
	 * Starts group selection from the given activity with the same request code 1016 that
	 * onActivityResult checks here. The arguments match onAddGroupClick except for the source id.
	 */
	public static void startGroupSelect(Activity fromActivity, String groupChatSourceSid){
		fromActivity.startActivityForResult(ActivityIntents.createGroupSelectIntent(fromActivity, 0, null, true, groupChatSourceSid),
				1016);
	}

	/**
	 * 订阅群数据变化。
	 */
	private void observeGroups(){
		// Uses the fragment as lifecycle owner, so updates stop once it is destroyed. viewModel
		// must already be set by initViewModel.
		viewModel.getGroupsListData2().observe(this, data -> onGroupsLoaded((List<GroupEntity>) data));
	}

	/**
	 * 初始化群列表的RecyclerView控件。
	 *
	 * @param convertView fragment的视图对象
	 */
	private void initRecyclerView(final View convertView){
		// 查找控件
		groupList = convertView.findViewById(R.id.groupchat_groups_list_listView);
		// 设置固定大小
		groupList.setHasFixedSize(true);
		//添加分割线
		DividerItemDecoration itemDivider = new DividerItemDecoration(getHostContext(), DividerItemDecoration.VERTICAL);
		// The custom drawable replaces the default divider between rows of the vertical list.
		Drawable dividerDrawable = ContextCompat.getDrawable(getHostContext(), R.drawable.groupchat_groups_listview_divider);
		itemDivider.setDrawable(dividerDrawable);
		groupList.addItemDecoration(itemDivider);

		// 创建一个布局管理器
		layoutManager = new LinearLayoutManager(getHostContext());
		// 设置布局管理器
		groupList.setLayoutManager(layoutManager);

		// 创建自定义的Adapter
		adapter = new GroupsAdapter(getHostActivity(), position -> onGroupClick(position));
		// The click callback passes the adapter position to onGroupClick, which reads the item at
		// that index.
		groupList.setAdapter(adapter);
	}

	/**
	 * 初始化UI.
	 *
	 * @param group 父容器
	 * @return 返回UI视图对象
	 */
	@Override
	protected View createContentView(LayoutInflater inflater, final ViewGroup group)
	{
		final View convertView = super.createContentView(inflater, group);

		this.addGroupLayout = convertView.findViewById(R.id.groupchat_groups_list_view_addGroupLL);

		// 初始化群列表的RecyclerView控件
		this.initRecyclerView(convertView);

		// 订阅群数据变化
		observeGroups();

		return convertView;
	}

	/**
	 * 群列表数据变化的回调处理方法。
	 *
	 * @param data
	 */
	private void onGroupsLoaded(List<GroupEntity> data){
		// A null emission keeps the current items, but the list is still redrawn and
		// onLoadComplete is still called.
		if(data != null) {
			// 更新数据集
			adapter.setItems(data);
		}

		// 通知UI刷新
		adapter.notifyDataSetChanged();
		onLoadComplete();

		Log.i(TAG, "@@@@2【GroupsFragment】收到reload完成的postValue！");
	}

	/**
	 * “创建群聊”按钮点击事件的回调处理方法。
	 *
	 * @param v
	 */
	private void onAddGroupClick(View v){
		startActivityForResult(ActivityIntents.createGroupSelectIntent(getActivity(), 0, null, true, null), 1016);
	}

	/**
	 * 群列表单击事件的回调处理方法。
	 *
	 * @param position 被点击的在数据集中索引
	 */
	private void onGroupClick(int position){
		// The position is used as an index into the adapter's current items, so it must match the
		// list last passed to setItems.
		GroupEntity dto = (GroupEntity) adapter.getItems().get(position);
		if(dto != null){
			// 进入群聊天界面
			startActivity(ActivityIntents.createGroupChatIntent(
					getActivity(), dto.getG_id(), dto.getG_name()));
		}
	}
	/**
	 * 订阅事件处理初始化。
	 */
	@Override
	protected void bindEvents()
	{
		//点击创建群
		this.addGroupLayout.setOnClickListener(this::onAddGroupClick);
	}

	/**
	 * 初始化VM。
	 */
	@Override
	public void initViewModel(){
		// Scoped to the host activity, so the same GroupsViewModel instance and its data are
		// shared with anything else that asks that activity's provider for it.
		viewModel = new ViewModelProvider(getActivity()).get(GroupsViewModel.class);
	}

	/**
	 * 返回fragment布局的id。
	 *
	 * @return
	 */
	@Override
	protected int getLayoutResId()
	{
		return R.layout.groupchat_groups_fragment;
	}
	
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only code 1016 with RESULT_OK refreshes the list. A cancelled selection does nothing,
		// and any other request code is only logged.
		if(requestCode == 1016) {
			if(resultCode == Activity.RESULT_OK) {
				// 刷新群列表
				refreshVisibleItems(layoutManager, adapter);
			}
		} else {
			Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Log.i(TAG, "@@@@2 AA-onResume已被调用，马上开始 loadGroupsData... "+System.currentTimeMillis());
		// Reloads on every resume, so returning from a group chat or the selection screen also
		// brings fresh data through observeGroups.
		viewModel.loadGroupsData();

	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// The adapter check ignores hints that arrive before createContentView has built the list.
		if(this.adapter != null && isVisibleToUser)  {
			Log.i(TAG, "@@@@2 AA-setUserVisibleHint已被调用，马上开始 loadGroupsData... "+System.currentTimeMillis());
			viewModel.loadGroupsData();
		}
	}

	/**
	 * 群列表界面的RecyclerViewAdapter类。
	 */
	private class GroupsAdapter extends ARecyclerViewAdapter
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new GroupViewHolder(inflater.inflate(
					layoutId, parent , false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);

			GroupViewHolder groupViewHolder = (GroupViewHolder)holder;
			// Items are cast to GroupEntity, so setItems must only receive GroupEntity lists.
			GroupEntity dto = (GroupEntity) items.get(position);

			// 群名
			groupViewHolder.nameView.setText(dto.getG_name());
			// 群成员数
			groupViewHolder.memberCountView.setText("(" + dto.getG_member_count() + "人)");
			// 群主标显示
			groupViewHolder.ownerIcon.setVisibility(
					GroupCache.isSelf(dto.getG_owner_user_uid()) ? View.VISIBLE : View.INVISIBLE);
			// 创建时间
			groupViewHolder.createTimeView.setText("创建于：" + dto.getCreate_time());
			// 屏蔽提醒标显示
			if(AppPrefs.isMsgNotify(getActivity(),
					dto.getG_id())){
				// When notifications are enabled, the mute icon is hidden with GONE. The owner
				// icon above uses INVISIBLE instead and keeps its space.
				groupViewHolder.silentIcon.setVisibility(View.GONE);
			} else {
				groupViewHolder.silentIcon.setVisibility(View.VISIBLE);
			}
			// 群默认头像
			Glide.with(context).clear(groupViewHolder.avatarView);
			// Clearing any pending Glide request first stops an image meant for this recycled
			// row's previous group from landing here after the default icon is set.
			groupViewHolder.avatarView.setImageResource(R.drawable.groupchat_groups_icon_default);
			// 尝试加载群的自定义头像
			if(dto.getG_id() != null) {
				// Only groups with an id try a custom avatar; for groups without one, the default
				// icon set above stays.
				GroupAvatarLoader.loadGroupAvatar(Glide.with(getContext()),
						dto.getG_id(), groupViewHolder.avatarView, 7, false, -1);
			}
		}

		/**
		 * 当群列表数据发生变化时，决定显示“创建群”入口还是群列表。
		 */
		@Override
		protected void onDataChanged() {
			// Example: with 0 items the create-group entry is shown and the list is hidden; with 3
			// items it is the reverse.
			final boolean hasItems = (this.getItems().size() > 0);
			addGroupLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);
			groupList.setVisibility(hasItems ? View.VISIBLE : View.GONE);
		}

		public GroupsAdapter(Activity context, ARecyclerViewAdapter.ItemClickListener itemClickListener) {
			// Every row uses the same item layout, which onCreateViewHolder inflates.
			super(context, R.layout.groupchat_groups_fragment_list_item, itemClickListener);
		}
	}

	/**
	 * 群列表的RecyclerView Item ViewHolder类。
	 */
	private class GroupViewHolder extends RecyclerView.ViewHolder
	{
		ViewGroup contentLayout = null;
		TextView nameView = null;
		TextView createTimeView = null;
		TextView memberCountView = null;
		ImageView avatarView = null;
		ImageView ownerIcon = null;
		ImageView silentIcon = null;

		/**
		 * Looks up each row's views once, so onBindViewHolder can reuse the references for every
		 * bind.
		 */
		public GroupViewHolder(View itemView)
		{
			super(itemView);

			contentLayout = itemView.findViewById(R.id.groupchat_groups_list_item_contentLL);
			nameView = itemView.findViewById(R.id.groupchat_groups_list_item_nameView);
			memberCountView = itemView.findViewById(R.id.groupchat_groups_list_item_membernumView);
			avatarView = itemView.findViewById(R.id.groupchat_groups_list_item_imageView);
			ownerIcon = itemView.findViewById(R.id.groupchat_groups_list_item_ownerView);
			createTimeView = itemView.findViewById(R.id.groupchat_groups_list_item_createTimeView);
			silentIcon = itemView.findViewById(R.id.groupchat_groups_list_item_silentIconView);
		}
	}
}
