package com.jalderio.mus.util;

import android.util.Log;

/**
 * Debug log of the Unity side.
 */
public class Logger {
    private static final String TAG = "MUS";

    /**
     * Debug priority under tag MUS, message passed through unchanged.
     */
    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
