/*
 * Connects the SDK's billing interface to the Google Play Billing library. It opens a
 * BillingClient and runs purchase, refund, consume, force-consume and unconsumed-item requests,
 * handing each outcome to SDK listeners on the UI thread. A purchase first checks the in-app
 * purchases the user already owns, then loads product details, saves a per-product property record
 * (transaction id, payload, price) in the SDK config and launches the billing flow. The result
 * comes back through onPurchasesUpdated, which reads that record again. Fields such as
 * currentActivity, currentProductId, isRefund and purchaseListener carry state from the call that
 * starts a flow to its later callbacks, and initialize must run first because it sets billingStore
 * and packageName and opens the connection.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one flow's state is held at a time. The inner listener classes keep a reference back to
 * this instance, read its fields and write its purchaseListener, currentProductId,
 * purchaseDataByProduct and unconsumedResults.
 */
public class GooglePlayBillingProvider extends MocaaBillingProvider implements PurchasesUpdatedListener {
  static final String LOG_TAG = MocaaLog.LogModule.MocaaBilling.toString();
  /**
   * Gives readable text for the response codes used in logs and error results. The entry for 100
   * is a plain integer rather than a library constant. Any code not listed here gets its text from
   * the fallback in getErrorMessage.
   */
  private static HashMap<Integer, String> ERROR_MESSAGES = new HashMap<Integer, String>() { {
    put(BillingClient.BillingResponseCode.OK, "Success");
    put(BillingClient.BillingResponseCode.USER_CANCELED, "User pressed back or canceled a dialog");
    put(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "Network connection is down");
    put(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "Billing API version is not supported for the type requested");
    put(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Requested product is not available for purchase");
    put(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest");
    put(BillingClient.BillingResponseCode.ERROR, "Fatal error during the API action");
    put(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Failure to purchase since item is already owned");
    put(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Failure to consume since item is not owned");
    put(100, "Can not request PlayStore Product Currency");
  } };

  /**
   * Set from the activity in initialize and used only as a prefix in the unconsumed and
   * force-consume log lines.
   */
  String packageName;
  /**
   * SDK config that stores one property map per store product id. It stays null until initialize
   * has run, so every path that reads or writes properties depends on that call.
   */
  SdkConfig billingStore;
  /**
   * Null before initialize and after onDestroy. purchase and unconsumed requests check isReady and
   * report an initialize error instead of using it, but consumedItem and forceConsumeAllItems call
   * it directly.
   */
  BillingClient billingClient;
  /**
   * Activity from the most recent entry call. onPurchasesUpdated has no activity argument, so it
   * uses this one to post results to the UI thread.
   */
  private Activity currentActivity = null;
  /**
   * Assigned only after the owned-purchase check passes. onPurchasesUpdated and the refund consume
   * listeners therefore deliver to the listener of the latest flow that reached the
   * product-details step.
   */
  MocaaListener.PurchaseListener purchaseListener;
  /**
   * Replaced with an empty map on every unconsumedItems call and filled with one entry per product
   * id. Several purchases of the same product leave only the last result.
   */
  Map<String, MocaaBillingResult> unconsumedResults;
  /**
   * Rebuilt for each owned-purchase response in unconsumedItems. It maps a product id to its
   * transaction id and payload, plus an is_aidl key for purchases whose ids come from the
   * purchase's developer payload.
   */
  Map<String, Map<String, String>> purchaseDataByProduct;
  private IabBroadcastReceiver broadcastReceiver;
  /**
   * Product id of the flow in progress. It is set just before launchBillingFlow and reset to an
   * empty string on the error paths of onPurchasesUpdated, and the refund completion request takes
   * its product id from here.
   */
  String currentProductId = "";
  /**
   * Set by the disconnect callback and reset whenever a new client is built, so only the current
   * client's disconnect suppresses its setup result.
   */
  private boolean isDisconnected = false;
  /**
   * Marks the current flow as a refund. onPurchasesUpdated then consumes each purchase and reports
   * it to the server instead of returning purchase data to the caller.
   */
  private boolean isRefund = false;
  
  /**
   * Returns the mapped text, or the number followed by "_not_defined" when the code is not in the
   * table. For example, an unlisted code 42 yields "42_not_defined".
   */
  final String getErrorMessage(int responseCode) {
    if (ERROR_MESSAGES.containsKey(responseCode)) {
      return ERROR_MESSAGES.get(responseCode);
    }
    return responseCode + "_not_defined";
  }
  
  /**
   * Does nothing. The overload that takes a SetBillingStoreListener performs all setup.
   */
  @Override
  public void initialize(Activity activity) {
    return;
  }
  
  /**
   * The billingClient parameter is used only for the readiness check; the field is what gets
   * replaced. When the existing client is already ready the method returns without calling the
   * listener, so a repeated initialize on a live connection reports no result.
   */
  private void startBillingConnection(Activity activity, BillingClient billingClient, MocaaListener.SetBillingStoreListener listener) {
    // The activity name is captured as a string so the asynchronous callbacks can log it without
    // holding the activity itself.
    final String activityName = activity.toString();
    if (billingClient != null && billingClient.isReady()) {
      return;
    }
    
    // This provider is the PurchasesUpdatedListener, so every purchase result from this client
    // arrives in onPurchasesUpdated. A client is reused only while it is ready; otherwise a new
    // one replaces the field, and a disconnect of the old one no longer counts.
    isDisconnected = false;
    // setListener(this) routes every purchase result of this client to onPurchasesUpdated.
    // enablePendingPurchases lets purchases that are not yet paid arrive in the PENDING state,
    // which later loops skip.
    this.billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
    
    // startConnection returns at once. The caller learns the outcome only through the listener
    // passed to this method.
    this.billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // getSdk is null-checked before logging here, so a setup result can arrive while the SDK
        // instance is absent without failing.
        if(MocaaSDK.getSdk()!=null) {
          MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing(v5) init activity=%s, adid=%s, billingResult=%s, isCallDisconnected=%s",
                  activityName,
                  MocaaSDK.getADID(),
                  billingResult.getResponseCode(),
                  String.valueOf(isDisconnected)), MocaaLog.LogCategory.BILLING.toString(), MocaaLog.LogType.INFO.toString(), null );
        }
        
        // After this client's service has reported a disconnect, later setup callbacks return
        // without calling the listener.
        if (isDisconnected) return;
        
        isDisconnected = false;
        // Any setup code other than OK is reported as the SDK's initialize error. The store's own
        // code appears only in the log text.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          String errorMessage = "initialize > startConnection billingResult :" + getErrorMessage(billingResult.getResponseCode());
          MocaaLog.logError(LOG_TAG, errorMessage);
          
          listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_BILLING_INITIALIZE_ERROR));
        } else {
          listener.onResult(MocaaResult.Success);
        }
      }
  
      @Override
      public void onBillingServiceDisconnected() {
        // The logging is wrapped so that an exception while logging cannot escape the library's
        // disconnect callback.
        try {
          if (MocaaSDK.getSdk() != null) {
            MocaaSDK.getSdk().sendPlatformLogText(null, String.format("playstore billing onBillingServiceDisconnected activity=%s, adid=%s",
                    activityName,
                    MocaaSDK.getADID()), MocaaLog.LogCategory.BILLING.toString(), MocaaLog.LogType.INFO.toString(), null);
          }
        }
        catch (Exception ignored) {}
        
        // No reconnect is attempted here. A later initialize finds the client not ready and builds
        // a new one.
        isDisconnected = true;
      }
    });
  }
  
  /**
   * Posts the result to the UI thread. When the activity or the listener is null, the result is
   * dropped without any call.
   */
  private void notifyForceConsumeResult(final Activity activity, final MocaaListener.ForceConsumeAllProductsListener listener, final MocaaResult result) {
    if (activity != null && listener != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onResult(result);
        }
      });
    }
  }
  
  /**
   * Every purchase, consume and refund outcome in this class goes through this method, so a null
   * activity or listener silently drops that outcome.
   */
  private void notifyPurchaseResult(final Activity activity, final MocaaListener.PurchaseListener listener, final MocaaBillingResult result) {
    if (activity != null && listener != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onResult(result);
        }
      });
    }
  }
  
  /**
   * Takes the result list as an argument. Callers pass a new ArrayList copied from
   * unconsumedResults, so later changes to the map do not alter the list the listener receives.
   */
  final void notifyUnconsumedResult(final Activity activity, final MocaaListener.UnconsumedListener listener, final MocaaResult result, final List<MocaaBillingResult> unconsumedList) {
    if (activity != null && listener != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onResult(result, unconsumedList);
        }
      });
    }
  }
  
  /**
   * Shared entry for purchase and refund. It records the activity and refund flag in the fields
   * that onPurchasesUpdated reads, then hands the rest of the work to PurchaseQueryListener.
   */
  private void startPurchase(Activity activity, String productId, String transactionId, String devPayload, boolean isRefund, MocaaListener.PurchaseListener listener) {
    currentActivity = activity;
    this.isRefund = isRefund;
    // REFUND or INFO log type, passed along so that every later log line of this flow is tagged
    // the same way.
    String logType = isRefund ? MocaaLog.LogType.REFUND.toString() : MocaaLog.LogType.INFO.toString();
    
    // An empty or null transaction id is rejected before the client is touched. Later steps rely
    // on it being present to store and match the purchase.
    if (TextUtils.isEmpty(transactionId)) {
      notifyPurchaseResult(activity, listener, MocaaBillingResult.resultFromError(productId, transactionId, devPayload, MocaaError.SDK_BILLING_STORE_ERROR, "TransactionId is empty"));
      return;
    }
    
    // A missing or disconnected client yields the initialize error. A caller is expected to run
    // initialize again before retrying.
    if (billingClient == null || !billingClient.isReady()) {
      MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing purchaseItem not ready activity=%s, adid=%s",
              activity.toString(),
              MocaaSDK.getADID()), MocaaLog.LogCategory.BILLING.toString(), logType, null );
      notifyPurchaseResult(activity, listener, MocaaBillingResult.resultFromErrorCode(productId, transactionId, devPayload, MocaaError.SDK_BILLING_INITIALIZE_ERROR));
      return;
    }
  
    // Owned in-app purchases are queried first so that a product the user still holds is rejected
    // before any billing UI opens.
    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
    billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchaseQueryListener(this, activity, listener, productId, transactionId, devPayload, logType));
  }
  
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    // The flow's state is copied into locals once at entry, because a new call to startPurchase
    // may overwrite the fields while results are still being processed.
    Activity activity = this.currentActivity;
    
    boolean isRefund = this.isRefund;
    String logType = isRefund ? MocaaLog.LogType.REFUND.toString() : MocaaLog.LogType.INFO.toString();
    
    // Transaction id and payload come from the property stored for currentProductId before launch,
    // with an empty string used when a key is absent.
    HashMap<String, String> billingProperty = billingStore.getGoogleBillingProperty(this.currentProductId);
    String transactionId = ( billingProperty.containsKey("transaction_id") ) ? billingProperty.get("transaction_id") : "";
    String devPayload = ( billingProperty.containsKey("dev_payload") ) ? billingProperty.get("dev_payload") : "";
    
    // Any non-OK code ends the flow: the result is logged and reported, and currentProductId is
    // cleared.
    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      if(MocaaSDK.getSdk()!=null) {
        MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing onPurchasesUpdated not ok adid=%s, billingResult.getResponseCode()=%d, transactionId=%s",
                MocaaSDK.getADID(),
                billingResult.getResponseCode(),
                transactionId), MocaaLog.LogCategory.BILLING.toString(), logType, null );
      }
      
      String errorMessage = "onPurchasesUpdated > billingResult : " + getErrorMessage(billingResult.getResponseCode());
      MocaaLog.logError(LOG_TAG, errorMessage);
      if (purchaseListener != null) {
        // Cancellation maps to the SDK's user-cancel error. Every other code is passed through as
        // a raw store error code with the mapped text.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
          notifyPurchaseResult(activity, purchaseListener, MocaaBillingResult.resultFromError(currentProductId, transactionId, devPayload, MocaaError.SDK_BILLING_PURCHASE_USER_CANCEL, errorMessage));
        } else {
          notifyPurchaseResult(activity, purchaseListener, MocaaBillingResult.resultFromStoreError(currentProductId, transactionId, devPayload, billingResult.getResponseCode(), errorMessage));
        }
      }
      currentProductId = "";
      return;
    }
    
    // An OK code with no purchases is still a failure. It is reported with the ITEM_UNAVAILABLE
    // text while carrying the OK response code.
    if (purchases == null || purchases.size() < 1) {
      if(MocaaSDK.getSdk()!=null) {
        MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing onPurchasesUpdated purchase empty adid=%s, billingResult.getResponseCode()=%d, transactionId=%s",
                MocaaSDK.getADID(),
                billingResult.getResponseCode(),
                transactionId), MocaaLog.LogCategory.BILLING.toString(), logType, null );
      }
      String errorMessage = "onPurchasesUpdated > billingResult : " + getErrorMessage(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
      MocaaLog.logError(LOG_TAG, errorMessage);
      if (purchaseListener != null) {
        notifyPurchaseResult(activity, purchaseListener, MocaaBillingResult.resultFromStoreError(currentProductId, transactionId, devPayload, billingResult.getResponseCode(), errorMessage));
      }
      currentProductId = "";
      return;
    }
    
    // Each purchase is keyed by its first product id. The stored property is reloaded for that id,
    // given the purchase quantity and written back, so a later consume or log sees the quantity.
    for (Purchase purchase : purchases) {
      String productId = (purchase.getProducts() != null && !purchase.getProducts().isEmpty()) ? purchase.getProducts().get(0) : null;
      HashMap<String, String> property = billingStore.getGoogleBillingProperty(productId);
      property.put("quantity", String.valueOf(purchase.getQuantity()));
      billingStore.upsertGoogleBillingProperty(productId, property);
      
      // Missing keys default to an empty string, except the micros amount, which defaults to "0"
      // so that Long.parseLong receives digits.
      String transactionIdField = ( property.containsKey("transaction_id") ) ? property.get("transaction_id") : "";
      String devPayloadField = ( property.containsKey("dev_payload") ) ? property.get("dev_payload") : "";
      String currencyCodeField = ( property.containsKey("currency_code") ) ? property.get("currency_code") : "";
      String priceField = ( property.containsKey("price") ) ? property.get("price") : "";
      String priceAmountMicrosField = ( property.containsKey("price_amount_micros") ) ? property.get("price_amount_micros") : "0";
      int quantity = purchase.getQuantity();
      
      AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
      // The profile id set on the billing flow is read back from the purchase and decoded into the
      // transaction id saved at launch. Without AccountIdentifiers it is an empty string.
      String savedTransactionId = accountIdentifiers != null ? AccountIdHasher.decodeProfileId(accountIdentifiers.getObfuscatedProfileId()) : "";
      MocaaLog.writePlatformLogForPurchase(this.getStoreType(),
                                            transactionIdField,
                                            productId,
                                            purchase.getOriginalJson(),
                                            purchase.getSignature(),
                                            purchase.getOrderId(),
                                            currencyCodeField,
                                            priceField,
                                            Long.parseLong(priceAmountMicrosField==null?"0":priceAmountMicrosField),
                                            quantity,
                                            savedTransactionId);
      // In a refund the purchase is consumed at once and ConsumeListener reports it to the server,
      // so no purchase-data result is produced here.
      if (isRefund) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, new ConsumeListener(this, logType, activity, currencyCodeField, transactionIdField, purchase));
        continue;
      }
  
      // The original purchase JSON and its signature are stored under INAPP_ keys, which
      // consumedItem reads back to get the purchase token and the signature.
      JSONObject purchaseData = new JSONObject();
      try {
        purchaseData.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
        purchaseData.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
        purchaseData.put("CURRENCY_CODE", currencyCodeField);
        purchaseData.put("PRICE", MocaaUtils.forceConvertNumber(priceField));
      }
      catch (JSONException ignored) { }
  
      // The product is not consumed here. The caller receives the success result and must pass it
      // to consumedItem to finish the purchase.
      MocaaBillingResult result = MocaaBillingResult.resultSuccessFromPurchaseData(productId, transactionIdField, devPayloadField, purchaseData);
      result.setPriceAmount(Long.parseLong(priceAmountMicrosField==null?"0":priceAmountMicrosField));
      result.setQuantity(quantity);
      if (this.purchaseListener != null)
        notifyPurchaseResult(activity, this.purchaseListener, result);
    }
  }
  
  @Override
  public void purchaseItem(Activity activity, String productId, final String transactionId, final String devPayload, MocaaListener.PurchaseListener listener) {
    // A normal purchase is a startPurchase call with the refund flag off.
    startPurchase(activity, productId, transactionId, devPayload, false, listener);
  }
  
  @Override
  public void consumedItem(final Activity activity, final MocaaBillingResult purchaseResult, final MocaaListener.PurchaseListener listener) {
  
    // Results from onPurchasesUpdated and from unconsumedItems both arrive here. The is_aidl flag
    // in storeData, set by UnconsumedDetailsListener, chooses where the transaction id and payload
    // come from.
    currentActivity = activity;
    
    final String transactionId;
    final String devPayload;
    final JSONObject inappPurchaseData;
    final String purchaseToken;
    final String paySign;
    final ConsumeParams consumeParams;
  
    JSONObject storeData = (JSONObject) purchaseResult.getStoreData();
  
    // Missing storeData counts as false, so such results take their ids from the stored billing
    // property.
    boolean isAidl = storeData != null ? storeData.optBoolean("is_aidl", false) : false;
    
    if (isAidl) {
      // For payload-bearing purchases the ids already sit in the result, because they were parsed
      // from the developer payload when the result was built.
      transactionId = purchaseResult.getTransactionId();
      devPayload = purchaseResult.getDeveloperPayload();
      try {
        JSONObject purchaseData = purchaseResult.getPurchaseData();
        // INAPP_PURCHASE_DATA holds the original purchase JSON as a string. The purchase token
        // needed for consumption is parsed out of it.
        inappPurchaseData = new JSONObject(purchaseData.getString("INAPP_PURCHASE_DATA"));
        purchaseToken = inappPurchaseData.getString("purchaseToken");
        paySign = purchaseData.getString("INAPP_DATA_SIGNATURE");
        consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
      }
      catch (JSONException exception) {
        return;
      }
    }
    else {
      HashMap<String, String> billingProperty = billingStore.getGoogleBillingProperty(purchaseResult.getProductId());
      // Values come from the property saved at launch. A key that is absent gives null rather than
      // an empty string.
      transactionId = billingProperty.get("transaction_id");
      devPayload = billingProperty.get("dev_payload");
      try {
        JSONObject purchaseData = purchaseResult.getPurchaseData();
        inappPurchaseData = new JSONObject(purchaseData.getString("INAPP_PURCHASE_DATA"));
        purchaseToken = inappPurchaseData.getString("purchaseToken");
        paySign = purchaseData.getString("INAPP_DATA_SIGNATURE");
        consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
      }
      catch (JSONException exception) {
        return;
      }
    }
    
    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // On a failed consume the stored property is left in place, so a later retry can still
        // find the ids for this product.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          String errorMessage = "consumedItem > consumeAsync billingResult:" + getErrorMessage(billingResult.getResponseCode());
          MocaaLog.logError(LOG_TAG, errorMessage);
          notifyPurchaseResult(activity, listener, MocaaBillingResult.resultFromStoreError(purchaseResult.getProductId(), transactionId, devPayload, billingResult.getResponseCode(), errorMessage));
          return;
        }
        
        // The reply wraps the whole purchaseData object, which already holds the JSON and
        // signature, under INAPP_PURCHASE_DATA, next to the signature.
        JSONObject serverData = new JSONObject();
        
        try {
          serverData.put("INAPP_PURCHASE_DATA", purchaseResult.getPurchaseData());
          serverData.put("INAPP_DATA_SIGNATURE", paySign);
        } catch (JSONException ignored) {}
  
        MocaaLog.writePlatformLogForConsume(  purchaseResult.getProductId(),
                                              transactionId,
                                              MocaaUtils.isAoPC(activity),
                                              inappPurchaseData);
        // Only the property-based path has a stored record to remove. Payload-bearing purchases
        // never had one written by this class.
        if (!isAidl) {
          billingStore.removeGoogleBillingProperty(purchaseResult.getProductId());
        }        
        notifyPurchaseResult(activity, listener, MocaaBillingResult.resultSuccessFromPurchaseData(purchaseResult.getProductId(), transactionId, devPayload, serverData));
      }
    });
  }
  
  /**
   * Consumes every owned in-app purchase that is in the PURCHASED state, whatever its SDK records
   * say. It is meant for clearing items the user holds.
   */
  @Override
  public void forceConsumeAllItems(Activity activity, final MocaaListener.ForceConsumeAllProductsListener listener) {
    currentActivity = activity;
    
    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
    billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        // On a failed query the store's response code is passed to resultFromErrorCode as the SDK
        // error code.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          MocaaLog.writePlatformLogForUnconsume( packageName +
                                                 " Force Consumed GameAccountNo[" +
                                                 MocaaSDK.getSdk().getGameAccountNo() +
                                                 "] ownedSkus : BillingResponse NOT OK" +
                                                 billingResult.getResponseCode());          
          notifyForceConsumeResult(activity, listener, MocaaResult.resultFromErrorCode(billingResult.getResponseCode()));
          return;
        }
        MocaaLog.writePlatformLogForUnconsume( packageName +
                                               " Force Consumed GameAccountNo[" +
                                               MocaaSDK.getSdk().getGameAccountNo() +
                                               "] ownedSkus : " +
                                               purchases.size());   
        
        // Keyed by product id with the consume response code as value. Two purchases of the same
        // product keep only the last code.
        final HashMap<String, Integer> success = new HashMap<>();
        final HashMap<String, Integer> failure = new HashMap<>();
        
        for (Purchase purchase : purchases) {
          final String productId = (purchase.getProducts() != null && !purchase.getProducts().isEmpty()) ? purchase.getProducts().get(0) : null;
          // Pending purchases cannot be consumed, so they are skipped.
          if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            continue;
          }
          
          ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
          billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
              // The response code picks the map. The stored property is removed whether or not the
              // consume succeeded.
              HashMap<String, Integer> map = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) ? success : failure;
              map.put(productId, billingResult.getResponseCode());
              billingStore.removeGoogleBillingProperty(productId);
            }
          });
        }
        
        // Both maps are serialized for the debug and error logs. The failure log line is written
        // even when that map is empty.
        JSONObject successJson = new JSONObject(success);
        JSONObject failureJson = new JSONObject(failure);
        MocaaLog.logDebug(LOG_TAG, "forceConsumeAllItems suceess result:" + successJson.toString());
        MocaaLog.logError(LOG_TAG, "forceConsumeAllItems failed result:" + failureJson.toString());
        MocaaLog.writePlatformLogForForceConsume(success.size());
        
        // The listener always receives Success once the query itself succeeds; individual consume
        // outcomes reach only the logs.
        notifyForceConsumeResult(activity, listener, MocaaResult.Success);
      }
    });
  }
  
  @Override
  public void refundPurchase(Activity activity, String productId, String transactionId, MocaaListener.PurchaseListener listener) {
    // A refund runs the purchase path with the refund flag on and an empty developer payload.
    currentActivity = activity;
    startPurchase(activity, productId, transactionId, "", true, listener);
  }
  
  @Override
  public void unconsumedItems(Activity activity, MocaaListener.UnconsumedListener listener) {
    currentActivity = activity;
    // The map is reset before any early return, so every path below reports only this call's
    // results, which may be an empty list.
    unconsumedResults = new HashMap<>();
    
    // While refunds are blocked, the call reports Success with an empty list and queries nothing.
    if (MocaaSDK.getSdk().getRefundBlock()) {
      notifyUnconsumedResult(activity, listener, MocaaResult.Success, new ArrayList<>(unconsumedResults.values()));
      return;
    }
    
    // Without a ready client the listener receives the initialize error together with the empty
    // list.
    if (billingClient == null || !billingClient.isReady()) {
      MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing unconsumedItems not ready activity=%s, adid=%s",
              activity.toString(),
              MocaaSDK.getADID()), MocaaLog.LogCategory.BILLING.toString(), MocaaLog.LogType.INFO.toString(), null );
      notifyUnconsumedResult(activity, listener, MocaaResult.resultFromErrorCode(MocaaError.SDK_BILLING_INITIALIZE_ERROR), new ArrayList<>(unconsumedResults.values()));
      return;
    }
    
    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
    billingClient.queryPurchasesAsync(queryPurchasesParams, new UnconsumedQueryListener(this, activity, listener));
  }
  
  @Override
  public String getStoreType() {
    // This store type string is written into purchase logs as the store name.
    return "playstore";
  }
  
  @Override
  public void initialize(Activity activity, MocaaListener.SetBillingStoreListener listener) {
    currentActivity = activity;
    // Listens for the Play Store purchases-updated broadcast. The receiver stays registered until
    // onDestroy.
    IntentFilter purchaseFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
    broadcastReceiver = new IabBroadcastReceiver();
    activity.registerReceiver(broadcastReceiver, purchaseFilter);
    this.packageName = activity.getPackageName();
    // Setting the config here is required before any purchase or query, since all stored
    // properties live in it.
    this.billingStore = MocaaSDK.getSdk().getConfig();    
    // The field is passed in; on the first call it is null, so a new client is built and
    // connected.
    startBillingConnection(activity, this.billingClient, listener);
  }
  
  @Override
  public void onDestroy(Activity activity) {
    try {
      // All steps share one try block, so a failed log or unregister is swallowed and no error
      // escapes the activity teardown.
      MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing onDestroy activity=%s, adid=%s",
              activity.toString(),
              MocaaSDK.getADID()), MocaaLog.LogCategory.BILLING.toString(), MocaaLog.LogType.INFO.toString(), null );
      
      if (billingClient != null) {
        billingClient.endConnection();
      }
      // Clearing the field makes the later isReady checks fail, so requests after destroy report
      // the initialize error.
      billingClient = null;
      if (broadcastReceiver != null) {
        activity.unregisterReceiver(broadcastReceiver);
      }
    }
    catch (Exception ignored) {}
  }
  
  /**
   * First asynchronous step of a purchase or refund. It holds the request parameters through the
   * owned-purchase check and hands them on to the product-details lookup.
   */
  class PurchaseQueryListener implements PurchasesResponseListener {
    
    final GooglePlayBillingProvider provider;
    final Activity activity;
    final MocaaListener.PurchaseListener listener;
    final String productId;
    final String transactionId;
    final String devPayload;
    final String logType;
    
    PurchaseQueryListener(GooglePlayBillingProvider provider, Activity activity, MocaaListener.PurchaseListener listener, String productId, String transactionId, String devPayload, String logType) {
      this.provider = provider;
      this.activity = activity;
      this.listener = listener;
      this.productId = productId;
      this.transactionId = transactionId;
      this.devPayload = devPayload;
      this.logType = logType;
    }
    
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
      // A failed query is reported with the store's response code as the SDK error code.
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        provider.notifyPurchaseResult(this.activity, listener, MocaaBillingResult.resultFromErrorCode(productId, transactionId, devPayload, billingResult.getResponseCode()));
        return;
      }
      
      // Any owned purchase whose product list contains the requested id blocks the new purchase.
      // It is reported as a store error with the ITEM_ALREADY_OWNED text, and the owned purchase's
      // saved transaction id is logged.
      for (Purchase purchase : purchases) {
        if (purchase.getProducts() == null || !purchase.getProducts().contains(productId)) {
          continue;
        }
        
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String savedTransactionId = accountIdentifiers != null ? AccountIdHasher.decodeProfileId(accountIdentifiers.getObfuscatedProfileId()) : "";
        
        MocaaSDK.getSdk().sendPlatformLogText( null, String.format("item already owned, productId=%s, transactionId=%s, savedTransactionId=%s",
                                                  productId,
                                                  transactionId,
                                                  savedTransactionId), MocaaLog.LogCategory.BILLING.toString(), logType, null );
        provider.notifyPurchaseResult(activity, listener, MocaaBillingResult.resultFromStoreError(productId, transactionId, devPayload, MocaaError.SDK_BILLING_STORE_ERROR, provider.getErrorMessage(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)));
        return;
      }
      
      // Only from this point do onPurchasesUpdated and the refund callbacks report to this
      // listener. The failures above report directly to the listener passed in.
      provider.purchaseListener = listener;
      // The hash of the game account number is sent as the account id on the billing flow and also
      // stored in the property.
      String gameAccountNoHash = AccountKeyGenerator.KeyGenerate(String.valueOf(MocaaSDK.getSdk().getGameAccountNo()));
      
      // A single in-app product is queried, namely the one being bought.
      List<QueryProductDetailsParams.Product> productList = Collections.singletonList(
              QueryProductDetailsParams.Product.newBuilder()
              .setProductType(BillingClient.ProductType.INAPP)
              .setProductId(productId)
              .build()
      );
  
      QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
      provider.billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsListener(this, gameAccountNoHash));
    }
    
    /**
     * Final step before launch. For each returned detail it builds the flow parameters, stores the
     * property record and launches the billing UI.
     */
    class ProductDetailsListener implements ProductDetailsResponseListener {
  
      final PurchaseQueryListener queryListener;
      final String gameAccountNoHash;
  
      ProductDetailsListener(PurchaseQueryListener queryListener, String gameAccountNoHash) {
        this.queryListener = queryListener;
        this.gameAccountNoHash = gameAccountNoHash;
      }
  
      @Override
      public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> detailsList) {
        // A failed details query reports the raw store code with the mapped text.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          String errorMessage = "purchaseItem > queryProductDetailsAsync billingResult :" + this.queryListener.provider.getErrorMessage(billingResult.getResponseCode());
          MocaaLog.logError(LOG_TAG, errorMessage);
          MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing queryProductDetailsAsync not ok, adid=%s, responseCode=%d",
                  MocaaSDK.getADID(),
                  billingResult.getResponseCode()), MocaaLog.LogCategory.BILLING.toString(), this.queryListener.logType, null );
          this.queryListener.provider.notifyPurchaseResult(this.queryListener.activity, this.queryListener.listener,
                  MocaaBillingResult.resultFromStoreError(this.queryListener.productId, this.queryListener.transactionId, this.queryListener.devPayload, billingResult.getResponseCode(), errorMessage));
          return;
        }
  
        // An empty or missing list means the product is unknown to the store, so it is reported
        // with the ITEM_UNAVAILABLE text.
        if (detailsList == null || detailsList.isEmpty()) {
          MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing skuDetailsList not found, adid=%s", MocaaSDK.getADID()), MocaaLog.LogCategory.BILLING.toString(), this.queryListener.logType, null );
          this.queryListener.provider.notifyPurchaseResult(this.queryListener.activity, this.queryListener.listener,
                  MocaaBillingResult.resultFromStoreError(this.queryListener.productId, this.queryListener.transactionId, this.queryListener.devPayload, MocaaError.SDK_BILLING_STORE_ERROR, this.queryListener.provider.getErrorMessage(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)));
          return;
        }
  
        // Every returned entry launches its own flow with the same property record.
        for (ProductDetails productDetails : detailsList) {
          BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                  .setProductDetails(productDetails)
                  .build();
  
          // The transaction id is sent as the obfuscated profile id and read back from the purchase's AccountIdentifiers.
          BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                  .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                  .setObfuscatedAccountId(gameAccountNoHash)
                  .setObfuscatedProfileId(this.queryListener.transactionId != null ? this.queryListener.transactionId : "")
                  .build();
  
          ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
          String currencyCode = (offerDetails != null) ? offerDetails.getPriceCurrencyCode() : "";
          // The display price is stripped to digits and dots. For example, "$1,299.00" becomes
          // "1299.00"; without offer details it is an empty string.
          String price = (offerDetails != null) ? offerDetails.getFormattedPrice().replaceAll("[^.0-9]", "") : "";
          // Price in millionths of the currency unit. For example, 1299.00 is stored as
          // "1299000000".
          String priceAmount = (offerDetails != null) ? String.valueOf(offerDetails.getPriceAmountMicros()) : "";
  
          // These keys are read back by onPurchasesUpdated, by consumedItem and by the unconsumed
          // query, so renaming one means changing those readers too.
          HashMap<String, String> value = new HashMap<>();
          value.put("store_product_id", this.queryListener.productId);
          value.put("game_account_no", String.valueOf(MocaaSDK.getSdk().getGameAccountNo()));
          value.put("game_account_no_hash", gameAccountNoHash);
          value.put("transaction_id", this.queryListener.transactionId);
          value.put("dev_payload", this.queryListener.devPayload);
          value.put("currency_code", currencyCode);
          value.put("price", price);
          value.put("price_amount_micros", priceAmount);
          // The property must be stored before launchBillingFlow, because onPurchasesUpdated looks
          // it up by the purchased product to get the transaction id, payload and prices. It is
          // removed again if the flow fails to launch.
          this.queryListener.provider.billingStore.upsertGoogleBillingProperty(this.queryListener.productId, value);
          // Set before launch so that onPurchasesUpdated can look up this property by product id.
          this.queryListener.provider.currentProductId = this.queryListener.productId;
  
          // launchBillingFlow only opens the UI. An OK here means the flow started, and the
          // purchase outcome arrives later in onPurchasesUpdated.
          BillingResult result = this.queryListener.provider.billingClient.launchBillingFlow(this.queryListener.activity, billingFlowParams);
          if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // A flow that fails to launch leaves no stored property behind for this product.
            this.queryListener.provider.billingStore.removeGoogleBillingProperty(this.queryListener.productId);
            String errorMessage = "purchaseItem > launchBillingFlow > result : " + this.queryListener.provider.getErrorMessage(result.getResponseCode());
            MocaaLog.logError(LOG_TAG, errorMessage);
  
            // A cancel at launch gets the SDK's user-cancel error. Other codes are passed through
            // as store errors.
            if (BillingClient.BillingResponseCode.USER_CANCELED == result.getResponseCode()) {
              MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing cancel, adid=%s", MocaaSDK.getADID()), MocaaLog.LogCategory.BILLING.toString(), this.queryListener.logType, null );
              this.queryListener.provider.notifyPurchaseResult(this.queryListener.activity, this.queryListener.listener,
                      MocaaBillingResult.resultFromError(this.queryListener.productId, this.queryListener.transactionId, this.queryListener.devPayload, MocaaError.SDK_BILLING_PURCHASE_USER_CANCEL, errorMessage));
            }
            else {
              MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing cancel, adid=%s, responseCode=%d",
                      MocaaSDK.getADID(),
                      result.getResponseCode()), MocaaLog.LogCategory.BILLING.toString(), this.queryListener.logType, null );
              this.queryListener.provider.notifyPurchaseResult(this.queryListener.activity, this.queryListener.listener,
                      MocaaBillingResult.resultFromStoreError(this.queryListener.productId, this.queryListener.transactionId, this.queryListener.devPayload, result.getResponseCode(), errorMessage));
            }
          }
        }
      }
    }
  }
  
  /**
   * Collects owned in-app purchases in the PURCHASED state, records where each one's ids come
   * from, logs the SDK's stored state, and then loads product details to build the results.
   */
  class UnconsumedQueryListener implements PurchasesResponseListener {
    
    final GooglePlayBillingProvider provider;
    final Activity activity;
    final MocaaListener.UnconsumedListener listener;
    
    UnconsumedQueryListener(GooglePlayBillingProvider provider, Activity activity, MocaaListener.UnconsumedListener listener) {
      this.provider = provider;
      this.activity = activity;
      this.listener = listener;
    }
    
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
      // On failure the listener receives the store code along with whatever unconsumedResults
      // holds, which is empty because unconsumedItems has just reset it.
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        provider.notifyUnconsumedResult(this.activity, this.listener,
                MocaaResult.resultFromErrorCode(billingResult.getResponseCode()),
                new ArrayList<>(provider.unconsumedResults.values()));
        return;
      }
      JSONArray property = new JSONArray();
      JSONArray storedList = new JSONArray();
      // Rebuilt on each response. UnconsumedDetailsListener reads it by first product id.
      provider.purchaseDataByProduct = new HashMap<>();
      List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
      
      for (Purchase purchase : purchases) {
        String productId = (purchase.getProducts() != null && !purchase.getProducts().isEmpty()) ? purchase.getProducts().get(0) : null;
        String storeOrderId = purchase.getOrderId();
        // Pending purchases are left out of both the details query and the id map.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
          continue;
        }
        
        productList.add(QueryProductDetailsParams.Product
        .newBuilder()
        .setProductId(productId)
        .setProductType(BillingClient.ProductType.INAPP)
        .build());
        
        String savedTransactionId = "";
        
        // A non-empty developer payload carries the transaction id and the client payload inside
        // it. Both are parsed out and the entry is marked is_aidl, so consumedItem uses these
        // values and skips the property removal.
        if (purchase.getDeveloperPayload().length() > 0) {
          String transactionIdField = MocaaUtils.parseTransactionId(purchase.getDeveloperPayload());
          String devPayloadField = MocaaUtils.parseClientDeveloperPayload(purchase.getDeveloperPayload());
          
          HashMap<String, String> aidlPurchaseData = new HashMap<>();
          aidlPurchaseData.put("transaction_id", transactionIdField);
          aidlPurchaseData.put("dev_payload", devPayloadField);
          aidlPurchaseData.put("is_aidl", "true");
          provider.purchaseDataByProduct.put(productId, aidlPurchaseData);
        }
        else {
          // Otherwise the ids come from the property saved at launch, with empty strings when
          // missing. The decoded profile id is kept as saved_transaction_id for comparison.
          HashMap<String, String> billingProperty = provider.billingStore.getGoogleBillingProperty(productId);
          String transactionIdField = billingProperty.containsKey("transaction_id") ? billingProperty.get("transaction_id") : "";
          String devPayloadField = billingProperty.containsKey("dev_payload") ? billingProperty.get("dev_payload") : "";
          
          AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
          if (accountIdentifiers != null) {
            savedTransactionId = AccountIdHasher.decodeProfileId(accountIdentifiers.getObfuscatedProfileId());
          }
          
          HashMap<String, String> legacyPurchaseData = new HashMap<>();
          legacyPurchaseData.put("transaction_id", transactionIdField);
          legacyPurchaseData.put("dev_payload", devPayloadField);
          legacyPurchaseData.put("saved_transaction_id", savedTransactionId);
          provider.purchaseDataByProduct.put(productId, legacyPurchaseData);
        }
        
        // These entries are built only for the log line below.
        JSONObject storedItem = new JSONObject();
        try {
          storedItem.put("store_product_id", productId);
          storedItem.put("store_order_id", storeOrderId);
          storedItem.put("saved_transaction_id", savedTransactionId);
        }
        catch (JSONException ignored) {}
        storedList.put(storedItem);
      }
      
      // Every stored property is added to the log, with hash, micros, currency and payload removed
      // first.
      List<JSONObject> propertyItems = provider.billingStore.toListGoogleBillingProperty();
      for (JSONObject propertyItem : propertyItems) {
        propertyItem.remove("game_account_no_hash");
        propertyItem.remove("price_amount_micros");
        propertyItem.remove("currency_code");
        propertyItem.remove("dev_payload");
        property.put(propertyItem);
      }
      
      MocaaLog.writePlatformLogForUnconsume(String.format("%s GameAccountNo[%d] ownedSkus : %d, billingProperty : %s, storeList : %s", 
                                                          provider.packageName, 
                                                          MocaaSDK.getSdk().getGameAccountNo(), 
                                                          purchases.size(), 
                                                          property.toString(), 
                                                          storedList.toString()));
      // With no purchased items there is nothing to look up, so Success is reported with the empty
      // list.
      if (productList.isEmpty()) {
        provider.notifyUnconsumedResult(this.activity, this.listener, MocaaResult.Success, new ArrayList<>(provider.unconsumedResults.values()));
        return;
      }
      
      QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
      // The full purchase list is passed, pending purchases included. The details listener matches
      // purchases by product id, and pending ones have no detail entry to match.
      provider.billingClient.queryProductDetailsAsync(queryProductDetailsParams, new UnconsumedDetailsListener(this, purchases));
    }
    
    /**
     * Builds one success result per owned purchase, combining the purchase, its product details
     * and the saved ids.
     */
    class UnconsumedDetailsListener implements ProductDetailsResponseListener {
  
      final UnconsumedQueryListener queryListener;
      final List<Purchase> purchases;
  
      UnconsumedDetailsListener(UnconsumedQueryListener queryListener, List<Purchase> purchases) {
        this.queryListener = queryListener;
        this.purchases = purchases;
      }
  
      @Override
      public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> detailsList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          String errorMessage = "unconsumedItems > querySkuDetailsAsync billingResult : " + this.queryListener.provider.getErrorMessage(billingResult.getResponseCode());
          MocaaLog.logError(LOG_TAG, errorMessage);
          this.queryListener.provider.notifyUnconsumedResult(this.queryListener.activity, this.queryListener.listener,
                  MocaaResult.resultFromErrorCode(billingResult.getResponseCode()),
                  new ArrayList<>(this.queryListener.provider.unconsumedResults.values()));
          return;
        }
        
        // Each detail entry is checked against every purchase, and a purchase is kept only when
        // its product list contains that detail's product id.
        for (ProductDetails productDetails : detailsList) {
          for (Purchase purchase : this.purchases) {
            String purchaseProductId = (purchase.getProducts() != null && !purchase.getProducts().isEmpty()) ? purchase.getProducts().get(0) : null;
            
            if(!(purchase.getProducts().contains(productDetails.getProductId()))) {
              continue;
            }
            
            // Looked up by first product id, the same key used when the map was filled.
            Map<String, String> savedData = this.queryListener.provider.purchaseDataByProduct.get(purchaseProductId);
            String transactionId = savedData.get("transaction_id");
            String devPayload = savedData.get("dev_payload");
            // Only the payload-bearing branch adds this key, so its presence alone marks those
            // purchases.
            boolean isAidl = savedData.containsKey("is_aidl");
            
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
            String price = (offerDetails != null) ? offerDetails.getFormattedPrice().replaceAll("[^.0-9]", "") : "";
            // Without offer details the price is an empty string and the micros amount is 0.
            Long priceAmountMicros = (offerDetails != null) ? offerDetails.getPriceAmountMicros() : 0L;
            
            int quantity = purchase.getQuantity();
            JSONObject purchaseData = new JSONObject();
            try {
              purchaseData.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
              purchaseData.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
              purchaseData.put("CURRENCY_CODE", offerDetails.getPriceCurrencyCode());
              purchaseData.put("PRICE", price);
            }
            catch (JSONException ignored) {}
            
            // Shaped like the results from onPurchasesUpdated, so consumedItem can take either
            // kind. The is_aidl flag in storeData tells consumedItem which source of ids to use.
            MocaaBillingResult result = MocaaBillingResult.resultSuccessFromPurchaseData(productDetails.getProductId(), transactionId, devPayload, purchaseData);
            result.setPriceAmount(priceAmountMicros);
            result.setQuantity(quantity);
            JSONObject storeData = new JSONObject();
            try {
              storeData.put("is_aidl", isAidl);
            }
            catch (JSONException ignored) {}
            result.setStoreData(storeData);
            
            // Keyed by product id, so a later purchase of the same product replaces an earlier
            // one.
            this.queryListener.provider.unconsumedResults.put(productDetails.getProductId(), result);
          }
        }
        
        // Reports Success with every collected result. Any detail without a matching purchase adds
        // nothing.
        this.queryListener.provider.notifyUnconsumedResult(this.queryListener.activity,
                this.queryListener.listener,
                MocaaResult.Success,
                new ArrayList<>(this.queryListener.provider.unconsumedResults.values()));
      }    
    }
  }

  /**
   * Used only on the refund path. After the consume, it reports the purchase to the server and
   * then notifies the provider's current purchaseListener.
   */
  class ConsumeListener implements ConsumeResponseListener {
    
    final GooglePlayBillingProvider provider;
    final String logType;
    final Activity activity;
    final String currencyCode;
    final String transactionId;
    final Purchase purchase;
    
    ConsumeListener(GooglePlayBillingProvider provider, String logType, Activity activity, String currencyCode, String transactionId, Purchase purchase) {
      this.provider = provider;
      this.logType = logType;
      this.activity = activity;
      this.currencyCode = currencyCode;
      this.transactionId = transactionId;
      this.purchase = purchase;
    }
    
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
      // A failed consume is reported with empty ids and the SDK store error, and the server is not
      // contacted.
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing consumeAsync not ok, adid=%s, responseCode=%d",
                MocaaSDK.getADID(),
                billingResult.getResponseCode()), MocaaLog.LogCategory.BILLING.toString(), logType, null );
        provider.notifyPurchaseResult(activity, provider.purchaseListener, MocaaBillingResult.resultFromErrorCode("", "", "", MocaaError.SDK_BILLING_STORE_ERROR));
        return;
      }
      
      // The product id comes from the provider's currentProductId at callback time, not from the
      // purchase itself.
      ProductRequests.makePurchaseCompleteRequest(this.activity,
              provider.currentProductId,
              currencyCode,
              transactionId,
              purchase.getOriginalJson(),
              purchase.getSignature(),
              purchase.getOrderId(),
              new ApiResultListener(this)).request();
    }
    
    /**
     * Turns the server's reply to the purchase-complete request into the refund result.
     */
    class ApiResultListener implements MocaaListener.ApiListener {
      
      final ConsumeListener consumeListener;
      
      ApiResultListener(ConsumeListener consumeListener) {
        this.consumeListener = consumeListener;
      }
      
      @Override
      public void onResult(MocaaApiResult result) {
        // Success needs both a successful call and a server return code of 1. The new transaction
        // id is read from the response, with an empty string when it is missing.
        if (result.isSuccess() && result.getServerReturnCode() == 1) {
          String newTransactionId = result.getResponse().optString("new_transaction_id", "");
          this.consumeListener.provider.notifyPurchaseResult(this.consumeListener.activity, this.consumeListener.provider.purchaseListener, MocaaBillingResult.resultSuccessFromPurchaseText(
                  this.consumeListener.provider.currentProductId,
                  newTransactionId,
                  "",
                  this.consumeListener.purchase.getOriginalJson()));
        }
        else {
          MocaaSDK.getSdk().sendPlatformLogText( null, String.format("playstore billing makePurchaseCompleteRequest not ok, adid=%s, responseCode=%d",
                  MocaaSDK.getADID(),
                  result.getServerReturnCode()), MocaaLog.LogCategory.BILLING.toString(), this.consumeListener.logType, null );
          // Any other reply becomes the SDK exception error with empty ids. The server's return
          // code appears only in the log.
          this.consumeListener.provider.notifyPurchaseResult(this.consumeListener.activity, this.consumeListener.provider.purchaseListener, MocaaBillingResult.resultFromErrorCode("", "", "", MocaaError.SDK_BILLING_EXCEPTION));
        }
      }
    }
  }
}
