/*
 * Shows the home list of alarm rows (friend and group chats, stranger chats, friend requests and
 * system entries) and sends taps and long presses either to the matching screens or to alarm cache
 * operations. createContentView sets things up in a fixed order: the empty-state layout, the
 * RecyclerView and its adapter, the header helpers, the friend-remark broadcast receiver and,
 * last, the LiveData observers. The adapter reads its rows directly from the session's alarm cache
 * list, so the view model's getAlarms LiveData works only as a change signal that triggers a full
 * rebind. A long press saves the row index in selectedPosition, and the float menu opens at the
 * last ACTION_DOWN point saved in touchPoint; every menu action then reads the row at
 * selectedPosition.
 */
package com.selsatec.chat.logic.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.GroupAvatarLoader;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.noober.floatmenu.FloatMenu;

import chat.FindUserTask;
import emoji.FaceSpanUtils;
import app.ui.helper.ActivityIntents;
import app.ui.helper.AppPrefs;
import app.ui.helper.AppUtils;
import app.ui.helper.ReceiverUtils;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import ui.alarm.BbsAlarmViewHolder;
import ui.alarm.NetFailHolder;
import popmenu.MenuItemBuilder;
import alarm.AlarmItem;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AlarmsFragment extends DataLoadableFragment {

    /**
     * Tag shared by every Log.i call in this fragment and its inner classes.
     */
    private final static String logTag = "AlarmsFragment";

    /** 好友备注修改广播接收者. */
    private BroadcastReceiver friendRemarkReceiver = null;

    private RecyclerView listView = null;
    private LinearLayoutManager layoutManager = null;
    /**
     * Placeholder for an empty list; AlarmsAdapter.onDataChanged shows either this layout or
     * listView, never both.
     */
    private LinearLayout noAlarmsLayout = null;
    /**
     * Created in initListView and null until the content view exists; setUserVisibleHint depends
     * on that null to tell whether the view is ready.
     */
    private AlarmsAdapter alarmsAdapter = null;

    /**
     * The owner is the activity, so every fragment of that activity gets this same instance, and
     * it lives longer than this fragment's view.
     */
    private AlarmsViewModel alarmsViewModel;

    /**
     * 本地网络或接入网络不可用时
     * 对应的提示层的状态维护Handler.
     */
    private NetFailHolder netConnectionHelper = null;
    /** 管理员通知的状态维护Handler. */
    private BbsAlarmViewHolder bbsAlarmHelper = null;

    /** 用于获取被长按list item的位置，以便操作菜单进行上下文相关操作. */
    private int selectedPosition = AdapterView.INVALID_POSITION;
    /** 点击弹出的位置. */
    private final Point touchPoint = new Point();
    /** 用于长按操作菜单的标识ID常数. */
    private final int constOne = 1;
    /**
     * Menu type IDs: constOne deletes, constTwo pins, constThree unpins, constFour marks read and
     * constFive marks unread. They are final with constant initializers, which lets
     * onMenuItemSelected use them as case labels, and they must stay distinct.
     */
    private final int constTwo = 2;
    private final int constThree = 3;
    private final int constFour = 4;
    private final int constFive = 5;

    @Override
    protected int getLayoutResId() {
        return R.layout.main_alarms_fragment;
    }

    @Override
    public void initViewModel()
    {
        // Must be set before initLiveDataObserver, setUserVisibleHint and onResume dereference
        // alarmsViewModel.
        alarmsViewModel = new ViewModelProvider(getActivity()).get(AlarmsViewModel.class);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This can be called before the view exists; alarmsAdapter is set only in initListView, so
        // the null check keeps a fragment without a view from starting a load.
        super.setUserVisibleHint(isVisibleToUser);

        // 仅当fgm变为可见、且adapter已完成初始化时才刷新数据
        if(alarmsAdapter != null && isVisibleToUser )
        {
            Log.i(logTag, "@@@@ AA-setUserVisibleHint已被调用，马上开始 loadAlarmsData... "+System.currentTimeMillis());

            // The reload result comes back through getAlarms(), whose observer calls
            // onAlarmsChanged to rebind the list.
            alarmsViewModel.loadAlarmsData();
        }
    }

    private void  initListView(View rootView)
    {
        listView = rootView.findViewById(R.id.main_alarms_list_listView);
        // Tells RecyclerView that adapter changes do not change the list's own size, so it can
        // skip relayout of the parent when rows are updated.
        listView.setHasFixedSize(true);
        // 为子view添加分隔线
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getHostContext(), DividerItemDecoration.VERTICAL);
        // Swaps the default divider for the fragment's own drawable; the decoration is vertical to
        // match the LinearLayoutManager below.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getHostContext(), R.drawable.main_alarms_listview_divider));
        listView.addItemDecoration(dividerItemDecoration);
        layoutManager = new LinearLayoutManager(getHostContext());
        listView.setLayoutManager(layoutManager);

        // The click callbacks are method references back into this fragment, so onItemClick and
        // onItemLongClick see the fragment's current selectedPosition and touchPoint.
        alarmsAdapter = new AlarmsAdapter(getHostActivity(), createItemClickListener(), createItemLongClickListener());
        listView.setAdapter(alarmsAdapter);
    }

    /**
     * Observers are tied to the fragment's lifecycle, so they deliver only while it is at least
     * started. This runs after initHelpers, so the helpers exist by the time a value arrives.
     */
    private void initLiveDataObserver(){
         Log.i(logTag, "@@@@3【AlarmsViewModel】AlarmsFragment中的_initLiveDataObserver，被调用了？？？？？？");
        // 列表数据一旦刷新，就通知UI刷新View
        alarmsViewModel.getAlarms().observe(this, this::onAlarmsChanged);

        // The value from getBbsUnread is ignored; each change only asks netConnectionHelper to
        // re-evaluate its visibility.
        alarmsViewModel
                .getBbsUnread()
                .observe(this, this::onNetConnectionChanged);

        // Summary items are bound into the header holder by onBbsAlarmChanged; null emissions
        // leave the header as it was.
        alarmsViewModel
                .getAlarmSummary()
                .observe(this, this::onBbsAlarmChanged);
    }

    /** 初始化顶部一些视图的helper,监听类等. */
    private void initHelpers(View rootView)
    {
        // Both holders get the fragment and the root view. They must exist before
        // initLiveDataObserver runs, because onBbsAlarmChanged calls bbsAlarmHelper without a null
        // check.
        netConnectionHelper = new NetFailHolder(this, rootView);
        bbsAlarmHelper = new BbsAlarmViewHolder(this, rootView);
    }

    private ARecyclerViewAdapter.ItemClickListener createItemClickListener()
    {
        return this::onItemClick;
    }
    private ARecyclerViewAdapter.ItemLongClickListener createItemLongClickListener()
    {
        return this::onItemLongClick;
    }

    /**
     * Empty hook that createContentView calls between list setup and helper setup; subclasses may
     * override it to add views.
     */
    protected void initOptionalViews(){}

    /**
     * Opens a group chat. When ge is null it first asks the local groups provider for the gid, and
     * it does nothing if the group is unknown locally or the gid or group name is null. The
     * fingerprint travels in the __highlight_msg_fp__ extra, and a null fingerprint is put into
     * the intent as is.
     */
    public static void openGroupChat(Context context, String gid, GroupEntity ge, String fingerprint)
    {
        if(ge == null)
        {
            // 先从本地拿，看是否有本地记录
            ge = MyApplication.getInstance().getHelper().getGroupsProvider().findGroup(gid);
        }
        if(ge != null)
        {
            String gname = ge.getG_name();
            if(gid !=null && gname != null)
            {
                Intent i = ActivityIntents.createGroupChatIntent(context, gid, gname);
                // 设置并传递需高亮显示的聊天消息指纹
                i.putExtra("__highlight_msg_fp__", fingerprint);

                context.startActivity(i);
            }
        }
    }

    /**
     * Picks the friend chat or the temporary non-friend chat by checking the friends list at call
     * time, so a user who became a friend after the row was created lands in the friend chat. A
     * null uid does nothing.
     */
    public static void openChat(Context context, String uid, String userNickname, String fingerprint)
    {
        if(uid != null)
        {
            // 进入聊天界面前，先判断要进入聊天的用户现在是否已经是好友了：
            // 已是好友则进入好友聊天界面，否则进入非好友聊天界面
            boolean isFriendNow = MyApplication.getInstance().getHelper().getFriendsListProvider().containsFriend(uid);
            Intent openChatIntent = null;
            if(isFriendNow)
            {
                // 直接进入好友聊天界面
                openChatIntent = ActivityIntents.createChatIntent(context, uid);
            }
            else
            {
                // 进入非好友聊天界面
                openChatIntent = ActivityIntents.createTempChatIntent(context, uid, userNickname);
            }
            // 设置并传递需高亮显示的聊天消息指纹
            openChatIntent.putExtra("__highlight_msg_fp__", fingerprint);

            context.startActivity(openChatIntent);
        }
    }

    // ------------------------------自已定义的相关回调函数
    private void onAlarmsChanged(Object list)
    {
        onLoadComplete();
        alarmsAdapter.notifyDataSetChanged();
        Log.i(logTag, "@@@ XX位置AlarmsFragment中的viewModel4Alarms.getAlarmsLiveData()观察者被通知了，viewModel4Alarms.hash="+ alarmsViewModel.hashCode());
    }
    private void onNetConnectionChanged(Object remoteOrNull)
    {
        // Only the refresh is triggered here; the remoteOrNull value is not passed on to the
        // helper.
        if(netConnectionHelper != null)
        {
            netConnectionHelper.updateVisibility();
        }
        Log.i(logTag, "@@@@3【AlarmsViewModel】AlarmsFragment中的getNetConnectionChangeLiveData.observe，被调用了？？？？？？");
    }
    private void onBbsAlarmChanged(AlarmItem bbsAlarmItem)
    {
        // A null summary leaves the header showing whatever was bound last.
        if(bbsAlarmItem != null)
        {
            bbsAlarmHelper.bind(bbsAlarmItem);
        }
        Log.i(logTag, "@@@@3【AlarmsViewModel】AlarmsFragment中的getBbsAlarmLiveData.observe，被调用了？？？？？？");
    }

    /**
     * 已是好友提示对话框按钮的OnClick回调.
     * @param positionWhatClicked 被点击的列表项位置
     * @param uidWhatClicked 被点击的用户uid
     * @param userNickname2  用户的昵称
     */
    private void onAddFriendConfirmed(int positionWhatClicked, String uidWhatClicked,
                                      String userNickname2, DialogInterface dialog, int which)
    {
        // 删除遗留的陌生人聊天列表项
        getSessionManager().getAlarmCache().removeAlarm(getHostContext(), positionWhatClicked, true);

        // 打开聊天界面（双方已是好友，openChat内将进入好友聊天界面）
        openChat(getHostActivity(), uidWhatClicked, userNickname2, null);
    }

    /**
     * 列表项点击事件处理.
     */
    private void onItemClick(int position)
    {
        // Types 1, 9, 6 and 7 build an intent that is started at the end. Types 8, 4 and 2 open
        // their screens directly and leave intent null, so the final null check returns without
        // starting anything a second time.
        Intent intent= null;
        AlarmItem item = (AlarmItem) alarmsAdapter.getItem(position);
        if(item == null) // just in case
            return;

        // 加好友请求提醒
        if(item.getAlarmType() == 1) {

            intent = ActivityIntents.createFriendReqListIntent(getHostActivity());
        }
        // 陌生人聊天
        else if(item.getAlarmType() == 8)
        {
            // For stranger chats, dataId is the peer uid and the row title is used as the nickname
            // passed to openChat.
            final String uidWhatClicked = item.getDataId();
            final String userNickname2 = item.getTitle();

            // 本地没有好友关系的，直接进入聊天界面
            if(!getSessionManager().getFriendsListProvider().containsFriend(uidWhatClicked))
            {
                // 打开双方一起的聊天界面
                openChat(getHostActivity(), uidWhatClicked, userNickname2, null);
            }
            else
            {
                // The peer is now a friend, so the old stranger row is removed only after the user
                // confirms. onAddFriendConfirmed removes the row at this click position and then
                // opens the friend chat.
                AlertDialogHelper.AlertDialogBuilder dialog =
                        new AlertDialogHelper.AlertDialogBuilder(getHostContext());
                dialog.setTitle(getResourceString(R.string.general_prompt))
                        .setMessage("\"" + userNickname2 + "\"已经是你的好友了，将自动删除遗留" +
                                "的陌生人聊天信息后进入好友聊天界面。")
                        .setPositiveButton(getResourceString(R.string.general_got_it), (di, which)->onAddFriendConfirmed(position,uidWhatClicked,userNickname2,di, which))
                        .show();
            }
        }
        // 好友聊天
        else if(item.getAlarmType() == 4) {
            final String uidWhatClicked = item.getDataId();
            final  String userNickname = item.getTitle();
            // 打开双方一起的聊天界面
            openChat(getHostActivity(), uidWhatClicked, userNickname, null);
        }
        else if(item.getAlarmType() == 2) {
            // 打开用户资料页面
            FindUserTask.openUserDetail(getHostActivity(), item.getDataId(), null);
        }

        // 群聊
        else if(item.getAlarmType() == 9) {
            final String gidWhatClicked = item.getDataId();
            final String gnameWhatClicked = item.getTitle();

            Log.i(logTag, "从首页点击进入群聊：gid="+gidWhatClicked+", gname="+gnameWhatClicked);

            // If either the gid or the title is null, intent stays null and the click does
            // nothing.
            if(gidWhatClicked !=null && gnameWhatClicked != null)
            {
                intent = ActivityIntents.createGroupChatIntent(getHostActivity(), gidWhatClicked, gnameWhatClicked);
            }
        }

        else if(item.getAlarmType() == 6) {
            intent = ActivityIntents.createBbsIntent(getHostActivity(), 0, true);
        }

        // 问答页面
        else if(item.getAlarmType() == 7) {
            String url;
            // The Q&A page is chosen by locale: the Chinese page when AppUtils reports a Chinese
            // locale, the default page otherwise.
            if (AppUtils.isChineseLocale())
                url = "https://www.im-service.example/clause/qna_cn.html";
            else
                url = "https://www.im-service.example/clause/qna.html";
            intent = ActivityIntents.createWebViewIntent(getHostActivity(), url, getResourceString(R.string.main_alarms_list_view_qna_title), true);
        }
        else {
            // Unknown alarm types only show a warning toast; intent stays null, so nothing is
            // started.
            WidgetUtils.showToast(getHostActivity(), "无效的会话类型！", WidgetUtils.ToastType.WARN);
        }

        if (intent == null)
            return;

        this.startActivity(intent);
    }

    /** POPUP菜单列表项的OnClickListener回调. */
    private void onMenuItemClick(ArrayList menuItems, View view, int position)
    {
        // position is the index inside menuItems, not a list row; the row comes from
        // selectedPosition, which the long press saved.
        MenuItemBuilder menuItem = (MenuItemBuilder) menuItems.get(position);
        if (menuItem != null)
            onMenuItemSelected(menuItem);
    }

    /** AlarmsFragment下的item long click逻辑. */
    private boolean onItemLongClick(int position)
    {
        // Invalid positions still return true below, so the long press is consumed without showing
        // a menu.
        if(alarmsAdapter.isPositionValid(position)) {
            // Must be saved before the menu shows, because onMenuItemSelected and
            // onDeleteConfirmed read the row from selectedPosition instead of receiving it as an
            // argument.
            selectedPosition = position;
            AlarmItem item = (AlarmItem) alarmsAdapter.getItems().get(selectedPosition);

            ArrayList<MenuItemBuilder> menuItems = new ArrayList<>();

           buildMenuItems(menuItems, item);

            // 弹出长按列表项时的上下文操作菜单
            FloatMenu floatMenu = new FloatMenu(getHostActivity(), 130);
            floatMenu.items(menuItems);
            // Taps are resolved against this same menuItems list, so the order built in
            // buildMenuItems decides which action each entry triggers.
            floatMenu.setOnItemClickListener((view, position1) -> onMenuItemClick(menuItems, view, position1));
            // 菜单项显示位置依据手指touch点确定
            floatMenu.show(touchPoint);
        }

        // Returning true marks the long press as handled, whether or not a menu was shown.
        return true;
    }

    /**
     * 删除一个item确认对话框按钮OnClick回调.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which)
    {
        // Deletes by index, so it depends on selectedPosition still pointing at the long-pressed
        // row when the dialog is confirmed.
        getSessionManager().getAlarmCache().removeAlarm(getHostContext(), selectedPosition, true);
    }

    /**
     * Chat-type rows (9, 4, 8) get three entries in this order: pin or unpin, then mark read or
     * unread, then delete. Every other type gets only delete. Example: a pinned friend chat with
     * flagNum "3" gives unpin (constThree), mark read (constFour) and delete (constOne).
     */
    protected void buildMenuItems(ArrayList menuItems, AlarmItem item)
    {
        if(menuItems == null)
            return;

        // 只有会话类型的消息项才有“置顶”和“已读/未读”选项，其它类型只弹出“删除”选项
        if((item.getAlarmType() == 9 || item.getAlarmType() == 4 || item.getAlarmType() == 8)) {
            MenuItemBuilder menuItem = null;
            // 根据当前是否为“置顶”状态来显示不同的操作文本
            if(item.isAlwaysTop())
                menuItem = new MenuItemBuilder().setTitle("取消置顶").setIcon(R.drawable.main_alarms_menu_item_uptop_ico).setType(constThree);
            else
                menuItem = new MenuItemBuilder().setTitle("置顶聊天").setIcon(R.drawable.main_alarms_menu_item_top_ico).setType(constTwo);
            menuItems.add(menuItem);
        }
        if(item.getAlarmType() == 9
                || item.getAlarmType() == 4
                || item.getAlarmType() == 8)
        {
            // 未读消息数量大于0时，显示“设为已读”，否则显示“设为未读”
            MenuItemBuilder menuItem;
            // flagNum is a string parsed as an int with 0 as the fallback; only a count above 0
            // offers mark read. For example "5" gives constFour and "0" gives constFive.
            if (StringUtils.getIntValue(item.getFlagNum(), 0) > 0)
                menuItem = new MenuItemBuilder().setTitle("设为已读").setIcon(R.drawable.main_alarms_menu_item_read_ico).setType(constFour);
            else
                menuItem = new MenuItemBuilder().setTitle("设为未读").setIcon(R.drawable.main_alarms_menu_item_unread_ico).setType(constFive);
            menuItems.add(menuItem);
        }
        // "删除"总是最后一个菜单项
        MenuItemBuilder menuItem = new MenuItemBuilder().setTitle(getResourceString(R.string.general_delete)).setIcon(R.drawable.main_alarms_menu_item_del_ico).setType(constOne);
        menuItems.add(menuItem);
    }


    /**
     * POPUP菜单列表项的OnClick回调.
     */
    protected void onMenuItemSelected( MenuItemBuilder menuItem)
    {
        // The item is read at selectedPosition from the alarm cache list, the same list the
        // adapter's createItems returns, so the long-press index maps to the row under the menu.
        AlarmItem item = (AlarmItem) getSessionManager()
                            .getAlarmCache().getList().getDataList().get(selectedPosition);
        switch (menuItem.getType())
        {
            // 单个消息项删除确认对话框
            case constOne:
                // 系统预定义的消息项不允许删除
                if(item != null && AlarmCache.isPendingType(item.getAlarmType()))
                {
                    // Entries that AlarmCache.isPendingType flags get only this toast and keep
                    // their row.
                    WidgetUtils.showToast(getHostContext(), getResourceString(R.string.main_alarms_list_view_cant_delete_systemdefine), WidgetUtils.ToastType.INFO);
                    return;
                }

                // Deletion waits for confirmation; the positive button calls onDeleteConfirmed and
                // the negative button only dismisses the dialog.
                AlertDialogHelper.AlertDialogBuilder dialog = new AlertDialogHelper.AlertDialogBuilder(getHostContext());
                dialog.setTitle(getResourceString(R.string.general_are_u_sure))
                        .setMessage(getResourceString(R.string.main_alarms_list_view_delete_item_hint))
                        .setPositiveButton(getResourceString(R.string.general_ok), (di, which)-> this.onDeleteConfirmed(di, which))
                        .setNegativeButton(getResourceString(R.string.general_cancel), null)
                        .show();
                break;
            // 会话置顶
            case constTwo:
                // Pin changes rebind only the row at selectedPosition, which is enough to refresh
                // its pin icon.
                getSessionManager().getAlarmCache().setAlwaysTop(getHostContext(), true, item);
                // 刷新界面上的置顶图标
                alarmsAdapter.notifyItemChanged(selectedPosition);
                break;
            // 取消置顶
            case constThree:
                getSessionManager().getAlarmCache().setAlwaysTop(getHostContext(), false, item);
                // 刷新界面上的置顶图标
                alarmsAdapter.notifyItemChanged(selectedPosition);
                break;
            // 标为已读
            case constFour:
                // Read-state changes post null to getAlarms instead of notifying a single row.
                // postValue delivers on the main thread, and onAlarmsChanged ignores the value and
                // rebinds the whole list.
                getSessionManager().getAlarmCache().setReadStatus(getHostContext(), item, true);
                // 本地数据变化，通知列表数据的观察者
                alarmsViewModel.getAlarms().postValue(null);
                break;
            // 标为未读
            case constFive:
                getSessionManager().getAlarmCache().setReadStatus(getHostContext(), item, false);
                // 本地数据变化，通知列表数据的观察者
                alarmsViewModel.getAlarms().postValue(null);
                break;

            default:
                // 啥也不做
                break;
        }
    }

    /**
     * 好友备注更新广播接收（为了处理好友备注修改成功后
     * 列表昵称的同步刷新问题）.
     */
    protected void registerFriendRemarkReceiver()
    {
        // 新建接收器并注册广播
        friendRemarkReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only friend_uid is used to find the row; the nickname extra is just logged,
                // because onBindViewHolder reads the remark name again from the friends list
                // provider.
                String friendUid = intent.getStringExtra("friend_uid");
                String friendNickname_remark = intent.getStringExtra("friend_nickname_with_remark");
                Log.i(logTag, "【好友备注更新】收到 (friendUid="+friendUid+"，friendNicknameWithRemark="+friendNickname_remark+") 已修改完成的广播通知！");

                // 取得当前要刷新好友备注的对应列表项的位置
                int position = AlarmsFragment.this.getSessionManager().getAlarmCache().findIndex(4, friendUid);
                // findIndex(4, friendUid) looks for this uid's friend-chat row (type 4).
                // INVALID_POSITION means there is no such row, so nothing is rebound.
                if(position != AdapterView.INVALID_POSITION)
                {
                    // 仅当找到对应列表项时才刷新
                    alarmsAdapter.notifyItemChanged(position);

                    Log.i(logTag, "【好友备注更新】当前列表item ui显示刷新成功！");
                }
            }
        };

        // Registered once per content view creation; onDestroyView unregisters it, so each
        // register call has a matching unregister.
        ReceiverUtils.register(getHostContext(), friendRemarkReceiver);
    }

    /**
     * ADAPTER DEFINE FOR RECYCLEVIEW.
     * 本列表使用的adapter类型.
     */
    private class AlarmsAdapter extends ARecyclerViewAdapter
    {
        @Override
        protected List createItems() {
            // Rows come from the alarm cache's data list, the same source that onMenuItemSelected
            // and the removeAlarm calls index by position.
            return AlarmsFragment.this.getSessionManager().getAlarmCache().getList().getDataList();
        }

        /**
         * 数据刷新通知方法覆盖，以处理列表为空时的占位视图.
         */
        @Override
        protected void onDataChanged() {
            // 如果列表中数据为空，则显示出列表为空时的占位视图
            boolean hasData = getItems().size() > 0;
            // Exactly one of the empty placeholder and the list is visible after each data change.
            noAlarmsLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);
            listView.setVisibility(hasData ? View.VISIBLE : View.GONE);
        }

        public AlarmsAdapter(Activity activity,
                             ItemClickListener listener,
                             ItemLongClickListener longClickListener) {
            // Each row inflates main_alarms_fragment_list_item, and onCreateViewHolder inflates it
            // with the adapter's layoutId.
            super(activity, R.layout.main_alarms_fragment_list_item, listener, longClickListener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // After the base bind, every view of the holder is set again for this row, including
            // views that end up hidden, because recycled holders keep the previous row's state.
            super.onBindViewHolder(viewHolder,position);

            AlarmItemViewHolder holder = (AlarmItemViewHolder) viewHolder;
            AlarmItem entity = (AlarmItem)items.get(position);
            // True only for chat types 8, 4 and 9 with a non-empty dataId whose notifications are
            // turned off in AppPrefs.
            final boolean isSilent = isSilentItem(entity.getAlarmType(),entity.getDataId());
            // 为true时表示没有未读消息
            final boolean showUnreadNumView = StringUtils.isEmpty(entity.getFlagNum(), true) || StringUtils.getIntValue(entity.getFlagNum(), 0) <= 0;

            // Set from the alarm title first; for friend chats (type 4) it is replaced below with
            // the friend's name with remark when the friend is known.
            holder.titleView.setText(entity.getTitle());
            // 消息发送日期显示到date上
            holder.dateView.setText(TimeToolKit.getTimeStringAutoShort(new java.util.Date(entity.getDate())));

            CharSequence content = null;
            String prefix = "";
            // 会话内容
            String sessionContent = entity.getAlarmContent();
            if(!StringUtils.isEmpty(sessionContent, true))
            {
                // 会话内容中的表情字符解析
                int emoWH = (int) (holder.msgView.getTextSize() * 1.2);
                // Emoji are drawn at 1.2 times the message text size. For example, 40px text gives
                // 48px by 48px emoji after the int cast.
                content = FaceSpanUtils.buildSpannableText(context, sessionContent, emoWH, emoWH, 0);
                holder.msgView.setText(content);
            }
            else
            {
                // Blank content skips emoji parsing; null becomes an empty string so the view is
                // cleared.
                content = sessionContent == null ? "" : sessionContent;
                holder.msgView.setText(content);
            }

            // 未读消息红点显示区域
            View unreadNumBGView = holder.flagNumView;
            // showUnreadNumView is true when flagNum is empty or not above 0, meaning nothing is
            // unread; both the count badge and the dot are then hidden.
            if(showUnreadNumView)
            {
                unreadNumBGView.setVisibility(View.GONE);
                holder.flagDotView.setVisibility(View.GONE);
            }
            else
            {
                // 已经设置勿扰模式
                if (isSilent)
                {
                    // Muted chats show only a dot in place of the count; unmuted chats show the
                    // count badge.
                    unreadNumBGView.setVisibility(View.GONE);
                    holder.flagDotView.setVisibility(View.VISIBLE);
                }
                // 正常模式
                else
                {
                    unreadNumBGView.setVisibility(View.VISIBLE);
                    holder.flagDotView.setVisibility(View.GONE);
                }

                // The count text is set in both cases, even when the number view is hidden for a
                // muted chat.
                holder.flagNumView.setText(entity.getFlagNum());
            }

            // 消息前缀
            int msgColor;
            // An @-mention prefix takes priority over the muted unread-count prefix. For example,
            // a muted chat with flagNum "3" and no mention shows "[3条消息]" in gray, and the same
            // chat with a mention shows the red @ prefix; otherwise the prefix view is hidden.
            int msgVisibility = View.GONE;
            if(entity.isAtMe())
            {
                msgColor = R.color.red_for_at;
                prefix = "[有人@我]";
                msgVisibility = View.VISIBLE;
            }
            // 有未读消息、且设置了消息免打扰的，显示未读条数前缀
            else if(!showUnreadNumView && isSilent)
            {
                msgColor = R.color.gray_dark_for_text;
                prefix = "["+entity.getFlagNum()+"条消息]";
                msgVisibility = View.VISIBLE;
            }
            else
            {
                prefix = "";
                msgColor = R.color.gray_dark_for_text;
            }
            holder.msgPrefixView.setVisibility(msgVisibility);
            holder.msgPrefixView.setText(prefix);
            holder.msgPrefixView.setTextColor(AlarmsFragment.this.getResources().getColor(msgColor));

            holder.alwaysTopIconView.setVisibility(entity.isAlwaysTop() ? View.VISIBLE : View.GONE);
            // Hidden on every bind so a recycled holder does not keep the guest flag; only
            // stranger chats (type 8) whose uid is not special turn it back on below.
            holder.titleLeftFlagView.setVisibility(View.GONE);
            // 勿扰模式标识ICON显示控制
            holder.silentIconView.setVisibility(isSilent ? View.VISIBLE : View.GONE);

            // Cancels any Glide load still aimed at this recycled ImageView, so a late avatar from
            // an earlier row cannot overwrite this row's icon.
            Glide.with(context).clear(holder.iconView);

            if (entity.getAlarmType() == 2) {
                holder.iconView.setImageResource(R.drawable.main_alarms_sns_addfriendreject2r_message_icon);
            }
            else if (entity.getAlarmType() == 4) {
                // The default chat icon is set first and stays in place when friendUid is null and
                // no avatar load starts.
                holder.iconView.setImageResource(R.drawable.main_alarms_chat_message_icon);
                final String friendUid = entity.getDataId();
                if (friendUid != null) {
                    // 取得对应的UserEntity好友对象
                    String userAvatarFileName = null;

                    // The friend is looked up on each bind, so a changed remark appears once the
                    // remark receiver calls notifyItemChanged for this row.
                    UserEntity friendUserEntity = AlarmsFragment.this.getSessionManager().getFriendsListProvider().getFriend(friendUid);
                    if (friendUserEntity != null) {
                        userAvatarFileName = friendUserEntity.getUserAvatarFileName();
                        // 好友“备注”名显示
                        holder.titleView.setText(friendUserEntity.getNickNameWithRemark());
                    }

                    boolean hasUserAvatar = StringUtils.isEmpty(userAvatarFileName, true);
                    GroupAvatarLoader.loadUserAvatar(getContext(), friendUid, userAvatarFileName, holder.iconView, 7, R.drawable.main_alarms_chat_message_icon, hasUserAvatar, false);
                }
            }
            else if (entity.getAlarmType() == 8) {
                final String chatUidWhatClicked = entity.getDataId();

                // Rows whose uid AppUtils.isSpecialUid accepts get no guest flag.
                if (!AppUtils.isSpecialUid(chatUidWhatClicked)) {
                    holder.titleLeftFlagView.setVisibility(View.VISIBLE);
                    holder.titleLeftFlagView.setText(AlarmsFragment.this.getResourceString(R.string.main_alarms_list_view_item_title_flag_guest));
                    holder.titleLeftFlagView.setBackgroundResource(R.drawable.main_alarms_item_flag_guest_bg_ico);
                }

                holder.iconView.setImageResource(R.drawable.main_alarms_tenpchat_message_icon);
                if (chatUidWhatClicked != null) {
                    String userAvatarFileName = entity.getAvatarFileName();
                    // Stranger avatars use the file name stored on the alarm item, because the
                    // friends list has no entry for a non-friend.
                    GroupAvatarLoader.loadUserAvatar(getContext(), chatUidWhatClicked, userAvatarFileName, holder.iconView, 7, R.drawable.main_alarms_tenpchat_message_icon, true, false);
                }
            }
            else if (entity.getAlarmType() == 9) {
                final String gidWhatClicked = entity.getDataId();
                holder.iconView.setImageResource(R.drawable.groupchat_groups_icon_default);
                // With a null gid the default group icon set just above stays in place.
                if(gidWhatClicked != null)
                    GroupAvatarLoader.loadGroupAvatar(Glide.with(getContext()), gidWhatClicked, holder.iconView, 7, false, -1);
            }

            else if (entity.getAlarmType() == 1) {
                holder.iconView.setImageResource(R.drawable.main_alarms_sns_addfriendrequest_message_icon);
            }
            else if (entity.getAlarmType() == 6 || entity.getAlarmType() == 7) {
                holder.iconView.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
            }
            else {
                holder.iconView.setImageResource(R.drawable.main_alarms_system_message_icon);
            }
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // inflater and layoutId are inherited from ARecyclerViewAdapter; every row uses the
            // one item layout, so viewType is not used.
            View itemView = inflater.inflate(layoutId, parent, false);
            return new AlarmItemViewHolder(itemView);
        }

        /** 自已定义的、仅用于本fgm勿扰判断的私有方法. */
        private boolean isSilentItem(int chatType, String dataUid)
        {
            // 仅针对过滤这些消息类型
            if( !StringUtils.isEmpty(dataUid)
                    && ((chatType == 8)
                    || (chatType == 4)
                    || (chatType == 9)) )
            {
                // 判断数据uid对应的会话是否已设置了勿扰模式
                return !AppPrefs.isMsgNotify(AlarmsFragment.this.getHostContext(), dataUid);
            }
            // Non-chat types and empty ids never count as muted, so they never show the dot or the
            // muted prefix.
            return false;
        }
    }

    /**
     * 某项消息项UI显示控制器.
     */
    private class AlarmItemViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * All row views are looked up once in the constructor, so onBindViewHolder does no
         * findViewById calls.
         */
        TextView titleView = null;
        TextView msgPrefixView = null;
        TextView msgView = null;
        TextView dateView = null;
        TextView flagNumView = null;
        TextView flagDotView = null;
        ImageView iconView = null;
        ImageView silentIconView = null;
        ImageView alwaysTopIconView = null;
        TextView titleLeftFlagView = null;

        public AlarmItemViewHolder(View itemView)
        {
            super(itemView);

            titleView = itemView.findViewById(R.id.main_alarms_list_item_titleView);
            msgPrefixView = itemView.findViewById(R.id.main_alarms_list_item_msgPrefixView);
            msgView = itemView.findViewById(R.id.main_alarms_list_item_msgView);
            dateView = itemView.findViewById(R.id.main_alarms_list_item_dateView);
            flagNumView = itemView.findViewById(R.id.main_alarms_list_item_flagNumView);
            flagDotView = itemView.findViewById(R.id.main_alarms_list_item_flagDotView);
            iconView = itemView.findViewById(R.id.main_alarms_list_item_iconView);
            silentIconView = itemView.findViewById(R.id.main_alarms_list_item_silentIconView);
            alwaysTopIconView = itemView.findViewById(R.id.main_alarms_list_item_alwayTopIconView);
            titleLeftFlagView = itemView.findViewById(R.id.main_alarms_list_item_titleLeftFlagView);
        }
    }

    @Override
    public boolean handleTouchEvent(MotionEvent ev)
    {
        // Only ACTION_DOWN is recorded, so touchPoint holds the raw screen point where the latest
        // gesture began; onItemLongClick shows the float menu there.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchPoint.x = (int)ev.getRawX();
            touchPoint.y = (int)ev.getRawY();
        }
        // The event is still passed to the base class, so recording the point does not change
        // normal touch handling.
        return super.handleTouchEvent(ev);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        // The order below matters: the list and adapter exist before the helpers, the helpers
        // before the observers that call them, and the observers come last, so the first LiveData
        // delivery finds every view ready.
        View rootView = super.createContentView(inflater, container);
        noAlarmsLayout = rootView.findViewById(R.id.main_alarms_list_noAlarmsLL);

        // 初始化列表视图
        initListView(rootView);
        // 初始化可选之可视组件
        initOptionalViews();
        // 初始化各view的helper实例
        initHelpers(rootView);
        // 注册好友备注更新广播接收（为了处理好友备注修改成功后
        // 列表昵称的同步刷新问题）
        registerFriendRemarkReceiver();

        initLiveDataObserver();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // 反注册好友备注更新广播接收者
        ReceiverUtils.unregister(getHostContext(), friendRemarkReceiver);

        Log.i(logTag, "Alarms-AlarmsGragment中： onDestroyView()被调用了！！！！！");

        // The receiver is unregistered before the base teardown; createContentView registers a new
        // one if the view is built again.
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        // Reloads on every resume as well as in setUserVisibleHint; the result comes back through
        // the getAlarms observer.
        super.onResume();

        // 每次恢复显示时都重新加载列表数据
        alarmsViewModel.loadAlarmsData();

        // bbsAlarmHelper stays null until createContentView has run, so the refresh is skipped
        // before then.
        if(bbsAlarmHelper != null)
            bbsAlarmHelper.refresh();


        Log.i(logTag, "Alarms-AlarmsGragment中： onResume()被调用了！！！！！");
    }
}
