/*
 * Runs three independent server requests for a group-join screen off the main thread: fetching
 * group info by an id, fetching the user who shared it, and submitting the join. Each request has
 * its own MutableLiveData, created once in the constructor, and its own AtomicInteger that stops a
 * second call from queueing while one is pending. Each public load or submit method raises its
 * counter and hands the work to BackgroundExecutor. The worker lowers the counter first, calls
 * HttpRestHelper, and posts the DataFromServer result for UI observers.
 */
package com.selsatec.chat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.executor.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 在构造时创建 LiveData，数据在后台线程加载完成后通过 postValue 通知 UI 层。
 */
public class JoinGroupViewModel extends ViewModel{

	private final static String TAG = JoinGroupViewModel.class.getSimpleName();

	private MutableLiveData<DataFromServer> groupInfoLiveData = null;
	/**
	 * Each counter is 1 between a public call and the start of its worker, and 0 otherwise.
	 */
	private final AtomicInteger groupInfoLoadingCount = new AtomicInteger(0);
	private MutableLiveData<DataFromServer> sharedByUserLiveData = null;
	private final AtomicInteger sharedByUserLoadingCount = new AtomicInteger(0);
	private MutableLiveData<DataFromServer> submitJoinLiveData = null;
	private final AtomicInteger submitJoinLoadingCount = new AtomicInteger(0);

	private void initLiveData()
	{
		Log.i(TAG, "@@@@【" + TAG + "】initLiveData被调用了！");
		if (this.groupInfoLiveData == null)
		{
			this.groupInfoLiveData = new MutableLiveData<>();
		}

		if(this.sharedByUserLiveData == null)
		{
			this.sharedByUserLiveData = new MutableLiveData<>();
		}

		if(this.submitJoinLiveData == null)
		{
			this.submitJoinLiveData = new MutableLiveData<>();
		}
	}

	private void fetchGroupInfo(String share_id)
	{
		long start = System.currentTimeMillis();

		// Lowered before the network call, so while the request is in flight a new loadGroupInfo
		// can queue another one, and results are posted in whatever order they finish.
		this.groupInfoLoadingCount.decrementAndGet();

		DataFromServer d = HttpRestHelper.queryGroupInfo(share_id, null);
		if(this.groupInfoLiveData != null)
		{
			this.groupInfoLiveData.postValue(d);

			Log.i(TAG, "@@@@【" + TAG + "】loadGroupInfo完成，耗时：" + (System.currentTimeMillis() - start) + "ms");
		}
	}

	private void fetchSharedByUserInfo(String share_id) {
		long start = System.currentTimeMillis();

		this.sharedByUserLoadingCount.decrementAndGet();

		DataFromServer d = HttpRestHelper.queryUser(false, null, share_id);
		if(this.sharedByUserLiveData != null)
		{
			this.sharedByUserLiveData.postValue(d);
			Log.i(TAG, "@@@@【" + TAG + "】loadSharedByUserInfo完成，耗时：" + (System.currentTimeMillis() - start) + "ms");
		}
	}

	private void submitJoin(String group_id, int user_role, String login_not_create_user_select_userid, String greeting_info) {

		long start = System.currentTimeMillis();

		this.submitJoinLoadingCount.decrementAndGet();

		UserEntity user = MyApplication.getInstance().getHelper().getLocalUserInfo();
		// With no local user there is no uid or nickname to send, so the request is skipped and a
		// default failure result is posted instead, which still gives the observer an answer.
		if(user == null)
		{
			if(this.submitJoinLiveData != null)
			{
				DataFromServer d = DataFromServer.createDefaultFailed();
				this.submitJoinLiveData.postValue(d);
			}

			return;
		}

		// 体现是谁在操作
		String whoDoIt_user_uid = user.getUser_uid();
		String whoDoIt_nick_name = user.getNickname();
		// Builds a one-row list of group id, operator uid and nickname, for example [["g1", "u42",
		// "nick"]].
		List<List<String>> data = new ArrayList<>();
		List<String> userGroup = new ArrayList<>();
		userGroup.add(group_id);
		userGroup.add(whoDoIt_user_uid);
		userGroup.add(whoDoIt_nick_name);
		data.add(userGroup);

		// A user_role of 0 is sent as "1", and any other value, such as 1 or 2, is sent as "2".
		DataFromServer d = HttpRestHelper.submitJoinGroup(user_role == 0 ? "1" : "2",
				login_not_create_user_select_userid,
				greeting_info,
				group_id,
				data
		);
		if(this.submitJoinLiveData != null)
		{
			this.submitJoinLiveData.postValue(d);
			Log.i(TAG, "@@@@【" + TAG + "】submitJoinGroup完成，耗时：" + (System.currentTimeMillis() - start) + "ms");
		}
	}

	public MutableLiveData<DataFromServer> getGroupInfoData()
	{
		return this.groupInfoLiveData;
	}

	public MutableLiveData<DataFromServer> getSubmitJoinData() {
		return this.submitJoinLiveData;
	}

	public MutableLiveData<DataFromServer> getSharedByUserData() {
		return this.sharedByUserLiveData;
	}

	public void loadGroupInfo(String group_id)
	{
		Log.i(TAG, "@@@@【" + TAG + "】loadGroupInfo。。。。");

		if(this.groupInfoLoadingCount.get() > 0)
		{
			return;
		}
		this.groupInfoLoadingCount.incrementAndGet();

		BackgroundExecutor.execute(() -> this.fetchGroupInfo(group_id));
	}

	public void loadSharedByUserInfo(String share_id) {
		Log.i(TAG, "@@@@【" + TAG + "】loadSharedByUserInfo。。。。");

		if(this.sharedByUserLoadingCount.get() > 0)
		{
			return;
		}
		this.sharedByUserLoadingCount.incrementAndGet();

		BackgroundExecutor.execute(() -> this.fetchSharedByUserInfo(share_id));
	}

	/**
	 * The parameter order differs from submitJoin: user_role comes last here but second there.
	 */
	public void submitJoinGroup(String group_id, String login_not_create_user_select_userid, String greeting_info, int user_role) {
		Log.i(TAG, "@@@@【" + TAG + "】submitJoinGroup。。。。");

		if(this.submitJoinLoadingCount.get() > 0)
		{
			return;
		}
		this.submitJoinLoadingCount.incrementAndGet();

		BackgroundExecutor.execute(() -> this.submitJoin(group_id, user_role, login_not_create_user_select_userid, greeting_info));
	}

	/**
	 * All three LiveData objects exist once construction finishes, so the getters return non-null
	 * objects from then on.
	 */
	public JoinGroupViewModel() {
		initLiveData();
	}

}
