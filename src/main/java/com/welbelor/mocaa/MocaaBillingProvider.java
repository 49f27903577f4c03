// Base of the billing stores (GooglePlayBillingProvider, ThirdPartyBillingProvider) that BillingManager hands the billing calls to.
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * A subclass implements the store-specific purchase, consume and restore calls. Refund and
 * activity-result handling have defaults here that a store may keep.
 */
abstract class MocaaBillingProvider {

    public abstract void initialize(Activity activity);

    /**
     * The second initialize form also takes a listener for the result of setting up the store.
     */
    public abstract void initialize(Activity activity, MocaaListener.SetBillingStoreListener listener);

    public abstract String getStoreType();

    public abstract void purchaseItem(Activity activity, String productId, String transactionId, String devPayload, MocaaListener.PurchaseListener listener);

    public abstract void consumedItem(Activity activity, MocaaBillingResult item, MocaaListener.PurchaseListener listener);

    public abstract void unconsumedItems(Activity activity, MocaaListener.UnconsumedListener listener);

    public abstract void forceConsumeAllItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener);

    public abstract void onDestroy(Activity activity);

    /**
     * Only a store that can buy again and confirm with the server overrides this.
     */
    public void refundPurchase(Activity activity, String productId, String transactionId, MocaaListener.PurchaseListener listener) {
        // Answers at once on the caller's thread with an error whose message names the store, for
        // example its store type followed by " can not refund". The listener must not be null,
        // because it is called without a check.
        listener.onResult(MocaaBillingResult.resultFromError(productId, transactionId, "", MocaaError.SDK_BILLING_STORE_ERROR, getStoreType() + " can not refund"));
    }

    /**
     * Empty by default; only a store that starts its own activities needs to react to their
     * results.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
