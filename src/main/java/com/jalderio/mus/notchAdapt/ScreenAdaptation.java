/*
 * Reads the cutout's top safe inset, in pixels, from the window's root insets.
 */
package com.jalderio.mus.notchAdapt;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Height of the display cutout (notch) at the top of the screen.
 */
public class ScreenAdaptation {
    public static int GetScreenAdaptationHeight(Activity activity) {
        // DisplayCutout exists from API 28, so older devices report 0.
        if (Build.VERSION.SDK_INT < 28) {
            return 0;
        }
        // Insets are null until the decor view is attached, so earlier calls also give 0; only the
        // top edge counts.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
