/*
 * Static helpers for image cropping: turning display rotation into degrees, rotating a bitmap,
 * closing a stream without errors, scaling and center-cropping a bitmap to a target size, and
 * running a job off the UI thread behind a progress dialog. For the background job,
 * runWithProgress shows the dialog and builds a ProgressTask, which registers itself with the
 * activity before its thread starts. While the job runs, the task hides the dialog when the
 * activity stops and shows it again when it starts. When the job ends, even by an exception, the
 * dismissal is posted to the given handler, which also unregisters the task.
 */
package com.selsatec.android.widget.cropimage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Surface;

import java.io.Closeable;

public abstract class CropImageUtils {

    /**
     * Maps Surface.ROTATION_* constants to degrees; any value outside the four constants falls
     * through to 0.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    /**
     * A null argument is a no-op, and any Throwable from close(), Errors included, is swallowed,
     * so this cannot interrupt a finally block.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable throwable) {
            // ignore
        }
    }

    /**
     * Rotates about the origin with filtering on; createBitmap shifts the result so it fits. The
     * input is not recycled here, so the caller still owns it.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float orientation) {
        Bitmap result;
        Matrix m = new Matrix();
        m.postRotate(orientation);
        result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        return result;
    }

    // 启动一个线程，做一些工作
    public static void runWithProgress(MonitoredActivity activity, String title, String message, Runnable job, Handler handler) {
        // Indeterminate and not cancelable, so the user cannot dismiss the dialog while the job
        // runs; only the dismissal task closes it.
        ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        Thread thread = new Thread(new ProgressTask(activity, job, dialog, handler));
        thread.start();
    }

    // 在后台执行任务，并随Activity的生命周期显示、隐藏或关闭进度框
    private static class ProgressTask extends MonitoredActivity.LifeCycleAdapter implements Runnable {

        private final Handler handler;
        private final Runnable task;
        private final MonitoredActivity activity;
        private final ProgressDialog progressDialog;

        /**
         * Shared by both exit paths: posted by run() when the job ends, or run at once when the
         * activity is destroyed. The getWindow() check skips dismiss() for a dialog that no longer
         * has a window.
         */
        private final Runnable dismissTask = new Runnable() {
            public void run() {
                activity.removeLifeCycleListener(ProgressTask.this);
                if (progressDialog.getWindow() != null) {
                    progressDialog.dismiss();
                }
            }
        };

        @Override
        public void onActivityStarted(MonitoredActivity activity) {
            progressDialog.show();
        }

        @Override
        public void onActivityDestroyed(MonitoredActivity activity) {
            // Dismisses immediately on destroy, then drops any dismissal run() has already posted
            // but the handler has not yet executed.
            dismissTask.run();
            handler.removeCallbacks(dismissTask);
        }

        @Override
        public void onActivityStopped(MonitoredActivity activity) {
            progressDialog.hide();
        }

        public ProgressTask(MonitoredActivity activity, Runnable task, ProgressDialog dialog, Handler handler) {
            this.activity = activity;
            this.progressDialog = dialog;
            this.task = task;
            // Registered in the constructor, on the caller's thread before the worker starts, so
            // lifecycle events during the whole job reach this task.
            this.activity.addLifeCycleListener(this);
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                // In finally so the dialog closes even if the job throws; posting moves the
                // dismissal and listener removal onto the handler's thread.
                handler.post(dismissTask);
            }
        }
    }

    /**
     * Returns a bitmap of exactly targetWidth x targetHeight. The passed matrix is overwritten by
     * setScale, and b is never recycled here.
     */
    public static Bitmap scaleAndCrop(Matrix m, Bitmap b, int targetWidth, int targetHeight, boolean wallpaper) {
        int deltaX = b.getWidth() - targetWidth;
        int deltaY = b.getHeight() - targetHeight;

        // Example: a 100x300 bitmap, a 200x200 target and wallpaper false give deltaX -100 and
        // deltaY 100, so src is (0,50,100,250) and dst is (50,0,150,200). The middle 100x200 is
        // centered with transparent strips left and right. With an odd leftover, such as a 201
        // target width, integer halving makes dst one pixel wider than src.
        if (!wallpaper && (deltaX < 0 || deltaY < 0)) {
            // In this case the bitmap is smaller, at least in one dimension,
            // than the target.  Transform it by placing as much of the image
            // as possible into the target and leaving the top/bottom or
            // left/right (or both) transparent.
            Bitmap b2 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b2);

            int deltaXHalf = Math.max(0, deltaX / 2);
            int deltaYHalf = Math.max(0, deltaY / 2);
            Rect src = new Rect(deltaXHalf, deltaYHalf, deltaXHalf + Math.min(targetWidth, b.getWidth()),
                    deltaYHalf + Math.min(targetHeight, b.getHeight()));
            int dstX = (targetWidth - src.width()) / 2;
            int dstY = (targetHeight - src.height()) / 2;
            Rect dst = new Rect(dstX, dstY, targetWidth - dstX,
                    targetHeight - dstY);
            c.drawBitmap(b, src, dst, null);
            return b2;
        }

        float bitmapWidthF = b.getWidth();
        float bitmapHeightF = b.getHeight();

        float bitmapAspect = bitmapWidthF / bitmapHeightF;
        float viewAspect   = (float) targetWidth / targetHeight;

        // A bitmap wider than the target's aspect is scaled to the target height so its width
        // overflows and is cropped; otherwise it is scaled to the width. Example: 400x200 into
        // 100x100 gives aspect 2 > 1, scale 0.5, and a 200x100 scaled bitmap.
        if (bitmapAspect > viewAspect) {
            float scale = targetHeight / bitmapHeightF;
            // Scales from 0.9 to 1 are skipped (m becomes null) and the bitmap is cropped
            // unscaled, losing at most about a tenth of its size. Scales above 1, which wallpaper
            // mode can reach, enlarge it.
            if (scale < .9F || scale > 1F) {
                m.setScale(scale, scale);
            } else {
                m = null;
            }
        } else {
            float scale = targetWidth / bitmapWidthF;
            if (scale < .9F || scale > 1F) {
                m.setScale(scale, scale);
            } else {
                m = null;
            }
        }

        Bitmap scaled = b;
        if (m != null) {
            scaled = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        }

        int width = scaled.getWidth();
        int height = scaled.getHeight();

        // Overflow is clamped at 0 and halved to center the crop; in the 200x100 example, xOffset
        // 100 starts the crop at x=50.
        int xOffset = Math.max(0, width - targetWidth);
        int yOffset = Math.max(0, height - targetHeight);

        Bitmap b2 = Bitmap.createBitmap(scaled, xOffset / 2, yOffset / 2, targetWidth, targetHeight);

        // The intermediate scaled bitmap is no longer needed.
        if (scaled != b) {
            scaled.recycle();
        }

        return b2;
    }

}
