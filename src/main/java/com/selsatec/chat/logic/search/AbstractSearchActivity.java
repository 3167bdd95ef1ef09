/*
 * Base search screen whose subclasses only supply the search modules. onPrepare reads the keyword,
 * the show-all flag and the auto-focus flag from the intent. onInitData inflates the layout, binds
 * the input listener, places a SearchImplFragment into contentLayout, asks the subclass for its
 * modules and posts a summary of their labels. Each query change either searches the fragment
 * across the shared module list or clears it when the query is empty. A keyword passed in the
 * intent is filled into the input on a later main-thread pass.
 */
package com.selsatec.chat.logic.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import util.StringUtils;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.SearchInputView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.impl.SearchImplFragment;

import java.util.ArrayList;
import java.util.List;

import searchmodule.SearchModule;

public abstract class AbstractSearchActivity extends ActivityRoot {
    private SearchImplFragment searchFragment = null;

    private SearchInputView searchInputView = null;

    /**
     * Shared module list: addSearchTypes fills it in showResults and onQueryChanged passes it to
     * each search. Each call to showResults appends the modules again.
     */
    private List results = new ArrayList();

    protected String keyword = null;
    protected boolean showAllResult = false;// 用于次级搜索设置显示所有结果
    protected boolean autoFocusSearchInput = true;

    @Override
    protected void onPrepare() {
        keyword = getIntent().getStringExtra("keyword");
        showAllResult = getIntent().getBooleanExtra("showAllResult", false);
        // Defaults to true, so the input keeps its focus unless the intent says otherwise.
        autoFocusSearchInput = getIntent().getBooleanExtra("autoFocusSearchInputView",
                true);
    }

    @Override
    protected void onInitViews() {

        // 取消事件
        findViewById(R.id.search_input_toolbar_cancel_input).setOnClickListener((v) -> {
            onCancelClick(v);
        });

    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        setContentView(R.layout.search_activity);

        searchInputView = (SearchInputView) findViewById(R.id.search_input_toolbar_search_input_view);
        bindSearchInput();

        // Assigns searchFragment before showResults and onQueryChanged use it.
        attachSearchFragment();

        showResults(results);

        schedulePrefill();
    }

    /**
     * 添加次级搜索
     */
    protected abstract void addSearchTypes(List results);

    /**
     * 显示搜索主页面（不带次级搜索及关键字预填充)
     */
    protected void attachSearchFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentLayout, searchFragment = new SearchImplFragment())
                .commit();
    }

    protected final void showResults(List results) {
        addSearchTypes(results);

        // A null or empty list skips the summary entirely.
        if (results != null && results.size() > 0) {
            StringBuilder sb = new StringBuilder("");

            for (int i = 0; i < results.size(); i++) {
                SearchModule s = (SearchModule) results.get(i);
                // Each module gets the show-all flag read from the intent.
                s.setShowAllResult(showAllResult);

                // Labels are joined with "、" and no trailing separator, so three modules labelled
                // A, B and C give "A、B、C".
                sb.append(s.getLabel());
                if (i != results.size() - 1) {
                    sb.append("、");
                }
            }
            // Posted rather than run at once, so the fragment description is set on a later
            // main-thread pass.
            new Handler().post(() -> showResultSummary(sb));
        }
    }

    protected void onQueryChanged(String query) {
        // An empty or null query clears the fragment instead of searching.
        if (!StringUtils.isEmpty(query)) {
            searchFragment.search(query, results);
        } else {
            searchFragment.clearResults();
        }
    }

    private void showResultSummary(StringBuilder sb) {
        searchFragment.showDescription("支持搜索" + sb);
    }

    private void schedulePrefill() {
        if (!TextUtils.isEmpty(keyword)) {
            // Deferred the same way as the summary; nothing is posted when no keyword was passed.
            new Handler().post(() -> fillKeyword());
        }
    }

    private void bindSearchInput() {
        searchInputView.setOnQueryTextListener(this::onQueryChanged);

        setInputFocus(autoFocusSearchInput);
    }

    /**
     * Passing true does nothing here; only false hides the keyboard and clears focus from the edit
     * view.
     */
    private void setInputFocus(boolean shouldFocus) {
        if (!shouldFocus) {
            WidgetUtils.hideInputMethod(this, getCurrentFocus());
            searchInputView.getEditView().clearFocus();
        }
    }

    private void onCancelClick(View v) {
        finish();
    }

    private void fillKeyword() {
        searchInputView.setKeyword(keyword);
    }

    /**
     * 关闭界面时，清除搜索框焦点
     */
    @Override
    protected void onPause() {
        super.onPause();

        setInputFocus(false);
    }
}
