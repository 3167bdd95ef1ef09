/*
 * Shows global search results and the panels around them. search() clears the old rows, hides the
 * description panel and hands the keyword to DataSourceViewModel. The view model reports each
 * non-empty module result, or null when nothing matched, through LiveData. showResult() then adds
 * the rows to the list, or shows the no-data panel. clearResults() and showDescription() switch
 * back to the description panel. Only one of the list and the no-data panel is visible at a time
 * after a result arrives.
 */
package com.selsatec.chat.logic.search.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.StringUtils;

import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.model.SearchResult;

import java.util.List;

/**
 * 全局搜索界面Fragment。
 */
public class SearchImplFragment extends BaseFragment {
    /**
     * Obtained in inflateView, so search() needs the view to have been inflated first.
     */
    private DataSourceViewModel viewModel = null;
    /**
     * Stays null until the first non-empty result arrives. clearResults() and search() therefore
     * check for null before clearing it.
     */
    private SearchResultListAdapter adapter = null;
    private RecyclerView recyclerView = null;
    private LinearLayout noDataLayout = null;
    private LinearLayout descLayout = null;
    private TextView descTextView = null;

    ///////////////// search results showing ///////////////////////////////////////////////////////

    /**
     * 透传展现上层传过来的检索结果给Adapter。
     *
     * @param result 结果集（为null或为空时表示本次搜索没有结果）
     */
    private void showResult(SearchResult result) {
        // A null result is what the view model posts when no module found anything. An empty list
        // is treated the same way.
        if (result != null && result.getResults().size() > 0) {
            // 如果查询结果显示列表区域原先还没有被显示，则在此先显示之
            recyclerView.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);

            // The adapter and layout manager are attached only once. Later results are added to
            // the same adapter, so rows from several modules pile up in one list.
            if (adapter == null) {
                adapter = new SearchResultListAdapter(this);
                recyclerView.setAdapter(adapter); //Adapter设置
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
            // 正式：提交给Adapter显示到界面上
            adapter.submitResult(result);
        } else {
            // 查询为空时，显示“暂无搜索结果”界面
            recyclerView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    ///////////////// Fragment overrides ////////////////////////////////////////////////////////////

    @Override
    protected void onViewInitialized() {
        // recyclerView is assigned in inflateView, so this hook relies on inflation having
        // happened before it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 列表滚动时隐藏掉键盘
                WidgetUtils.hideInputMethod(getActivity(),getView());
            }
        });
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup viewGroup) {
        View parentView = inflater.inflate(R.layout.search_result_fragment, viewGroup, false);
        // Scoped to this fragment's ViewModelStore. The same instance, with its background search
        // thread, is returned each time the view is inflated again while the fragment lives.
        viewModel = new ViewModelProvider(this).get(DataSourceViewModel.class);
        // The observer is bound to the view's lifecycle, so it is removed when the view is
        // destroyed and showResult only touches views that are currently shown.
        viewModel.getResultLiveData().observe(getViewLifecycleOwner(), searchResultt -> showResult(searchResultt));
        recyclerView = parentView.findViewById(R.id.search_result_fragment_recyclerView);  //结果列表
        noDataLayout = parentView.findViewById(R.id.search_result_fragment_nodataLL);     //“暂无搜索结果”
        descLayout = parentView.findViewById(R.id.search_result_fragment_descLL);//描述提示面板区域
        descTextView = parentView.findViewById(R.id.search_result_fragment_descTextView);//描述提示文字显示控件
        return parentView;
    }

    ///////////////// public APIs ///////////////////////////////////////////////////////////////////

    public void clearResults() {
        // Clears the adapter's rows and module map, then shows only the description panel.
        if(adapter != null){
            adapter.clearAll();  //清空结果
        }
        // 把（初始时）显示全局搜索提示文字的区域显示出来
        descLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * 搜索执行：先调用adapter.clearAll()清空旧结果，再由后台把最新结果推送给adapter。
     * @param queryKeyword 搜索关键词
     * @param parentModules 搜索模块
     */
    public void search(String queryKeyword, List parentModules) {
        // Old rows are cleared before the search is started, so each module result the view model
        // posts is added to an empty list. The list and no-data panel keep their visibility until
        // the first post arrives.
        if(adapter != null){
            adapter.clearAll();  //清空结果
        }
        // 把显示搜索的描述字符串的区域隐藏掉
        descLayout.setVisibility(View.GONE);
        // 使用给定的关键词进行搜索，并触发后续的UI反馈
        viewModel.search(queryKeyword, parentModules);
    }

    /**
     * A null or empty text hides the description panel. Any other text shows the panel with that
     * text.
     */
    public void showDescription(String desc){
        if(StringUtils.isEmpty(desc)) {
            descLayout.setVisibility(View.GONE);
        } else {
            descLayout.setVisibility(View.VISIBLE);
            descTextView.setText(desc);
        }


    }
}
