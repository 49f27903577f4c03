// Captcha server region from the MAPI location; anything but "KR" is GLOBAL.
package com.welbelor.ams.common.constant;

public enum ServerRegion {
    KR, GLOBAL;

    public static ServerRegion fromString(String region) {
        // Case is ignored, so kr gives KR; null and any other text give GLOBAL.
        return KR.name().equalsIgnoreCase(region) ? KR : GLOBAL;
    }
}
