package com.selsatec.chat.logic.alarm.impl;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmCache;

import alarm.AlarmItem;

import app.executor.BackgroundExecutor;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Exposes the alarm list, total unread count, latest summary item and forum-unread signal as
 * LiveData, fed by observers on the shared alarm cache and notifiers.
 */
public class AlarmsViewModel extends ViewModel {

    private static final String TAG = "AlarmsViewModel";

    private MutableLiveData<ArrayListObservable> alarms = null;
    private MutableLiveData<Integer> unreadCount = null;
    private MutableLiveData<AlarmItem> alarmSummary = null;
    private MutableLiveData<Object> bbsUnread = null;
    private Observer alarmObserver = null;
    /**
     * Not read or written anywhere in this class.
     */
    private final AtomicInteger pendingRequests = new AtomicInteger(0);
    /**
     * Counts a pending clear; any value above zero makes further clear requests return at once.
     */
    private final AtomicInteger clearInProgress = new AtomicInteger(0);

    public AlarmsViewModel() {
        super();
        initLiveData();
    }

    /**
     * 初始化ViewModel下的LiveData对象
     */
    private void initLiveData() {
        Log.i(TAG, "@@@@3"+"【AlarmsViewModel】initLiveData被调用了！");

        if(this.alarms == null)
            this.alarms = new MutableLiveData<>();

        if(this.unreadCount == null) //未读消息总数
            this.unreadCount = new MutableLiveData<>();

        if(this.alarmSummary == null) //未读消息汇总
            this.alarmSummary = new MutableLiveData<>();

        if(this.bbsUnread == null) //论坛未读消息
            this.bbsUnread = new MutableLiveData<>();

        //** 注册消息列表变化观察者
        alarmObserver = (observable, data) -> onAlarmsChanged(observable, data);
        // Registered on every construction and removed again in onCleared, so the cache list does
        // not keep a cleared ViewModel alive.
        MyApplication.getInstance().getHelper().getAlarmCache().getList().addObserver(alarmObserver);

        //** 注册消息汇总变化观察者
        Observer onSummaryUpdateObserver = (observable, data) -> onSummaryChanged(observable, data);
        // setObserver keeps a single observer, so a newer ViewModel replaces this one, and
        // onCleared of either later sets it to null.
        MyApplication.getInstance()
                .getHelper()
                .getAlarmCache()
                .getNotifier()
                .setObserver(onSummaryUpdateObserver);

        //** 注册BBS未读消息变化观察者
        Observer bbsUnreadObserver = (observable, data) -> onBbsUnreadChanged(observable, data);
        MyApplication.getInstance()
                .getHelper()
                .getBbsNotifier()
                .setObserver(bbsUnreadObserver);
    }

    private void onAlarmsChanged(Observable observable, Object data) {
        // Posts null as a change signal only; observers have to read the list from the cache
        // themselves.
        alarms.postValue(null);
    }

    private void onSummaryChanged(Observable observable, Object data) {
        // The notifier has to pass an AlarmItem as data, or this cast throws.
        alarmSummary.postValue((AlarmItem) data);
    }

    private void onBbsUnreadChanged(Observable observable, Object data) {
        bbsUnread.postValue(null);
    }

    private void fetchUnreadCount() {
        int v = MyApplication.getInstance().getHelper().getAlarmCache().getTotalUnread();
        // postValue is used because this runs on a BackgroundExecutor thread.
        unreadCount.postValue(Integer.valueOf(v));
    }

    /**
     * 清空所有通知和未读消息
     */
    public void clearAllAlarmsAndBBSUnread() {
        Log.i(TAG, "@@@@3"+"【AlarmsViewModel】clearAllAlarmsAndBBSUnread。。。。");
        // The get and increment are separate steps, so two calls racing on different threads can
        // both get past this check.
        if(clearInProgress.get() > 0){
            //** 正在处理中，忽略本次调用
            return;
        }

        clearInProgress.incrementAndGet();
        BackgroundExecutor.execute(() -> clearAllAlarmsInternal());
    }

    // 内部方法，在子线程中执行
    private void clearAllAlarmsInternal() {
        long s = System.currentTimeMillis();
        // Decremented before the clear starts, so a second request made while the clear is still
        // running is accepted.
        clearInProgress.decrementAndGet();
        AlarmCache ret = MyApplication.getInstance().getHelper().getAlarmCache();
        // The cache clear has to finish before the list signal and the summary below, so observers
        // reread the emptied state.
        ret.clearAllAlarms(MyApplication.getInstance(), true);
        alarms.postValue(null);
        // The unread flag is reset before the summary is read, so the posted summary already shows
        // the cleared state.
        ret.getNotifier().setUnread(false);
        alarmSummary.postValue(MyApplication.getInstance()
                .getHelper()
                .getAlarmCache()
                .getNotifier()
                .getSummary());
        Log.i(TAG, "@@@@3"+"【AlarmsViewModel】clearAllAlarmsAndBBSUnread完成，耗时："+(System.currentTimeMillis()-s)+"ms");
    }

    public MutableLiveData<ArrayListObservable> getAlarms() {
        return this.alarms;
    }

    public MutableLiveData<Integer> getUnreadCount() {
        return this.unreadCount;
    }

    public MutableLiveData<AlarmItem> getAlarmSummary() {
        return this.alarmSummary;
    }

    public MutableLiveData<Object> getBbsUnread() {
        return this.bbsUnread;
    }

    public void loadAlarmsData() {
        Log.i(TAG, "@@@@3"+"【AlarmsViewModel】loadAlarmsData。。。。");

        // Posts null to make observers reload from the cache; it loads nothing itself.
        alarms.postValue(null);
    }

    public void refreshUnreadCount() {
        // The unread total is read off the main thread, and the result reaches observers later
        // through postValue.
        BackgroundExecutor.execute(() -> fetchUnreadCount());
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@3"+"【AlarmsViewModel】onCleared被调用了！");

        //** 退出时：反注册BBS未读消息变化观察者
        MyApplication.getInstance()
                .getHelper()
                .getBbsNotifier()
                .setObserver(null);

        //** 退出时：反注册消息列表变化观察者
        ArrayListObservable alarms = MyApplication.getInstance().getHelper().getAlarmCache().getList();
        // The list is checked for null because the cache may hand back none at teardown.
        if (alarms != null && alarmObserver != null) {
            alarms.removeObserver(alarmObserver);
        }

        //** 退出时：反注册消息汇总变化观察者
        MyApplication.getInstance()
                .getHelper()
                .getAlarmCache()
                .getNotifier()
                .setObserver(null);
    }
}
