// Popup URLs the user ticked "do not open again" for, kept in shared preferences.
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class MocaaDoNotOpenNeverList {

    /**
     * One instance per process, created by the first getInstance call.
     */
    private static MocaaDoNotOpenNeverList sInstance = null;

    private final SharedPreferences mPreferences;

    private MocaaDoNotOpenNeverList(Context context) {
        // Holds the application context, so no Activity is kept alive by the singleton.
        mPreferences = context.getApplicationContext().getSharedPreferences("MocaaDoNotOpenNeverList", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized MocaaDoNotOpenNeverList getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MocaaDoNotOpenNeverList(context);
        }
        return sInstance;
    }

    public boolean containsURL(String url) {
        // The stored value is never read; the key's presence alone means "never open".
        return mPreferences.contains(url);
    }

    public void addURL(String url) {
        // apply writes to disk asynchronously, but the in-memory value is visible to containsURL
        // at once.
        mPreferences.edit().putBoolean(url, true).apply();
    }
}
