/*
 * Base fragment that builds its view through subclass hooks and then tells the subclass its data
 * is ready. onCreateView calls createContentView, afterViewInflated and setupViews in that order
 * and keeps the result in rootView. It then starts a worker thread that builds the refresh
 * callback and posts a message to the handler. The handler reaches the fragment through a soft
 * reference and runs onReady, which calls onDataLoaded. Clicks routed through onClick reach
 * onViewClicked.
 */
package com.selsatec.android.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.lang.ref.SoftReference;

/**
 * Fragment基类
 */
public abstract class AFragment extends Fragment implements View.OnClickListener{

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs on that thread.
     */
    private FragmentHandler handler = new FragmentHandler(this);

    protected View rootView;

    private RefreshCallback callback;

    @Override
    public void onClick(View v) {
        onViewClicked(v);
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected void afterViewInflated() {
    }

    protected void setupViews(View v) {
    }

    protected void initCallback(){
        this.callback = new RefreshCallback() {
            @Override
            public void onReady() {
                onDataLoaded();
            }
        };
    }

    protected void onDataLoaded(){
    }


    protected void onViewClicked(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = this.createContentView(inflater, container, savedInstanceState);
        this.afterViewInflated();
        this.setupViews(this.rootView);

        // 在子线程中准备回调，完成后通过Handler回到主线程通知
        Thread refreshTask = new Thread(new Runnable() {
            @Override
            public void run() {
                initCallback();
                // The callback is assigned before this message is sent, so handleMessage finds it
                // set.
                handler.sendEmptyMessage(233864);
            }
        });
        refreshTask.start();
        return this.rootView;
    }

    private interface RefreshCallback {
        void onReady();
    }

    private static class FragmentHandler extends Handler {
        private final SoftReference fragmentRef;

        FragmentHandler(AFragment fragment){
            fragmentRef = new SoftReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AFragment fragment = (AFragment)fragmentRef.get();
            // Once the soft reference has been cleared, the message is ignored.
            if (msg.what == 233864 && fragment != null) {
                fragment.callback.onReady();
            }

        }
    }

}
