package com.selsatec.chat.logic.search.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import util.StringUtils;

import com.selsatec.chat.logic.search.model.SearchResult;

import java.util.List;

import searchmodule.SearchModule;

/**
 * 搜索功能View-Model层class.
 */
public class DataSourceViewModel extends ViewModel {
	/**
	 * Every setValue on resultLiveData runs through mainHandler, because MutableLiveData.setValue
	 * must be called on the main thread; search work runs on the "search" HandlerThread.
	 */
	private final static String TAG = "DataSourceViewModel";
	private MutableLiveData<SearchResult> resultLiveData = null;
	private String currentKeyword = null;
	// Last keyword passed to search(); read and written on the main thread only.
	private String latestKeyword = null;
	private Handler workerHandler = null;
	private Handler mainHandler = new Handler();
	private HandlerThread searchThread = null;

	private void postResult(SearchModule module, List result) {
		resultLiveData.setValue(new SearchResult(module, result)); //MutableLiveData setValue() must be in UI Thread
	}

	/**
	 * Posting null tells the observer that the current search has finished with no rows, so the
	 * fragment switches to its empty view.
	 */
	private void postEmptyResult() {
		// 【注意】通知时要传一个null进来！这样ui端代码那边才知道本次“搜索任务”已经结束。
		resultLiveData.setValue(null);
	}

	/**
	 * 执行搜索逻辑的核心代码。
	 *
	 * @param parentModules 检索模块
	 * @param keyword 检索关键字
	 */
	private void searchModules(List parentModules, final String keyword) {
		// Tracks whether any module produced rows for this keyword; if none did, one null result
		// is posted at the end so the UI still learns the search finished.
		boolean hasResult = false;
		// 遍历各个检索结果模块的实现代码
		for (final SearchModule module:(List<SearchModule>)parentModules) {
			// 调用各子模块实现的实际查询方法，得到本次检索的结果
			final List result = module.search(keyword,module.isShowAll());
			// 如果是当前“搜索任务”的结果且查询结果不为空，则立即把最新的查询结果通知给UI端
			if(keyword.equals(currentKeyword) && result != null && result.size() > 0) {
				// currentKeyword这个字段是“全局”的，加此判断和结果通知是确保仅当前“搜索任务”的结果才会被UI端展示到界面上
				mainHandler.post(() -> {
					if(keyword.equals(latestKeyword))
						postResult(module,result);
				});
				hasResult = true;	//标记
			}
		}
		// 搜素完成时，如果没有找到任何结果，也需要将此通知UI端（因为它需要知道本次“搜索任务”已经完成了）
		if(keyword.equals(currentKeyword) && !hasResult) {
			mainHandler.post(() -> postEmptyResult());
		}
		// Clearing the keyword after the run lets the same keyword be searched again later; a
		// newer search that has already replaced currentKeyword is kept.
		if(keyword.equals(currentKeyword))
			currentKeyword = null;
	}

	/**
	 * 执行一次搜索操作，使用给定的模块列表及关键字作为参数调用。
	 *
	 * @param keyword 搜索关键字
	 * @param parentModules 搜索的模块列表
	 */
	public void search(final String keyword, List parentModules) {
		// Null or empty keywords are dropped before touching currentKeyword, so no worker task is
		// queued and nothing is posted to the UI.
		if(StringUtils.isEmpty(keyword)) {
			Log.w(TAG,"\u65e0\u6548\u7684\u641c\u7d22\u5173\u952e\u5b57\uff0ck=null !");
			return;
		}
		// A repeat of the keyword still being searched is ignored, so one search never queues two
		// passes that post duplicate rows.
		if(currentKeyword != null && currentKeyword.equals(keyword)) {
			Log.w(TAG,"\u91cd\u590d\u7684\u5173\u952e\u5b57\u641c\u7d22\uff0c\u672c\u6b21\u641c\u7d22\u4efb\u52a1\u88ab\u5ffd\u7565\uff08k="+keyword+"\uff09 !");
			return;
		}
		currentKeyword = keyword; //赋值
		latestKeyword = keyword;
		// Tasks on workerHandler run one at a time in order, so each search finishes before the
		// next starts; results from a replaced keyword are filtered out by the currentKeyword
		// check.
		workerHandler.post(() -> searchModules(parentModules, keyword)); // 执行搜索动作
	}

	public MutableLiveData<SearchResult> getResultLiveData() {
		return resultLiveData;
	}

	public DataSourceViewModel() {
		this.resultLiveData = new MutableLiveData<SearchResult>();
		// 把“全局搜索”用的后台线程和handler初始化好
		if(workerHandler == null) {
			searchThread = new HandlerThread("search");
			searchThread.start();
			workerHandler = new Handler(searchThread.getLooper());
		}
	}

	@Override
	protected void onCleared() {
		super.onCleared();
		Log.i(TAG, "@@@@\u3010\u641c\u7d22\u529f\u80fd-DataSourceViewModel\u3011onCleared\u88ab\u8c03\u7528\u4e86\uff01");
		if(searchThread != null) {
			// quit() stops the looper, so search tasks still queued are dropped once the ViewModel
			// is cleared.
			searchThread.quit();
		}
	}
}
