// HTTP code and body text of one captcha API answer.
package com.welbelor.ams.api.model;

public class APIResponse {
    /**
     * Stays 0 until set.
     */
    private int responseCode;
    private String responseText;

    /**
     * Setters return this, so a response is built in one chain.
     */
    public APIResponse setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public APIResponse setResponseText(String responseText) {
        this.responseText = responseText;
        return this;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    /**
     * Only 2xx counts: 204 succeeds, while 302 and an unset code of 0 do not.
     */
    public boolean isSuccessful() {
        return responseCode >= 200 && responseCode < 300;
    }
}
