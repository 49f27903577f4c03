/*
 * Builds and posts one auto-cancelling notification per call, creating a channel on API 26 and
 * later.
 */
package com.jalderio.mus.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Posts a plain notification with the given title and text.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "mus_default";

    public static void SendNotification(Context context, String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists adds no second one, so repeating this on
            // every post keeps a single channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // An app icon of 0 would leave no small icon, so the system info icon is used then.
        builder.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        // A time-based id gives each post its own slot so posts stack; two posts in the same
        // millisecond share an id, and the second replaces the first.
        nm.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }
}
