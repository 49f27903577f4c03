// A login reported to the captcha client: its request id, token and lifetime in minutes.
package com.welbelor.ams.interfaces.model;

import android.app.Activity;

public class RequestOnLogin {
    private Activity activity;
    /**
     * Lifetime in minutes; Sdk.onLogin turns it into an expiry of now plus minutes × 60000 ms, so
     * 0 expires at once and 15 expires after 900000 ms.
     */
    private int expiredMinute;
    /**
     * Forms part of the stored key after the expiry time and an underscore; the same id with the
     * same expiry millisecond overwrites the earlier token.
     */
    private String reqId;
    private String token;

    public RequestOnLogin setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public RequestOnLogin setExpiredMinute(int expiredMinute) {
        this.expiredMinute = expiredMinute;
        return this;
    }

    public RequestOnLogin setReqId(String reqId) {
        this.reqId = reqId;
        return this;
    }

    public RequestOnLogin setToken(String token) {
        this.token = token;
        return this;
    }

    public int getExpiredMinute() {
        return expiredMinute;
    }

    public String getReqId() {
        return reqId;
    }

    public String getToken() {
        return token;
    }
}
