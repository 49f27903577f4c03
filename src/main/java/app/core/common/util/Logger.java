// Debug log of the captcha client.
package app.core.common.util;

import android.util.Log;

public class Logger {
    public static void log(String level, String message) {
        // Always debug priority under tag AMS; level only shows as a bracketed prefix, as in [b]
        // message.
        Log.d("AMS", "[" + level + "] " + message);
    }
}
