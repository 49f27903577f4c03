// Holds the preferences where the captcha client keeps its access token.
package app.core.common.util;

import android.content.SharedPreferences;

public class PreferenceStore {
    /**
     * Eager single instance.
     */
    private static final PreferenceStore instance = new PreferenceStore();
    /**
     * Public and starts null; it must be assigned before anything reads it.
     */
    public SharedPreferences prefs;

    public static PreferenceStore getInstance() {
        return instance;
    }
}
