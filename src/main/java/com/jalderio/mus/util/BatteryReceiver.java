/*
 * Tracks battery percent and runs the mobile signal listener alongside it. RegistBattery registers
 * one receiver and turns signal listening on; UnRegistBattery undoes both. The static receiver
 * field makes a second register or an unmatched unregister do nothing.
 */
package com.jalderio.mus.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

/**
 * Keeps the battery level in percent while registered (from the host's resume to its pause); the
 * mobile signal listener runs over the same span.
 */
public class BatteryReceiver extends BroadcastReceiver {
    public static int curBattery = 0;
    private static BatteryReceiver receiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percent of level over scale: level 45 with scale 50 gives 90, and a scale of 0
        // or less gives 0 instead of dividing by zero.
        curBattery = scale > 0 ? level * 100 / scale : 0;
    }

    public static void RegistBattery() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || receiver != null) {
            return;
        }
        receiver = new BatteryReceiver();
        // The battery intent is sticky, so onReceive runs soon after registering with the current
        // level.
        activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        GsmSignalStrListener.listen(activity, true);
    }

    public static void UnRegistBattery() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null || receiver == null) {
            return;
        }
        activity.unregisterReceiver(receiver);
        receiver = null;
        GsmSignalStrListener.listen(activity, false);
    }
}
