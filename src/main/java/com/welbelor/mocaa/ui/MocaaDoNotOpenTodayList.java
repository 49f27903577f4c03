// Popup URLs the user ticked "do not open today" for, each kept with the day it was ticked.
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MocaaDoNotOpenTodayList {

    private static MocaaDoNotOpenTodayList sInstance = null;

    private final SharedPreferences mPreferences;

    private MocaaDoNotOpenTodayList(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("MocaaDoNotOpenTodayList", Context.MODE_PRIVATE);
    }

    public static synchronized MocaaDoNotOpenTodayList getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MocaaDoNotOpenTodayList(context);
        }
        return sInstance;
    }

    private static String today() {
        // Formats in the default time zone, so the day changes at local midnight.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    public boolean containsURL(String url) {
        // An entry from an earlier day no longer equals today's string, so it stops counting
        // without being deleted.
        return today().equals(mPreferences.getString(url, ""));
    }

    public void addURL(String url) {
        // Adding a URL again overwrites its day with today, extending the block to the end of the
        // current day.
        mPreferences.edit().putString(url, today()).apply();
    }
}
