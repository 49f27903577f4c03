/*
 * Bridges a Unity game to MocaaSDK and MocaaDevice on Android. Unity calls the public static
 * methods. Each method forwards its arguments to the matching SDK call together with
 * UnityPlayer.currentActivity, converting JSON text to a Bundle or HashMap where the SDK needs
 * one. Each listener turns the SDK result into JSON text and sends it through
 * UnityPlayer.UnitySendMessage to one GameObject, using a callback method name tied to that
 * operation. Some calls are first posted onto the activity's UI thread, while others call the SDK
 * on whatever thread Unity used. The static resultCheck map holds successful popup results from
 * onResult until onClosed, so each WithResult popup reports its result to Unity when the popup
 * closes.
 */
package com.welbelor.mocaa.unityplugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.MocaaDevice;
import com.welbelor.mocaa.MocaaError;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so nothing here is per instance; the only mutable state is resultCheck,
 * which all the WithResult popup methods share.
 */
public class MocaaUnityPlugin {

    // UnitySendMessage로 callback을 받는 GameObject name.
    private static final String kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME = "MocaaGameObject";

    // 콜백 함수 이름들.
    private static final String kCALLBACK_UNITY_INITIALIZE = "ReceivedCallBackInitialize";
    /**
     * Each constant is the name of a method on the receiver GameObject; UnitySendMessage looks the
     * method up by this exact text, so renaming a constant without renaming the C# method stops
     * that result from reaching the game.
     */
    private static final String kCALLBACK_UNITY_REGIST_DEVICE = "ReceivedCallBackRegistDevice";
    private static final String kCALLBACK_UNITY_DELETE_DEVICE = "ReceivedCallBackDeleteDevice";
    private static final String kCALLBACK_UNITY_REGIST_TAG = "ReceivedCallBackRegistTag";
    private static final String kCALLBACK_UNITY_DELETE_TAG = "ReceivedCallBackDeleteTag";
    private static final String kCALLBACK_UNITY_SET_PUSHNOTIFICATION = "ReceivedCallBackSetPushNotification";
    private static final String kCALLBACK_UNITY_UPDATE_PUSHNOTIFICATION = "ReceivedCallBackUpdatePushNotification";
    private static final String kCALLBACK_UNITY_GET_PUSHNOTIFICATION = "ReceivedCallBackGetPushNotification";
    private static final String kCALLBACK_UNITY_SET_LOCAL_PUSHNOTIFICATION = "ReceivedCallBackSetLocalPushNotification";
    private static final String kCALLBACK_UNITY_CANCEL_LOCAL_PUSHNOTIFICATION = "ReceivedCallBackCancelLocalPushNotification";
    private static final String kCALLBACK_UNITY_LOCAL_PUSH_ID_LIST = "ReceivedCallBackLocalPushIDList";
    private static final String kCALLBACK_UNITY_PERSIST_LOGIN = "ReceivedCallBackPersistLogin";
    private static final String kCALLBACK_UNITY_LOGIN = "ReceivedCallBackLogin";
    private static final String kCALLBACK_UNITY_GET_ACCOUNT_INFO = "ReceivedCallBackGetAccountInfo";
    private static final String kCALLBACK_UNITY_LOGOUT = "ReceivedCallBackLogout";
    private static final String kCALLBACK_UNITY_DISCONNECT = "ReceivedCallBackDisconnect";
    private static final String kCALLBACK_UNITY_CHANGE_PARTNER = "ReceivedCallBackChangePartner";
    private static final String kCALLBACK_UNITY_SETBILLINGSTORE = "ReceivedCallBackSetBillingStore";
    /**
     * Used by getBillingProducts even though the constant says QUERY; Unity sees the
     * GetBillingProduct name, so match the Unity side against the string, not the constant name.
     */
    private static final String kCALLBACK_UNITY_QUERY_PRODUCT = "ReceivedCallBackGetBillingProduct";
    private static final String kCALLBACK_UNITY_PURCHASE_PRODUCT = "ReceivedCallBackPurchaseProduct";
    private static final String kCALLBACK_UNITY_CONSUME_PRODUCT = "ReceivedCallBackConsumeProduct";
    private static final String kCALLBACK_UNITY_UNCONSUMED_PRODUCTS = "ReceivedCallBackUnconsumedProducts";
    private static final String kCALLBACK_UNITY_FORCE_CONSUME_ALL_PRODUCTS = "ReceivedCallBackForceConsumeAllProducts";
    private static final String kCALLBACK_UNITY_GET_REFUND_PRODUCTS = "ReceivedCallBackGetRefundProducts";
    private static final String kCALLBACK_UNITY_REFUND_PURCHASE_PRODUCT = "ReceivedCallBackRefundPurchaseProduct";
    private static final String kCALLBACK_UNITY_RELEASE_REFUND_BLOCK = "ReceivedCallBackReleaseRefundBlock";
    private static final String kCALLBACK_UNITY_REQUEST_PERMISSION = "ReceivedCallBackRequestPermission";
    private static final String kCALLBACK_UNITY_SHOW_NOTICE = "ReceivedCallBackShowNotice";
    /**
     * Shared by showEvent, showEventWithResult, showEventWithOpenOptions and
     * showEventWithOpenOptionsWithResult, so on the Unity side one handler receives the events of
     * all four and cannot tell them apart by name.
     */
    private static final String kCALLBACK_UNITY_SHOW_EVENT = "ReceivedCallBackShowEvent";
    private static final String kCALLBACK_UNITY_SHOW_CS = "ReceivedCallBackShowCS";
    private static final String kCALLBACK_UNITY_SHOW_FAQ = "ReceivedCallBackShowFAQ";
    private static final String kCALLBACK_UNITY_SHOW_BANNER = "ReceivedCallBackShowBanner";
    /**
     * The one-argument showCoupon reports here; the overload that takes overwriteParams reports to
     * the Property name on the next line, so the two can be handled separately.
     */
    private static final String kCALLBACK_UNITY_SHOW_COUPON = "ReceivedCallBackShowCoupon";
    private static final String kCALLBACK_UNITY_SHOW_COUPON_PROPERTY = "ReceivedCallBackShowCouponProperty";
    private static final String kCALLBACK_UNITY_SHOW_POSTBOX = "ReceivedCallBackShowPostBox";
    private static final String kCALLBACK_UNITY_SHOW_COMMUNITY = "ReceivedCallBackShowCommunity";
    private static final String kCALLBACK_UNITY_SHOW_OVERLAY_COMMUNITY = "ReceivedCallBackShowOverlayCommunity";
    private static final String kCALLBACK_UNITY_SHOW_WEBVIEW = "ReceivedCallBackShowWebView";
    private static final String kCALLBACK_UNITY_SHOW_FBGAME_REQUEST_DIALOG = "ReceivedCallBackShowFBGameRequestDialog";
    private static final String kCALLBACK_UNITY_GET_FBGRAPH_REQUEST = "ReceivedCallBackGetFBGraphRequest";
    private static final String kCALLBACK_UNITY_DEEPLINK = "ReceivedCallBackDeepLink";
    /**
     * logoutType reports under this name rather than the plain logout callback, even though both
     * call MocaaSDK.logout.
     */
    private static final String kCALLBACK_UNITY_LOGOUT_TYPE = "ReceivedCallBackLogoutType";
    private static final String kCALLBACK_UNITY_CHECK_MAINTENANCE = "ReceivedCallBackCheckMaintenance";
    private static final String kCALLBACK_UNITY_CHECK_IDENTIFICATION = "ReceivedCallBackCheckIdentification";
    private static final String kCALLBACK_UNITY_SHOW_IDENTIFICATION = "ReceivedCallBackShowIdentification";
    private static final String kCALLBACK_UNITY_EXECUTE_CAPTCHA = "ReceivedCallBackExecuteCaptcha";
    private static final String kCALLBACK_UNITY_UPLOAD_BINARY = "ReceivedCallBackUploadBinary";
    private static final String kCALLBACK_UNITY_CONNECT_PLAY_GAME_SERVICE = "ReceivedCallBackConnectPlayGameService";
    private static final String kCALLBACK_UNITY_DISCONNECT_PLAY_GAME_SERVICE = "ReceivedCallBackDisconnectPlayGameService";
    private static final String kCALLBACK_UNITY_CAPTURE_VIDEOS = "ReceivedCallBackCaptureVideos";
    private static final String kCALLBACK_UNITY_LOAD_ACHIEVEMENTS = "ReceivedCallBackLoadAchievements";
    private static final String kCALLBACK_UNITY_ADD_PARTNER = "ReceivedCallBackAddPartner";
    private static final String kCALLBACK_UNITY_LOAD_PARTNER = "ReceivedCallBackLoadPartner";
    private static final String kCALLBACK_UNITY_OVERWRITE_PARTNER = "ReceivedCallBackOverwritePartner";
    private static final String kCALLBACK_UNITY_CANCEL_PARTNER = "ReceivedCallBackCancelPartner";
    private static final String kCALLBACK_UNITY_GET_ADDED_PARTNERS = "ReceivedCallBackGetAddedPartners";

    // ShowNotice, ShowEvent, ShowFAQ 등 execute 시 기본으로 제공되는 닫기 버튼으로 close 하는 경우에 대한 result 체크용.
    private static HashMap<String, MocaaResult> resultCheck = new HashMap<>();

    /**
     * Added to every coupon callback: false on the message built from a coupon result, true on the
     * message sent when the popup closes, so Unity can tell which of the two it received.
     */
    private static final String kJSON_KEY_CLOSED_POPUP = "closed";
    /**
     * createAchievementResult writes this key twice, first with an empty array and then with the
     * literal "achievement_list" when achievements exist; both writes land on the same key because
     * the texts are equal.
     */
    private static final String kJSON_KEY_ACHIEVEMENT_LIST = "achievement_list";
    /**
     * Holds the array of unconsumed purchases built in createUnconsumedProductsJson; the array is
     * empty, not missing, when the SDK gives no list.
     */
    private static final String kJSON_KEY_UNCONSUMED_LIST = "unconsumed_list";

    /**
     * Serializes the object once for sending and again for the debug log; both produce the same
     * text, which Unity receives as the single string argument of callbackFunc.
     */
    private static void callbackToUnity(String callbackFunc, JSONObject jsonObject) {
        final String callbackMessage = jsonObject.toString();

        // Every callback is logged under the UNITY_CALLBACK tag, so logcat shows the exact payload
        // Unity was given.
        Log.d("UNITY_CALLBACK", jsonObject.toString());

        UnityPlayer.UnitySendMessage(kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME, callbackFunc, callbackMessage);
    }

    /**
     * Used by the plain popup methods, which send an empty string; the text is passed through
     * unchanged, so Unity must accept an empty argument for those callbacks.
     */
    private static void callbackToUnity(String callbackFunc, String callbackMessage) {
        Log.d("UNITY_CALLBACK", callbackMessage);

        UnityPlayer.UnitySendMessage(kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME, callbackFunc, callbackMessage);
    }

    // 초기화 결과에 is_open 과 message 추가.
    private static JSONObject createInitializeResult(MocaaResult result, boolean is_open, String message) {
        // Starts from the SDK result's own JSON and adds two keys, so Unity gets the usual result
        // fields plus is_open and message in one object.
        JSONObject json = null;

        try {
            json = result.toJSON();

            json.put("is_open", is_open);
            // A null message is replaced by an empty string, so the message key is always present
            // and always a string.
            json.put("message", (message == null) ? "" : message);
        } catch (JSONException e) {
            e.printStackTrace();
            // If either put throws, the method returns null instead of a half-built object.
            json = null;
        }

        return json;
    }

    /**
     * Unity passes its initialization settings as JSON text; they are turned into a Bundle on the
     * calling thread, before the post, so the Runnable only captures the finished Bundle.
     */
    public static void initialize(final String jsonText) {
        final Activity activity = UnityPlayer.currentActivity;
        final Bundle bundle = MocaaJSONUtils.convertBundleWithJsontext(jsonText);
        // MocaaSDK.initialize runs on the UI thread; its listener then sends the combined result
        // to ReceivedCallBackInitialize.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.initialize(activity, bundle, new MocaaListener.InitializeListener() {
                    public void onResult(MocaaResult apiResult, boolean is_open, String message) {
                        JSONObject jsonObject = createInitializeResult(apiResult, is_open, message);
                        callbackToUnity(kCALLBACK_UNITY_INITIALIZE, jsonObject);
                    }
                });
            }
        });
    }

    /**
     * Calls the SDK directly on the calling thread, with no UI hop; the listener forwards
     * result.toJSON unchanged. Most of the simple API wrappers below follow this same shape with a
     * different callback name.
     */
    public static void registDevice() {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.registDevice(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_REGIST_DEVICE, result.toJSON());
            }
        });
    }

    /**
     * Same shape as registDevice; the only difference on the Unity side is the DeleteDevice
     * callback name.
     */
    public static void deleteDevice() {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.deleteDevice(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_DELETE_DEVICE, result.toJSON());
            }
        });
    }

    /**
     * tagName is handed to the SDK unchanged; no check for null or empty text is done here.
     */
    public static void registTag(String tagName) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.registTag(activity, tagName, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_REGIST_TAG, result.toJSON());
            }
        });
    }

    /**
     * Mirrors registTag with the same tagName handling and the DeleteTag callback.
     */
    public static void deleteTag(String tagName) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.deleteTag(activity, tagName, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_DELETE_TAG, result.toJSON());
            }
        });
    }

    /**
     * The four flags reach the SDK in this fixed order, so the Unity side must pass them in the
     * same order; swapping two booleans still compiles and silently changes the setting.
     */
    public static void setPushNotification(boolean infoPush, boolean gamePush, boolean nightPush, boolean advertisingPush) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.setPushNotification(activity, infoPush, gamePush, nightPush, advertisingPush, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_SET_PUSHNOTIFICATION, result.toJSON());
            }
        });
    }

    /**
     * Unlike initialize, the JSON text is passed to the SDK as is, without conversion to a Bundle
     * or map.
     */
    public static void updatePushNotification(String jsonText) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.updatePushNotification(activity, jsonText, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_UPDATE_PUSHNOTIFICATION, result.toJSON());
            }
        });
    }

    /**
     * gameServerId is forwarded unchanged and the SDK result is sent back as JSON.
     */
    public static void getPushNotification(String gameServerId) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.getPushNotification(activity, gameServerId, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_GET_PUSHNOTIFICATION, result.toJSON());
            }
        });
    }

    /**
     * All five arguments, including the int timeInterval, are forwarded unchanged; the callback
     * carries only the SDK result's JSON.
     */
    public static void setLocalPushNotification(String localPushId, String title, String body, int timeInterval, String parameter) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.setLocalPushNotification(activity, localPushId, title, body, timeInterval, parameter, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_SET_LOCAL_PUSHNOTIFICATION, result.toJSON());
            }
        });
    }

    /**
     * Forwards the id unchanged and reports under its own CancelLocalPushNotification callback.
     */
    public static void cancelLocalPushNotification(String localPushId) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.cancelLocalPushNotification(activity, localPushId, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_CANCEL_LOCAL_PUSHNOTIFICATION, result.toJSON());
            }
        });
    }

    /**
     * Takes no arguments; whatever list the SDK reports is inside result.toJSON.
     */
    public static void localPushIDList() {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.localPushIDList(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_LOCAL_PUSH_ID_LIST, result.toJSON());
            }
        });
    }

    // Login 결과에 third party id, email 추가.
    private static JSONObject createLoginReturn(MocaaApiResult result, String thirdpartyUserId, String thirdpartyEmail) {
        // Used by persistLogin, login and changePartner so all three deliver the same shape. With
        // org.json, putting a null value removes the key, so a null thirdpartyUserId or
        // thirdpartyEmail leaves that key out rather than sending null.
        JSONObject json = null;

        try {
            json = result.toJSON();

            json.put("thirdpartyUserId", thirdpartyUserId);
            json.put("thirdpartyEmail", thirdpartyEmail);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSONException the method returns null rather than a partial object.
            json = null;
        }

        return json;
    }

    /**
     * Unlike login, this call is not posted to the UI thread; the SDK is called on Unity's calling
     * thread.
     */
    public static void persistLogin() {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.persistLogin(activity, new MocaaListener.LoginApiListener() {
            public void onResult(MocaaApiResult result, String thirdpartyUserId, String thirdpartyEmail) {
                callbackToUnity(kCALLBACK_UNITY_PERSIST_LOGIN, createLoginReturn(result, thirdpartyUserId, thirdpartyEmail));
            }
        });
    }

    /**
     * The provider name is parsed before the post, so the Runnable captures the parsed
     * LoginProviderType; what parse returns for an unknown name is decided by LoginProviderType.
     */
    public static void login(final String type_name) {
        final LoginProviderType providerType = LoginProviderType.parse(type_name);
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.login(activity, providerType, new MocaaListener.LoginApiListener() {
                    @Override
                    public void onResult(MocaaApiResult apiResult, String thirdpartyUserId, String thirdpartyEmail) {
                        // The third-party id and email from the listener are merged into the
                        // result JSON by createLoginReturn.
                        callbackToUnity(kCALLBACK_UNITY_LOGIN, createLoginReturn(apiResult, thirdpartyUserId, thirdpartyEmail));
                    }
                });
            }
        });
    }

    /**
     * The account number is an int from Unity and goes to the SDK unchanged.
     */
    public static void getAccountInfo(int mocaaGameAccountNo) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.getAccountInfo(activity, mocaaGameAccountNo, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_GET_ACCOUNT_INFO, result.toJSON());
            }
        });
    }

    /**
     * This overload logs out by account number alone; logoutType below also passes a provider
     * type.
     */
    public static void logout(int mocaaGameAccountNo) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.logout(activity, mocaaGameAccountNo, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_LOGOUT, result.toJSON());
            }
        });
    }

    /**
     * Same shape as logout, reporting under the Disconnect callback.
     */
    public static void disconnect(int mocaaGameAccountNo) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.disconnect(activity, mocaaGameAccountNo, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_DISCONNECT, result.toJSON());
            }
        });
    }

    /**
     * Built exactly like login, but calls changePartner and reports under ChangePartner, with the
     * same third-party fields added.
     */
    public static void changePartner(final String type_name) {
        final LoginProviderType providerType = LoginProviderType.parse(type_name);
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.changePartner(activity, providerType, new MocaaListener.LoginApiListener() {
                    @Override
                    public void onResult(MocaaApiResult apiResult, String thirdpartyUserId, String thirdpartyEmail) {
                        callbackToUnity(kCALLBACK_UNITY_CHANGE_PARTNER, createLoginReturn(apiResult, thirdpartyUserId, thirdpartyEmail));
                    }
                });
            }
        });
    }

    /**
     * This listener gives a MocaaResult rather than a MocaaApiResult, but both expose toJSON, so
     * the callback is built the same way.
     */
    public static void setBillingStore(String storeName) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.setBillingStore(activity, storeName, new MocaaListener.SetBillingStoreListener() {
            public void onResult(MocaaResult result) {
                callbackToUnity(kCALLBACK_UNITY_SETBILLINGSTORE, result.toJSON());
            }
        });
    }

    public static void getBillingProducts() {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.getBillingProducts(activity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                // The result description is also logged under the getBillingProducts tag before
                // the JSON is sent.
                Log.d("getBillingProducts", result.toResultDescription());
                callbackToUnity(kCALLBACK_UNITY_QUERY_PRODUCT, result.toJSON());
            }
        });
    }

    /**
     * Purchases run on the UI thread; productId, cpOrderNo and developerPayload go to the SDK
     * unchanged, and the billing result's JSON is the callback payload.
     */
    public static void purchaseProduct(final String productId, final String cpOrderNo, final String developerPayload) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.purchaseProduct(activity, productId, cpOrderNo, developerPayload, new MocaaListener.PurchaseListener() {
                    public void onResult(MocaaBillingResult mocaaIABProduct) {
                        callbackToUnity(kCALLBACK_UNITY_PURCHASE_PRODUCT, mocaaIABProduct.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Unity passes the purchase as JSON text; it is parsed with parseJsonForSuccessResult inside
     * the Runnable, so parsing happens on the UI thread just before the SDK's consumedProduct
     * call.
     */
    public static void consumeProduct(final String json) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaBillingResult billingResult = MocaaBillingResult.parseJsonForSuccessResult(json);
                MocaaSDK.consumedProduct(activity, billingResult, new MocaaListener.PurchaseListener() {
                    @Override
                    public void onResult(MocaaBillingResult result) {
                        callbackToUnity(kCALLBACK_UNITY_CONSUME_PRODUCT, result.toJSON());
                    }

                });
            }
        });
    }

    /**
     * The listener gives a result plus a list, which createUnconsumedProductsJson merges into one
     * object for Unity.
     */
    public static void unconsumedProducts() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.unconsumedProducts(activity, new MocaaListener.UnconsumedListener() {
                    public void onResult(MocaaResult result, List<MocaaBillingResult> unconsumedList) {
                        JSONObject jsonResult = createUnconsumedProductsJson(result, unconsumedList);
                        callbackToUnity(kCALLBACK_UNITY_UNCONSUMED_PRODUCTS, jsonResult);
                    }
                });
            }
        });
    }

    /**
     * Builds its own object instead of using result.toJSON. For example, with result code 0 and
     * two purchases it yields result_code, error_description and an unconsumed_list array holding
     * the two purchases' toJSON objects.
     */
    protected static JSONObject createUnconsumedProductsJson(MocaaResult result, List<MocaaBillingResult> unconsumedList) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("result_code", result.getResultCode());
            // Concatenating an empty string turns a null description into the text "null", so the
            // key is always a string.
            json.put("error_description", result.getErrorDescription() + "");

            JSONArray jsonList = new JSONArray();
            // A null list counts as size zero, which leaves unconsumed_list as an empty array
            // instead of skipping the key.
            int size = (unconsumedList != null) ? unconsumedList.size() : 0;
            for(int i=0; i<size; i++) {
                MocaaBillingResult billingResult = unconsumedList.get(i);
                jsonList.put(billingResult.toJSON());
            }

            json.put(kJSON_KEY_UNCONSUMED_LIST, jsonList);
        } catch (JSONException e) {}

        return json;
    }

    /**
     * Runs on the UI thread and reports only the overall result, with no list of what was
     * consumed.
     */
    public static void forceConsumeAllProducts() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.forceConsumeAllProducts(activity, new MocaaListener.ForceConsumeAllProductsListener() {
                    public void onResult(MocaaResult result) {
                        callbackToUnity(kCALLBACK_UNITY_FORCE_CONSUME_ALL_PRODUCTS, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Posted to the UI thread; the refund products arrive inside the ApiResult JSON.
     */
    public static void getRefundProducts() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.getRefundProducts(activity, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_GET_REFUND_PRODUCTS, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * productId and transactionId are forwarded unchanged; the reply is a billing result, like
     * purchaseProduct's.
     */
    public static void refundPurchaseProduct(final String productId, final String transactionId) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.refundPurchaseProduct(activity, productId, transactionId, new MocaaListener.PurchaseListener() {
                    public void onResult(MocaaBillingResult mocaaIABProduct) {
                        callbackToUnity(kCALLBACK_UNITY_REFUND_PURCHASE_PRODUCT, mocaaIABProduct.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Takes no arguments and reports the SDK result under ReleaseRefundBlock.
     */
    public static void releaseRefundBlock() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.releaseRefundBlock(activity, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_RELEASE_REFUND_BLOCK, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * The permission name is forwarded as given; the SDK call runs on the UI thread.
     */
    public static void requestPermission(final String permissionName) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.requestPermission(activity, permissionName, new MocaaListener.ApiListener() {
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_REQUEST_PERMISSION, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * The plain variant only reports the close, with an empty string, so Unity learns that the
     * popup was dismissed but not any result.
     */
    public static void showNotice() {
        MocaaSDK.showNotice(UnityPlayer.currentActivity, new MocaaListener.PopupListener() {
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_NOTICE, "");
            }
        });
    }

    /**
     * Stored under the key showNotice, so a second call made before the first popup closes
     * replaces the first stored result. Unity gets an error at once or a success on close; if an
     * error was sent, a later close finds no stored result and sends nothing.
     */
    public static void showNoticeWithResult() {
        MocaaSDK.showNotice(UnityPlayer.currentActivity, new MocaaListener.PopupResultListener() {
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) {
                    // 성공 결과는 일단 hash 에 넣어 놓고, 닫기 버튼을 눌렀을 때 사용.
                    resultCheck.put("showNotice", result);
                } else {
                    // show 자체에서 api 오류가 난 경우 즉시 콜백 반환.
                    callbackToUnity(kCALLBACK_UNITY_SHOW_NOTICE, result.toJSON());
                }
            }

            public void onClosed() {
                // 닫기 버튼을 눌러 닫을 때 저장해 둔 결과를 넘겨준다.
                if (resultCheck.get("showNotice") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_NOTICE, resultCheck.get("showNotice").toJSON());
                    // Removing the entry after sending means a later close of another notice
                    // cannot resend this result.
                    resultCheck.remove("showNotice");
                }
            }
        });
    }

    /**
     * Close-only variant for events; it sends an empty string to the ShowEvent callback.
     */
    public static void showEvent() {
        MocaaSDK.showEvent(UnityPlayer.currentActivity, new MocaaListener.PopupListener() {
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, "");
            }
        });
    }

    /**
     * Same store-then-send-on-close flow as showNoticeWithResult, under the key showEvent.
     */
    public static void showEventWithResult() {
        MocaaSDK.showEvent(UnityPlayer.currentActivity, new MocaaListener.PopupResultListener() {
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) {
                    // 성공 결과는 일단 hash 에 넣어 놓고, 닫기 버튼을 눌렀을 때 사용.
                    resultCheck.put("showEvent", result);
                } else {
                    // show 자체에서 api 오류가 난 경우 즉시 콜백 반환.
                    callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, result.toJSON());
                }
            }

            public void onClosed() {
                // 닫기 버튼을 눌러 닫을 때 저장해 둔 결과를 넘겨준다.
                if (resultCheck.get("showEvent") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, resultCheck.get("showEvent").toJSON());
                    resultCheck.remove("showEvent");
                }
            }
        });
    }

    /**
     * Both option flags go to the SDK unchanged; the close message shares the ShowEvent callback
     * with the other event methods.
     */
    public static void showEventWithOpenOptions(final boolean useDoNotOpenAgain, final boolean useDoNotOpenToday) {
        MocaaSDK.showEventWithOpenOptions(UnityPlayer.currentActivity, useDoNotOpenAgain, useDoNotOpenToday, new MocaaListener.PopupListener() {
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, "");
            }
        });
    }

    /**
     * Uses its own key, showEventWithOpenOptions, so its stored result cannot be taken by a
     * showEventWithResult close, although both report under the same callback name.
     */
    public static void showEventWithOpenOptionsWithResult(final boolean useDoNotOpenAgain, final boolean useDoNotOpenToday) {
        MocaaSDK.showEventWithOpenOptions(UnityPlayer.currentActivity, useDoNotOpenAgain, useDoNotOpenToday, new MocaaListener.PopupResultListener() {
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) {
                    // 성공 결과는 일단 hash 에 넣어 놓고, 닫기 버튼을 눌렀을 때 사용.
                    resultCheck.put("showEventWithOpenOptions", result);
                } else {
                    // show 자체에서 api 오류가 난 경우 즉시 콜백 반환.
                    callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, result.toJSON());
                }
            }

            public void onClosed() {
                // 닫기 버튼을 눌러 닫을 때 저장해 둔 결과를 넘겨준다.
                if (resultCheck.get("showEventWithOpenOptions") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, resultCheck.get("showEventWithOpenOptions").toJSON());
                    resultCheck.remove("showEventWithOpenOptions");
                }
            }
        });
    }

    /**
     * Close-only variant that sends an empty string to the ShowCS callback.
     */
    public static void showCS() {
        MocaaSDK.showCS(UnityPlayer.currentActivity, new MocaaListener.PopupListener() {
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_CS, "");
            }
        });
    }

    /**
     * Same flow as the other WithResult popups, under the key showCS.
     */
    public static void showCSWithResult() {
        MocaaSDK.showCS(UnityPlayer.currentActivity, new MocaaListener.PopupResultListener() {
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) {
                    // 성공 결과는 일단 hash 에 넣어 놓고, 닫기 버튼을 눌렀을 때 사용.
                    resultCheck.put("showCS", result);
                } else {
                    // show 자체에서 api 오류가 난 경우 즉시 콜백 반환.
                    callbackToUnity(kCALLBACK_UNITY_SHOW_CS, result.toJSON());
                }
            }

            public void onClosed() {
                // 닫기 버튼을 눌러 닫을 때 저장해 둔 결과를 넘겨준다.
                if (resultCheck.get("showCS") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_CS, resultCheck.get("showCS").toJSON());
                    resultCheck.remove("showCS");
                }
            }
        });
    }

    /**
     * Close-only variant that sends an empty string to the ShowFAQ callback.
     */
    public static void showFAQ() {
        MocaaSDK.showFAQ(UnityPlayer.currentActivity, new MocaaListener.PopupListener() {
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_FAQ, "");
            }
        });
    }

    /**
     * Same flow as the other WithResult popups, under the key showFAQ.
     */
    public static void showFAQWithResult() {
        MocaaSDK.showFAQ(UnityPlayer.currentActivity, new MocaaListener.PopupResultListener() {
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) {
                    // 성공 결과는 일단 hash 에 넣어 놓고, 닫기 버튼을 눌렀을 때 사용.
                    resultCheck.put("showFAQ", result);
                } else {
                    // show 자체에서 api 오류가 난 경우 즉시 콜백 반환.
                    callbackToUnity(kCALLBACK_UNITY_SHOW_FAQ, result.toJSON());
                }
            }

            public void onClosed() {
                // 닫기 버튼을 눌러 닫을 때 저장해 둔 결과를 넘겨준다.
                if (resultCheck.get("showFAQ") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_FAQ, resultCheck.get("showFAQ").toJSON());
                    resultCheck.remove("showFAQ");
                }

            }
        });
    }

    /**
     * Close-only variant that sends an empty string to the ShowBanner callback.
     */
    public static void showBanner() {
        MocaaSDK.showBanner(UnityPlayer.currentActivity, new MocaaListener.PopupListener() {
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_BANNER, "");
            }
        });
    }

    /**
     * Same flow as the other WithResult popups, under the key showBanner.
     */
    public static void showBannerWithResult() {
        MocaaSDK.showBanner(UnityPlayer.currentActivity, new MocaaListener.PopupResultListener() {
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) {
                    // 성공 결과는 일단 hash 에 넣어 놓고, 닫기 버튼을 눌렀을 때 사용.
                    resultCheck.put("showBanner", result);
                } else {
                    // show 자체에서 api 오류가 난 경우 즉시 콜백 반환.
                    callbackToUnity(kCALLBACK_UNITY_SHOW_BANNER, result.toJSON());
                }
            }

            public void onClosed() {
                // 닫기 버튼을 눌러 닫을 때 저장해 둔 결과를 넘겨준다.
                if (resultCheck.get("showBanner") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_BANNER, resultCheck.get("showBanner").toJSON());
                    resultCheck.remove("showBanner");
                }
            }
        });
    }

    /**
     * Coupons do not use resultCheck: a result is sent as soon as it arrives, with closed false,
     * and closing sends a separate object holding only closed true, so Unity may get two messages
     * for one popup.
     */
    public static void showCoupon(int couponNo) {
        MocaaSDK.showCoupon(UnityPlayer.currentActivity, couponNo, new MocaaListener.CouponListener() {
            public void onResult(MocaaCouponResult result) {
                JSONObject json = result.toJSON();
                try {
                    json.put(kJSON_KEY_CLOSED_POPUP, false);
                } catch (JSONException e) { e.printStackTrace(); }

                callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON, json);
            }

            public void onClosed() {
                JSONObject json = new JSONObject();
                try {
                    json.put(kJSON_KEY_CLOSED_POPUP, true);
                } catch (JSONException e) { e.printStackTrace(); }

                callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON, json);
            }
        });
    }

    /**
     * The JSON text is converted to a HashMap on the calling thread; this overload reports both
     * its messages to ShowCouponProperty instead of ShowCoupon.
     */
    public static void showCoupon(int couponNo, String overwriteParams) {
        HashMap<String, String> params = MocaaJSONUtils.convertHashMapWithJsonText(overwriteParams);
        MocaaSDK.showCoupon(UnityPlayer.currentActivity, couponNo, params, new MocaaListener.CouponListener() {
            public void onResult(MocaaCouponResult result) {
                JSONObject json = result.toJSON();
                try {
                    json.put(kJSON_KEY_CLOSED_POPUP, false);
                } catch (JSONException e) { e.printStackTrace(); }

                callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON_PROPERTY, json);
            }

            public void onClosed() {
                JSONObject json = new JSONObject();
                try {
                    json.put(kJSON_KEY_CLOSED_POPUP, true);
                } catch (JSONException e) { e.printStackTrace(); }

                callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON_PROPERTY, json);
            }
        });
    }

    /**
     * Close-only variant that sends an empty string to the ShowPostBox callback.
     */
    public static void showPostBox() {
        MocaaSDK.showPostBox(UnityPlayer.currentActivity, new MocaaListener.PopupListener() {
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_POSTBOX, "");
            }
        });
    }

    /**
     * Same flow as the other WithResult popups, under the key showPostBox.
     */
    public static void showPostBoxWithResult() {
        MocaaSDK.showPostBox(UnityPlayer.currentActivity, new MocaaListener.PopupResultListener() {
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) {
                    // 성공 결과는 일단 hash 에 넣어 놓고, 닫기 버튼을 눌렀을 때 사용.
                    resultCheck.put("showPostBox", result);
                } else {
                    // show 자체에서 api 오류가 난 경우 즉시 콜백 반환.
                    callbackToUnity(kCALLBACK_UNITY_SHOW_POSTBOX, result.toJSON());
                }
            }

            public void onClosed() {
                // 닫기 버튼을 눌러 닫을 때 저장해 둔 결과를 넘겨준다.
                if (resultCheck.get("showPostBox") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_POSTBOX, resultCheck.get("showPostBox").toJSON());
                    resultCheck.remove("showPostBox");
                }
            }
        });
    }

    /**
     * Converts the parameters and calls the SDK on the calling thread, unlike
     * showOverlayCommunity, which posts to the UI thread.
     */
    public static void showCommunity(String overwriteParams) {
        HashMap<String, String> params = MocaaJSONUtils.convertHashMapWithJsonText(overwriteParams);
        MocaaSDK.showCommunity(UnityPlayer.currentActivity, params, new MocaaListener.PopupListener() {
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_COMMUNITY, "");
            }
        });
    }

    /**
     * The parameters are converted before the post so the Runnable captures the finished map; only
     * the close is reported, as an empty string.
     */
    public static void showOverlayCommunity(final String overwriteParams) {
        final Activity activity = UnityPlayer.currentActivity;
        final HashMap<String, String> params = MocaaJSONUtils.convertHashMapWithJsonText(overwriteParams);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.showOverlayCommunity(activity, params, new MocaaListener.PopupListener() {
                    public void onClosed() {
                        callbackToUnity(kCALLBACK_UNITY_SHOW_OVERLAY_COMMUNITY, "");
                    }
                });
            }
        });
    }

    /**
     * The url goes to the SDK unchanged together with the converted parameters; only the close is
     * reported, as an empty string.
     */
    public static void showWebView(final String url, final String overwriteParams) {
        final Activity activity = UnityPlayer.currentActivity;
        final HashMap<String, String> params = MocaaJSONUtils.convertHashMapWithJsonText(overwriteParams);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.showWebView(activity, url, params, new MocaaListener.PopupListener() {
                    public void onClosed() {
                        callbackToUnity(kCALLBACK_UNITY_SHOW_WEBVIEW, "");
                    }
                });
            }
        });
    }

    /**
     * Registers one listener; each onDeepLinkRequest then sends Unity an object with
     * target_game_account_no and path, where path is the uri text as received.
     */
    public static void registerDeepLinkHandler() {
        MocaaSDK.registerDeepLinkHandler(UnityPlayer.currentActivity, new MocaaListener.DeepLinkListener() {
            @Override
            public void onDeepLinkRequest(int targetMocaaGameAccountNo, String uri) {
                JSONObject json = new JSONObject();
                try {
                    json.put("target_game_account_no", targetMocaaGameAccountNo);
                    json.put("path", uri);
                } catch (JSONException e) {
                    // A failed put is printed and the object is still sent, possibly without one
                    // of the two keys.
                    e.printStackTrace();
                }
                callbackToUnity(kCALLBACK_UNITY_DEEPLINK, json);
            }
        });
    }

    /**
     * The listener body is empty, so Unity gets no callback for game logs whether the write
     * succeeds or fails.
     */
    public static void writeGameLog(String category, String tag, String value) {
        MocaaSDK.writeGameLog(UnityPlayer.currentActivity, category, tag, value, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {}
        });
    }

    /**
     * Called directly on the calling thread; the maintenance state reaches Unity inside the result
     * JSON.
     */
    public static void checkMaintenance() {
        MocaaSDK.checkMaintenance(UnityPlayer.currentActivity, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_CHECK_MAINTENANCE, result.toJSON());
            }
        });
    }

    /**
     * Posted to the UI thread before calling the SDK; the result JSON goes to CheckIdentification.
     */
    public static void checkIdentification() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.checkIdentification(activity, new MocaaListener.ApiListener() {
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_CHECK_IDENTIFICATION, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Also posted to the UI thread; the IdentificationListener gives a MocaaResult, which is sent
     * as JSON.
     */
    public static void showIdentification() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.showIdentification(activity, new MocaaListener.IdentificationListener() {
                    public void onResult(MocaaResult result) {
                        callbackToUnity(kCALLBACK_UNITY_SHOW_IDENTIFICATION, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Parameters are converted before the post; the AMSListener gives a MocaaApiResult, which is
     * sent as JSON.
     */
    public static void executeCaptcha(final String overwriteParams) {
        final Activity activity = UnityPlayer.currentActivity;
        final HashMap<String, String> params = MocaaJSONUtils.convertHashMapWithJsonText(overwriteParams);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.executeCaptcha(activity, params, new MocaaListener.AMSListener() {
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_EXECUTE_CAPTCHA, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Synchronous: the SDK's return value is turned into text with toString and handed straight
     * back to Unity, with no callback.
     */
    public static String getPolicyUrl(String langCode) {
        return MocaaSDK.getPolicyUrl(langCode).toString();
    }

    /**
     * Calls the SDK on the calling thread with the path and name unchanged; only the upload result
     * is reported.
     */
    public static void uploadBinary(String filePath, final String fileName) {
        MocaaSDK.uploadBinary(UnityPlayer.currentActivity, filePath, fileName, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_UPLOAD_BINARY, result.toJSON());
            }
        });
    }

    /**
     * Connects on the UI thread and reports the outcome under ConnectPlayGameService.
     */
    public static void connectPlayGameService() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MocaaSDK.connectPlayGameService(activity, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_CONNECT_PLAY_GAME_SERVICE, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Disconnects on the UI thread and reports under DisconnectPlayGameService.
     */
    public static void disconnectPlayGameService() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MocaaSDK.disconnectPlayGameService(activity, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_DISCONNECT_PLAY_GAME_SERVICE, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Synchronous status check, answered directly by the SDK, with no callback.
     */
    public static boolean isConnectedPlayGameService() {
        return MocaaSDK.isConnectedPlayGameService();
    }

    /**
     * Returns the SDK value's int form from toValue, so Unity compares numbers rather than enum
     * names.
     */
    public static int getPlayGameService() {
        Activity activity = UnityPlayer.currentActivity;
        return MocaaSDK.getPlayGameService(activity).toValue();
    }

    /**
     * The device getters below return MocaaDevice values directly to Unity; only getUUID,
     * getClientIP and getAppVersion need the current activity.
     */
    public static String getOSType() {
        return MocaaDevice.getOSType();
    }

    public static String getOSVersion() {
        return MocaaDevice.getOSVersion();
    }

    /**
     * Needs the activity, so this getter depends on UnityPlayer.currentActivity being set when it
     * is called.
     */
    public static String getUUID() {
        Activity activity = UnityPlayer.currentActivity;
        return MocaaDevice.getUUID(activity);
    }

    public static String getCountryCode() {
        return MocaaDevice.getCountryCode();
    }

    public static String getLanguageCode() {
        return MocaaDevice.getLanguageCode();
    }

    public static String getTimezone() {
        return MocaaDevice.getTimezone();
    }

    public static String getLocalTime() {
        return MocaaDevice.getLocalTime();
    }

    /**
     * Passes the activity to MocaaDevice.getClientIp and returns its text unchanged.
     */
    public static String getClientIP() {
        Activity activity = UnityPlayer.currentActivity;
        return MocaaDevice.getClientIp(activity);
    }

    public static String getDeviceToken() {
        return MocaaDevice.getDeviceToken();
    }

    /**
     * Returns the provider's key name instead of the enum, because Unity receives plain text.
     */
    public static String getLastLoginProvider() {
        LoginProviderType type = MocaaSDK.getLastLoginProvider();
        return type.getLoginTypeKeyName();
    }

    /**
     * The name here is shorter than the SDK method it calls,
     * setPushNotificationWakeUpDurationTime; the int is passed through unchanged.
     */
    public static void setPushWakeUpDurationTime(int time) {
        MocaaSDK.setPushNotificationWakeUpDurationTime(time);
    }

    public static String getModelName() {
        return MocaaDevice.getModelName();
    }

    /**
     * Needs the activity, like getUUID.
     */
    public static String getAppVersion() {
        Activity activity = UnityPlayer.currentActivity;
        return MocaaDevice.getAppVersion(activity);
    }

    public static String getADID() {
        return MocaaDevice.getAdvertisingId();
    }

    /**
     * Returns a literal written in this file rather than asking MocaaSDK, so it changes only when
     * this line is edited.
     */
    public static String getSDKVersion() {
        return "3.13.0";
    }

    /**
     * Opens the achievements screen with the current activity; nothing is reported back to Unity.
     */
    public static void displayAchievements() {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.displayAchievements(activity);
    }

    /**
     * unlockAchievement, incrementAchievement and setAchievement below call the SDK without an
     * activity or listener, so Unity gets no result for them.
     */
    public static void unlockAchievement(String achievementId) {
        MocaaSDK.unlockAchievement(achievementId);
    }

    public static void incrementAchievement(String achievementId, int numsteps) {
        MocaaSDK.incrementAchievement(achievementId, numsteps);
    }

    public static void setAchievement(String achievementId, int numsteps) {
        MocaaSDK.setAchievement(achievementId, numsteps);
    }

    /**
     * Opens one leaderboard screen by id; like displayAchievements, it has no callback.
     */
    public static void displayLeaderboard(String leaderboardId) {
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.displayLeaderboard(activity, leaderboardId);
    }

    /**
     * score is a long and goes to the SDK unchanged, with no callback.
     */
    public static void submitLeaderboardScore(String leaderboardId, long score) {
        MocaaSDK.submitLeaderboardScore(leaderboardId, score);
    }

    /**
     * Loads achievements on the UI thread, then createAchievementResult turns the result and list
     * into the payload for LoadAchievements.
     */
    public static void loadAchievements() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MocaaSDK.loadAchievements(activity, new MocaaListener.LoadAchievementsListener() {
                    @Override
                    public void onResult(MocaaResult result, List<Achievement> achievements) {
                        JSONObject json = createAchievementResult(result, achievements);

                        callbackToUnity(kCALLBACK_UNITY_LOAD_ACHIEVEMENTS, json);
                    }
                });
            }
        });
    }

    public static void captureVideos() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MocaaSDK.captureVideos(activity, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_CAPTURE_VIDEOS, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * The Runnable captures action, so action must never be reassigned in this method, or the
     * anonymous class no longer compiles.
     */
    public static void getFBGraphRequest(String action) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.getFBGraphRequest(activity, action, new MocaaListener.ApiListener() {
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_GET_FBGRAPH_REQUEST, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * title, message and maxSelection are forwarded unchanged on the UI thread; the dialog's
     * outcome arrives as the SDK result JSON.
     */
    public static void showFBGameRequestDialog(final String title, final String message, final int maxSelection){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MocaaSDK.showFBGameRequestDialog(activity, title, message, maxSelection, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_SHOW_FBGAME_REQUEST_DIALOG, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Uses PascalCase ResultCode and ErrorDescription keys, unlike the snake_case result_code used
     * for unconsumed products, so Unity must read each payload with its own key names.
     */
    protected static JSONObject createAchievementResult(MocaaResult result, List<Achievement> achievements) {
        JSONObject json = new JSONObject();
        try {

            // put result - for error check
            json.put("ResultCode", result.getResultCode());
            json.put("ErrorDescription", result.getErrorDescription());

            // put achievement list
            JSONArray list = new JSONArray();
            // The empty array is put first so the list key exists even when achievements is null
            // or the loop fails.
            json.put(kJSON_KEY_ACHIEVEMENT_LIST, list);
            if(achievements != null) {
                JSONArray achievementArray = new JSONArray();

                for(Achievement achievement:achievements) {
                    Player player = achievement.getPlayer();
                    String achievementID = achievement.getAchievementId();
                    String name = achievement.getName();
                    // Without a player the id becomes an empty string; the image URIs below
                    // likewise become empty strings when absent.
                    String playerId = (player != null) ? player.getPlayerId() : "";
                    String revealedImageUri = (achievement.getRevealedImageUri() != null) ? achievement.getRevealedImageUri().toString() : "";
                    String unlockedImageUri = (achievement.getUnlockedImageUri() != null) ? achievement.getUnlockedImageUri().toString() : "";
                    String description = achievement.getDescription();

                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("achievement_id", achievementID != null?achievementID:"");
                    jsonItem.put("name", name != null?name:"");
                    jsonItem.put("player_id", playerId != null?playerId:"");
                    jsonItem.put("revealed_image_uri", revealedImageUri != null?revealedImageUri:"");
                    jsonItem.put("unlocked_image_uri", unlockedImageUri != null?unlockedImageUri:"");
                    jsonItem.put("description", description != null?description:"");
                    jsonItem.put("xp_value", achievement.getXpValue());
                    jsonItem.put("type", achievement.getType());
                    jsonItem.put("state", achievement.getState());
                    // Steps start at zero and are filled only for incremental achievements, so a
                    // standard achievement always reports 0 of 0.
                    jsonItem.put("current_steps", 0);
                    jsonItem.put("total_steps", 0);

                    // steps 조회 중 예외가 나도 나머지 항목은 계속 처리.
                    try {
                        // If reading the steps throws, the error is logged and this item keeps its
                        // 0 and 0 values while the loop goes on.
                        if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                            jsonItem.put("current_steps", achievement.getCurrentSteps());
                            jsonItem.put("total_steps", achievement.getTotalSteps());
                        }
                    } catch(Exception e) {
                        android.util.Log.e("MocaaUnityPlugin", e.toString());
                        e.printStackTrace();
                    }

                    jsonItem.put("last_updated_time_stamp", achievement.getLastUpdatedTimestamp());

                    achievementArray.put(jsonItem);
                }

                // The full array replaces the empty one only after the whole loop succeeds. For
                // example, with three achievements where the second throws outside the steps
                // block, the list stays empty and the outer catch sets the parse error.
                json.put("achievement_list", achievementArray);
            }

        } catch(Exception e) {
            try {
                // Any failure overwrites the result fields with SDK_PARSE_ERROR and "Parse
                // failed"; the object is still returned, never null.
                json.put("ResultCode", MocaaError.SDK_PARSE_ERROR);
                json.put("ErrorDescription", "Parse failed");
            } catch(Exception ex) {}

            android.util.Log.e("MocaaUnityPlugin", e.toString());
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Parses the provider name and calls the SDK's logout overload with it, on the calling thread,
     * reporting under LogoutType.
     */
    public static void logoutType(int mocaaGameAccountNo, String type_name) {
        LoginProviderType providerType = LoginProviderType.parse(type_name);
        Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.logout(activity, mocaaGameAccountNo, providerType, new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_LOGOUT_TYPE, result.toJSON());
            }
        });
    }

    /**
     * Parses the provider name before posting to the UI thread; the result JSON goes to
     * AddPartner.
     */
    public static void addPartner(final String type_name) {
        final LoginProviderType providerType = LoginProviderType.parse(type_name);
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.addPartner(activity, providerType, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_ADD_PARTNER, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * The account number is captured by the Runnable; the LoadPartnerListener gives a MocaaResult,
     * which is sent as JSON.
     */
    public static void loadPartner(final int mocaaGameAccountNo) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.loadPartner(activity, mocaaGameAccountNo, new MocaaListener.LoadPartnerListener() {
                    public void onResult(MocaaResult result) {
                        callbackToUnity(kCALLBACK_UNITY_LOAD_PARTNER, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Takes no arguments; runs on the UI thread and reports under OverwritePartner.
     */
    public static void overwritePartner() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.overwritePartner(activity, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_OVERWRITE_PARTNER, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread; the CancelPartnerListener gives a MocaaResult, which is sent as JSON.
     */
    public static void cancelPartner() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.cancelPartner(activity, new MocaaListener.CancelPartnerListener() {
                    public void onResult(MocaaResult result) {
                        callbackToUnity(kCALLBACK_UNITY_CANCEL_PARTNER, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * The added partners arrive inside the ApiResult JSON sent to GetAddedPartners.
     */
    public static void getAddedPartners() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.getAddedPartners(activity, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_GET_ADDED_PARTNERS, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Synchronous getter paired with setWebviewLanguageCode; both go straight to MocaaSDK with no
     * callback.
     */
    public static String getWebviewLanguageCode() {
        return MocaaSDK.getWebviewLanguageCode();
    }

    public static void setWebviewLanguageCode(String code) {
        MocaaSDK.setWebviewLanguageCode(code);
    }
}
