/*
 * Shows the friend list in a RecyclerView with three fixed header rows, one footer row and an
 * optional letter index bar for jumping through the list. Two activity-scoped view models supply
 * the friend list, a change signal and the unread friend-request count, and LiveData observers
 * push these into the adapter. Data reloads on every resume, and also when the fragment becomes
 * visible after its views exist. Header clicks open other screens by header index and friend
 * clicks open the user's detail page, so the header order in addHeaderItems must match the switch
 * in onHeaderClick.
 */
package com.selsatec.chat.logic.contact;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.android.widget.LetterIndexBar;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftMainPopup;
import com.selsatec.chat.logic.contact.viewholder.foot.FriendCountItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.AddFriendItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.FriendRequestItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.GroupItemViewHolder;
import com.selsatec.chat.logic.contact.viewmodel.FriendsReqViewModel;
import com.selsatec.chat.logic.contact.viewmodel.FriendsViewModel;

import listitem.ContactListItem;
import listitem.FooterItem;
import listitem.FriendRequestItem;
import listitem.HeaderItem;

import java.util.List;
import java.util.Observer;

import app.chat.notify.GiftReceivedObserver;

import chat.FindUserTask;

import app.ui.helper.ActivityIntents;

public class FriendListFragment extends DataLoadableFragment
        implements LetterIndexBar.OnLetterIndexSelectionListener, FriendListAdapter.OnItemClickListener
{

	private final static String TAG = FriendListFragment.class.getSimpleName();



    private LinearLayoutManager layoutManager;

	private RecyclerView recyclerView;

    private FriendListAdapter adapter;

    private LetterIndexBar indexBar;
    private TextView indexLetterText;

    ////////////////////////////////////////////////////////////////////////
    // viewModel
	private FriendsViewModel friendsViewModel;
    private FriendsReqViewModel friendsReqViewModel;

	/**
	 * Kept in a field so a value set before the views exist can be applied in initViews.
	 */
	private boolean indexBarVisible;

	@Override
	public void initViewModel() {
		// 需要在activity生命周期内共享的变量，此处使用的是getActivity()
		friendsViewModel = ViewModelProviders.of(getActivity()).get(FriendsViewModel.class);
        friendsReqViewModel = ViewModelProviders.of(getActivity()).get(FriendsReqViewModel.class);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.contact_list_fragment;
	}

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Views and the adapter are built before the observers are registered, because every
        // observer callback writes into the adapter or the layout manager.
        View v = super.createContentView(inflater, container);
        initViews();
        observeViewModels();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "@@@@ AA-onResume已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... "+System.currentTimeMillis());
        // Both reloads run on every resume; their results come back through the observers
        // registered in observeViewModels.
        friendsViewModel.reloadFriendsData();
        friendsReqViewModel.reloadUnreadCountData();
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// The adapter check skips hints that arrive before createContentView has built the views.
		if (adapter != null && isVisibleToUser) {
			Log.i(TAG, "@@@@ AA-setUserVisibleHint已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... "+System.currentTimeMillis());
			friendsViewModel.reloadFriendsData();
			friendsReqViewModel.reloadUnreadCountData();
		}
	}

	private void observeViewModels(){
        //observerFriendsList
		friendsViewModel.getFriendListLiveData().observe(this, this::onFriendsLoaded);
        friendsViewModel.getListChangeLiveData().observe(this, this::onDataChanged);
        //observerUnreadCount
        friendsReqViewModel.getUnreadCountLiveData().observe(this, this::onUnreadReqCountChanged);
	}

    //实现好友列表的相关属性。
	private void initViews() {
		//找到好友的容器
		recyclerView = rootView.findViewById(R.id.usersRecyclerView);

        //找到好友索引
        indexBar = rootView.findViewById(R.id.quickIndexBar);
        indexLetterText = rootView.findViewById(R.id.indexLetterTextView);

        //实现adapter的监听事件
        adapter = createAdapter();
        // The fragment itself handles header, footer and friend clicks.
        adapter.setItemClickListener(this);

        //添加header到adapter
        addHeaderItems();

		//添加footer到adapter中
		addFooterItems();

		//设置adapter
		recyclerView.setAdapter(adapter);

		//设置线性显示layout
        layoutManager = new LinearLayoutManager(getActivity());
        // The layout manager is kept in a field because onLetterSelected scrolls through it.
        recyclerView.setLayoutManager(layoutManager);

        // Applies the flag stored by setIndexBarVisible, which may have been called before the
        // views existed.
        if (indexBarVisible) {
            indexBar.setVisibility(View.VISIBLE);
            indexBar.setOnLetterIndexSelectionListener(this);
        } else {
            indexBar.setVisibility(View.GONE);
        }

        //创建观察者并注册。
        chatObserver = new GiftReceivedObserver(getActivity());
        // Registered through setGroupVoiceObserver and cleared with null in onDestroyView, so the
        // registration lasts only as long as the view.
        MyApplication.getInstance().getHelper().getRealTimeNotifier().setGroupVoiceObserver(chatObserver);
        //礼物管理器存在时注册其观察者
        if (giftManager != null) {
            giftManager.registerObserver();
        }
    }

    private void onFriendsLoaded(List friends) {
        if (friends != null) {
            // Loading ends only for a non-null list; a null list is logged and the adapter keeps
            // its previous rows.
            onLoadComplete();
            adapter.setFriends(friends);
        } else {
            Log.w(TAG,"【TODO Fix】FriendListFragment.viewModel4Friends.getFriendsDataReloadLiveData().observe()方法中收到的userInfos==null!");
        }
        Log.i(TAG, "@@@@【FriendListFragment】收到reload完成的postValue！");
    }

    private void onDataChanged(Object obj) {
        // Passes the layout manager and adapter to refreshVisibleItems instead of resetting the
        // whole list.
        refreshVisibleItems(layoutManager, adapter);
        Log.i(TAG, "@@@@【FriendListFragment】收到dataChanged完成的postValue！");
    }

    private void onUnreadReqCountChanged(Integer unreadCount) {
        // Header 0 is the friend-request row, because addHeaderItems adds it first.
        adapter.updateHeaderItem(0, new FriendRequestItem(unreadCount));
        adapter.notifyItemChanged(0);
        Log.i(TAG, "@@@@【FriendListFragment】收到unreadreqCount变动的postValue！");
    }


    protected void addHeaderItem(Class viewHolderClass, int layoutId, listitem.HeaderItem data) {
        adapter.addHeaderItem(viewHolderClass, layoutId, data);
    }


    public void hideLetterTip() {
        // Hides the letter popup and also clears the bar's current selection.
        indexLetterText.setVisibility(View.GONE);
        indexBar.resetSelection();
    }

    // 添加底部的好友统计。
    public void addFooterItems() {
        addFooterItem(FriendCountItemViewHolder.class, R.layout.contact_item_footer, new FooterItem());
    }
    // 添加头部：好友请求、添加好友和群组。
    public void addHeaderItems() {
        // This order fixes the header indexes: 0 is friend requests with the current unread count,
        // 1 is add friend, 2 is groups; onHeaderClick and onUnreadReqCountChanged depend on it.
        addHeaderItem(FriendRequestItemViewHolder.class, R.layout.contact_item_header_friendreq, new FriendRequestItem(friendsReqViewModel.getUnreadCount()));
        addHeaderItem(AddFriendItemViewHolder.class, R.layout.contact_item_header_addfriend, new HeaderItem());
        addHeaderItem(GroupItemViewHolder.class, R.layout.contact_item_header_groups, new HeaderItem());
    }

    protected void addFooterItem(Class viewHolderClass, int layoutId, listitem.FooterItem data) {
        adapter.addFooterItem(viewHolderClass, layoutId, data);
    }

    /**
     * A subclass may return another adapter, and initViews still adds the headers and footer to
     * it.
     */
    protected FriendListAdapter createAdapter() {
        return new FriendListAdapter(this);
    }

    @Override
    public void onHeaderClick(int index)
    {
    	Log.i(TAG, "点击了头item，index="+index+"!!!!!!!");

    	Intent jumpIntent;

    	// Indexes follow addHeaderItems; any index outside 0 to 2 does nothing.
    	switch (index) {
    	    case 0:
                jumpIntent = ActivityIntents.createFriendReqListIntent(getActivity());
                break;
            case 1:
                jumpIntent = ActivityIntents.createAddFriendIntent(getActivity());
                break;
            case 2:
                jumpIntent = ActivityIntents.createGroupListIntent(getContext(), false);
                break;
            default:
                return;
        }
		startActivity(jumpIntent);
    }

    @Override
    public void onFooterClick(int index) {
    }

    @Override
    public void onLetterSelected(String letter) {
        indexLetterText.setVisibility(View.VISIBLE);
        indexLetterText.setText(letter);
        List friendList = adapter.getFriends();
        // With no friends the letter tip still shows, but nothing scrolls.
        if (friendList != null && !friendList.isEmpty()) {

            if ("↑".equalsIgnoreCase(letter)) {
                // The up arrow goes to the very top, header rows included.
                layoutManager.scrollToPositionWithOffset(0, 0);

            } else if ("☆".equalsIgnoreCase(letter)) {
                // The star goes to the first friend, the first position after the headers.
                layoutManager.scrollToPositionWithOffset(adapter.getHeaderCount(), 0);

            } else if ("#".equalsIgnoreCase(letter)) {
                // The hash sign jumps to the first friend whose index letter is exactly #; if
                // there is none, nothing scrolls.
                for (int i = 0; i < friendList.size(); i++) {
                    if (((ContactListItem) friendList.get(i)).getIndexLetter().equals("#")) {
                        layoutManager.scrollToPositionWithOffset(i + adapter.getHeaderCount(), 0);
                        break;
                    }
                }

            } else {
                // Any other letter jumps to the first friend whose index letter sorts at or after
                // it, so choosing B with friends under A, C and D lands on the first C; if every
                // letter sorts before it, nothing scrolls.
                for (int i = 0; i < friendList.size(); i++) {
                    if (((ContactListItem) friendList.get(i)).getIndexLetter().compareTo(letter) < 0) {
                        continue;
                    }
                    layoutManager.scrollToPositionWithOffset(i + adapter.getHeaderCount(), 0);
                    break;
                }
            }
        }
    }

    /**
     * 隐藏索引字母提示。
     */
    @Override
    public void onLetterReleased()
    {
        indexLetterText.setVisibility(View.GONE);
    }


    @Override
    public void onFriendClick(ContactListItem itemViewModel) {
        // The user ID is read from the item's UserEntity, so each friend item must carry one.
        FindUserTask.openUserDetail(this.getActivity(), itemViewModel.getUserEntity().getUser_uid(), null);
    }


    // 观察者
    private Observer chatObserver = null;
    // 礼物管理器
    private GiftMainPopup giftManager = null;




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1003 is handled, and only when a gift manager exists.
        switch (requestCode) {
            case 1003:
                if (giftManager != null) {
                    giftManager.refreshView();
                }
                break;
        }
    }

    @Override
    public void onDestroyView()
    {
        // Undoes the registrations made in initViews, so they last no longer than the view.
        super.onDestroyView();
        //移除观察者。
        MyApplication.getInstance().getHelper().getRealTimeNotifier().setGroupVoiceObserver(null);
        //注销礼物管理器的观察者
        if (giftManager != null) {
            giftManager.unregisterObserver();
        }
    }


    /**
     * Before the views exist this only stores the flag for initViews; afterwards it updates the
     * bar at once. It returns this so the call can be chained after the constructor.
     */
    public FriendListFragment setIndexBarVisible(boolean indexBarVisible) {
        this.indexBarVisible = indexBarVisible;
        if (indexBar != null) {
            indexBar.setVisibility(indexBarVisible ? View.VISIBLE : View.GONE);
            indexBar.setOnLetterIndexSelectionListener(this);
            indexBar.invalidate();
        }
        return this;
    }

}
