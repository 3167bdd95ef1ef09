package com.selsatec.chat.logic.contact.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;

import java.util.Observable;
import java.util.Observer;

/**
 * 好友请求管理viewModel类。
 *
 */
public class FriendsReqViewModel extends ViewModel {
    private final static String TAG = FriendsReqViewModel.class.getSimpleName();

    private MutableLiveData<Integer> unreadCountLiveData = null;

    /**
     * Creates the LiveData and registers one observer with the friend request manager; the null
     * checks keep repeated calls from registering twice.
     */
    private void initLiveData() {
        Log.i(TAG, "@@@@5【FriendsReqModel】initLiveData被调用了！");
        if (unreadCountLiveData == null) {
            unreadCountLiveData = new MutableLiveData<>();
        }
        // 全局未读请求数变动观察者
        if (unreadCountObserver == null) {
            // The lambda forwards manager notifications to onUnreadCountChanged, which posts to
            // the UI.
            unreadCountObserver = (observable, unreadCount) -> onUnreadCountChanged(observable, unreadCount);
            MyApplication.getInstance().getHelper().getFriendRequestManager().addUnreadChangedObserver(unreadCountObserver);
            Log.i(TAG, "@@@@5【FriendsReqModel】initLiveData中.addUnreadChangedObserver(this.unreadCountChangedObserver)！");
        }
    }


    /*****************************************************************************************/
    /*****                                                                               *****/
    /**                                  未读数相关处理逻辑                                **/
    /*****                                                                              *****/
    /*****************************************************************************************/

    private Observer unreadCountObserver;
    /**
     * 全局未读请求数变动的观察者
     */
    private void onUnreadCountChanged(Observable observable, Object arg)
    {
        // A null notification argument is treated as 0 unread.
        int unreadCount = arg != null?(int)arg:0;
        Log.i(TAG, "@@@@5【FriendsReqModel】好友请求数有变动（unreadCount="+unreadCount+"），马上通过postValue通知ui！");
        // postValue is used because the manager may notify from a background thread.
        unreadCountLiveData.postValue(unreadCount);
    }

    /**
     * Marks every request read in the manager, then pushes the recalculated count to the UI.
     */
    public void clearUnreadCountData() {

        Log.i(TAG, "@@@@【FriendsReqViewModel】clearUnreadCountData正在被调用。。。。");
        MyApplication.getInstance().getHelper().getFriendRequestManager().setAllRead(false);
        // 重新发通知给UI层
        reloadUnreadCountData();
    }

    public int getUnreadCount() {
        return MyApplication.getInstance().getHelper().getFriendRequestManager().getUnreadCount();
    }

    public MutableLiveData<Integer> getUnreadCountLiveData() {
        return unreadCountLiveData;
    }

    /**
     * 手动重载好友请求未读数，该请求结果将通过LiveData发送通知给UI层。
     */
    public void reloadUnreadCountData() {
        Log.i(TAG, "@@@@【FriendsReqViewModel】reloadUnreadCountData正在被调用。。。。");
        // 重新计算未读数
        int unreadCount = getUnreadCount();
        // 重新发通知给UI层
        if(this.unreadCountLiveData != null)
            this.unreadCountLiveData.postValue(unreadCount);
    }

    public FriendsReqViewModel() {
        // 初始化未读总数liveData
        initLiveData();
    }

    /**
     * Unregisters the manager observer so the manager does not keep this ViewModel alive after it
     * is cleared.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@5【FriendsReqModel】onCleared被调用了！");
        // 删除未读请求数的观察者
        if(this.unreadCountObserver != null) {
            MyApplication.getInstance().getHelper().getFriendRequestManager().removeUnreadChangedObserver(unreadCountObserver);
        }
    }
}
