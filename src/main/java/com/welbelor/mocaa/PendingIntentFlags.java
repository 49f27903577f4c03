// PendingIntent flags for the running Android version.
package com.welbelor.mocaa;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentFlags {

    /**
     * Android 12 and later require a mutability flag, so FLAG_IMMUTABLE is added there.
     */
    public static int getPendingIntentFlag(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
