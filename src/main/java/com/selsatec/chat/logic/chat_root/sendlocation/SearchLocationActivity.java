/*
 * Lets the user type a keyword, search AMap for matching places and pick one, which goes back to
 * the caller as the "searchInfo" extra with RESULT_OK. Each text change starts a new asynchronous
 * query. When a saved location exists, the query is limited to its city and a 10 km radius around
 * it. The shared listener hands every reply to onSearchResult, which keeps only replies to the
 * latest query held in the query field. setContentState swaps between the result list, a spinner
 * and an empty-message pane. The saved location is read in onResume from a JSON preference using
 * Gson.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.SearchLocationListAdapter;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import location.ItemClickListener;
import location.LocationHelper;
import location.PreferenceUtil;

/**
 * 搜索地址界面（POI搜索）
 *
 */
public class SearchLocationActivity extends DataLoadableActivity {

    /**
     * The three panes that setContentState shows one at a time.
     */
    private enum ContentType {
        data, noData, progress;
    }

    private final String TAG = SearchLocationActivity.class.getSimpleName();

    // 搜索到的地点数据
    private List poiList;
    
    /**
     * Holds the same poiList instance created in onInitData, so clearing and refilling that list
     * in place is what changes the rows.
     */
    private SearchLocationListAdapter adapter;
    private EditText searchEditText;
    private Button backButton;
    private RecyclerView resultRecyclerView;

    /**
     * Both are replaced on every search; query is kept so onSearchResult can tell the current
     * reply from replies to older queries.
     */
    private PoiSearch poiSearch;
    private PoiSearch.Query query;
    private PoiSearch.OnPoiSearchListener searchListener;
    
    private Animation loadingAnimation;
    private ImageView progressView;
    
    private View noDataView;
    private TextView hintView;
    private Gson gson;
    
    /**
     * Filled in onResume only while still null. While it stays null, searches run with city "" and
     * no bound, so they are not limited by position.
     */
    public AMapLocation myLocation;

    /**
     * Uses backButton, searchEditText and adapter, which are assigned in onInitData, so that
     * method must have run first.
     */
    @Override
    protected void onInitViews() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int btnID = view.getId();
                if (btnID == R.id.chatting_location_search_activity_iv_back) {
                    finish();
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable keywordEditable) {
                if (keywordEditable != null) {
                    // An emptied box clears the rows and passes an empty keyword to the adapter,
                    // and no query is sent.
                    if (keywordEditable.length() == 0) {
                        poiList.clear();
                        adapter.updateData(poiList, "");
                    } else {
                        // Example: with no saved location, searchPoi is called as (text, "", null)
                        // and no distance bound is applied.
                        String city = "";
                        LatLonPoint point = null;
                        if (myLocation != null) {
	                        city = myLocation.getCity();
	                        point = new LatLonPoint(
	                                myLocation.getLatitude(),
	                                myLocation.getLongitude());
                        }
                        searchPoi(
                                keywordEditable.toString(),
                                city,
                                point
                        );
                    }
                }
            }
        });

        adapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes poiList, the same list the adapter displays, so both stay
                // in step.
                PoiItem info = (PoiItem) poiList.get(position);
                if (info != null) {
                    Intent intent = new Intent();
                    intent.putExtra("searchInfo", info);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // searchPoi attaches this listener to every new PoiSearch it creates.
        searchListener = new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int rCode) {
                onSearchResult(result, rCode);
            }

            // Single-item lookups are never issued here, so this callback does nothing.
            @Override
            public void onPoiItemSearched(PoiItem result, int rCode) {}
        };
    }

    @Override
    protected void onInitData(Bundle savedState) {
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.chatting_get_location_search_activity);
        backButton = (Button) findViewById(R.id.chatting_location_search_activity_iv_back);
        searchEditText = (EditText) findViewById(R.id.chatting_location_search_activity_et_search);
        resultRecyclerView = (RecyclerView) findViewById(R.id.chatting_location_search_activity_recyclerview);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.widget_loading_big1);
        progressView = (ImageView) findViewById(R.id.chatting_location_search_activity_progress_view);
        noDataView = findViewById(R.id.chatting_location_search_activity_nodata_LL);
        hintView = (TextView) findViewById(R.id.chatting_location_search_activity_nodata_hintView);
        // The list is created before the adapter receives it and is never replaced afterwards,
        // only cleared and refilled.
        poiList = new ArrayList();
        adapter = new SearchLocationListAdapter(this, poiList);
        resultRecyclerView.setLayoutManager(new LinearLayoutManager( this));
        resultRecyclerView.setAdapter(adapter);
        gson = new Gson();
        // Focusing the box and forcing the soft keyboard visible is optional; a failure is only
        // logged.
        try {
            searchEditText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception rce) {
            Log.w(TAG, rce);
        }
    }

    /**
     * 根据关键字和城市向高德地图开放平台传送检索条件
     */
    protected void searchPoi(String key, String cityCode, LatLonPoint latLonPoint) {
        // The second argument, the category, is left empty. The third receives whatever the caller
        // passes, which here is the city name from the saved location.
        query = new PoiSearch.Query(key, "", cityCode);
        // Only the first page of up to 20 results is ever requested; no later page is fetched.
        query.setPageSize(20);
        query.setPageNum(0);
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(searchListener);
        if (latLonPoint != null) {
            // A 10000 m radius around the point, with results sorted by distance.
            poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, 10000, true));
        }
        poiSearch.searchPOIAsyn();
        // The spinner is shown right after dispatch. onSearchResult later replaces it with the
        // list or an empty message.
        setContentState(ContentType.progress);
    }

    /**
     * 接收搜索结果
     */
    private void onSearchResult(PoiResult result, int rcode) {
        String hintText = "";
        if (rcode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getQuery() != null) {
                // A reply to an older query is dropped without touching the panes, so the spinner
                // stays until the latest reply arrives.
                if (result.getQuery().equals(query)) {
                    setContentState(ContentType.data);
                    if (poiList != null) {
                        poiList.clear();// 清空list
                    }
                    List poiItems = result.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    // Example: a successful reply with 0 items sets the "not found" hint and falls
                    // through to showEmptyMessage.
                    if (poiItems.size() > 0) {
                        poiList.addAll(poiItems);
                        if (adapter != null) {
                            adapter.updateData(poiList, searchEditText.getText().toString().trim());
                            resultRecyclerView.smoothScrollToPosition(0);
                        }
                        // Returning here skips showEmptyMessage, leaving the list pane shown.
                        return;
                    } else {
                        hintText = "没有找到您想要的位置";
                    }
                } else {
                    // 不是当前查询的结果，忽略
                    return;
                }
            } else {
                hintText = "没有返回正确的结果";
            }
        } else {
            // A failure code is turned into readable text by LocationHelper.
            hintText = LocationHelper.getSearchErrorMessage(rcode);
        }
        // Reached by every failure path: an error code, a missing result or query, or no items.
        showEmptyMessage(hintText);
    }

    /**
     * In each state exactly one of list, spinner and empty pane is visible. The loading animation
     * runs only while the spinner is shown.
     */
    public void setContentState(ContentType state) {
        switch (state) {
            case data:
                resultRecyclerView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                progressView.clearAnimation();
                noDataView.setVisibility(View.GONE);
                break;
            case noData:
                resultRecyclerView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                progressView.clearAnimation();
                noDataView.setVisibility(View.VISIBLE);
                break;
            case progress:
                resultRecyclerView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                progressView.startAnimation(loadingAnimation);
                noDataView.setVisibility(View.GONE);
                break;
        }
    }

    public void setHintText(String hint) {
        hintView.setText(hint);
    }

    /**
     * Sets the hint text before revealing the empty pane, so stale text is never shown.
     */
    public void showEmptyMessage(String msg) {
        setHintText(msg);
        setContentState(ContentType.noData);
    }

    @Override
    protected DataFromServer requestData(String... params) {
        return null;
    }

    @Override
    protected void onDataLoaded(Object result) {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (poiSearch != null) {
        	poiSearch = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only read once per instance, since later resumes skip this block once a location is set.
        // A parse failure is logged and leaves the search unlimited.
        if (myLocation == null) {
        	// 读取保存的当前位置
            String locationJson = PreferenceUtil.getString(this, "locationInfo");
            if (!TextUtils.isEmpty(locationJson)) {
            	try {
            		myLocation = gson.fromJson(locationJson, AMapLocation.class);
            	} catch (Exception e) {
            		Log.w(TAG, e);
            	}
            }
        }
    }

}
