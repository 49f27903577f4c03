/*
 * Exposes a static facade over one MocaaSDKImp instance held in sSdkInstance and reached through
 * getSdk(). The facade covers login, achievements, leaderboards, billing, push, partner accounts,
 * webview popups and logging. Most asynchronous calls follow one path. requestLog numbers the
 * request, and the isInitialized overload for the listener's type reports SDK_NOT_INITIALIZED and
 * returns false when the instance is not ready. Otherwise the call is forwarded with a wrapping
 * listener that writes the matching result log before passing the result on. initialize must
 * succeed first, since most feature calls refuse to run until then.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievement;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MocaaSDK {
    /**
     * Also sent as the sdk_version field of the banner platform log in
     * writePlatformLogByBannerInfo.
     */
    public static final String SDK_VERSION = "3.13.0";
    
    // region Initialization

    // Initializes the SDK.
    public static void initialize(Activity activity, Bundle properties, MocaaListener.InitializeListener listener) {
        // The string literal sits on the left of equals, so MocaaLog.initialize receives true for
        // every mode except SERVER_LIVE, including when SERVER_MODE is absent and getString
        // returns null.
        String mode = properties.getString("SERVER_MODE");
        MocaaLog.initialize(!"SERVER_LIVE".equals(mode));

        // The Bundle is copied into a map only so it can be printed as JSON in the request log;
        // the implementation receives the original Bundle, not this map.
        Map<String, Object> propMap = new HashMap<String, Object>();
        Set<String> keys = properties.keySet();
        for(String key : keys) {
            propMap.put(key, properties.get(key));
        }
        // reqId is final so the anonymous listener below can tag its result log with the same
        // number as this request line.
        final int reqId = requestLog("initialize(" + new JSONObject(propMap).toString() + ")");
        // There is no initialization check here, because this call is what makes the instance
        // initialized; the caller's listener is invoked without a null check, so it must not be
        // null.
        getSdk().initialize(activity, properties, new MocaaListener.InitializeListener() {
            public void onResult(MocaaResult result, boolean open, String mtnc) {
                // The open flag and the mtnc value are logged alongside the result, then all three
                // are passed to the caller unchanged.
                resultLog(reqId, "initialize(result: " + result.toString() + ", isOpen: " + open + ", mtnc: " + mtnc);
                listener.onResult(result, open, mtnc);
            }
        });
    }
    // endregion

    // region Life Cycle
    // Called when onNewIntent(Intent intent) of Activity is called.
    public static void onNewIntent(Activity activity, Intent intent, MocaaListener.ApiListener listener) {
        // The event is logged before anything else, so the intent is recorded even when no
        // instance exists.
        eventLog("onNewIntent(" + activity + ", intent: " + intent);
        MocaaSDKImp sdk = getSdk();
        // With an instance, push handling is left to handlePushIntent entirely. Without one, the
        // else branch only saves the push data to SharedPreferences and never reports success to
        // the listener.
        if(sdk != null) {
            sdk.handlePushIntent(activity, intent, listener);
        } else {
            // An intent without this extra bundle carries no push data, so a non-null listener
            // gets SDK_PUSH_NO_PUSHINFO and nothing is stored.
            Bundle bundle = intent.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE");
            if(bundle == null) {
                if (listener != null) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NO_PUSHINFO));
                }
                return;
            }

            // Missing keys fall back to defaults: push_no and game_account_no read 0, push_id
            // reads an empty string and deep_link null. A non-empty push_id selects the local-push
            // branch; otherwise push_no decides.
            int pushNo = bundle.getInt("push_no");
            String pushId = bundle.getString("push_id", "");
            String deepLink = bundle.getString("deep_link", null);
            int gameAccountNo = bundle.getInt("game_account_no", 0);

            SharedPreferences pref;
            SharedPreferences.Editor editor;
            // Local push: the id must still be listed in the "local_push_ids" set of the
            // WZLocalPush preferences. If the set is missing or lacks the id, the call ends
            // silently, with no listener callback and nothing written.
            if(!pushId.isEmpty()) {
                pref = activity.getSharedPreferences("WZLocalPush", Context.MODE_PRIVATE);
                Set<String> localPushIds = pref.getStringSet("local_push_ids", null);
                if (localPushIds != null) {
                    if (localPushIds.contains(pushId)) {
                        // Removing the id lets each local push id pass this branch only once; the
                        // reduced set is then written back under the same key.
                        localPushIds.remove(pushId);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                editor = pref.edit();
                editor.putStringSet("local_push_ids", localPushIds);
            } else {
                // Remote push: push_no 0 means the bundle carried no push number, so it is
                // rejected with the same error as a missing bundle.
                if (pushNo == 0) {
                    if (listener != null) {
                        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NO_PUSHINFO));
                    }
                    return;
                }
                // Remote push data goes to the activity's own private preferences, not the
                // WZLocalPush file. deep_link and game_account_no are written only when present,
                // so values left there by an earlier push stay in place otherwise.
                editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
                editor.putInt("push_no", pushNo);
                if(deepLink != null)
                    editor.putString("deep_link", deepLink);
                if(gameAccountNo != 0)
                    editor.putInt("game_account_no", gameAccountNo);
            }

            // Both branches share this single write. commit is synchronous, so the values are
            // stored before the method returns.
            editor.commit();
        }
    }

    // Called when onActivityResult(...) of Activity is called.
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Forwarded only when an instance exists; without one, only the event log is written.
        eventLog("onActivityResult(activity: " + activity + ", requestCode: " + requestCode + ", resultCode" + resultCode + ")");
        MocaaSDKImp sdk = getSdk();
        if(sdk != null) {
            sdk.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    // Called when onBackPressed(...) of Activity is called.
    public static boolean onBackPressed() {
        eventLog("onBackPressed");
        MocaaSDKImp sdk = getSdk();
        if(sdk != null) {
            // Returns whatever closeWebView reports; with no instance the answer is false.
            return sdk.closeWebView();
        }

        return false;
    }

    // Called when onStart(...) of Activity is called.
    public static void onStart(Activity activity) {
        eventLog("onStart(activity: " + activity + ")");
        MocaaSDKImp sdk = getSdk();
        // The lifecycle hooks check only that an instance exists, not that it is initialized, so
        // they forward even before initialize has completed.
        if(sdk != null) {
            sdk.onStart(activity);
        }
    }

    // Called when onResume(...) of Activity is called.
    public static void onResume(Activity activity) {
        eventLog("onResume(activity: " + activity + ")");
        MocaaSDKImp sdk = getSdk();
        if(sdk != null) {
            sdk.onResume(activity);
        }
    }

    // Called when onPause(...) of Activity is called.
    public static void onPause(Activity activity) {
        eventLog("onPause(activity: " + activity + ")");
        MocaaSDKImp sdk = getSdk();
        if(sdk != null) {
            sdk.onPause(activity);
        }
    }

    // Called when onStop(...) of Activity is called.
    public static void onStop(Activity activity) {
        eventLog("onStop(activity: " + activity + ")");
        MocaaSDKImp sdk = getSdk();
        if(sdk != null) {
            sdk.onStop(activity);
        }
    }

    // Called when onDestroy(...) of Activity is called.
    public static void onDestroy(Activity activity) {
        eventLog("onDestroy(activity: " + activity + ")");
        MocaaSDKImp sdk = getSdk();
        if(sdk == null)
            return;

        // Written as an early return rather than an if block, but it uses the same null guard as
        // the other lifecycle hooks.
        sdk.destroy(activity);
    }
    // endregion Life Cycle

    // region Login
    // Login with specific provider.
    public static void login(final Activity activity, final LoginProviderType loginProviderType, final MocaaListener.LoginApiListener listener) {
        final int reqId = requestLog("login(type: " + loginProviderType + ")");
        // The LoginApiListener overload of isInitialized has already given the caller
        // SDK_NOT_INITIALIZED with null userId and email; this branch only adds the result log.
        if(!isInitialized(listener)) {
            resultLog(reqId, "login(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The wrapper logs only the result, not userId or email, then passes all three through
        // unchanged.
        getSdk().login(activity, loginProviderType, new MocaaListener.LoginApiListener() {
            public void onResult(MocaaApiResult result, String userId, String email) {
                resultLog(reqId, "login(" + result + ")");
                listener.onResult(result, userId, email);
            }
        });
    }

    /**
     * Signs in through loginWithPgsCheck instead of a provider chosen by the caller; the
     * not-initialized handling and result logging work as in login.
     */
    public static void persistLogin(final Activity activity, final MocaaListener.LoginApiListener listener) {
        final int reqId = requestLog("persistLogin");
        if (!isInitialized(listener)) {
            resultLog(reqId, "persistLogin(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The caller's listener is invoked without a null check, so it must be non-null once the
        // implementation answers.
        getSdk().loginWithPgsCheck(activity, new MocaaListener.LoginApiListener() {
            public void onResult(MocaaApiResult result, String userId, String email) {
                resultLog(reqId, "persistLogin(" + result + ")");
                listener.onResult(result, userId, email);
            }
        });
    }
    // endregion Login

    // region Achievement
    // Increment the achievement progress by increment_steps
    public static void incrementAchievement(String id, int incrementSteps) {
        // The synchronous achievement and leaderboard calls skip the initialization check and
        // write no result log; they only consume a request id and call straight through getSdk().
        requestLog("incrementAchievement(id: " + id + ", steps: " + incrementSteps + ")");
        getSdk().incrementAchievement(id, incrementSteps);
    }

    // Increment the achievement progress by increment_steps (async)
    public static void incrementAchievement(String id, int incrementSteps, MocaaListener.ApiListener listener) {
        // The async achievement and leaderboard variants also skip the initialization check. The
        // caller's listener is reached only through the implementation's callback, and it must be
        // non-null when that callback fires.
        final int reqId = requestLog("incrementAchievement.async(id: " + id + ", steps: " + incrementSteps + ")");
        getSdk().incrementAchievement(id, incrementSteps, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "incrementAchievement.async(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    public static void unlockAchievement(String id) {
        // This request log leaves out the achievement id, unlike the other achievement calls.
        requestLog("unlockAchievement");
        getSdk().unlockAchievement(id);
    }

    public static void unlockAchievement(String id, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("unlockAchievement.async(id: " + id + ")");
        getSdk().unlockAchievement(id, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "unlockAchievement.async(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    public static void displayAchievements(Activity activity) {
        requestLog("displayAchievements");
        // Opens the achievements display through showAchievements; nothing is reported back in
        // this variant.
        getSdk().showAchievements(activity);
    }

    public static void displayAchievements(Activity activity, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("displayAchievements.async");
        getSdk().showAchievements(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "displayAchievements.async(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    public static void setAchievement(String id, int steps) {
        requestLog("setAchievement(id: " + id + ", steps: " + steps + ")");
        // The step count goes to setAchievementSteps, whereas incrementAchievement passes its
        // steps to incrementAchievement.
        getSdk().setAchievementSteps(id, steps);
    }

    public static void setAchievement(String id, int steps, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("setAchievement.async(id: " + id + ", steps: " + steps + ")");
        getSdk().setAchievementSteps(id, steps, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "setAchievement.async(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Loads the user's achievements.
    public static void loadAchievements(Activity activity, final MocaaListener.LoadAchievementsListener listener) {
        final int reqId = requestLog("loadAchievements");
        // Before initialization, the caller gets SDK_NOT_INITIALIZED with an empty ArrayList
        // rather than null, so code that iterates the list works on that path too.
        if(!isInitialized(listener)) {
            resultLog(reqId, "loadAchievements(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        getSdk().loadAchievements(activity, new MocaaListener.LoadAchievementsListener() {
            public void onResult(MocaaResult result, List<Achievement> achievements) {
                // achievements.size() is read for the log, so the implementation must deliver a
                // non-null list on this path.
                resultLog(reqId, "loadAchievements(result: " + result.toString() + ", achcnt: " + achievements.size() + ")");
                listener.onResult(result, achievements);
            }
        });
    }
    // endregion

    // region Leaderboard

    // Submit a new score to the specified leaderboard
    public static void submitLeaderboardScore(String leaderboardId, long score) {
        requestLog("setAchievement(id: " + leaderboardId + ", score: " + score + ")");
        // The score is a long and is passed to submitScore unchanged; this method does not check
        // its range or sign.
        getSdk().submitScore(leaderboardId, score);
    }

    // Submit a new score to the specified leaderboard (async)
    public static void submitLeaderboardScore(String leaderboardId, long score, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("submitLeaderboardScore.async(id: " + leaderboardId + ", score: " + score + ")");
        getSdk().submitScore(leaderboardId, score, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "submitLeaderboardScore.async(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    public static void displayLeaderboard(Activity activity, String leaderboardId) {
        requestLog("setAchievement(id: " + leaderboardId + ")");
        // Nothing is reported back in this variant; the async overload below reports through its
        // listener.
        getSdk().showLeaderboard(activity, leaderboardId);
    }

    public static void displayLeaderboard(Activity activity, String leaderboardId, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("displayLeaderboard.async(id: " + leaderboardId + ")");
        getSdk().showLeaderboard(activity, leaderboardId, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "displayLeaderboard.async(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }
    // endregion

    // region Payment/Purchase
    // Purchase a specified product.
    public static void purchaseProduct(final Activity activity, final String productId, final String transactionId, final String devPayload, final MocaaListener.PurchaseListener listener) {
        final int reqId = requestLog("purchaseProduct(pid: " + productId + ", tid: " + transactionId + ", devPayload: " + devPayload + ")");
        // The PurchaseListener overload reports SDK_NOT_INITIALIZED as a billing result with null
        // product, transaction and payload; the log line builds a second such result just for its
        // text.
        if (!isInitialized(listener)) {
            resultLog(reqId, "purchaseProduct(" + MocaaBillingResult.resultFromErrorCode(null, null, null, MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Checks run in order, so a null or empty productId fails first even when the transaction
        // id is also missing.
        if (TextUtils.isEmpty(productId)) {
            MocaaBillingResult result = MocaaBillingResult.resultFromError(productId, transactionId, devPayload, MocaaError.SDK_PARAMETER_ERROR, "ProductId can not be null or empty.");
            resultLog(reqId, "purchaseProduct(" + result.toString() + ")");
            listener.onResult(result);
            return;
        } else if (TextUtils.isEmpty(transactionId) && !getSdk().getBillingManager().getCurrentStore().getStoreType().equals("thirdparty")) {
            // Both validation failures return the given productId, transactionId and devPayload in
            // the result, and the reason text goes into the result itself.
            MocaaBillingResult result = MocaaBillingResult.resultFromError(productId, transactionId, devPayload, MocaaError.SDK_PARAMETER_ERROR, "TransactionId can not be null or empty.");
            resultLog(reqId, "purchaseProduct(" + result.toString() + ")");
            listener.onResult(result);
            return;
        }

        // All inputs reach purchaseItem unchanged; this method does not check devPayload.
        getSdk().purchaseItem(activity, productId, transactionId, devPayload, new MocaaListener.PurchaseListener() {
            public void onResult(MocaaBillingResult result) {
                resultLog(reqId, "purchaseProduct(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // The specified commodity is refunded.
    public static void refundPurchaseProduct(final Activity activity, final String productId, final String refundTransactionId, final MocaaListener.PurchaseListener listener) {
        final int reqId = requestLog("refundPurchaseProduct(pid: " + productId + ", tid: " + refundTransactionId + ")");

        if (!isInitialized(listener)) {
            resultLog(reqId, "refundPurchaseProduct(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Unlike purchaseProduct, the parameter errors here carry empty strings instead of the
        // given ids, and the reason appears only in the log.
        if(TextUtils.isEmpty(productId)) {
            resultLog(reqId, "refundPurchaseProduct(ProductId can not be null or empty)");
            listener.onResult(MocaaBillingResult.resultFromErrorCode("", "", "", MocaaError.SDK_PARAMETER_ERROR));
            return;
        }

        if(TextUtils.isEmpty(refundTransactionId)) {
            resultLog(reqId, "refundPurchaseProduct(RefundTransactionId can not be null or empty)");
            listener.onResult(MocaaBillingResult.resultFromErrorCode("", "", "", MocaaError.SDK_PARAMETER_ERROR));
            return;
        }

        getSdk().refundPurchase(activity, productId, refundTransactionId, new MocaaListener.PurchaseListener() {
            @Override
            public void onResult(MocaaBillingResult result) {
                // The result is logged in its toJSON form rather than through toString.
                JSONObject json = result.toJSON();
                resultLog(reqId, "refundPurchaseProduct(" + json.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Lists the customer's unused inventory items.
    public static void unconsumedProducts(Activity activity, final MocaaListener.UnconsumedListener listener) {
        final int reqId = requestLog("unconsumedProducts");
        // On the not-initialized path the caller receives a null list, not an empty one.
        if (!isInitialized(listener)) {
            resultLog(reqId, "unconsumedProducts(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        getSdk().getUnconsumedItems(activity, new MocaaListener.UnconsumedListener() {
            public void onResult(MocaaResult result, List<MocaaBillingResult> listItem) {
                String items;
                try {
                    // Only transaction ids go into the log array. Any exception, such as a null
                    // listItem, leaves the log showing [] but still lets the caller's listener run
                    // with the original arguments.
                    JSONArray jsonArr = new JSONArray();
                    Iterator<MocaaBillingResult> itr = listItem.iterator();

                    while (itr.hasNext()) {
                        jsonArr.put(itr.next().getTransactionId());
                    }

                    items = jsonArr.toString();
                } catch (Exception e) {
                    items = "[]";
                }

                resultLog(reqId, "unconsumedProducts(result: " + result + ", list: " + items + ")");
                // The caller gets the original MocaaBillingResult objects; the JSON array exists
                // only for the log.
                listener.onResult(result, listItem);
            }
        });
    }

    // The specified commodity is consumed.
    public static void consumedProduct(Activity activity, final MocaaBillingResult billingResult, final MocaaListener.PurchaseListener listener) {
        // billingResult is dereferenced for the request log before any check, so it must not be
        // null.
        final int reqId = requestLog("consumedProduct(" + billingResult.toString() + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "consumedProduct(" + MocaaBillingResult.resultFromErrorCode(null, null, null, MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The billing result is handed to consumeItem as given; the result the caller gets back is
        // whatever consumeItem reports.
        getSdk().consumeItem(activity, billingResult, new MocaaListener.PurchaseListener() {
            public void onResult(MocaaBillingResult result) {
                resultLog(reqId, "consumeProduct(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    // Forcibly consumes all unused purchased products that the user has.
    public static void forceConsumeAllProducts(Activity activity, final MocaaListener.ForceConsumeAllProductsListener listener) {
        final int reqId = requestLog("forceConsumeAllProduct");
        if (!isInitialized(listener)) {
            resultLog(reqId, "forceConsumeAllProduct(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Works over all unused purchases in one call, and the caller gets only a single overall
        // MocaaResult, not per-item results.
        getSdk().forceConsumeAll(activity, new MocaaListener.ForceConsumeAllProductsListener() {
            public void onResult(MocaaResult result) {
                resultLog(reqId, "forceConsumeAllProduct(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    // Get available in-app products.
    public static void getBillingProducts(Activity activity, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("getBillingProducts");
        if (!isInitialized(listener)) {
            resultLog(reqId, "getBillingProducts(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The product data travels inside the MocaaApiResult; its JSON form is what goes into the
        // log.
        getSdk().queryProducts(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                JSONObject json = result.toJSON();
                resultLog(reqId, "getBillingProducts(" + json.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Get refund-able product information.
    public static void getRefundProducts(Activity activity, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("getRefundProducts");
        if (!isInitialized(listener)) {
            resultLog(reqId, "getRefundProducts(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Like getBillingProducts, the result is logged through toJSON before the caller sees it.
        getSdk().getRefundList(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                JSONObject json = result.toJSON();
                resultLog(reqId, "getRefundProducts(" + json.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Releases the Refund-Block status.
    public static void releaseRefundBlock(Activity activity, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("releaseRefundBlock");
        if (!isInitialized(listener)) {
            resultLog(reqId, "releaseRefundBlock(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Calls releaseRefundBlock on the implementation; the request sends only the activity,
        // with no product or transaction id.
        getSdk().releaseRefundBlock(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                JSONObject json = result.toJSON();
                resultLog(reqId, "releaseRefundBlock(" + json.toString() + ")");
                listener.onResult(result);
            }
        });
    }
    // endregion

    // region Push Notification

    static void updatePushDevice(Activity activity, int gameAccountNo, String deviceKey, MocaaListener.ApiListener listener) {
        // Package-private, so only code in this package can call it; gameAccountNo and deviceKey
        // go to updateDevice unchanged.
        final int reqId = requestLog("updatePushDevice");
        if (!isInitialized(listener)) {
            resultLog(reqId, "updatePushDevice(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        getSdk().updateDevice(activity, gameAccountNo, deviceKey, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "updatePushDevice(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Registers the device for push.
    public static void registDevice(Activity activity, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("registDevice");
        if (!isInitialized(listener)) {
            resultLog(reqId, "registDevice(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Registration needs only the activity here; any device key comes from the implementation,
        // not from the caller.
        getSdk().registDevice(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "registDevice(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    public static void getPushNotification(Activity activity, String gameServerId, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("getPushNotification(idKey: " + gameServerId + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "getPushNotification(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // gameServerId is passed to getPushNotification as given.
        getSdk().getPushNotification(activity, gameServerId, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "getPushNotification(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    public static void updatePushNotification(Activity activity, String jsonText, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("updatePushNotification(idKey: " + jsonText + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "updatePushNotification(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // jsonText is passed on as a string; this method neither parses nor validates it.
        getSdk().updatePushNotification(activity, jsonText, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "updatePushNotification(" + jsonText + ")");
                listener.onResult(result);
            }
        });
    }

    public static void setPushNotification(Activity activity, boolean infoPush, boolean gamePush, boolean nightPush, boolean advertisingPush, MocaaListener.ApiListener listener) {
        // The flags are passed in the order info, game, night, advertising; the log labels them
        // push, game, night and custom.
        final int reqId = requestLog("setPushNotification(push: " + infoPush + ", game:" + gamePush + ", night: " + nightPush + ", custom: " + advertisingPush + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "setPushNotification(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        getSdk().setPushNotification(activity, infoPush, gamePush, nightPush, advertisingPush, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "setPushNotification(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Set the duration of time that pushes should wake the device up.
    public static void setPushNotificationWakeUpDurationTime(int durationTime) {
        // No logging and no initialization check; the duration goes straight to setPushWakeUpTime
        // with no range check here.
        getSdk().setPushWakeUpTime(durationTime);
    }

    public static void deleteDevice(Activity activity, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("deleteDevice");
        if (!isInitialized(listener)) {
            resultLog(reqId, "deleteDevice(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Calls deleteDevice with only the activity; the result is logged through toString.
        getSdk().deleteDevice(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "deleteDevice(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    public static void registTag(Activity activity, String tag, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("registTag(tag: " + tag + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "registTag(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The tag goes to registerTag unchanged; this method does not reject empty or null tags.
        getSdk().registerTag(activity, tag, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "registTag(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    public static void deleteTag(Activity activity, String tag, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("deleteTag(tag: " + tag + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "deleteTag(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Mirrors registTag, handing the tag to deleteTag instead.
        getSdk().deleteTag(activity, tag, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "deleteTag(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Register for a local push.
    public static void setLocalPushNotification(Activity activity, String idKey, String title, String comment, int delay, String param, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("setLocalPushNotification(id: " + idKey + ", title: " + title + ", content: " + comment + ", fas:" + delay + ", soundName: " + param + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "setLocalPushNotification(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        MocaaSDKImp sdk = getSdk();
        // delay and param reach scheduleLocalPush unchanged; this method does not check them, and
        // idKey is the value later passed to cancelLocalPushNotification.
        sdk.scheduleLocalPush(activity, idKey, title, comment, delay, param, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "setLocalPushNotification(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Unregister for a local push.
    public static void cancelLocalPushNotification(Activity activity, String idKey, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("cancelLocalPushNotification(id: " + idKey + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "cancelLocalPushNotification(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // idKey is passed on as given; whether an unknown id counts as an error is decided by
        // cancelLocalPush.
        getSdk().cancelLocalPush(activity, idKey, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "cancelLocalPushNotification(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Gets the list of registered local push.
    public static void localPushIDList(Activity activity, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("localPushIDList");
        if (!isInitialized(listener)) {
            resultLog(reqId, "localPushIDList(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The id list comes back inside the MocaaApiResult, not as a separate argument.
        getSdk().getLocalPushIdList(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "localPushIDList(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Gets the list of loaded local push.
    public static void localPushList(Activity activity, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("localPushList");
        if (!isInitialized(listener)) {
            resultLog(reqId, "localPushList(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Like localPushIDList, the list comes back inside the MocaaApiResult passed to the
        // caller.
        getSdk().getLocalPushList(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "localPushList(" + result.toString() + ")");
                listener.onResult(result);
            }
        });

    }
    // endregion

    // region Partner Account
    // Get another account info.
    public static void getAddedPartners(Activity activity, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("getAddedPartners()");
        if (!isInitialized(listener)) {
            resultLog(reqId, "getAddedPartners(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The partner accounts come back inside the MocaaApiResult; the wrapper logs it and passes
        // it on.
        getSdk().getAddedPartners(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "getAddedPartners(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    public static void cancelPartner(Activity activity, final MocaaListener.CancelPartnerListener listener) {
        final int reqId = requestLog("cancelPartner");
        if (!isInitialized(listener)) {
            // CancelPartnerListener receives a MocaaResult; the MocaaApiResult built here only
            // supplies text for the log.
            resultLog(reqId, "cancelPartner(" + MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        getSdk().cancelPartner(activity, new MocaaListener.CancelPartnerListener() {
            public void onResult(MocaaResult result) {
                resultLog(reqId, "cancelPartner(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    public static void overwritePartner(Activity activity, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("overwritePartner");
        if (!isInitialized(listener)) {
            resultLog(reqId, "overwritePartner(" + MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Calls overwritePartner with only the activity; no partner type is chosen here.
        getSdk().overwritePartner(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "overwritePartner(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    public static void changePartner(final Activity activity, final LoginProviderType loginProviderType, final MocaaListener.LoginApiListener listener) {
        final int reqId = requestLog("changePartner(type: " + loginProviderType + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "changePartner(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // As in login, the wrapper passes userId and email through and logs only the result.
        getSdk().changePartner(activity, loginProviderType, new MocaaListener.LoginApiListener() {
            public void onResult(MocaaApiResult result, String userId, String email) {
                resultLog(reqId, "changePartner(" + result.toString() + ")");
                listener.onResult(result, userId, email);
            }
        });
    }

    public static void addPartner(final Activity activity, final LoginProviderType type, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("addPartner(type: " + type + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "addPartner(" + MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The provider type goes to addPartner unchanged, and the result comes back as a
        // MocaaApiResult.
        getSdk().addPartner(activity, type, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "addPartner(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    public static void loadPartner(Activity activity, int gameAccountNo, final MocaaListener.LoadPartnerListener listener) {
        final int reqId = requestLog("loadPartner(gameAccountNo: "+ gameAccountNo + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "loadPartner(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // gameAccountNo is passed to loadPartner as given; 0 is not rejected here.
        getSdk().loadPartner(activity, gameAccountNo, new MocaaListener.LoadPartnerListener() {
            public void onResult(MocaaResult result) {
                resultLog(reqId, "loadPartner(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    public static void disconnect(final Activity activity, final int gameAccountNo, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("disconnect(gameAccountNo: " + gameAccountNo + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "disconnect(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // gameAccountNo goes to disconnectAccount unchanged, with the same logging pattern as the
        // other partner calls.
        getSdk().disconnectAccount(activity, gameAccountNo, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "disconnect(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Connect to the Google Play Games service.
    public static void connectPlayGameService(final Activity activity, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("connectPlayGameService");
        if (!isInitialized(listener)) {
            resultLog(reqId, "connectPlayGameService(" + MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Signs in through signInPgs; isConnectedPlayGameService reads the connection state
        // afterwards.
        getSdk().signInPgs(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "connectPlayGameService(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    // Disconnect from the Google Play Games service.
    public static void disconnectPlayGameService(final Activity activity, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("disconnectPlayGameService");
        if (!isInitialized(listener)) {
            resultLog(reqId, "disconnectPlayGameService(" + MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Signs out through signOutPgs with the same logging and initialization handling as
        // connectPlayGameService.
        getSdk().signOutPgs(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "disconnectPlayGameService(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    public static boolean isConnectedPlayGameService() {
        // Reads the state directly with no initialization check and logs the answer as an event,
        // not as a request.
        boolean isConnected = getSdk().isPgsConnected();
        eventLog("isConnectedPlayGameService -> " + isConnected);
        return isConnected;
    }

    // Set the billing store.
    public static void setBillingStore(Activity activity, String billingStoreName, final MocaaListener.SetBillingStoreListener listener) {
        final int reqId = requestLog("setBillingStore(type: " + billingStoreName + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "setBillingStore(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // A null or empty store name is rejected with SDK_PARAMETER_ERROR before the
        // implementation is called.
        if(TextUtils.isEmpty(billingStoreName)) {
            MocaaResult result = MocaaResult.resultFromErrorCode(MocaaError.SDK_PARAMETER_ERROR);
            resultLog(reqId, "setBillingStore(" + result.toString() + ")");
            listener.onResult(result);
            return;
        }


        // The store name goes to setBillingStore unchanged once it is non-empty.
        getSdk().setBillingStore(activity, billingStoreName, new MocaaListener.SetBillingStoreListener() {
            public void onResult(MocaaResult result) {
                resultLog(reqId, "setBillingStore(" + result.toString() + ")");
                listener.onResult(result);
            }
        });

    }

    // Whether the Play Game service is used.
    @Deprecated
    public static boolean usePlayGameService(Activity activity) {
        // The answer comes from the shared config with no initialization check.
        SdkConfig config = getSdk().getConfig();
        return config.usePlayGameService();
    }

    public static GetPlayGameServiceType getPlayGameService(Activity activity) {
        // The type comes from the same config with no initialization check, and it is logged as an
        // event.
        GetPlayGameServiceType pgsServiceType = getSdk().getConfig().getPlayGameServiceType();
        eventLog("getPlayGameServiceType -> " + pgsServiceType);
        return pgsServiceType;
    }

    // Get the Google API Client object for communication with Google Play Games service.
    @Deprecated
    public static GoogleApiClient getGoogleApiClient() {
        // Returns the implementation's client object as is, with no logging or initialization
        // check.
        return getSdk().getGoogleApiClient();
    }
    // endregion

    // region SESSION

    // Gets the type of last login provider.
    public static LoginProviderType getLastLoginProvider() {
        // Read from the config with no initialization check; the type is logged as an event.
        LoginProviderType lastProvider = getSdk().getConfig().getLastLoginAuthType();
        eventLog("getLastLoginProvider -> type: " + lastProvider);
        return lastProvider;
    }

    public static void logout(Activity activity, int gameAccountNo, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("logout(gameAccountNo: " + gameAccountNo  + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "logout(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // This overload calls logout for the whole account; the next one calls logoutProvider for
        // a single provider type.
        getSdk().logout(activity, gameAccountNo, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "logout(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    public static void logout(Activity activity, int gameAccountNo, LoginProviderType loginProviderType, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("logout(gameAccountNo: " + gameAccountNo + ", type: " + loginProviderType + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "logout(" + MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // loginProviderType is passed to logoutProvider unchanged alongside gameAccountNo.
        getSdk().logoutProvider(activity, gameAccountNo, loginProviderType, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "logout(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    // Builds the headers for webview requests.
    public static Map<String, String> getWebViewHeader() {
        // There are two layouts. With SSO on, only the Cookie and encryption-mode headers are
        // sent. Otherwise the eight X-WELBELOR keys are sent, plus the group set and the mode.
        Map<String, String> headers = new HashMap<String, String>();

        // The config read here decides the layout, and both layouts end by adding the EncMode
        // header.
        MocaaSDKImp sdk = getSdk();
        SdkConfig config = sdk.getConfig();
        if(config.getUseWelbelorSSO()) {
            String welbelorSSOUrl = sdk.getWelbelorSSOUrl();
            // The cookie is read from the WebView cookie store for the SSO URL. If none is stored,
            // only an error is logged and the map is returned without a Cookie entry.
            String cookie = CookieManager.getInstance().getCookie(welbelorSSOUrl);
            if(cookie == null) {
                MocaaLog.logError(MocaaLog.LogModule.MocaaAuth.toString(), "can't find EXAMPLECORP member oauth cookie.");
            } else {
                headers.put("Cookie", cookie);
            }
        } else {
            String serviceCode = config.getServiceCode();
            int gameAccountNo = sdk.getGameAccountNo();

            // Every value starts as an empty string, so every key is present in the non-SSO layout
            // even when its source is missing.
            String serviceCodeValue = "";
            String pinIdValue = "";
            String uuidValue = "";
            String authValue = "";
            String gameAccountNoValue = "";
            String storeTypeValue = "";
            String providerCodeValue = "";
            String providerIdValue = "";

            serviceCodeValue = serviceCode;
            // Concatenating with "" turns a null device key or store type name into the text
            // "null" instead of failing.
            pinIdValue = "" + sdk.getDeviceKey();
            uuidValue = MocaaDevice.getCachedUUID();
            // Authorization is the config access token with "Bearer " in front.
            authValue = "Bearer " + config.getAccessToken();
            // An account number of 0 becomes an empty value rather than "0"; 1234, for example,
            // becomes "1234".
            gameAccountNoValue = gameAccountNo != 0 ? Integer.toString(gameAccountNo) : "";
            storeTypeValue = "" + config.getStoreTypeName();
            // Without a primary auth, both provider values stay empty strings.
            providerCodeValue = sdk.getPrimaryAuth() != null ? sdk.getPrimaryAuth().getPartnerCode() : "";
            providerIdValue = sdk.getPrimaryAuth() != null ? sdk.getPrimaryAuth().getUserId() : "";

            // The game account number, provider code and provider id are encrypted and then
            // encoded before being put; the other five values are sent plain.
            headers.put(kHEADER_KEY_SERVICE_CODE, serviceCodeValue);
            headers.put(kHEADER_KEY_PIN_ID, pinIdValue);
            headers.put(kHEADER_KEY_UUID, uuidValue);
            headers.put(kHEADER_KEY_AUTHORIZATION, authValue);
            headers.put(kHEADER_KEY_GAME_ACCOUNT_NO, AccountKeyGenerator.encode(AccountKeyGenerator.encrypt(gameAccountNoValue)));
            headers.put(kHEADER_KEY_STORE_TYPE, storeTypeValue);
            headers.put(kHEADER_KEY_PROVIDER_CODE, AccountKeyGenerator.encode(AccountKeyGenerator.encrypt(providerCodeValue)));
            headers.put(kHEADER_KEY_PROVIDER_ID, AccountKeyGenerator.encode(AccountKeyGenerator.encrypt(providerIdValue)));

            // The group set carries the account and provider values before encryption.
            JSONObject groupSet = new JSONObject();
            // The map now holds exactly the eight keys put above. The string switch works because
            // those keys are compile-time constants. A JSONException ends the loop silently, and
            // the group set keeps only the entries put so far, though its header is still added.
            try {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    switch (entry.getKey()) {
                        case kHEADER_KEY_GAME_ACCOUNT_NO:
                            groupSet.put(entry.getKey(), gameAccountNoValue);
                            break;
                        case kHEADER_KEY_PROVIDER_CODE:
                            groupSet.put(entry.getKey(), providerCodeValue);
                            break;
                        case kHEADER_KEY_PROVIDER_ID:
                            groupSet.put(entry.getKey(), providerIdValue);
                            break;
                        default:
                            groupSet.put(entry.getKey(), entry.getValue());
                            break;
                    }
                }
            } catch(JSONException e) {}

            // The whole group set is encrypted and encoded as one string, in the same way as the
            // single values above.
            String groupSetValue = AccountKeyGenerator.encode(AccountKeyGenerator.encrypt(groupSet.toString()));
            headers.put(kHEADER_KEY_GROUP_SET, groupSetValue);
        }

        // Added in both layouts; the mode label is only encoded, not encrypted.
        headers.put(kHEADER_KEY_ENC_MODE, AccountKeyGenerator.encode("AESGCM"));

        return headers;
    }

    // Get the googleAdid.
    public static String getADID() {
        // Read from the device helper with no initialization check and no logging.
        return MocaaDevice.getAdvertisingId();
    }

    // Get the webview language code.
    public static String getWebviewLanguageCode() {
        // Read from the config with no initialization check and logged as an event.
        String webviewLanguageCode = getSdk().getConfig().getWebviewLanguage();
        eventLog("getWebviewLanguageCode -> " + webviewLanguageCode);
        return webviewLanguageCode;
    }

    // Set the webview Language Code
    public static void setWebviewLanguageCode(String languageCode) {
        eventLog("setWebviewLanguageCode -> " + languageCode);
        // Stored in the config; this method does not validate the code.
        getSdk().getConfig().setWebviewLanguage(languageCode);
    }

    // Get the countryCode.
    public static String getCountryCode() {
        return MocaaDevice.getCountryCode();
    }

    // Get the languageCode.
    public static String getLanguageCode() {
        return MocaaDevice.getLanguageCode();
    }

    // Get the sessionID.
    public static String getSESSIONID() {
        // Returns the implementation's session id with no initialization check or logging.
        return getSdk().getSessionId();
    }

    // Use FACEBOOK graph request.
    public static void getFBGraphRequest(Activity activity, String graphPath, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("getFBGraphRequest(graphPath: " + graphPath + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "getFBGraphRequest(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // graphPath goes to getFacebookGraph as given, and the response comes back inside the
        // MocaaApiResult.
        getSdk().getFacebookGraph(activity, graphPath, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "getFBGraphRequest(result: " + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    /**
     * filter is passed on as an int; this method does not check its range.
     */
    public static void showFBGameRequestDialog(Activity activity, String title, String message, int filter, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("showFBGameRequestDialog(title: " + title + ", message: " + message + ", filterType: " + filter + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showFBGameRequestDialog(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        getSdk().sendGameRequest(activity, title, message, filter, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "showFBGameRequestDialog(result: " + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Checks the maintenance state.
    public static void checkMaintenance(Activity activity, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("checkMaintenance");
        if (!isInitialized(listener)) {
            resultLog(reqId, "checkMaintenance(" + MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Calls checkMaintenance with only the activity; the maintenance state arrives in the
        // MocaaApiResult.
        getSdk().checkMaintenance(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "checkMaintenance(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Checks the identification state.
    public static void checkIdentification(Activity activity, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("checkIdentification");
        if (!isInitialized(listener)) {
            resultLog(reqId, "checkIdentification(" + MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The public name differs from the implementation call, which is requestIdentification.
        getSdk().requestIdentification(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "checkIdentification(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Shows the identification screen.
    public static void showIdentification(final Activity activity, final MocaaListener.IdentificationListener listener) {
        final int reqId = requestLog("showIdentification");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showIdentification(" + MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Uses IdentificationListener, whose result is a MocaaResult rather than a MocaaApiResult.
        getSdk().showIdentification(activity, new MocaaListener.IdentificationListener() {
            public void onResult(MocaaResult result) {
                resultLog(reqId, "showIdentification(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }
    // endregion

    // region WebView
    public static void writeGameLog(Activity activity, String logCategory, String logType, String text, MocaaListener.ApiListener listener) {
        // No request or result logging; the caller's listener goes straight to the implementation.
        // Before initialization it gets the error through the ApiListener overload, and nothing is
        // sent.
        if (!isInitialized(listener))
            return;

        MocaaSDKImp sdk = getSdk();
        // This repeats part of isInitialized(), which already requires an instance.
        if(sdk != null) {
            sdk.sendGameLog(activity, logCategory, logType, text, listener);
        }
    }

    /**
     * Package-private. It takes text before category and type, the reverse of writeGameLog's
     * parameter order.
     */
    static void writePlatformLog(Activity activity, String text, String logCategory, String logType, MocaaListener.ApiListener listener) {
        if (!isInitialized(listener))
            return;

        MocaaSDKImp sdk = getSdk();
        if(sdk != null) {
            sdk.sendPlatformLogText(activity, text, logCategory, logType, listener);
        }
    }

    public static void writePlatformLogByBannerInfo(Activity activity, int bannerId, String bannerCode, String eventType, MocaaListener.ApiListener listener) {
        // Any failure inside, including a JSONException from put, is caught and dropped. The
        // listener is not called in that case, nor when the instance or config is null.
        try {
            if (!isInitialized(listener))
                return;

            MocaaSDKImp sdk = getSdk();
            if(sdk == null)
                return;

            SdkConfig config = sdk.getConfig();
            if(config == null)
                return;

            // String values pass through StringSanitizer; banner_id and game_account_no are stored
            // as numbers and skip it.
            JSONObject logData = new JSONObject();
            logData.put("store_type", StringSanitizer.sanitize(config.getStoreTypeName()));
            logData.put("banner_id", bannerId);
            logData.put("banner_code", StringSanitizer.sanitize(bannerCode));
            logData.put("event_type", StringSanitizer.sanitize(eventType));
            logData.put("country", StringSanitizer.sanitize(MocaaDevice.getCountryCode()));
            logData.put("language", StringSanitizer.sanitize(MocaaDevice.getLanguageCode()));
            logData.put("os_type", StringSanitizer.sanitize(MocaaDevice.getOSType()));
            logData.put("device_model", StringSanitizer.sanitize(MocaaDevice.getModelName()));
            logData.put("local_time", StringSanitizer.sanitize(MocaaDevice.getLocalTime()));
            logData.put("time_zone", StringSanitizer.sanitize(MocaaDevice.getTimezone()));
            logData.put("os_version", StringSanitizer.sanitize(MocaaDevice.getOSVersion()));
            logData.put("app_version", StringSanitizer.sanitize(MocaaDevice.getAppVersion(activity)));
            logData.put("sdk_version", StringSanitizer.sanitize(SDK_VERSION));
            logData.put("uuid", StringSanitizer.sanitize(MocaaDevice.getCachedUUID()));
            logData.put("pin_id", StringSanitizer.sanitize(sdk.getDeviceKey()));
            logData.put("game_account_no", sdk.getGameAccountNo());
            // Sent with the BANNER category and INFO type, both taken from MocaaLog enums as
            // strings.
            sdk.sendPlatformLog(activity, logData, MocaaLog.LogCategory.BANNER.toString(), MocaaLog.LogType.INFO.toString(), listener);
        } catch (Exception e) {}
    }

    // Request a capture video.
    public static void captureVideos(Activity activity, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("captureVideos");
        if (!isInitialized(listener)) {
            resultLog(reqId, "captureVideos(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The public name differs from the implementation call, which is showVideos.
        getSdk().showVideos(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "captureVideos(result: " + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Uploads binary data.
    public static void uploadBinary(Activity activity, String path, String fileName, MocaaListener.ApiListener listener) {
        if (!isInitialized(listener))
            return;

        // The caller's listener is passed without a logging wrapper, so no request or result log
        // is written.
        getSdk().uploadBinary(activity, path, fileName, listener);
    }

    public static void registerDeepLinkHandler(Activity activity, MocaaListener.DeepLinkListener listener) {
        eventLog("registerDeepLinkHandler");
        // No initialization check; the listener is handed to setDeepLinkListener together with the
        // activity.
        getSdk().setDeepLinkListener(activity, listener);
    }

    public static void notifyDeepLink(Map<String, Object> map) {
        // The JSON copy exists only for the event log; handleDeepLink receives the original map.
        JSONObject jsonObject = new JSONObject(map);
        eventLog("notiftyDeepLink(" + jsonObject.toString() + ")");
        getSdk().handleDeepLink(map);
    }
    // endregion

    // region Permission
    public static void requestPermission(Activity activity, String type, MocaaListener.ApiListener listener) {
        final int reqId = requestLog("requestPermission(" + type + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "requestPermission(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // type is passed as a string; this method does not check which permission it names.
        getSdk().requestPermission(activity, type, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                JSONObject json = result.toJSON();
                resultLog(reqId, "requestPermission(" + json.toString() + ")");
                listener.onResult(result);
            }
        });
    }
    // endregion

    // region Popup
    public static void showWebView(Activity activity, String urlName, HashMap<String, String> appData, final MocaaListener.PopupListener listener) {
        final int reqId = requestLog("showWebView(resId: " + urlName + ", property: " + new JSONObject(appData).toString() + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showWebView(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The wrapper keeps the listener's kind. A PopupBillingResultListener gets a
        // billing-capable wrapper, so openResourcePopup can deliver billing results; any other
        // listener, including a PopupResultListener, gets a plain PopupListener wrapper that
        // forwards only onClosed.
        getSdk().openResourcePopup(activity, urlName, appData, (listener instanceof MocaaListener.PopupBillingResultListener) ? new MocaaListener.PopupBillingResultListener() {
            public void onClosed() {
                resultLog(reqId, "showWebView");
                listener.onClosed();
            }

            // A billing result writes the same result log line as closing the popup.
            public void onBillingResult(MocaaBillingResult billingResult) {
                resultLog(reqId, "showWebView");
                ((MocaaListener.PopupBillingResultListener) listener).onBillingResult(billingResult);
            }
        } : new MocaaListener.PopupListener() {
            public void onClosed() {
                resultLog(reqId, "showWebView");
                listener.onClosed();
            }
        });
    }

    // Show NOTICE webview.
    public static void showNotice(Activity activity, MocaaListener.PopupListener listener) {
        final int reqId = requestLog("showNotice");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showNotice(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // openPopup receives the popupListener wrapper, not the caller's listener; the fixed
        // popups pass null appData.
        getSdk().openPopup(PopupType.NOTICE, activity, null, popupListener(reqId, "showNotice", listener));
    }

    // Show EVENT webview.
    public static void showEvent(Activity activity, MocaaListener.PopupListener listener) {
        final int reqId = requestLog("showEvent");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showEvent(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Same path as showNotice with PopupType.EVENT; open options are not set here, unlike
        // showEventWithOpenOptions.
        getSdk().openPopup(PopupType.EVENT, activity, null, popupListener(reqId, "showEvent", listener));
    }
    // endregion

    // region COMMON
    // Get UUID
    public static String getUUID() {
        return MocaaDevice.getCachedUUID();
    }

    // Display FAQ webview.
    public static void showFAQ(Activity activity, MocaaListener.PopupListener listener) {
        final int reqId = requestLog("showFAQ");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showFAQ(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        getSdk().openPopup(PopupType.FAQ, activity, null, popupListener(reqId, "showCS", listener));
    }

    // Display CS webview.
    public static void showCS(Activity activity, MocaaListener.PopupListener listener) {
        final int reqId = requestLog("showCS");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showCS(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Opens PopupType.CS through the shared popupListener wrapper with null appData.
        getSdk().openPopup(PopupType.CS, activity, null, popupListener(reqId, "showCS", listener));
    }

    // Display BANNER webview.
    public static void showBanner(Activity activity, MocaaListener.PopupListener listener) {
        final int reqId = requestLog("showBanner");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showBanner(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Same as the other fixed popups, with PopupType.BANNER.
        getSdk().openPopup(PopupType.BANNER, activity, null, popupListener(reqId, "showBanner", listener));
    }

    // Display POSTBOX webview.
    public static void showPostBox(Activity activity, MocaaListener.PopupListener listener) {
        final int reqId = requestLog("showPostBox");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showPostBox(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Same as the other fixed popups, with PopupType.POSTBOX.
        getSdk().openPopup(PopupType.POSTBOX, activity, null, popupListener(reqId, "showPostBox", listener));
    }

    // Display COMMUNITY webview.
    public static void showCommunity(Activity activity, HashMap<String, String> appData, MocaaListener.PopupListener listener) {
        final int reqId = requestLog("showCommunity(property: " + new JSONObject(appData).toString() + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showCommunity(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Unlike the fixed popups, community popups pass the caller's appData through to
        // openPopup.
        getSdk().openPopup(PopupType.COMMUNITY, activity, appData, popupListener(reqId, "showCommunity", listener));
    }

    // Display OVERLAY COMMUNITY webview.
    public static void showOverlayCommunity(Activity activity, HashMap<String, String> appData, MocaaListener.PopupListener listener) {
        final int reqId = requestLog("showOverlayCommunity(property: " + new JSONObject(appData).toString() + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showOverlayCommunity(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Same path as showCommunity, but with PopupType.OVERLAY_COMMUNITY.
        getSdk().openPopup(PopupType.OVERLAY_COMMUNITY, activity, appData, popupListener(reqId, "showOverlayCommunity", listener));
    }

    // Display EVENT webview with open always and today options.
    public static void showEventWithOpenOptions(Activity activity, boolean openAlways, boolean openToday, final MocaaListener.PopupListener listener) {
        final int reqId = requestLog("showEventWithOpenOptions(always: " + openAlways + ", today: " + openToday + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showEventWithOpenOptions(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // openPopupByType adds the openAlways and openToday flags; appData is null.
        getSdk().openPopupByType(PopupType.EVENT, activity, openAlways, openToday, null, popupListener(reqId, "showEventWithOpenOptions", listener));
    }

    // Display coupon webview.
    public static void showCoupon(Activity activity, int gameAccountNo, final MocaaListener.CouponListener listener) {
        // Coupons have their own listener type with onClosed and onResult. They bypass openPopup
        // and go through openCoupon, here with null appData.
        final int reqId = requestLog("showCoupon(nonce: " + gameAccountNo + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showCoupon(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // Both callbacks are forwarded; onResult logs the coupon result, while onClosed logs only
        // the name.
        getSdk().openCoupon(activity, gameAccountNo, null, new MocaaListener.CouponListener() {
            public void onClosed() {
                resultLog(reqId, "showCoupon");
                listener.onClosed();
            }

            public void onResult(MocaaCouponResult result) {
                resultLog(reqId, "showCoupon.onResult(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    // Display coupon webview.
    public static void showCoupon(Activity activity, int gameAccountNo, HashMap<String, String> appData, final MocaaListener.CouponListener listener) {
        final int reqId = requestLog("showCoupon(nonce: " + gameAccountNo + ", property: " + new JSONObject(appData).toString() + ")");
        if (!isInitialized(listener)) {
            resultLog(reqId, "showCoupon(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }


        // Identical to the overload above except that the caller's appData reaches openCoupon.
        getSdk().openCoupon(activity, gameAccountNo, appData, new MocaaListener.CouponListener() {
            public void onClosed() {
                resultLog(reqId, "showCoupon");
                listener.onClosed();
            }

            public void onResult(MocaaCouponResult result) {
                resultLog(reqId, "showCoupon.onResult(" + result + ")");
                listener.onResult(result);
            }
        });
    }

    // Runs the captcha check.
    public static void executeCaptcha(Activity activity, HashMap<String, String> appData, final MocaaListener.AMSListener listener) {
        final int reqId = requestLog("executeCaptcha");
        if (!isInitialized(listener)) {
            resultLog(reqId, "executeCaptcha(" + MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // initAms does the work; before initialization the AMSListener overload reports
        // SDK_NOT_INITIALIZED as a MocaaApiResult.
        getSdk().initAms(activity, appData, new MocaaListener.AMSListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "showCaptcha(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    public static void getAccountInfo(Activity activity, int gameAccountNo, final MocaaListener.ApiListener listener) {
        final int reqId = requestLog("getAccountInfo(gameAccountNo: " + gameAccountNo + ")");
        if(!isInitialized(listener)) {
            resultLog(reqId, "getAccountInfo(" + MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED) + ")");
            return;
        }

        // The public name differs from the implementation call, which is getMe; gameAccountNo is
        // passed unchanged.
        getSdk().getMe(activity, gameAccountNo, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                resultLog(reqId, "getAccountInfo(" + result.toString() + ")");
                listener.onResult(result);
            }
        });
    }

    // Gets the policy URLs.
    public static JSONObject getPolicyUrl(String langCode) {
        // Synchronous, so no listener is told. Before initialization, callers get an object whose
        // servicePolicy and privacyPolicy are empty strings rather than null.
        if (!isInitialized()) {
            JSONObject policyUrl = new JSONObject();
            try {
                policyUrl.put("servicePolicy", "");
                policyUrl.put("privacyPolicy", "");
            } catch (JSONException e) {}
            return policyUrl;
        } else {
            // langCode goes to getPolicies unchanged, and its JSONObject is returned directly.
            return getSdk().getPolicies(langCode);
        }
    }
    // endregion

    // region Popup Type
    enum PopupType {
        /**
         * Passed to openPopup or openPopupByType to choose which webview is shown.
         */
        NOTICE,
        EVENT,
        CS,
        FAQ,
        COUPON,
        BANNER,
        POSTBOX,
        COMMUNITY,
        OVERLAY_COMMUNITY
    }
    // endregion

    // region Property
    private static final String TAG = MocaaSDK.class.getSimpleName();
    /**
     * The single implementation instance behind the static calls, created when the class loads;
     * getSdk() returns whatever this field holds.
     */
    private static MocaaSDKImp sSdkInstance = new MocaaSDKImp();

    /**
     * Header names for getWebViewHeader. As compile-time constants, they also serve as case labels
     * in its group-set switch.
     */
    private static final String kHEADER_KEY_SERVICE_CODE = "X-WELBELOR-ServiceCode";
    private static final String kHEADER_KEY_PIN_ID = "X-WELBELOR-PinId";
    private static final String kHEADER_KEY_UUID = "X-WELBELOR-UUID";
    private static final String kHEADER_KEY_AUTHORIZATION = "X-WELBELOR-Authorization";
    private static final String kHEADER_KEY_GAME_ACCOUNT_NO = "X-WELBELOR-GameAccountNo";
    private static final String kHEADER_KEY_STORE_TYPE = "X-WELBELOR-StoreType";
    private static final String kHEADER_KEY_PROVIDER_CODE = "X-WELBELOR-ProviderCode";
    private static final String kHEADER_KEY_PROVIDER_ID = "X-WELBELOR-ProviderId";
    private static final String kHEADER_KEY_GROUP_SET = "X-WELBELOR-GroupSet";
    private static final String kHEADER_KEY_ENC_MODE = "X-WELBELOR-EncMode";

    /**
     * Shared request counter. It starts at 0 and advances with addAndGet(1), so the first request
     * id is 1.
     */
    private static AtomicInteger logId = new AtomicInteger(0);
    // endregion Property

    // region private
    public static MocaaSDKImp getSdk() {
        // Public, and it performs no initialization check; the facade methods themselves decide
        // whether to check.
        return sSdkInstance;
    }

    private static int requestLog(String message) {
        // addAndGet is atomic, so requests from different threads still get distinct ids. The
        // caller keeps the id so resultLog can tag the matching line; for example, the fifth
        // request logs [MOCAA][REQ][5] and its result [MOCAA][RES][5].
        int currentId = logId.addAndGet(1);
        MocaaLog.logInfo(TAG, "[MOCAA][REQ][" + currentId + "] " + message);
        return currentId;
    }

    private static void resultLog(int reqId, String resultMessage) {
        // Does not advance the counter; it reuses the id that requestLog returned.
        MocaaLog.logInfo(TAG, "[MOCAA][RES][" + reqId + "] " + resultMessage);
    }

    private static void eventLog(String message) {
        // Events carry no id because no result line follows them.
        MocaaLog.logInfo(TAG, "[MOCAA][EVT] " + message);
    }

    static boolean isServerAlphaMode() {
        // The literal sits on the left of equals, so a null server mode yields false instead of an
        // exception.
        return "SERVER_ALPHA".equals(getSdk().getConfig().getServerMode());
    }

    /**
     * Each listener type has its own overload because each reports SDK_NOT_INITIALIZED through a
     * different onResult signature. Java picks the overload from the caller's static listener
     * type, and a null listener is not told.
     */
    private static boolean isInitialized(MocaaListener.ApiListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }

        // isInitialized() is read again for the return value rather than reusing the check above.
        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.AMSListener listener) {
        if (!isInitialized() && listener != null) {
            // The AMS listener gets the same MocaaApiResult error as a plain ApiListener.
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }

        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.LoginApiListener listener) {
        if (!isInitialized() && listener != null) {
            // Login listeners get null userId and email with the error.
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED), null, null);
        }

        return isInitialized();
    }

    // Keeps a PopupResultListener reachable, so HostActivity's page error (100402) gets to it.
    private static MocaaListener.PopupListener popupListener(final int reqId, final String name, final MocaaListener.PopupListener listener) {
        // The wrapper is always a PopupResultListener, whatever the caller passed, so the
        // implementation always gets a listener that can take results.
        return new MocaaListener.PopupResultListener() {
            public void onClosed() {
                resultLog(reqId, name);
                listener.onClosed();
            }

            // Results reach the caller only if it also implements PopupResultListener; for a plain
            // PopupListener they are dropped, and only onClosed gets through.
            public void onResult(MocaaResult result) {
                if (listener instanceof MocaaListener.PopupResultListener) {
                    ((MocaaListener.PopupResultListener) listener).onResult(result);
                }
            }
        };
    }

    private static boolean isInitialized(MocaaListener.PopupListener listener) {
        // A PopupResultListener hears onResult on every call, whether or not the SDK is
        // initialized: SDK_NOT_INITIALIZED when not ready, otherwise the code 1. A plain
        // PopupListener gets onClosed instead, and only when not initialized.
        if (listener != null && (listener instanceof MocaaListener.PopupResultListener)) {
            ((MocaaListener.PopupResultListener) listener).onResult(MocaaResult.resultFromErrorCode(!isInitialized() ? MocaaError.SDK_NOT_INITIALIZED : 1));
        } else if (listener != null && !isInitialized()) {
            listener.onClosed();
        }

        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.LoadPartnerListener listener) {
        if (!isInitialized() && listener != null) {
            // Partner-load listeners take a MocaaResult, not an MocaaApiResult.
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }

        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.PurchaseListener listener) {
        if (!isInitialized() && listener != null) {
            // Billing errors carry null product, transaction and payload, because there is no
            // purchase to echo.
            listener.onResult(MocaaBillingResult.resultFromErrorCode(null, null, null, MocaaError.SDK_NOT_INITIALIZED));
        }

        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.LoadAchievementsListener listener) {
        if (!isInitialized() && listener != null) {
            // An empty list, not null, accompanies the error.
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED), new ArrayList<Achievement>());
        }

        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.CouponListener listener) {
        if (!isInitialized() && listener != null) {
            // Coupon listeners get the error through onResult, not onClosed.
            listener.onResult(MocaaCouponResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }

        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.ForceConsumeAllProductsListener listener) {
        if (!isInitialized() && listener != null) {
            // Takes the plain MocaaResult form, like the partner, identification and billing-store
            // listeners.
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }

        return isInitialized();
    }
    private static boolean isInitialized(MocaaListener.IdentificationListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }

        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.CancelPartnerListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }

        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.SetBillingStoreListener listener) {
        if (!isInitialized() && listener != null) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }

        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.UnconsumedListener listener) {
        if (!isInitialized() && listener != null) {
            // The item list is null here, unlike the empty list given to achievement listeners.
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED), null);
        }

        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.Listener listener) {
        if (!isInitialized() && listener != null) {
            // The generic Listener receives the bare error code rather than a result object.
            listener.onResult(MocaaError.SDK_NOT_INITIALIZED);
        }

        return isInitialized();
    }

    private static boolean isInitialized() {
        MocaaSDKImp sdk = getSdk();
        // Initialized means an instance exists and reports itself initialized; the facade keeps no
        // flag of its own.
        return sdk != null && sdk.isInitialized();
    }
    // endregion
}
