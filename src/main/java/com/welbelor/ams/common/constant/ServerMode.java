// Captcha server mode; anything but "ALPHA" is LIVE.
package com.welbelor.ams.common.constant;

public enum ServerMode {
    LIVE, ALPHA;

    public static ServerMode fromString(String mode) {
        // Case is ignored and null gives LIVE: alpha gives ALPHA, beta gives LIVE.
        return ALPHA.name().equalsIgnoreCase(mode) ? ALPHA : LIVE;
    }
}
