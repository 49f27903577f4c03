/*
 * Reads the connected Wi-Fi RSSI and maps it onto seven levels.
 */
package com.jalderio.mus.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

/**
 * The Wi-Fi signal on the bar scale of the mobile one (0 to 6).
 */
public class WifiSignalStrUtil {
    public static int GetWifiSignalStr() {
        // The Wi-Fi manager comes from the application context rather than the activity.
        WifiManager wm = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null || wm.getConnectionInfo() == null) {
            return 0;
        }
        // Seven levels give 0 to 6, and a weaker RSSI never gives a higher level.
        return WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 7);
    }
}
