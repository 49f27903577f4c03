// Keeps the current billing store and hands the billing calls of MocaaSDKImp to it.
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class BillingManager {

    /**
     * Only read to get the config's store type name during initialize.
     */
    private final MocaaSDKImp sdk;
    /**
     * Null until initialize or setStoreType picks a known store; purchaseItem and the other store
     * calls need one of those to have run first.
     */
    private MocaaBillingProvider currentStore;

    BillingManager(MocaaSDKImp sdk) {
        this.sdk = sdk;
    }

    /**
     * "playstore" or "thirdparty"; any other name gives null.
     */
    private static MocaaBillingProvider createProvider(String storeType) {
        // Matching is exact and case-sensitive, so "PlayStore" gives null.
        if ("playstore".equals(storeType)) {
            return new GooglePlayBillingProvider();
        }
        if ("thirdparty".equals(storeType)) {
            return new ThirdPartyBillingProvider();
        }
        return null;
    }

    /**
     * The first call makes the store named by the init properties; the store connects only when
     * setStoreType is called.
     */
    void initialize(Activity activity) {
        // Later calls keep the existing store, so a store chosen by setStoreType survives another
        // initialize.
        if (this.currentStore == null) {
            this.currentStore = createProvider(this.sdk.getConfig().getStoreTypeName());
        }
        if (this.currentStore != null) {
            // An unknown name in the config leaves no store, and initialize then does nothing.
            this.currentStore.initialize(activity);
        }
    }

    /**
     * A new provider replaces the current one, which is released first. An unknown name answers
     * 100108 and keeps the current store.
     */
    void setStoreType(Activity activity, String storeType, MocaaListener.SetBillingStoreListener listener) {
        MocaaBillingProvider provider = createProvider(storeType);
        // Checked before the current store is touched, so a bad name leaves that store running.
        if (provider == null) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_PARAMETER_ERROR));
            return;
        }
        if (this.currentStore != null) {
            this.currentStore.onDestroy(activity);
        }
        this.currentStore = provider;
        // Unlike initialize(Activity), this form passes the listener, so the caller receives the
        // new store's own setup result.
        provider.initialize(activity, listener);
    }

    MocaaBillingProvider getCurrentStore() {
        return this.currentStore;
    }

    void purchaseItem(Activity activity, String productId, String transactionId, String devPayload, MocaaListener.PurchaseListener listener) {
        // Store calls pass straight through to whichever store is current, so a swap after a
        // purchase sends its consume to the new store.
        this.currentStore.purchaseItem(activity, productId, transactionId, devPayload, listener);
    }

    void consumedItem(Activity activity, MocaaBillingResult item, MocaaListener.PurchaseListener listener) {
        this.currentStore.consumedItem(activity, item, listener);
    }

    void unconsumedItems(Activity activity, MocaaListener.UnconsumedListener listener) {
        this.currentStore.unconsumedItems(activity, listener);
    }

    void forceConsumeAllItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener) {
        this.currentStore.forceConsumeAllItems(activity, listener);
    }

    void refundPurchase(Activity activity, String productId, String transactionId, MocaaListener.PurchaseListener listener) {
        this.currentStore.refundPurchase(activity, productId, transactionId, listener);
    }

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Activity results and destroy are ignored while no store is set.
        if (this.currentStore != null) {
            this.currentStore.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    void onDestroy(Activity activity) {
        if (this.currentStore != null) {
            this.currentStore.onDestroy(activity);
        }
    }
}
