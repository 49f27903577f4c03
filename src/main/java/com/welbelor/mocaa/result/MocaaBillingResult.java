/*
 * Carries the outcome of one store purchase: the product, transaction and payload identifiers, a
 * billing result code, a store-specific error code, the purchase JSON and an error object, plus
 * price, quantity and store data set after construction. The static factories choose the result
 * code: 1 for success, SDK_BILLING_STORE_ERROR for store failures, or a code the caller gives.
 * Only the success factories keep purchase data. toJSON writes the fields under the kJSON_KEY
 * names and parseJsonForSuccessResult reads the same keys back, so the two must agree on those
 * names. Price and quantity are not part of that JSON.
 */
package com.welbelor.mocaa.result;

import android.text.TextUtils;

import com.welbelor.mocaa.MocaaError;
import com.welbelor.mocaa.MocaaLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaBillingResult {

    /**
     * These keys are shared by toJSON and parseJsonForSuccessResult; renaming one on only one side
     * breaks the round trip.
     */
    public static final String kJSON_KEY_RESULT_CODE = "result_code";
    public static final String kJSON_KEY_STORE_ERROR_CODE = "store_error_code";
    public static final String kJSON_KEY_PRODUCTID = "product_id";
    public static final String kJSON_KEY_TRANSACTIONID = "transaction_id";
    public static final String kJSON_KEY_DEVELOPERPAYLOAD = "developer_payload";
    public static final String kJSON_KEY_PURCHASE_DATA = "purchase_data";
    public static final String kJSON_KEY_STORE_DATA = "store_data";
    public static final String kJSON_KEY_ERROR_DESCRIPTION = "error_description";

    protected static final String kJSON_KEY_NAVER_INAPP_JSONTEXT = "jsontext";
    protected static final String kJSON_KEY_NAVER_INAPP_SIGNATURE = "signature";

    private final JSONObject mPurchaseData;
    private final Object mErrorObject;
    private final int mBillingResultCode;
    /**
     * Nonzero only when built by the two store-error factories. Every other factory passes 0,
     * which toResultDescription treats as no store error.
     */
    private final int mStoreErrorCode;
    private final String mProductId;
    private final String mTransactionId;
    private String mDeveloperPayload;
    /**
     * Filled only through setStoreData. parseJsonForSuccessResult sets it to the store_data
     * object, or null.
     */
    private Object mStoreData;
    /**
     * Stays 0 until setPriceAmount is called, and is not serialized by toJSON.
     */
    private long mPriceAmount;
    private int mQuantity = 1; // 구매수량

    private MocaaBillingResult(String productId, String transactionId, String developerPayload,
            int billingCode, JSONObject purchaseData, Object errorObject, int storeErrorCode) {
        this.mProductId = productId;
        this.mTransactionId = transactionId;
        this.mDeveloperPayload = developerPayload;
        this.mBillingResultCode = billingCode;
        this.mPurchaseData = purchaseData;
        this.mErrorObject = errorObject;
        this.mStoreErrorCode = storeErrorCode;
    }

    /**
     * The result code in the text is never read, so the rebuilt result is always a success with
     * code 1. Missing string keys become "" through optString. A purchase_data or store_data that
     * is absent, JSON null or not an object becomes null. Price and quantity fall back to 0 and 1.
     * Returns null when the text is not valid JSON, because result is still unset when the catch
     * is reached.
     */
    public static MocaaBillingResult parseJsonForSuccessResult(String jsonText) {
        MocaaBillingResult result = null;
        try {
            JSONObject json = new JSONObject(jsonText);
            final String productId = json.optString(MocaaBillingResult.kJSON_KEY_PRODUCTID);
            final String transactionId = json.optString(MocaaBillingResult.kJSON_KEY_TRANSACTIONID);
            final String developerPayload = json
                    .optString(MocaaBillingResult.kJSON_KEY_DEVELOPERPAYLOAD);
            final JSONObject purchaseData = json
                    .optJSONObject(MocaaBillingResult.kJSON_KEY_PURCHASE_DATA);
            final JSONObject storeData = json
                    .optJSONObject(MocaaBillingResult.kJSON_KEY_STORE_DATA);

            result = MocaaBillingResult.resultSuccessFromPurchaseData(productId, transactionId,
                    developerPayload, purchaseData);

            // Store data goes through the setter because no factory takes it as an argument.
            result.setStoreData(storeData);
        } catch (JSONException e) {
        }

        return result;
    }

    public static MocaaBillingResult resultFromError(String productId, String transactionId,
            String developerPayload, int resultCode, Object errorObject) {
        return new MocaaBillingResult(productId, transactionId, developerPayload,
                resultCode, null, errorObject, 0);
    }

    public static MocaaBillingResult resultFromErrorCode(String productId, String transactionId,
            String developerPayload, int resultCode) {
        return new MocaaBillingResult(productId, transactionId, developerPayload,
                resultCode, null, null, 0);
    }

    /**
     * Both store-error factories fix the result code to SDK_BILLING_STORE_ERROR and keep the
     * store's own code separately in mStoreErrorCode.
     */
    public static MocaaBillingResult resultFromStoreError(String productId, String transactionId,
            String developerPayload, int storeErrorCode,
            Object errorObject) {
        return new MocaaBillingResult(productId, transactionId, developerPayload,
                MocaaError.SDK_BILLING_STORE_ERROR, null, errorObject, storeErrorCode);
    }

    public static MocaaBillingResult resultFromStoreErrorCode(String productId, String transactionId,
            String developerPayload, int storeErrorCode) {
        return new MocaaBillingResult(productId, transactionId, developerPayload,
                MocaaError.SDK_BILLING_STORE_ERROR, null, null, storeErrorCode);
    }

    public static MocaaBillingResult resultSuccessFromPurchaseData(String productId, String transactionId,
            String developerPayload, JSONObject purchaseData) {
        return new MocaaBillingResult(productId, transactionId, developerPayload,
                1, purchaseData, null, 0);
    }

    /**
     * If the purchase text is not valid JSON, the result gets SDK_PARSE_ERROR with no error object
     * and no purchase data, so getErrorDescription returns an empty string.
     */
    public static MocaaBillingResult resultSuccessFromPurchaseText(String productId, String transactionId,
            String developerPayload, String purchaseDataText) {
        try {
            JSONObject json = new JSONObject(purchaseDataText);
            return new MocaaBillingResult(productId, transactionId, developerPayload,
                    1, json, null, 0);
        } catch (JSONException e) {
            return new MocaaBillingResult(productId, transactionId, developerPayload,
                    MocaaError.SDK_PARSE_ERROR, null, null, 0);
        }
    }

    /**
     * Maps null to "" so that toJSON always writes the identifier keys, because JSONObject.put
     * with a null value would drop the key instead.
     */
    private String toSafeString(String str) {
        if (null == str)
            return "";

        return str;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /**
     * Exceptions give their localized message, which may itself be null. Any other object gives
     * its toString, and no error gives "".
     */
    public String getErrorDescription() {
        if (null == mErrorObject)
            return "";

        if (mErrorObject instanceof Exception) {
            return ((Exception) mErrorObject).getLocalizedMessage();
        } else {
            return mErrorObject.toString();
        }
    }

    public long getPriceAmount() {
        return mPriceAmount;
    }

    public String getProductId() {
        return mProductId;
    }

    public JSONObject getPurchaseData() {
        return mPurchaseData;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public int getResultCode() {
        return mBillingResultCode;
    }

    public Object getStoreData() {
        return mStoreData;
    }

    public int getStoreErrorCode() {
        return mStoreErrorCode;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public boolean isSuccess() {
        return 1 == mBillingResultCode;
    }

    public void setPriceAmount(long priceAmount) {
        this.mPriceAmount = priceAmount;
    }

    public void setQuantity(int quantity) {
        this.mQuantity = quantity;
    }

    public void setStoreData(Object storeData) {
        this.mStoreData = storeData;
    }

    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put(kJSON_KEY_RESULT_CODE, mBillingResultCode);
            json.put(kJSON_KEY_STORE_ERROR_CODE, mStoreErrorCode);
            json.put(kJSON_KEY_PRODUCTID, toSafeString(mProductId));
            json.put(kJSON_KEY_TRANSACTIONID, toSafeString(mTransactionId));
            json.put(kJSON_KEY_DEVELOPERPAYLOAD, toSafeString(mDeveloperPayload));
            // JSONObject.NULL keeps the key present as an explicit JSON null when there is no
            // purchase data, and parseJsonForSuccessResult turns that back into null.
            json.put(kJSON_KEY_PURCHASE_DATA,
                    null != mPurchaseData ? mPurchaseData : JSONObject.NULL);
            json.put(kJSON_KEY_ERROR_DESCRIPTION,
                    null != mErrorObject ? mErrorObject.toString() : "");
            // Store data is put as is, so when it is null the store_data key is left out.
            json.put(kJSON_KEY_STORE_DATA, getStoreData());

            return json;
        } catch (JSONException e) {
            // The failure is logged under the billing module and null is returned, which toString
            // turns into "{}".
            MocaaLog.logError(MocaaLog.LogModule.MocaaBilling.toString(), e.getLocalizedMessage());
            return null;
        }
    }

    public String toResultDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("ResultCode:%d", mBillingResultCode));
        sb.append("\n");
        // Each identifier line is written only when its field is neither null nor empty, as
        // TextUtils.isEmpty checks both.
        if (!TextUtils.isEmpty(mProductId)) {
            sb.append("ProductId:" + mProductId);
            sb.append("\n");
        }
        if (!TextUtils.isEmpty(mTransactionId)) {
            sb.append("TransactionId:" + mTransactionId);
            sb.append("\n");
        }
        if (!TextUtils.isEmpty(mDeveloperPayload)) {
            sb.append("DeveloperPayload:" + mDeveloperPayload);
            sb.append("\n");
        }
        if (null != mErrorObject) {
            sb.append("<Error>\n");
            sb.append(mErrorObject.toString());
            sb.append("\n");
        }
        // A store error code of 0 means none, so the line is skipped.
        if (0 != mStoreErrorCode) {
            sb.append(String.format("StoreErrorCode:%d", mStoreErrorCode));
            sb.append("\n");
        }

        // Purchase data is appended only for a success, indented two spaces. If toString(2)
        // throws, the header is left without data after it.
        if (1 == mBillingResultCode && null != mPurchaseData) {
            try {
                sb.append("<PurchaseData>\n");
                sb.append(mPurchaseData.toString(2));
            } catch (JSONException e) {
            }
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        JSONObject json = toJSON();
        return null != json ? json.toString() : "{}";
    }
}
