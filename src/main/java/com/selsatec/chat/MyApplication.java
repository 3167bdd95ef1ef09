/*
 * Process-wide setup that runs in onCreate before any activity. It stores a static instance and
 * puts a crash handler in front of the previous default handler. It starts Bugly crash reporting,
 * creates the AuthSession, and registers the activity-count callbacks that back isAppInForeground,
 * plus ActivityTracker. When the server URL is HTTPS, Glide's URL loading is switched to the
 * shared OkHttp client. On an uncaught exception it logs the error, starts the login screen, and
 * then hands the crash to the earlier handler. The big-file download manager is created lazily on
 * first request.
 */
package com.selsatec.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import app.util.ActivityTracker;
import app.util.HttpClientProvider;
import app.util.HttpsHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.selsatec.chat.logic.main.LoginActivity;
import com.tencent.bugly.crashreport.CrashReport;

import f0.AuthSession;

import java.io.InputStream;

import com.bumptech.glide.load.model.GlideUrl;

import app.upload.DownloadManager;

/**
 * 应用的代码最先从这里开始。
 * */
public class  MyApplication extends MultiDexApplication
{
    /**
     * Starts at -1 and is set by the login screen, so a main screen that finds -1 was restored
     * after a crash without a normal start.
     */
    public static int appHearthCheckFlag = -1;

    /**
     * Holds the handler installed before onCreate replaced it, so crashes can still reach the
     * usual handling afterwards.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    private Thread.UncaughtExceptionHandler uncaughtHandler = (thread, ex)-> {
        handleUncaughtException(thread, ex);
    };

    @SuppressLint("StaticFieldLeak")
    private static MyApplication instance = null;

    /**
     * The null check guards only the log call; the login restart and the delegation run for every
     * crash.
     */
    private void handleUncaughtException(Thread thread, Throwable ex)
    {
        if(ex != null){
            Log.e("_unCaughtExHandler", ex.getMessage(), ex);
        }

        LoginActivity.startLoginActivity(this, true);

        // Delegating last lets the earlier handler do its normal crash handling after the login
        // screen has been requested.
        defaultHandler.uncaughtException(thread, ex);
    }

    /**
     * The cast succeeds only if this class is the application declared for the process; otherwise
     * it throws ClassCastException.
     */
    public static MyApplication getInstanceFrom(Context context)
    {
        return (MyApplication) context.getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getInstance()
    {
        return instance;
    }

    /**
     * Assigned in onCreate, so getHelper returns null before that.
     */
    private AuthSession helper = null;

    public AuthSession getHelper() {
        return helper;
    }

    private com.selsatec.chat.network.http.bigfile.BigFileDownloadManager downloadManager;

    /** The one manager of large-file downloads (one download at a time, resumable). */
    public synchronized com.selsatec.chat.network.http.bigfile.BigFileDownloadManager getDownloadManager() {
        // synchronized keeps concurrent first callers from creating two managers; afterwards the
        // same instance is returned.
        if (downloadManager == null)
            downloadManager = new com.selsatec.chat.network.http.bigfile.BigFileDownloadManager(this);
        return downloadManager;
    }

    /**
     * 判断应用是否在前台运行
     */
    public boolean isAppInForeground()
    {
        // Foreground means at least one activity is between onStart and onStop. Example: A started
        // (1), A opens B, B started (2), A stopped (1), Home pressed, B stopped (0).
        return activityCallbacks != null && activityCallbacks.getActivityCount() > 0;
    }

    /**
     * Created with the object but counts nothing until onCreate registers it.
     */
    private ActivityCountCallbacks activityCallbacks = new ActivityCountCallbacks();

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;

        // Read before the replacement below; reading it afterwards would return uncaughtHandler
        // itself, and the delegation would loop.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        // 第三个参数为SDK调试模式开关，调试模式的行为特性如下：
        //
        // 输出详细的Bugly SDK的Log；
        // 每一条Crash都会被立即上报；
        // 自定义日志将会在Logcat中输出。
        // 建议在测试阶段建议设置成true，发布时设置为false。
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        helper = new AuthSession(this);

        registerActivityLifecycleCallbacks(activityCallbacks);
        ActivityTracker.install(this);

        // 服务器地址为https时，为Glide启用HTTPS支持
        if (HttpsHelper.isHttps("https://www.chat-server.example/")) {
            try {
                Log.i(DownloadManager.class.getSimpleName(), "【HTTPS】将为Glide启用https设置，HTTP_SERVER_ROOT_URL=https://www.chat-server.example/");
                // Swaps Glide's loader for GlideUrl so image requests go through the client from
                // HttpClientProvider. Any failure is only logged, and Glide keeps its default
                // loader.
                Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(HttpClientProvider.getHttpClient()));
            } catch (Exception e) {
                Log.e(MyApplication.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    /**
     * 统计已启动的Activity数量，用于检测App前后台状态。
     * */
    private class ActivityCountCallbacks implements Application.ActivityLifecycleCallbacks
    {
        /**
         * Changed only by onActivityStarted and onActivityStopped, without locking; the other
         * callbacks only log it.
         */
        private int activityCount = 0;

        public int getActivityCount()
        {
            return activityCount;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityCreated （mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityDestroyed （mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityPaused （mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityResumed （mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivitySaveInstanceState （mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            activityCount++;
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityStarted【注意】（mActivityCount=" + activityCount + "）");
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            activityCount--;
            Log.d("ActivityLifeCallback", "【检测APP前后台状态】onActivityStopped【注意】（mActivityCount=" + activityCount + "）");
        }

    }
}
