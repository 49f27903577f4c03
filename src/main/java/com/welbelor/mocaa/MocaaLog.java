/*
 * Static logging helpers that write to Android logcat and forward selected events to the platform
 * log through the SDK instance. Debug, info and warning output is printed only after
 * initialize(true) has set the shared sUseDebug flag, while error and exception output is printed
 * regardless; the exception variants also send their text to the platform log under the EXCEPTION
 * category. Most messages are prefixed with the class and method taken from stack frame 3, e.g.
 * "[com.x.Foo > load] = text". The writePlatformLog* methods return quietly when MocaaSDK.getSdk()
 * is null, and the billing variants also skip sending once the MOCAA_LOG_LEVEL metadata value
 * reaches their threshold.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.util.Log;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaLog {

    /**
     * Shared switch read by logDebug, logInfo and logWarn; it is false until initialize is called,
     * so those methods print nothing by default.
     */
    private static boolean sUseDebug = false;

    /**
     * Sets the debug switch for every later call; calling it again turns debug output on or off.
     */
    public static void initialize(boolean useDebug) {
        sUseDebug = useDebug;
    }

    /**
     * Type names sent as the log type string of platform log entries; the billing helpers below
     * pick PURCHASE, CONSUME, FORCECONSUME and UNCONSUME.
     */
    enum LogType {
        INFO, CONTENT, PURCHASE, UNCONSUME, CONSUME, FORCECONSUME, LOG1, LOGININFO, REFUND
    }

    /**
     * Category names sent with platform log entries; logException uses EXCEPTION and the billing
     * helpers use BILLING.
     */
    enum LogCategory {
        BANNER, BILLING, EXCEPTION, LOG, LOGIN
    }

    /**
     * Prints only when debug is on. The message is prefixed with the class and method of stack
     * frame 3, the frame used here as the caller, e.g. "[com.x.Foo > load] = done".
     */
    public static void logDebug(String tag, String message) {
        if (!sUseDebug) {
            return;
        }

        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements[3] != null) {
            message = String.format("[%s > %s] = %s", traceElements[3].getClassName(), traceElements[3].getMethodName(), message);
        }
        Log.d(tag, message);
    }

    /**
     * Puts each map entry on its own line as "\n key : value " in the map's iteration order, then
     * adds the caller prefix without the "=" used by the string overload; an empty map gives just
     * the prefix.
     */
    public static void logDebug(String tag, Map<String, String> messageMap) {
        if (!sUseDebug) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        Set<String> keys = messageMap.keySet();
        for (String key : keys) {
            sb.append(String.format("\n %s : %s ", key, messageMap.get(key)));
        }

        String message = sb.toString();
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements[3] != null) {
            message = String.format("[%s > %s] %s", traceElements[3].getClassName(), traceElements[3].getMethodName(), message);
        }

        Log.d(tag, message);
    }

    /**
     * Prints whatever the debug switch says. The text is the exception's toString with the caller
     * prefix, followed by one "\n\tat frame" line for each element of the exception's own stack
     * trace.
     */
    public static void logError(String tag, Exception e) {
        String message = e.toString();
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements[3] != null) {
            message = String.format("[%s > %s] = %s", traceElements[3].getClassName(), traceElements[3].getMethodName(), e.toString());
        }

        StackTraceElement[] exceptionTraceElements = e.getStackTrace();
        for (StackTraceElement ste : exceptionTraceElements) {
            message += ("\n\tat " + ste.toString());
        }

        Log.e(tag, message);
    }

    /**
     * Error line with the caller prefix; unlike the debug helpers it does not depend on
     * initialize.
     */
    public static void logError(String tag, String message) {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements[3] != null) {
            message = String.format("[%s > %s] = %s", traceElements[3].getClassName(), traceElements[3].getMethodName(), message);
        }

        Log.e(tag, message);
    }

    /**
     * Builds the same text as logError(String, Exception), then also sends it through
     * MocaaSDK.writePlatformLog with category EXCEPTION and the tag as the type argument.
     */
    public static void logException(String tag, Exception e) {
        String message = e.toString();

        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements.length >= 3 && traceElements[3] != null) {
            message = String.format("[%s > %s] = %s", traceElements[3].getClassName(), traceElements[3].getMethodName(), e.toString());
        }

        StackTraceElement[] exceptionTraceElements = e.getStackTrace();
        for (StackTraceElement ste : exceptionTraceElements) {
            message += ("\n\tat " + ste.toString());
        }

        Log.e(tag, message);
        MocaaSDK.writePlatformLog(null, message, LogCategory.EXCEPTION.toString(), tag, null);
    }

    /**
     * String form of logException: the prefixed message goes to logcat and to the platform log
     * under EXCEPTION.
     */
    public static void logException(String tag, String message) {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements[3] != null) {
            message = String.format("[%s > %s] = %s", traceElements[3].getClassName(), traceElements[3].getMethodName(), message);
        }

        Log.e(tag, message);
        MocaaSDK.writePlatformLog(null, message, LogCategory.EXCEPTION.toString(), tag, null);
    }

    /**
     * Debug-gated info line; no caller prefix is added here.
     */
    public static void logInfo(String tag, String message) {
        if (!sUseDebug) {
            return;
        }

        Log.i(tag, message);
    }

    /**
     * Debug-gated warning with the caller prefix.
     */
    public static void logWarn(String tag, String message) {
        if (!sUseDebug) {
            return;
        }

        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements[3] != null) {
            message = String.format("[%s > %s] = %s", traceElements[3].getClassName(), traceElements[3].getMethodName(), message);
        }

        Log.w(tag, message);
    }

    public static void writeGameLog(String message) {
        // NOT USED
    }

    public static void writeGameLog(String tag, String level, String message) {
        // NOT USED
    }

    /**
     * Sends text as a platform log entry using the enum names as category and type strings; does
     * nothing when no SDK instance exists.
     */
    public static void writePlatformLog(String text, LogCategory logCategory, LogType logType) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        if (sdk == null) {
            return;
        }

        sdk.sendPlatformLogText(null, text, logCategory.toString(), logType.toString(), null);
    }

    /**
     * Same as the enum overload but takes category and type as free strings, so callers can pass
     * values outside LogCategory and LogType.
     */
    public static void writePlatformLog(String text, String logCategory, String logType) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        if (sdk == null) {
            return;
        }

        sdk.sendPlatformLogText(null, text, logCategory, logType, null);
    }

    /**
     * Treats the consume as a non-PG one, so pgs_player_id is sent empty and is_pc false.
     */
    public static void writePlatformLogForConsume(String productId, String transactionId, JSONObject content) {
        writePlatformLogForConsume(productId, transactionId, false, content);
    }

    /**
     * Sends only while MOCAA_LOG_LEVEL is below 1. The payload goes as JSON text under
     * BILLING/CONSUME with tid and content as given; the player id is filled only when isMocaaPG
     * is true. A JSONException drops the entry without any log line.
     */
    public static void writePlatformLogForConsume(String productId, String transactionId, boolean isMocaaPG, JSONObject content) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        if (sdk == null) {
            return;
        }

        if (1 <= sdk.getConfig().getMetaData().getInt("MOCAA_LOG_LEVEL")) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("tid", transactionId);
            json.put("content", content);
            json.put("pgs_player_id", isMocaaPG ? sdk.getPlayerId() : "");
            json.put("is_pc", isMocaaPG);

            sdk.sendPlatformLogText(null, json.toString(),
                    LogCategory.BILLING.toString(), LogType.CONSUME.toString(), null);
        } catch (JSONException e) {
        }
    }

    /**
     * Reports a forced consume count under BILLING/FORCECONSUME, only while MOCAA_LOG_LEVEL is
     * below 1; the cached device UUID and store type name are hashed before sending, while the
     * count is sent as is.
     */
    public static void writePlatformLogForForceConsume(int consumeCount) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        if (sdk == null) {
            return;
        }

        SdkConfig config = sdk.getConfig();
        if (1 <= config.getMetaData().getInt("MOCAA_LOG_LEVEL")) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("uuid", AccountIdHasher.hash(MocaaDevice.getCachedUUID()));
            json.put("store_type", AccountIdHasher.hash(config.getStoreTypeName()));
            json.put("consume_count", consumeCount);

            sdk.sendPlatformLog(null, json,
                    LogCategory.BILLING.toString(), LogType.FORCECONSUME.toString(), null);
        } catch (JSONException e) {
        }
    }

    public static void writePlatformLogForPurchase(
            String storeType, String transactionId, String productId, String receiptData,
            String signature, String orderId, String currencyCode, String price, long amountMicros
    ) {
        // Defaults for a normal purchase: quantity 1 and no previous order id.
        writePlatformLogForPurchase(
                storeType, transactionId, productId, receiptData, signature, orderId, currencyCode, price,
                amountMicros, 1, ""
        );
    }

    /**
     * Skipped when no SDK exists or MOCAA_LOG_LEVEL is 3 or more, so purchases are still logged at
     * levels 1 and 2, where the consume logs stop. The JSON object itself, not its text, goes to
     * sendPlatformLog under BILLING/PURCHASE.
     */
    public static void writePlatformLogForPurchase(
            String storeType, String transactionId, String productId, String receiptData,
            String signature, String orderId, String currencyCode, String price, long amountMicros,
            int quantity, String savedTransactionId
    ) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        if (sdk == null) {
            return;
        }

        if (3 <= sdk.getConfig().getMetaData().getInt("MOCAA_LOG_LEVEL")) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            // The account number comes straight from the SDK and is not hashed.
            json.put("game_account_no", sdk.getGameAccountNo());
            json.put("transaction_id", AccountIdHasher.hash(transactionId));
            json.put("store_type", AccountIdHasher.hash(storeType));
            json.put("language", AccountIdHasher.hash(MocaaDevice.getLanguageCode()));
            json.put("country", AccountIdHasher.hash(MocaaDevice.getCountryCode()));
            json.put("store_product_id", AccountIdHasher.hash(productId));
            json.put("receipt_data", AccountIdHasher.hash(receiptData));
            json.put("signature", AccountIdHasher.hash(signature));
            json.put("order_id", AccountIdHasher.hash(orderId));
            json.put("currency_code", AccountIdHasher.hash(currencyCode));
            json.put("price", AccountIdHasher.hash(price));
            // The amount, quantity and savedTransactionId are sent as given. The string fields above
            // go through AccountIdHasher.hash first.
            json.put("price_amount_micros", amountMicros);
            json.put("quantity", quantity);
            json.put("saved_transaction_id", savedTransactionId);

            sdk.sendPlatformLog(null, json,
                    LogCategory.BILLING.toString(), LogType.PURCHASE.toString(), null);
        } catch (JSONException e) {
        }
    }

    /**
     * Sends the result string unchanged as BILLING/UNCONSUME text, with the same below-1 level
     * rule as the consume logs.
     */
    public static void writePlatformLogForUnconsume(String result) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        if (sdk == null) {
            return;
        }

        if (1 <= sdk.getConfig().getMetaData().getInt("MOCAA_LOG_LEVEL")) {
            return;
        }

        sdk.sendPlatformLogText(null, result,
                LogCategory.BILLING.toString(), LogType.UNCONSUME.toString(), null);
    }

    /**
     * Passes the banner details straight to MocaaSDK.writePlatformLogByBannerInfo with a null
     * final argument.
     */
    public static void writePlatformLogWithBannerInfo(Activity activity, int bannerId, String bannerCode, String eventType) {
        MocaaSDK.writePlatformLogByBannerInfo(activity, bannerId, bannerCode, eventType, null);
    }

    /**
     * Module names whose toString values serve as log tags, as MocaaMaintenance does for its
     * logTag.
     */
    public enum LogModule {
        MocaaAuth, MocaaBilling, MocaaAPI, MocaaPush, MocaaPGS, MocaaInAppBrowser, MocaaDevice, MocaaMaintenance,
        MocaaOverlayManager, MocaaAgreement, MocaaIdentification
    }
}
