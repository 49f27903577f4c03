// Stand-in for the Play Billing library (com.android.billingclient.api): only what
// GooglePlayBillingProvider calls. The store is in memory and answers unpaid (see BillingClient).
package com.android.billingclient.api;

/** A response code of BillingClient.BillingResponseCode and a text for the log. */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage == null ? "" : debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + ", debugMessage=" + debugMessage + "}";
    }
}
