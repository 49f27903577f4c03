// Whether the captcha client has been initialised.
package app.core;

public class AmsStatus {
    /**
     * Starts false; Sdk.isInit returns it unchanged.
     */
    public static boolean initialized = false;
}
