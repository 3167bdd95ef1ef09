package com.selsatec.chat.logic.contact.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.chat.notify.ActionEventObserver;

import app.executor.BackgroundExecutor;

import listitem.ContactListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 好友列表管理viewModel类。
 * <p>
 * 该类负责从数据层拉取UI所需的好友数据，并把它们缓存到LiveData中（见：getFriendListLiveData()），以通知UI层。
 */
public class FriendsViewModel extends ViewModel {
    private final static String TAG = FriendsViewModel.class.getSimpleName();

    private MutableLiveData<List<ContactListItem>> friendListLiveData = null;
    private MutableLiveData<Object> listChangeLiveData = null;

    /**
     * Creates both LiveData objects and registers the live status and roster observers once each;
     * the null checks prevent double registration.
     */
    private void initLiveData() {
        Log.i(TAG, "@@@@【FriendsViewModel】initLiveData被调用了！");
        if (friendListLiveData == null) {
            friendListLiveData = new MutableLiveData<>();
        }

        if(listChangeLiveData == null) {
            listChangeLiveData = new MutableLiveData<>();
        }

        // 好友在线状态变动观察者
        if (liveStatusObserver == null) {
            // Both online and offline events post only the user's uid on the change channel; the
            // UI refreshes rows rather than reloading the list.
            liveStatusObserver = new ActionEventObserver() {
                @Override
                protected void onEventOn(String action, String uid) {
                    Log.i(TAG, "@@@@【FriendsViewModel】" + action + "上线了->，马上通过postValue通知ui！");
                    getListChangeLiveData().postValue(uid);
                }

                @Override
                protected void onEventOff(String action, String uid) {
                    Log.i(TAG, "@@@@【FriendsViewModel】" + action + "下线了<-，马上通过postValue通知ui！");
                    getListChangeLiveData().postValue(uid);
                }
            };
            UserEntity.addLiveStatusChangeObs(liveStatusObserver);
            Log.i(TAG, "@@@@【FriendsViewModel】initLiveData中.setLiveStatusChangeObs(this.friendsLiveStatusChangeObs)！");
        }

        // 全局好友数据改动观察者
        if (rosterObserver == null) {
            rosterObserver = (observable, data) -> onRosterChanged(observable, data);
            // The observer is attached to the shared roster list, so every change to it reaches
            // onRosterChanged.
            MyApplication.getInstance().getHelper().getFriendsListProvider().getFriends(null, false).addObserver(rosterObserver);
            Log.i(TAG, "@@@@【FriendsViewModel】initLiveData中..getRosterData().addObserver(this.listDatasObserver)！");
        }
    }

    /**
     * 数据变动liveData通知对象。
     */
    public MutableLiveData<Object> getListChangeLiveData() {
        return listChangeLiveData;
    }

    public MutableLiveData<List<ContactListItem>> getFriendListLiveData() {
        return friendListLiveData;
    }

    /*****************************************************************************************/
    /*****                                                                               *****/
    /**                                 用户(好友)列表相关数据逻辑                                 **/
    /*****                                                                              *****/
    /*****************************************************************************************/


    private Observer rosterObserver = null;
    /**
     * 全局Roster数据模型的通知事件处理
     */
    private void onRosterChanged(Observable observable, Object arg) {
        ArrayListObservable.UpdateDataToObserver info = null;
        if(arg != null) {
            info = (ArrayListObservable.UpdateDataToObserver)arg;
        }
        // 如果是"添加了一个item"的操作事件，则将调用reloadFriendsData()进行列表刷新处理，否则即马上发通知给UI更新
        if(info != null && info.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
            Log.i(TAG, "@@@@【FriendsViewModel】全局数据模型中已add了一条数据，马上reloadFriendsData(..)！");
            reloadFriendsData();
        }
        else {
            Log.i(TAG, "@@@@【FriendsViewModel】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");
            getListChangeLiveData().postValue(info);
        }
    }

    /**
     * Counts pending background reloads; reloadFriendsData submits only while it is 0, and
     * reloadContact decrements it when done.
     */
    private final AtomicInteger pendingReloadCount = new AtomicInteger(0);
    /**
     * 手动重载好友数据，该重载结果将通过LiveData发送通知给UI层。
     */
    private void reloadContact() {
        long startTime = System.currentTimeMillis();
        List<ContactListItem> resultList = null;
        FriendCache pubAndPriFriendCache = MyApplication.getInstance().getHelper().getFriendsListProvider();
        ArrayList<UserEntity> rosterItems = pubAndPriFriendCache.getFriends(null, false).getDataList();
        if(this.friendListLiveData != null) {
            if(rosterItems != null)
                rosterItems = (ArrayList<UserEntity>) rosterItems.clone();
            resultList = ContactListItem.fromFriends(rosterItems);
            this.friendListLiveData.postValue(resultList);
        }
        // The count is decremented even when nothing was posted, so later reloads are not blocked.
        this.pendingReloadCount.decrementAndGet();
        Log.i(TAG, "@@@@【FriendsViewModel】reloadContact完成，耗时："+(System.currentTimeMillis()-startTime)+"ms");
    }

    /**
     * 手动重载好友数据，该重载结果将通过LiveData发送通知给UI层。
     */
    public void reloadFriendsData() {
        Log.i(TAG, "@@@@【FriendsViewModel】reloadFriendsData正在被调用。。。。");
        // 已有未完成的重载任务时不再重复提交
        if(pendingReloadCount.get()>0)
            return;
        else
            pendingReloadCount.incrementAndGet();
        // 在后台线程中重载好友数据
        BackgroundExecutor.execute(() -> reloadContact());
    }

    // ================================================================
    private Observer liveStatusObserver = null;

    public FriendsViewModel() {
        // 初始化好友列表LiveData
        initLiveData();
    }


    /**
     * Removes both observers so the static live status list and the shared roster do not keep this
     * ViewModel alive.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@【FriendsViewModel】onCleared被调用了！");
        // 注销在线用户状态变动事件监听器
        UserEntity.removeLiveStatusChangeObs(liveStatusObserver);
        // 删除Roster数据模型的数据观察者
        if(null != rosterObserver) {
            MyApplication.getInstance().getHelper().getFriendsListProvider().getFriends(null, false).removeObserver(rosterObserver);
        }
    }
}
