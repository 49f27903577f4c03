// Told when the captcha client has taken note of a login.
package com.welbelor.ams.interfaces.listener;

public interface OnLoginListener {
    /**
     * Carries no data; Sdk.onLogin calls it right after storing the token.
     */
    void onResult();
}
