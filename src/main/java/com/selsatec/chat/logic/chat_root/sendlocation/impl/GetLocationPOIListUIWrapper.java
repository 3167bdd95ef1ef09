/*
 * Drives a location list screen that switches between the POI list, a loading spinner and an
 * empty-state view, all found in the given activity. The constructor creates the location list
 * before building the adapter, so both share one list. Switching to the loading or empty state
 * clears that list and resets the selection. Selection changes in the adapter are forwarded to the
 * abstract onSelectionChanged that subclasses implement.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.impl;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.List;

public abstract class GetLocationPOIListUIWrapper {

    public enum ContentType {

        data,
        noData,
        progress
    }

    private RecyclerView recyclerView = null;
    private ImageView progressView;
    private Animation loadingAnimation;
    private TextView noDataHintView;
    private View noDataView;

    protected GetLocationPOIListAdapter adapter = null;

    private Activity activity;
    /**
     * The same list instance that the adapter displays, and the one getLocations returns.
     */
    private List locations = null;

    private void initViews() {

        // The activity's content view must already hold these ids, because the recycler view is
        // used right below and a missing view ends in a NullPointerException.
        recyclerView = activity.findViewById(R.id.chatting_get_location_activity_data_recyclerview);

        loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.widget_loading_big1);
        progressView = activity.findViewById(R.id.chatting_get_location_activity_progress_view);
        noDataView = activity.findViewById(R.id.chatting_get_location_activity_nodata_LL);
        noDataHintView = activity.findViewById(R.id.chatting_get_location_activity_nodata_hintView);


        // 为 adapter 提供 onSelectionChanged 的实现，转发给本类的选择变化回调
        adapter = new GetLocationPOIListAdapter(activity, locations) {
            @Override
            protected void onSelectionChanged() {
                GetLocationPOIListUIWrapper.this.onSelectionChanged();
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
    }

    public GetLocationPOIListAdapter getAdapter() {
        return adapter;
    }

    public List getLocations() {
        return locations;
    }

    public void resetList() {
        // Clears the check mark and scrolls back to the first row.
        adapter.clearSelection();
        recyclerView.smoothScrollToPosition(0);
    }

    public GetLocationPOIListUIWrapper setNoDataHint(String noDataHint){
        noDataHintView.setText(noDataHint);
        return this;
    }

    public GetLocationPOIListUIWrapper setContentType(ContentType contentType) {
        switch (contentType) {
            case data:
                recyclerView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                // clearAnimation removes the spinner animation started in the progress state;
                // hiding the view alone would leave it attached.
                progressView.clearAnimation();
                noDataView.setVisibility(View.GONE);
                break;
            case noData:
            {
                recyclerView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                progressView.clearAnimation();
                noDataView.setVisibility(View.VISIBLE);
                // Empties the shared list and resets the selection to -1; setSelectedPosition also
                // refreshes the list and fires the onSelectionChanged callback.
                locations.clear();
                adapter.setSelectedPosition(-1);
                break;
            }
            case progress:
            {
                recyclerView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                progressView.startAnimation(loadingAnimation);
                noDataView.setVisibility(View.GONE);
                locations.clear();
                adapter.setSelectedPosition(-1);
                break;
            }
        }

        return this;
    }

    public void showNoData(String noDataHint) {
        // The hint is set before the switch, so the empty view appears with the new message.
        setNoDataHint(noDataHint);
        setContentType(ContentType.noData);
    }

    // 抽象的选择变化回调，由子类实现
    protected abstract void onSelectionChanged();

    public GetLocationPOIListUIWrapper(Activity activity) {
        this.activity = activity;
        // The list must exist before initViews runs, because the adapter is given this reference;
        // if it were created later, the adapter would hold null.
        locations = new ArrayList();
        initViews();
    }

}
