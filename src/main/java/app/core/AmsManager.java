/*
 * Holds the state the SDK shares across classes: the preference and config store singletons, the
 * listeners that receive init and captcha results, and a map of entries whose keys carry an expiry
 * time. The holder class creates the single instance on the first getInstance call. Other classes
 * read and replace its public fields directly.
 */
package app.core;

import app.core.common.util.ConfigStore;
import app.core.common.util.PreferenceStore;

import com.welbelor.ams.interfaces.listener.OnExecuteCaptchaListener;
import com.welbelor.ams.interfaces.listener.OnInitListener;

import java.util.HashMap;
import java.util.Set;

public class AmsManager {
    public final PreferenceStore prefs = PreferenceStore.getInstance();
    public final ConfigStore config = ConfigStore.getInstance();
    public HashMap<String, String> expiringEntries = new HashMap<>();

    // -- Public Listeners
    public OnInitListener initListener;
    public OnExecuteCaptchaListener captchaListener;

    // region Inner class for implementing singleton with lazy initialization
    public static class SingletonHolder {
        public static final AmsManager instance = new AmsManager();
    }

    public static AmsManager getInstance() {
        return SingletonHolder.instance;
    }
    // endregion

    /**
     * Removes entries whose key, prefixed with an expiry time in milliseconds, has expired.
     */
    public void purgeExpired() {
        Set<String> keys = expiringEntries.keySet();
        HashMap<String, String> refreshedMap = new HashMap<>();
        for (String key : keys) {
            // The key's text before the first underscore must be a millisecond timestamp. For
            // example, "5000_abc" expires at millis 5000. A key without a numeric prefix makes
            // parseLong throw NumberFormatException and stops the purge.
            long expires = Long.parseLong(key.split("_")[0]);
            if (System.currentTimeMillis() < expires) {
                refreshedMap.put(key, expiringEntries.get(key));
            }
        }
        // Surviving entries are collected first and copied back, so the key set is not changed
        // while it is being iterated, and the same map object stays in use.
        expiringEntries.clear();
        expiringEntries.putAll(refreshedMap);
    }
}
