// The app's push-message service: gets the device's push token, and posts a notification for each push that arrives.
package com.welbelor.mocaa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    private static final String LOG_TAG = MocaaLog.LogModule.MocaaPush.toString();
    private static final String PREFS_NAME = "WZPush";
    private static final String KEY_WAKE_UP_DURATION = "wake_up_duration_time";
    private static final String CHANNEL_ID = "mocaa_push";

    /**
     * acquireToken sets this, and it stays null until then. LocalPushManager reads it through
     * getTokenTask.
     */
    private static Task<String> tokenTask;

    /**
     * Asks for the push token; LocalPushManager.registDevice answers it once it is there.
     */
    static void acquireToken() {
        // Each call replaces the stored task with a new token request.
        tokenTask = FirebaseMessaging.getInstance().getToken();
    }

    static Task<String> getTokenTask() {
        return tokenTask;
    }

    /**
     * Seconds the screen is kept on when a push arrives; 0 leaves the device asleep.
     */
    static void setPushWakeUpDurationTime(Context context, int durationTime) {
        // The value goes into the same WZPush preferences that onMessageReceived reads for every
        // push, so it lasts across restarts and applies from the next message.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_WAKE_UP_DURATION, durationTime).apply();
    }

    /**
     * The data carries push_no, title and body, and deep_link and game_account_no when the push
     * has them.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        MocaaLog.logDebug(LOG_TAG, "onMessageReceived " + data);

        // The default is 0, so no wake lock is taken until a positive duration has been stored.
        int duration = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_WAKE_UP_DURATION, 0);
        if (duration > 0) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A timed acquire releases the lock by itself; for example, duration 5 gives
            // acquire(5000). The 1000L keeps the product in long arithmetic.
            powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mocaa:push").acquire(duration * 1000L);
        }

        String pushNo = data.get("push_no");
        Bundle extras = new Bundle();
        // push_no is parsed so the tap extras carry an int, while the raw string stays the
        // notification tag.
        extras.putInt("push_no", Integer.parseInt(pushNo));
        if (data.containsKey("deep_link")) {
            extras.putString("deep_link", data.get("deep_link"));
        }
        if (data.containsKey("game_account_no")) {
            extras.putInt("game_account_no", Integer.parseInt(data.get("game_account_no")));
        }
        // The push number is the tag, so a second push with the same number replaces the first
        // notification instead of adding another.
        showNotification(this, pushNo, data.get("title"), data.get("body"), extras);
    }

    /**
     * Posts a notification under the tag; a tap opens the app's launch activity with the extras as
     * WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE.
     */
    static void showNotification(Context context, String tag, String title, String body, Bundle extras) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, a builder needs a channel. The same channel id is created again on
            // each call, so all pushes share one channel.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // SINGLE_TOP lets a launch activity already on top receive the tap through onNewIntent
        // instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE", extras);
        // The request code is the tag's hash, so each tag gets its own PendingIntent. With one
        // shared code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications.
        PendingIntent contentIntent = PendingIntent.getActivity(context, tag.hashCode(), intent, PendingIntentFlags.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        builder.setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // The tag together with the fixed id 0 is the notification's key, and cancel(tag, 0)
        // removes it, as cancelLocalPushNotification does.
        notificationManager.notify(tag, 0, builder.build());
    }
}
