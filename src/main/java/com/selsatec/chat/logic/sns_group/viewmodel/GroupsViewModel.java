/*
 * Bridges a shared groups data source, reached through the application helper's groups provider,
 * to the UI through one LiveData. The constructor creates the LiveData and registers an Observer
 * on the provider's groups object, and any change there posts null to the LiveData. loadGroupsData
 * runs fetchGroupsData on a background executor, which posts the provider's current data list.
 * onCleared removes that observer through getGroups(null, false) again.
 */
package com.selsatec.chat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;

import app.executor.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通用模板：在构造时创建 LiveData 并 addObserver，在 onCleared 中移除观察者。
 * UI 层 observe(this, observer) 时会首先收到一次当前存在的 [LiveData] 值（若它被设置过），无需主动 loadData。
 * onCleared 中务必 removeObserver，避免内存泄漏。
 */
public class GroupsViewModel extends ViewModel
{
	private final static String TAG = GroupsViewModel.class.getSimpleName();

	private MutableLiveData groupsLiveData = null;
	private Observer groupsObserver = null;
	private final AtomicInteger loadingCount = new AtomicInteger(0);

	private void initLiveData()
	{
		Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData被调用了！");
		if (this.groupsLiveData == null)
		{
			this.groupsLiveData = new MutableLiveData<>();
		}

		// 全局分组数据发生改变时，通知 UI 层
		this.groupsObserver = (obserable, data) -> {
			Log.i(TAG, "@@@@2【GroupsViewModel】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");
			// Posts null, not the list, so a null value tells the observer that the data changed
			// rather than carrying the data.
			this.groupsLiveData.postValue(null);
		};
		MyApplication.getInstance().getHelper().getGroupsProvider().getGroups(null, false).addObserver(this.groupsObserver);
		Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData中..getGroupsListData().addObserver(this.listDatasObserver)！");
	}

	private void fetchGroupsData()
	{
		long start = System.currentTimeMillis();

		// The count drops as soon as the background work starts, so a loadGroupsData call that
		// arrives during the read is no longer blocked.
		loadingCount.decrementAndGet();

		ArrayList datas = MyApplication.getInstance().getHelper().getGroupsProvider().getGroups(null, false).getDataList();
		if(this.groupsLiveData != null)
		{
			this.groupsLiveData.postValue(datas);

			Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData完成，耗时：" + (System.currentTimeMillis() - start) + "ms");
		}
	}

	public MutableLiveData getGroupsListData2()
	{
		return this.groupsLiveData;
	}

	public void loadGroupsData()
	{
		Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData。。。。");

		// While a load is queued but not yet started the count stays at 1, so repeat calls return
		// without queueing another task.
		if(this.loadingCount.get() > 0)
		{
			return;
		}
		this.loadingCount.incrementAndGet();

		BackgroundExecutor.execute(() -> this.fetchGroupsData());
	}

	public GroupsViewModel() {
		initLiveData();
	}

	@Override
	protected void onCleared() {
		// 非常重要：ViewModel 生命周期结束时调用，清理引用
		super.onCleared();
		Log.i(TAG, "@@@@2【GroupsViewModel】onCleared被调用了！");
		if(this.groupsObserver != null) {
			MyApplication.getInstance().getHelper().getGroupsProvider().getGroups(null, false).removeObserver(this.groupsObserver);
		}
	}
}
