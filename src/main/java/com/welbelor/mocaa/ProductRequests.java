// Builders of the billing requests: products, refund list, purchase complete and the web store's unconsumed list.
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each MapiPostTask builder here sends storeBody, adding extra fields only for the
 * purchase-complete request. The refund list uses its own task class.
 */
class ProductRequests {

    /**
     * The common fields, with the store type of the current billing store.
     */
    private static JSONObject storeBody() throws JSONException {
        // Starts from the common fields and replaces their config store_type with the type of the
        // billing store currently selected, because put overwrites the same key.
        JSONObject body = MapiPostTask.commonBody();
        // Reads the current store when the body is built, so a store change before sending is
        // reflected in the request.
        body.put("store_type", AccountIdHasher.hash(MocaaSDK.getSdk().getBillingManager().getCurrentStore().getStoreType()));
        return body;
    }

    static ApiTask makeProductQueryRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new MapiPostTask(MocaaApiUrls.ApiEndpoint.PRODUCT, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                // The product query needs no fields beyond the common ones and the current store
                // type.
                return storeBody();
            }
        };
    }

    static ApiTask makeGetRefundListRequest(Activity activity, MocaaListener.ApiListener listener) {
        // The refund list also gets the activity, unlike the MapiPostTask builders in this file.
        return new RefundListTask(activity, listener);
    }

    /**
     * Confirms a refund purchase that was bought again and consumed. The answer carries
     * return_code and new_transaction_id.
     */
    static ApiTask makePurchaseCompleteRequest(Activity activity, final String productId, final String currencyCode, final String transactionId, final String purchaseData, final String signature, final String orderId, MocaaListener.ApiListener listener) {
        // Sent to REFUND_VERIFY; the listener receives the answer as a MocaaApiResult.
        return new MapiPostTask(MocaaApiUrls.ApiEndpoint.REFUND_VERIFY, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                JSONObject body = storeBody();
                // Every purchase value is passed through AccountIdHasher.hash, the same as the
                // string fields in storeBody.
                body.put("store_product_id", AccountIdHasher.hash(productId));
                body.put("currency_code", AccountIdHasher.hash(currencyCode));
                body.put("transaction_id", AccountIdHasher.hash(transactionId));
                body.put("purchase_data", AccountIdHasher.hash(purchaseData));
                body.put("signature", AccountIdHasher.hash(signature));
                body.put("order_id", AccountIdHasher.hash(orderId));
                return body;
            }
        };
    }

    /**
     * The answer carries items[] with store_product_id, transaction_id and price.
     */
    static ApiTask makeGetUnconsumedListRequest(Activity activity, MocaaListener.ApiListener listener) {
        // The request carries only the common fields with the current store type.
        return new MapiPostTask(MocaaApiUrls.ApiEndpoint.BILLING_ONLINE_UNCOUNSUME_LIST, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                return storeBody();
            }
        };
    }
}
