package com.selsatec.chat;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.TestLifecycleApplication;

/**
 * The application the tests run (robolectric.properties names it): Robolectric starts a new
 * application for each test in one JVM, so the app's process-wide singletons are cleared first,
 * as a new process would have them, then MyApplication starts as usual. After each test its
 * background tasks are let finish and the windows of the activities it left open are taken down,
 * so none of their work runs into the next test.
 */
public class TestMyApplication extends MyApplication implements TestLifecycleApplication {
    /**
     * The activities created in this test and not yet destroyed. afterTest takes down their
     * windows.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Pairs of class name and static field, each set to null before the app starts. Names are
     * strings and fields are reached by reflection, so private fields count too.
     */
    private static final String[][] SINGLETONS = {
            {"app.chat.db.ChatDatabaseManager", "instance"},
            {"app.chat.db.PrivateChatMessageDao", "instance"},
            {"app.chat.db.GroupChatMessageDao", "instance"},
            {"com.selsatec.chat.sqlite.AlarmsHistoryTable", "__INSTANCE"},
            {"com.selsatec.chat.logic.chat_friend.gift.GiftDataManager", "instance"},
            {"com.selsatec.chat.network.http.HttpServiceManager", "instance"},
            {"chat2.GroupTrackerCache", "instance"},
            {"app.util.SoundPlayer", "instance"},
            {"app.voice2.P2pManager", "instance"},
            {"app.voice2.P2pManager", "appContext"},
            {"com.selsatec.mall.ControllerRegistry", "instance"},
            {"remote.IdNameLoader", "instance"},
            {"app.executor.BackgroundExecutor", "mainHandler"},
            {"com.selsatec.chat.logic.chat_root.face.EmojiPageFragment", "faceList"},
    };

    @Override
    public void onCreate() {
        try {
            for (String[] s : SINGLETONS) {
                set(s[0], s[1], null);
            }
            set("app.chat.db.ChatDatabaseManager", "refCount", 0);
            set("com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog", "showing", false);
            set("com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew", "isRunning", false);
            set("app.voice2.RealTimeVoiceWrapper", "inCall", false);
            set("com.vc.sdk.AccountManager", "myAccount", 0L);
            set("com.selsatec.chat.MyApplication", "appHearthCheckFlag", -1);
            ((List<?>) field("com.selvanor.chat.http.logic.dto.UserEntity", "liveStatusChangeObss").get(null)).clear();
            // the FileProvider keeps the folders of the first application it served
            ((java.util.Map<?, ?>) field("androidx.core.content.FileProvider", "sCache").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A class or field that cannot be found or set stops the start rather than letting a
            // test run with state left over.
            throw new IllegalStateException(e);
        }
        // The IM client singleton outlives the application, so the previous test's login and
        // listeners are dropped here.
        imclient.ImClient im = imclient.ImClient.getInstance();
        im.logout();
        im.setConnectionEventListener(null);
        im.setMessageEventListener(null);
        im.setMessageQoSEventListener(null);
        // Robolectric's native graphics does not survive its first bitmap decodes running on
        // several pool threads at once (the shop tab's and the other image loaders), so one small
        // bitmap is decoded on the main thread first; its copy into a buffer also sets up the
        // native JNI constants here, which two threads setting up at once can hang on
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap warm = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
        warm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // A 1x1 ARGB_8888 bitmap holds 1 * 1 * 4 = 4 bytes, so a 4-byte buffer takes the whole
        // copy.
        warm.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // Runs only after the singletons are cleared and the graphics are warmed up, so the app
        // builds its state anew.
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { activities.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { activities.remove(a); }
        });
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // background tasks the test started (e.g. the offline loads after an IM login) finish
        // here, while this test's application is still the current one
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits at most 5 seconds. Each round idles the main looper so that tasks waiting on work
        // they posted there can finish.
        long end = System.currentTimeMillis() + 5000;
        do {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // Finished once no pool thread is busy and nothing is queued.
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops waiting.
                Thread.currentThread().interrupt();
                break;
            }
        } while (System.currentTimeMillis() < end);
        // Iterates over a copy, since the destroy callback removes entries from the list.
        for (Activity a : new ArrayList<>(activities)) {
            try {
                a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
            } catch (RuntimeException notShown) {
                // never attached, or already gone
            }
        }
        // Emptied so the next test's application starts with no activities tracked.
        activities.clear();
    }

    /**
     * Looks up a declared field, private ones included. Callers use it only with null as the
     * target, so it must be static.
     */
    private static Field field(String cls, String name) throws ReflectiveOperationException {
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(String cls, String name, Object value) throws ReflectiveOperationException {
        field(cls, name).set(null, value);
    }
}
