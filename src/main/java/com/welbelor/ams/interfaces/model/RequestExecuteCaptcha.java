// One captcha check: the activity to show it over, the game account and the game's properties.
package com.welbelor.ams.interfaces.model;

import android.app.Activity;

import java.util.HashMap;

/**
 * Setters return this so a request is built in one chain; unset fields stay null or 0.
 */
public class RequestExecuteCaptcha {
    private Activity activity;
    private int gameAccountNo;
    private HashMap<String, String> property;

    public RequestExecuteCaptcha setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public RequestExecuteCaptcha setGameAccountNo(int gameAccountNo) {
        this.gameAccountNo = gameAccountNo;
        return this;
    }

    /**
     * The map is kept by reference, so later changes by the caller are seen by whoever reads it.
     */
    public RequestExecuteCaptcha setProperty(HashMap<String, String> property) {
        this.property = property;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getGameAccountNo() {
        return gameAccountNo;
    }

    public HashMap<String, String> getProperty() {
        return property;
    }
}
