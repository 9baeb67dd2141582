/*
 * Builds, shows and removes one ongoing notification. startNotification posts the result of
 * buildNotify under a fixed ID, so each call replaces the earlier notification and does not add
 * another. stopNotification cancels that same ID. On Android 8 and later, buildNotify creates the
 * channel, named after the app, if it does not exist yet, because a notification needs a channel
 * there.
 */
package com.drabefen.manager.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

/**
 * The ongoing notification shown while the app works in the background (screen sharing, roll
 * call behind the lock screen).
 */
public class ServiceNotificationUtils {

    /**
     * Creation is skipped once the channel exists, so its name and importance stay as first
     * created.
     */
    private static final String CHANNEL_ID = "fmctv_service";
    /**
     * This ID is shared by startNotification and stopNotification; cancel removes only a
     * notification posted under it.
     */
    private static final int NOTIFICATION_ID = 0x1001;

    private ServiceNotificationUtils() {
    }

    public static Notification buildNotify(Context context, int smallIcon, int largeIcon,
                                           String title, String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        AppUtils.getAppName(), NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setOngoing keeps the user from swiping the notification away; setWhen stamps it with the
        // time it was built.
        builder.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());
        try {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        } catch (RuntimeException e) {
            // No usable large icon; the small one is shown alone.
        }
        return builder.build();
    }

    public static void startNotification(Context context, int smallIcon, int largeIcon,
                                         String title, String text) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // buildNotify runs on every call, so the channel check and the icon decoding repeat
            // each time.
            manager.notify(NOTIFICATION_ID, buildNotify(context, smallIcon, largeIcon, title, text));
        }
    }

    public static void stopNotification(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
