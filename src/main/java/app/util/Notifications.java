/*
 * Posts notifications on the "default_1" channel. showNotification first gets the
 * NotificationManager, which also registers that channel on Android O and later. It then wraps the
 * caller's Intent in an activity PendingIntent, builds the notification through
 * NotificationFactory and posts it under the given id. The AppPrefs alert setting is read twice:
 * once for lock-screen visibility and the full-screen intent, and once to add vibration and
 * lights.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.ui.helper.AppPrefs;

public abstract class Notifications {

    public abstract static class NotificationFactory {
        public static Notification buildNotification(Context context, PendingIntent pendingIntent, String title, String message, int icon, boolean hasPriority) {
            // The channel id must match the one registered in getNotificationManager; hasPriority
            // picks the call category over the message category.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_1")
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(icon)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(hasPriority ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE);

            if (AppPrefs.isAlertEnabled(context)) {
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                // A full-screen intent needs both the alert setting and hasPriority, and it reuses
                // the content PendingIntent.
                if (hasPriority) { // 来一个全屏 intent
                    builder.setFullScreenIntent(pendingIntent, true);
                }
            }
            return builder.build();
        }

        public static NotificationManager getNotificationManager(Context context) {
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O on; creating one with an id that is already
            // registered adds no second channel, so this runs on every notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "default_1",
                        "Default Channel",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            }
            return manager;
        }

    }
    /**
     * Posts (never silent). flash marks a call request: high priority with a full-screen intent.
     */
    public static NotificationManager send(int notificationId, Context context, Intent intent, int icon, String tickerText, String contentTitle, String contentText, boolean clearOther, boolean defaults, boolean flash) {
        return showNotification(notificationId, context, intent, icon, tickerText, contentTitle, contentText, clearOther, defaults, false, flash);
    }

    public static NotificationManager showNotification(int notificationId, Context context, Intent intent, int icon, String tickerText, String contentTitle, String contentText, boolean clearOther, boolean defaults, boolean silent, boolean flash) {
        NotificationManager manager = NotificationFactory.getNotificationManager(context);
        // A silent call posts nothing and only returns the manager.
        if (!silent) {
            if (clearOther) {
                // Cancelling the same id removes the old notification before the new one is
                // posted, instead of updating it in place.
                manager.cancel(notificationId);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means intents that differ only in extras
            // share one PendingIntent, and its extras are replaced by the newest call.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            Notification notification = NotificationFactory.buildNotification(
                    context, pendingIntent, contentTitle, contentText, icon, flash
            );
            notification.tickerText = tickerText;
            // Plain assignment leaves auto-cancel as the only flag, so tapping the notification
            // dismisses it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            if (defaults) {
                notification.defaults = Notification.DEFAULT_ALL;
            }
            if (AppPrefs.isAlertEnabled(context)) {
                // 叠加震动+闪光
                notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            }
            manager.notify(notificationId, notification);
        }
        return manager;
    }
}
