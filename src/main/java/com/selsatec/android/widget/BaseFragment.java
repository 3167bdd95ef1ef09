/*
 * Fragment base that provides lifecycle hooks plus helpers for resource strings, the host
 * activity, the application's session, the current user and refreshing visible list rows. onCreate
 * calls onInitialize. onCreateView passes any arguments to onArgsReceived, inflates through
 * inflateView, then calls onViewInitialized and onDataInitialized before returning the view.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import f0.AuthSession;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    public String getResourceString(int resId) {
        return this.getResources().getString(resId);
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return this.getContext();
    }

    public boolean handleTouchEvent(MotionEvent event) {
        // By default the event is reported as not handled.
        return false;
    }

    protected AuthSession getSessionManager() {
        return MyApplication.getInstance().getHelper();
    }

    protected void onArgsReceived(Bundle arguments) { }

    protected void onViewInitialized() { }

    protected void onDataInitialized() { }

    protected UserEntity getCurrentUser() {
        try {
            // Any exception from the lookup is logged and turned into null, so callers must handle
            // a null user.
            return MyApplication.getInstance().getHelper().getLocalUserInfo();
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }
    }

    public void refreshVisibleItems(LinearLayoutManager layoutManager, RecyclerView.Adapter adapter) {
        try {
            if (layoutManager != null && adapter != null) {
                // Rebinds only the rows on screen. For example, first visible 4 and last visible 9
                // give a count of 9-4+1 = 6, covering positions 4 to 9; the non-null payload
                // requests a partial bind.
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int itemCount = layoutManager.findLastVisibleItemPosition() - firstVisiblePosition + 1;
                adapter.notifyItemRangeChanged(firstVisiblePosition, itemCount, "any");
            } else {
                Log.w(TAG, "无效的参数：layoutManager=" + layoutManager + "， adapter=" + adapter);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

    }

    protected abstract View inflateView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.onInitialize();
    }

    protected void onInitialize() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = this.getArguments();
        // onArgsReceived is skipped when the fragment has no arguments.
        if (arguments != null) {
            this.onArgsReceived(arguments);
        }
        View view = this.inflateView(inflater, container);
        // These hooks run before the view is returned to the framework, so getView() still returns
        // null here and they must use references taken in inflateView.
        this.onViewInitialized();
        this.onDataInitialized();
        return view;
    }

}
