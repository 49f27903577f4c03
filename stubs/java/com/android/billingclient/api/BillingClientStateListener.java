// Stand-in for the Play Billing library (com.android.billingclient.api): only what
// GooglePlayBillingProvider calls. The store is in memory and answers unpaid (see BillingClient).
package com.android.billingclient.api;

/** Told on the main thread when a connection is set up, and when the billing service drops. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
