/*
 * Posted as a Runnable with auto and brightness filled in; run either asks for the write-settings
 * grant or writes both the system brightness and the current window's brightness.
 */
package com.jalderio.mus.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.jalderio.mus.newplugin.UnityInterfaceImp;
import com.unity3d.player.UnityPlayer;

/**
 * Applies a screen brightness (0 to 255) on the UI thread. Without the write-settings grant the
 * value waits in UnityInterfaceImp.tempBrightness and the write-settings screen opens (request
 * code 0, handled by ActivityHandler).
 */
public class ChangeBrightness implements Runnable {
    public boolean auto;
    public int brightness;

    @Override
    public void run() {
        Activity activity = UnityPlayer.currentActivity;
        // From API 23 system settings need this grant; without it nothing is written in this call.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(activity)) {
            UnityInterfaceImp.tempBrightness = brightness;
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, UnityInterfaceImp.REQUEST_WRITE_SETTINGS_PERMISSION);
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        // With auto set, the system mode is made manual first, so the written level is the one the
        // system uses.
        if (auto) {
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The window takes 0 to 1: 128 gives about 0.502 and 255 gives 1.0, applied to this window
        // at once.
        lp.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
