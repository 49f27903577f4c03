// Receives the alarm of a local push scheduled by LocalPushManager and posts its notification.
package com.welbelor.mocaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Reads push_id, title and body from the alarm intent and passes them on to
 * FcmService.showNotification.
 */
public class LocalPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String pushId = intent.getStringExtra("push_id");
        Bundle extras = new Bundle();
        // The new extras bundle carries push_id only; title and body reach the notification as
        // separate arguments.
        extras.putString("push_id", pushId);
        FcmService.showNotification(context, pushId, intent.getStringExtra("title"), intent.getStringExtra("body"), extras);
    }
}
