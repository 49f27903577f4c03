// Stand-in for the Play Billing library (com.android.billingclient.api): only what
// GooglePlayBillingProvider calls. The store is in memory and answers unpaid (see BillingClient).
package com.android.billingclient.api;

/** The obfuscated account and profile ids that the billing flow of a purchase was given. */
public final class AccountIdentifiers {
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
