// Receives every captcha API answer, failures included.
package app.core.network;

import com.welbelor.ams.api.model.APIResponse;

public interface ResponseCallback {
    /**
     * Called for failures too, so implementers check isSuccessful before reading the body.
     */
    void onResponse(APIResponse response);
}
