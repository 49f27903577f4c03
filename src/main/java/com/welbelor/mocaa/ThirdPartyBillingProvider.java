/*
 * Billing provider with no store SDK behind it: purchases run in an SDK web view, consuming only
 * echoes the item back as a success, and force-consume succeeds at once. Unconsumed items come
 * from a server request and are turned into success results with their prices parsed as long
 * values. The initialize that takes a listener stores the package name, which is used only in the
 * unconsumed-items log line.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyBillingProvider extends MocaaBillingProvider {
	private static final String LOG_TAG = MocaaLog.LogModule.MocaaBilling.toString();
	/**
	 * Replaced with a new list on each unconsumedItems call; the server callback fills this field,
	 * not a local copy.
	 */
	private List<MocaaBillingResult> unconsumedResults;
	/**
	 * Stays null if only the no-listener initialize was called, and then shows as "null" in the
	 * log line.
	 */
	private String packageName;

	@Override
	public void initialize(Activity activity) {

	}

	@Override
	public void initialize(Activity activity, MocaaListener.SetBillingStoreListener listener) {
		this.packageName = activity.getPackageName();
		listener.onResult(MocaaResult.Success);
	}

	@Override
	public String getStoreType() {
		return "thirdparty";
	}

	@Override
	public void consumedItem(Activity activity, MocaaBillingResult item, MocaaListener.PurchaseListener listener) {

		String productId = item.getProductId();
		String transactionId = item.getTransactionId();
		String developerPayload = item.getDeveloperPayload();
		JSONObject receiptInfo = item.getPurchaseData();
		long priceAmount = item.getPriceAmount();

		MocaaBillingResult purchaseResult = MocaaBillingResult.resultSuccessFromPurchaseData(productId, transactionId, developerPayload, receiptInfo);
		purchaseResult.setPriceAmount(priceAmount);
		listener.onResult(purchaseResult);
	}

	@Override
	public void onDestroy(Activity activity) {

	}

	@Override
	public void forceConsumeAllItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener) {
		listener.onResult(MocaaResult.Success);
	}

    @Override
	public void purchaseItem(Activity activity, final String productId, final String transactionId, final String customJson, final MocaaListener.PurchaseListener listener) {
		// Base parameters are put first, so a key of the same name in customJson replaces them;
		// for example, customJson {"country":"JP"} overrides the device country.
		HashMap<String, String> params = new HashMap<String,String>();
		params.put("store_product_id", productId);

		params.put("language", MocaaDevice.getLanguageCode());
		params.put("country", MocaaDevice.getCountryCode());

		try {
			JSONObject jsonObject = new JSONObject(customJson);
			Iterator<String> keysItr = jsonObject.keys();

			while(keysItr.hasNext()) {
				String key = keysItr.next();
				String value = jsonObject.getString(key);
				params.put(key, value);
			}
		} catch (JSONException e) {
			MocaaLog.logError(LOG_TAG, "property json convert exception : " + customJson);
		}

		MocaaSDK.showWebView(activity, "billing_online", params, new MocaaListener.PopupBillingResultListener() {
			@Override
			public void onBillingResult(MocaaBillingResult result) {
				// Only successful purchases are logged; optString leaves currency and price empty
				// when the purchase data lacks them.
				if (result.isSuccess()) {
					String currencyCode = result.getPurchaseData().optString("currency_code");
					String price = result.getPurchaseData().optString("price");
					MocaaLog.writePlatformLogForPurchase(
							getStoreType(),
							result.getTransactionId(),
							result.getProductId(),
							result.getPurchaseData().toString(),
							"", // responsedata
							"", // responseSignature
							currencyCode,
							price,
							result.getPriceAmount());
				}
				listener.onResult(result);
			}

			@Override
			public void onClosed() {
				// Closing the web view is reported as a user cancel with empty product,
				// transaction and payload values.
				listener.onResult(MocaaBillingResult.resultFromErrorCode("", "", "", MocaaError.SDK_BILLING_PURCHASE_USER_CANCEL));
			}
		});
	}

	@Override
	public void unconsumedItems(Activity activity, final MocaaListener.UnconsumedListener listener) {
		// A fresh list is made on each call. On a JSON or price error the listener gets this same
		// list, which may already hold the items parsed so far.
		unconsumedResults = new ArrayList<MocaaBillingResult>();

		ProductRequests.makeGetUnconsumedListRequest(activity, new MocaaListener.ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				// Either the request itself failed or the server returned a code other than 1; in
				// both cases the listener gets the still-empty list.
				if (!result.isSuccess() || result.getServerReturnCode() != 1) {
					listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_BILLING_STORE_ERROR), unconsumedResults);
					return;
				}

				try {
					JSONArray purchaseArray = result.getResponse().getJSONArray("items");
					MocaaLog.writePlatformLogForUnconsume(packageName + " GameAccountNo[" + MocaaSDK.getSdk().getGameAccountNo() + "] ownedSkus : " + purchaseArray.length());

					for (int i = 0; i <= purchaseArray.length() - 1; i ++){
						JSONObject item = purchaseArray.getJSONObject(i);

						String productId = item.optString("store_product_id");
						String transactionId = item.optString("transaction_id");
						String price = item.optString("price");

						MocaaBillingResult purchaseResult = MocaaBillingResult.resultSuccessFromPurchaseData(productId, transactionId, "", item);
						// For example, "1000" becomes 1000, while "9.99" or an empty string throws
						// NumberFormatException and the whole call reports a store error.
						purchaseResult.setPriceAmount(Long.parseLong(price));
						unconsumedResults.add(purchaseResult);
					}

					listener.onResult(MocaaResult.Success, unconsumedResults);
				} catch (JSONException | NumberFormatException e) {
					listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_BILLING_STORE_ERROR), unconsumedResults);
				}

			}
		}).request();
	}
}
