/*
 * Central state and logic of the SDK: the config, the auth providers, and the billing, local push,
 * Play Games, permission and web view helpers. Most calls become a request builder call or a call
 * on one of those helpers. Init is a callback chain from initialize through DeviceInitHandler,
 * MaintenanceCheckListener, loadServiceUrls and DeviceRegistListener to PushTokenListener, which
 * sets the static initialized flag. Login state lives in primaryAuth, secondaryAuth and
 * pendingAuth; login, partner and lifecycle methods replace, release and forward to them. Popups
 * use URLs that loadServiceUrls fills in, and close at once while those are empty.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.welbelor.ams.Sdk;
import com.welbelor.ams.common.constant.ErrorCode;
import com.welbelor.ams.common.constant.ServerMode;
import com.welbelor.ams.common.constant.ServerRegion;
import com.welbelor.ams.interfaces.listener.OnExecuteCaptchaListener;
import com.welbelor.ams.interfaces.listener.OnInitListener;
import com.welbelor.ams.interfaces.listener.OnLoginListener;
import com.welbelor.ams.interfaces.model.RequestExecuteCaptcha;
import com.welbelor.ams.interfaces.model.RequestInit;
import com.welbelor.ams.interfaces.model.RequestOnLogin;
import com.welbelor.ams.interfaces.model.ResultCaptcha;
import com.welbelor.ams.interfaces.model.ResultInit;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.HostActivity;
import com.welbelor.mocaa.ui.WebViewManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MocaaSDKImp {
    /**
     * Shared by the listener classes in this package for their log lines.
     */
    static final String logTag = MocaaSDKImp.class.getName();
    /**
     * Set by PushTokenListener from the init result at the end of the init chain. Being static, it
     * is shared by every instance.
     */
    static boolean initialized = false;
    /**
     * Written by DeviceInitHandler from MocaaDevice during init and read back through
     * getSessionId.
     */
    static String sessionId = "";

    static {
        // Reading these constants makes the LogModule enum initialize together with this class;
        // the returned strings are discarded.
        MocaaLog.LogModule.MocaaPGS.toString();
        MocaaLog.LogModule.MocaaAPI.toString();
    }

    /**
     * URLs and policy maps copied from the "url" object of the notice response in loadServiceUrls.
     * They start empty, so popups see empty strings before loading. The policy objects become null
     * when the response lacks them, which getPolicies checks.
     */
    private static class ServiceUrls {
        String noticeUrl = "";
        String eventUrl = "";
        String csUrl = "";
        String faqUrl = "";
        String couponUrl = "";
        String postUrl = "";
        String communityUrl = "";
        String agreementUrl = "";
        String identificationUrl = "";
        JSONObject servicePolicyJson = new JSONObject();
        JSONObject privacyPolicyJson = new JSONObject();
        String languageCode = "";
    }
    /**
     * Set by initialize. handleDeepLink posts to its UI thread, and notifyLogin, setPushWakeUpTime
     * and addPartner use it instead of an activity argument.
     */
    Activity activity = null;
    /**
     * Created in initialize and set to null by destroy. Most methods dereference it without a
     * check, so they need initialize first and no call after destroy.
     */
    SdkConfig config;
    /**
     * The raw "url" object, kept so openResourcePopup can look up any "<id>_url" key, not only the
     * ones copied into ServiceUrls.
     */
    private JSONObject serviceUrlJson;
    /**
     * The "custom_url" array of code and url entries; a later response without it keeps the
     * earlier array.
     */
    private JSONArray customUrls;
    /**
     * Created in initialize. DeviceRegistListener registers the push device through it, and
     * handlePushIntent removes delivered local push ids from it.
     */
    LocalPushManager localPushManager;
    private BillingManager billingManager;
    private String deviceKey = "";
    /**
     * Set through setGameAccountNo and cleared by clearLogin. It is the default account for deep
     * links and the account sent with the captcha.
     */
    private int gameAccountNo = 0;
    private MocaaBridge mocaaBridge;
    /**
     * Result of the last failed provider in loginWithNextProvider. It is reported when every
     * provider failed and no earlier login is recorded.
     */
    private MocaaApiResult lastResult;
    /**
     * Provider of the current login. login and loginPersistent release the previous one before
     * replacing it.
     */
    private AuthProvider primaryAuth;
    /**
     * Partner provider set by addPartner and changePartner. It takes precedence for activity
     * results and becomes primary through promotePartner.
     */
    private AuthProvider secondaryAuth;
    /**
     * Provider waiting for an activity result in multi-auth mode. onActivityResult forwards one
     * result to it and then clears it.
     */
    private AuthProvider pendingAuth;
    private ServiceUrls serviceUrls = new ServiceUrls();
    private final TokenManager session = new TokenManager();
    /**
     * Created by DeviceRegistListener during init only when the config has a Play Games client id.
     * Every Play Games method here checks it for null first and does nothing without it.
     */
    PGSManager pgsManager;
    private SessionMonitorTask sessionMonitor;
    /**
     * Listener for deep links and the parameters still waiting for it; handleDeepLink holds
     * parameters here until a listener is set.
     */
    private MocaaListener.DeepLinkListener deepLinkListener = null;
    private Map<String, Object> deepLinkParams = null;
    private PermissionRequester permissionManager;
    /**
     * Created on first use and reused by showWebPopup and openResourcePopup. Logout, partner calls
     * and closeWebView remove its view.
     */
    private WebViewManager webViewManager = null;
    /**
     * Increased on every openResourcePopup call and sent as the wznonce query value, so each load
     * in this instance's life gets a new value.
     */
    private int nonceCounter = 0;
    /**
     * Taken from is_auto_pgs in the notice response; read through getISAutoPGS when login starts.
     */
    private boolean autoPgs = false;
    private String playerId = "";
    /**
     * Set when a provider in the loginWithNextProvider chain returns code 1. It stops the chain's
     * end branch from reporting again after that result was delivered.
     */
    private boolean loginDone = false;
    public boolean mRefundBlock;

    MocaaSDKImp() {
    }

    /**
     * Appends each option to cmd with no separator: "page?a=1" with ["#overlay", "#rate"] gives
     * "page?a=1#overlay#rate".
     */
    private String joinStrings(String cmd, List<String> optList) {
        StringBuilder builder = new StringBuilder();
        builder.append(cmd);
        for (String opt : optList)    {
            builder.append(opt);
        }
        return builder.toString();
    }

    /**
     * Copies each service and provider section of the remote config into the SdkConfig bundle. It
     * returns the first JSONException instead of throwing, or null when all sections applied.
     * Sections applied before a throw stay in the bundle, and the rest are skipped. applyLogConfig
     * needs "log_level", so a response without it ends in an exception.
     */
    private JSONException applyConfig(JSONObject config) {
        try {
            applyGooglePlayGameConfig(config);
            applyPushConfig(config);
            applyWelbelorGlobalConfig(config);
            applyNaverConfig(config);
            applyWelbelorKrConfig(config);
            applyPlayStoreConfig(config);
            applyOneStoreConfig(config);
            applyLogConfig(config);
            applyLineConfig(config);
            applyTwitterConfig(config);
            applyWelbelorJpConfig(config);
            applyNintendoDevConfig(config);
            applyNintendoConfig(config);
            return null;
        } catch (JSONException e) {
            return e;
        }
    }

    /**
     * Loads url into the shared in-app WebViewManager rather than starting an activity. With meta,
     * the query from QueryStringBuilder follows "&" when url already has "?" and "?" otherwise;
     * without meta, url is loaded unchanged. A null or empty url only calls onClosed.
     */
    private void showWebPopup(Activity activity, MocaaListener.PopupListener listener, String url, HashMap<String, String> meta) {
        if (!TextUtils.isEmpty(url)) {
            if (this.webViewManager == null) {
                this.webViewManager = new WebViewManager();
            }

            this.webViewManager.init(activity, listener, true);
            String convertUrl = String.format("%s%s%s", url, url.contains("?") ? "&" : "?", QueryStringBuilder.getQueryParameter(meta));
            if (meta != null) {
                this.webViewManager.loadUrl(convertUrl);
            } else {
                this.webViewManager.loadUrl(url);
            }
        } else {
            if (listener != null) {
                listener.onClosed();
            }

        }
    }

    /**
     * Opens HostActivity as view type 1 with the URL, the properties map and the frame, reminder
     * and scroll flags as extras. The listener is handed over through a static setter on
     * HostActivity, not through the Intent. A null or empty url only calls onClosed.
     */
    private void startHostPopup(Activity activity, MocaaListener.PopupListener listener, String url, HashMap<String, String> properties, boolean useTopFrame, boolean useBottomFrame, boolean useDoNotOpenAgain, boolean useDoNotOpenToday, boolean useScrollTop) {
        if (!TextUtils.isEmpty(url)) {
            HostActivity.setPopupListener(listener);
            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", 1);
            intent.putExtra("kKEY_URL", url);
            intent.putExtra("kKEY_PROPERTY", properties);
            intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
            intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
            // Orientation comes from the config bundle and defaults to WEBVIEW_ORIENTATION_ALL.
            intent.putExtra("WEBVIEW_ORIENTATION", this.config.getBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));
            activity.startActivity(intent);
        } else {
            if (listener != null) {
                listener.onClosed();
            }

        }
    }

    /**
     * Same as the overload above but without the kKEY_PROPERTY extra. openPopupByType uses this
     * one for every host popup except COMMUNITY.
     */
    private void startHostPopup(Activity activity, MocaaListener.PopupListener listener, String url, boolean useTopFrame, boolean useBottomFrame, boolean useDoNotOpenAgain, boolean useDoNotOpenToday, boolean useScrollTop) {
        if (!TextUtils.isEmpty(url)) {
            HostActivity.setPopupListener(listener);
            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", 1);
            intent.putExtra("kKEY_URL", url);
            intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
            intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
            intent.putExtra("WEBVIEW_ORIENTATION", this.config.getBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));
            activity.startActivity(intent);
        } else {
            if (listener != null) {
                listener.onClosed();
            }

        }
    }

    /**
     * Opens HostActivity as view type 2. Each banner's Bundle is an extra keyed by its banner
     * name, and kKEY_BANNERNAMES lists the names in list order. Two banners with the same name
     * share one key: the later Bundle replaces the earlier, while the name is listed twice.
     */
    private void startBannerHost(Activity activity, List<MocaaBannerInfo> infoList, MocaaListener.PopupListener listener) {
        HostActivity.setPopupListener(listener);
        Intent intent = new Intent(activity, HostActivity.class);
        intent.putExtra("kKEY_VIEWTYPE", 2);
        ArrayList<String> names = new ArrayList<>();

        for (MocaaBannerInfo item : infoList) {
            Bundle extra = item.toBundle();
            names.add(item.getBannerName());
            intent.putExtra(item.getBannerName(), extra);
        }

        intent.putExtra("kKEY_BANNERNAMES", names.toArray(new String[names.size()]));
        intent.putExtra("WEBVIEW_ORIENTATION", this.config.getBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));
        activity.startActivity(intent);
    }

    /**
     * Tries providers in list order with loginPersistent, moving on after any result code other
     * than 1. Index 0 clears loginDone for a new chain. On code 1 the result is passed on, then
     * the call with index providers.size() reaches the end branch and returns because loginDone is
     * set. With [A, B], A failing stores its result in lastResult and tries B. If B also fails,
     * the end branch reports NEED_LOGIN_POPUP when getWasLogin is true, otherwise B's result.
     */
    void loginWithNextProvider(Activity activity, Vector<AuthProvider> providers, int index, MocaaListener.LoginApiListener listener) {
        if(index == 0) {
            this.loginDone = false;
        }

        if(index > providers.size() - 1) {
            if(this.loginDone) return ;
            if(this.getConfig().getWasLogin()) {
                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP), null, null);
            } else if(this.lastResult != null) {
                listener.onResult(this.lastResult, null, null);
            } else {
                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN), null, null);
            }

        } else {
            this.loginPersistent(activity, providers.get(index).getAuthType(), new MocaaListener.LoginApiListener() {
                // Copy of index that the anonymous listener can change; the pre-increment passes
                // index + 1 to the next call.
                int nextIndex = index;
                public void onResult(MocaaApiResult result, String userId, String email) {
                    if(result.getResultCode() != 1) {
                        MocaaSDKImp.this.lastResult = result;
                        MocaaSDKImp.this.loginWithNextProvider(activity, providers, ++nextIndex, listener);
                    } else {
                        MocaaSDKImp.this.loginDone = true;
                        listener.onResult(result, userId, email);
                        MocaaSDKImp.this.loginWithNextProvider(activity, providers, providers.size(), listener);
                    }

                }
            });
        }
    }

    /**
     * Runs the SSO exchange for the CS page before opening it. It only proceeds when the primary
     * auth is of type WELBELOR and config exists. Every failure path calls onClosed, so the listener
     * always receives exactly one outcome.
     */
    private void requestWelbelorSso(final Activity activity, final MocaaListener.PopupListener listener, final String url, final boolean useTopFrame, final boolean useBottomFrame, final boolean useDoNotOpenAgain, final boolean useDoNotOpenToday, final boolean useScrollTop) {
        if(this.primaryAuth != null && this.config != null) {
            if(this.primaryAuth.getAuthType() != LoginProviderType.WELBELOR) {
                MocaaLog.logError(logTag, "Login provider type is not WELBELOR.");
                if(listener != null) {
                    listener.onClosed();
                }

            } else {
                final String ssoUrl = this.getWelbelorSSOUrl();
                final String authorization = this.primaryAuth.getToken(activity);
                MocaaLog.logDebug(logTag, "reqeust WELBELOR SSO");

                try {
                    HttpURLConnection connection = ConnectionFactory.createConnectionNonAuthApi(ssoUrl);
                    connection.setRequestProperty("Authorization", authorization);
                    HttpRequester requester = new HttpRequester();
                    requester.setIgnoreBodyCrypto(true);
                    String form = "providerCode=PRC001";
                    requester.request(connection, form, new HttpRequester.RequestResultListener() {
                        public void onRequestResult(int code, String body, Exception e) {
                            if(HttpURLConnection.HTTP_OK == code) {
                                // The cookie from the SSO response is stored in the WebView
                                // CookieManager under the SSO URL before the CS page opens in
                                // HostActivity.
                                String cookie = connection.getHeaderField("Set-Cookie");
                                CookieManager.getInstance().setCookie(ssoUrl, cookie);
                                MocaaSDKImp.this.startHostPopup(activity, listener, url, useTopFrame, useBottomFrame, useDoNotOpenAgain, useDoNotOpenToday, useScrollTop);
                            } else {
                                MocaaLog.logError(MocaaSDKImp.logTag, "failed to request WELBELOR SSO.");
                                if(listener != null) {
                                    listener.onClosed();
                                }
                            }

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if(listener != null) {
                        listener.onClosed();
                    }
                }

            }
        } else {
            MocaaLog.logError(logTag, "invalid auth or not allocated config.");
            if(listener != null) {
                listener.onClosed();
            }

        }
    }

    /**
     * An absent push_notification section leaves PUSH_SENDER_ID as it was. A present section
     * without "gcm" throws and ends applyConfig.
     */
    private void applyPushConfig(JSONObject config) throws JSONException {
        JSONObject push = config.optJSONObject("push_notification");
        if(push != null) {
            String gcm = push.getString("gcm");
            this.getConfig().getBundle().putString("PUSH_SENDER_ID", gcm);
        }

    }

    /**
     * Once the section exists, "client_id" is required. It is stored in a new Bundle under
     * LoginProviderType.LINE.toString(), replacing any earlier Bundle there.
     */
    private void applyLineConfig(JSONObject config) throws JSONException {
        JSONObject line = config.optJSONObject("line_auth");
        if(line != null) {
            String lineChannelId = line.getString("client_id");
            Bundle bundle = new Bundle();
            bundle.putString("LINE_CHANNEL_ID", lineChannelId);
            this.getConfig().getBundle().putBundle(LoginProviderType.LINE.toString(), bundle);
        }

    }

    /**
     * Returns the result of WebViewManager.remove(), or false when no web view manager was ever
     * created.
     */
    private boolean removeWebView() {
        if (this.webViewManager != null) {
            return this.webViewManager.remove();
        }
        return false;
    }

    /**
     * All four keys are required once the section is present. They go into a new Bundle that
     * replaces the one under the NAVER provider key.
     */
    private void applyNaverConfig(JSONObject config) throws JSONException {
        JSONObject naver = config.optJSONObject("naver_auth");
        if(naver != null) {
            String clientId = naver.getString("client_id");
            String clientSecret = naver.getString("client_secret");
            String callbackUrl = naver.getString("client_callback_url");
            String clientName = naver.getString("client_name");
            Bundle bundle = new Bundle();
            bundle.putString("NAVER_CLIENT_ID", clientId);
            bundle.putString("NAVER_CLIENT_SECRET", clientSecret);
            bundle.putString("NAVER_CLIENT_NAME", clientName);
            bundle.putString("NAVER_CLIENT_CALLBACK_URL", callbackUrl);
            this.getConfig().getBundle().putBundle(LoginProviderType.NAVER.toString(), bundle);
        }

    }

    /**
     * Stored under the NINTENDO provider bundle, reusing the WELBELOR_CLIENT_ID and
     * WELBELOR_CLIENT_SECRET keys.
     */
    private void applyNintendoConfig(JSONObject config) throws JSONException {
        JSONObject nintendo = config.optJSONObject("nintendo_auth");
        if(nintendo != null) {
            String clientId = nintendo.getString("client_id");
            String clientSecret = nintendo.getString("client_secret");
            Bundle bundle = new Bundle();
            bundle.putString("WELBELOR_CLIENT_ID", clientId);
            bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
            this.getConfig().getBundle().putBundle(LoginProviderType.NINTENDO.toString(), bundle);
        }

    }

    /**
     * Same keys and storage as applyNintendoConfig, but read from "nintendo_dev_auth" and stored
     * under the NINTENDO_DEV provider key.
     */
    private void applyNintendoDevConfig(JSONObject config) throws JSONException {
        JSONObject nintendo = config.optJSONObject("nintendo_dev_auth");
        if(nintendo != null) {
            String clientId = nintendo.getString("client_id");
            String clientSecret = nintendo.getString("client_secret");
            Bundle bundle = new Bundle();
            bundle.putString("WELBELOR_CLIENT_ID", clientId);
            bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
            this.getConfig().getBundle().putBundle(LoginProviderType.NINTENDO_DEV.toString(), bundle);
        }

    }

    /**
     * Uses optString, so missing fields become empty strings and this section throws no
     * JSONException; the Bundle goes under the literal "onestore" key.
     */
    private void applyOneStoreConfig(JSONObject config) throws JSONException {
        JSONObject oneStore = config.optJSONObject("one_store");
        if(oneStore != null) {
            String appId = oneStore.optString("app_id", "");
            String publicKey = oneStore.optString("public_key", "");
            Bundle bundle = new Bundle();
            bundle.putString("ONESTORE_APP_ID", appId);
            bundle.putString("ONESTORE_PUBLIC_KEY", publicKey);

            this.getConfig().getBundle().putBundle("onestore", bundle);
        }

    }

    /**
     * Unlike the provider sections, "log_level" is read with getInt and has no fallback, so a
     * config without it makes applyConfig return an exception.
     */
    private void applyLogConfig(JSONObject config) throws JSONException {
        Bundle bundle = this.getConfig().getBundle();
        bundle.putInt("MOCAA_LOG_LEVEL", config.getInt("log_level"));

        // A missing or non-boolean is_multilogin turns multi-auth off instead of failing the
        // config.
        try {
            bundle.putBoolean("MOCAA_ALLOW_MULTI_AUTH", config.getBoolean("is_multilogin"));
        } catch (JSONException e) {
            bundle.putBoolean("MOCAA_ALLOW_MULTI_AUTH", false);
        }

    }

    /**
     * Writes GOOGLE_CLIENT_ID at the top level of the bundle; DeviceRegistListener creates
     * pgsManager only when this value is non-empty.
     */
    private void applyGooglePlayGameConfig(JSONObject config) throws JSONException {
        JSONObject playGames = config.optJSONObject("google_play_game_service");
        if(playGames != null) {
            String clientId = playGames.getString("client_id");
            this.getConfig().getBundle().putString("GOOGLE_CLIENT_ID", clientId);
        }

    }

    /**
     * Throws no JSONException: a missing version becomes an empty string in the "playstore"
     * Bundle.
     */
    private void applyPlayStoreConfig(JSONObject config) throws JSONException {
        JSONObject playStore = config.optJSONObject("play_store");
        if(playStore != null) {
            String version = playStore.optString("version", "");
            Bundle bundle = new Bundle();
            bundle.putString("version", version);
            this.getConfig().getBundle().putBundle("playstore", bundle);
        }

    }

    /**
     * client_id and client_secret are both required. They are stored as CONSUMER_KEY and
     * CONSUMER_SECRET under the TWITTER provider key.
     */
    private void applyTwitterConfig(JSONObject config) throws JSONException {
        JSONObject twitter = config.optJSONObject("twitter_auth");
        if(twitter != null) {
            String clientId = twitter.getString("client_id");
            String clientSecret = twitter.getString("client_secret");
            Bundle bundle = new Bundle();
            bundle.putString("CONSUMER_KEY", clientId);
            bundle.putString("CONSUMER_SECRET", clientSecret);
            this.getConfig().getBundle().putBundle(LoginProviderType.TWITTER.toString(), bundle);
        }

    }

    /**
     * All three keys are required once the section is present. They are stored under the WELBELOR
     * provider bundle.
     */
    private void applyWelbelorKrConfig(JSONObject config) throws JSONException {
        JSONObject welbelor = config.optJSONObject("welbelor_kr_auth");
        if(welbelor != null) {
            String clientId = welbelor.getString("client_id");
            String clientSecret = welbelor.getString("client_secret");
            String callbackUrl = welbelor.getString("client_callback_url");
            Bundle bundle = new Bundle();
            bundle.putString("WELBELOR_CLIENT_ID", clientId);
            bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
            bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", callbackUrl);
            this.getConfig().getBundle().putBundle(LoginProviderType.WELBELOR.toString(), bundle);
        }

    }

    /**
     * All three keys are required once the section is present. They are stored under the
     * WELBELOR_GLOBAL provider bundle.
     */
    private void applyWelbelorGlobalConfig(JSONObject config) throws JSONException {
        JSONObject welbelor = config.optJSONObject("welbelor_global_auth");
        if(welbelor != null) {
            String clientId = welbelor.getString("client_id");
            String clientSecret = welbelor.getString("client_secret");
            String callbackUrl = welbelor.getString("client_callback_url");
            Bundle bundle = new Bundle();
            bundle.putString("WELBELOR_CLIENT_ID", clientId);
            bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
            bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", callbackUrl);
            this.getConfig().getBundle().putBundle(LoginProviderType.WELBELOR_GLOBAL.toString(), bundle);
        }

    }

    /**
     * All three keys are required once the section is present. They are stored under the WELBELOR_JP
     * provider bundle.
     */
    private void applyWelbelorJpConfig(JSONObject config) throws JSONException {
        JSONObject welbelor = config.optJSONObject("welbelor_jp_auth");
        if(welbelor != null) {
            String clientId = welbelor.getString("client_id");
            String clientSecret = welbelor.getString("client_secret");
            String callbackUrl = welbelor.getString("client_callback_url");
            Bundle bundle = new Bundle();
            bundle.putString("WELBELOR_CLIENT_ID", clientId);
            bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
            bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", callbackUrl);
            this.getConfig().getBundle().putBundle(LoginProviderType.WELBELOR_JP.toString(), bundle);
        }

    }

    void setGameAccountNo(int gameAccountNo) {
        this.gameAccountNo = gameAccountNo;
    }

    void handleLaunchIntent(Activity activity) {
        Intent intent = activity.getIntent();
        this.handlePushIntent(activity, intent, null);
    }

    /**
     * Forwards an activity result to each live helper. Among auth providers, a partner takes the
     * result when present. Otherwise, in multi-auth mode, a pending provider gets it first, and
     * the primary provider gets it as well. No provider receives anything while primaryAuth is
     * null.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(this.primaryAuth != null) {
            AuthProvider auth;
            if(this.secondaryAuth != null) {
                auth = this.secondaryAuth;
            } else {
                if(this.config.getAllowMultiAuth() && this.pendingAuth != null) {
                    this.pendingAuth.onActivityResult(activity, requestCode, resultCode, data);
                    // Cleared after one delivery, so a pending provider gets at most one result.
                    this.pendingAuth = null;
                }

                auth = this.primaryAuth;
            }

            auth.onActivityResult(activity, requestCode, resultCode, data);
        }

        if(this.billingManager != null) {
            this.billingManager.onActivityResult(activity, requestCode, resultCode, data);
        }

        if(this.pgsManager != null) {
            this.pgsManager.onActivityResult(activity, requestCode, resultCode, data);
        }

        if(this.webViewManager != null) {
            this.webViewManager.onActivityResult(activity, requestCode, resultCode, data);
        }

        if(this.permissionManager != null) {
            this.permissionManager.onActivityResult(activity, requestCode, resultCode, data);
        }

    }

    /**
     * Closes any open web view first. The provider sent with the logout is built fresh from
     * providerType, not taken from primaryAuth.
     */
    void logoutProvider(Activity activity, int gameAccountNo, LoginProviderType providerType, MocaaListener.ApiListener listener) {
        if(this.webViewManager != null) {
            this.webViewManager.remove();
        }

        AuthProvider auth = AuthProviderFactory.createAuth(activity, providerType);
        ApiRequests.makeLogoutRequest(activity, gameAccountNo, auth, listener).request();
    }

    /**
     * Like logout, this removes any open web view before sending the request.
     */
    void disconnectAccount(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        if(this.webViewManager != null) {
            this.webViewManager.remove();
        }

        ApiRequests.makeDisconnectRequest(activity, gameAccountNo, listener).request();
    }

    /**
     * Needs multi-auth plus both a primary and a partner provider. Each missing piece gives the
     * same NOT_AVAILABLE result, and no request is sent.
     */
    void loadPartner(Activity activity, int gameAccountNo, MocaaListener.LoadPartnerListener listener) {
        if(!this.getConfig().getAllowMultiAuth()) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else if(this.primaryAuth == null) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else if(this.secondaryAuth == null) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else {
            ApiRequests.makeLoadPartnerRequest(activity, gameAccountNo, this.primaryAuth, this.secondaryAuth, listener).request();
        }

    }

    void updateDevice(Activity activity, int gameAccountNo, String deviceKey, MocaaListener.ApiListener callback) {
        DeviceRequests.makeUpdateDeviceRequest(activity, gameAccountNo, deviceKey, callback).request();
    }

    /**
     * Opens HostActivity as view type 3, with gameAccountNo sent as kKEY_COUPON_NONCE. While no
     * coupon URL is loaded, the listener gets SDK_NOT_AVAILABLE_URL instead of a popup.
     */
    void openCoupon(Activity activity, int gameAccountNo, HashMap<String, String> meta, MocaaListener.CouponListener listener) {
        if(!TextUtils.isEmpty(this.serviceUrls.couponUrl)) {
            HostActivity.setCouponListener(listener);
            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", 3);
            intent.putExtra("kKEY_URL", this.serviceUrls.couponUrl);
            intent.putExtra("kKEY_COUPON_NONCE", gameAccountNo);
            intent.putExtra("kKEY_PROPERTY", meta);
            intent.putExtra("WEBVIEW_ORIENTATION", this.config.getBundle().getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL"));
            activity.startActivity(intent);
        } else {
            listener.onResult(MocaaCouponResult.resultFromErrorCode(MocaaError.SDK_NOT_AVAILABLE_URL));
        }

    }

    /**
     * Logs that the app was opened from a push and dispatches the push's deep link. A non-empty
     * push_id is handled only by removing that id from the local push manager. Otherwise the push
     * number comes from the intent extras or, when those give 0, from values saved in the
     * activity's private preferences. When both give 0, the listener gets SDK_PUSH_NO_PUSHINFO.
     */
    void handlePushIntent(Activity activity, Intent intent, MocaaListener.ApiListener listener) {
        int pushNo = 0;
        String pushId = "";
        String deepLink = "";
        int gameAccountNo = 0;
        Bundle extras = intent.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE");
        if(extras != null) {
            pushNo = extras.getInt("push_no", 0);
            pushId = extras.getString("push_id", "");
            deepLink = extras.getString("deep_link", null);
            gameAccountNo = extras.getInt("game_account_no", 0);
        }

        if(!pushId.isEmpty()) {
            this.getLocalPushManager().removeLocalPushId(pushId);
        } else {
            if(pushNo == 0) {
                SharedPreferences pref = activity.getPreferences(Activity.MODE_PRIVATE);
                pushNo = pref.getInt("push_no", 0);
                deepLink = pref.getString("deep_link", null);
                gameAccountNo = pref.getInt("game_account_no", 0);
                if(pushNo == 0) {
                    if(listener != null) {
                        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NO_PUSHINFO));
                    }

                    return;
                }

                // The saved values are reset after reading, so the same stored push is not logged
                // or dispatched again on a later launch.
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("push_no", 0);
                editor.putString("deep_link", null);
                editor.putInt("game_account_no", 0);
                editor.commit();
            }

            // Sends the open log and resets the launcher badge count to 0. The deep link, with its
            // account number when one was sent, goes to handleDeepLink, which delivers it now or
            // once a listener is set.
            DeviceRequests.makeOpenLogRequest(activity, pushNo, listener).request();
            MocaaUtils.updateBadge(activity, activity.getClass().getName(), 0);
            if(deepLink != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("deep_link", deepLink);
                if(gameAccountNo != 0) {
                    params.put("game_account_no", gameAccountNo);
                }
                this.handleDeepLink(params);
            }
        }

    }

    /**
     * Adds a second provider to the logged-in account. It needs a primary provider and multi-auth.
     * A providerType already in the stored multi-login list is rejected with ALREADY_LOGIN. Any
     * earlier partner is released before the new one is created, so only one partner is held.
     */
    void addPartner(final Activity activity, LoginProviderType providerType, MocaaListener.ApiListener listener) {
        if(this.primaryAuth == null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
        } else if(!this.getConfig().getAllowMultiAuth()) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
        } else {
            Vector<AuthProvider> authProviderVector = this.getConfig().getMultiLogin(this.activity);
            if(!authProviderVector.isEmpty()) {
                Iterator<AuthProvider> iterator = authProviderVector.iterator();

                while(iterator.hasNext()) {
                    AuthProvider auth = iterator.next();
                    if(auth.getAuthType() == providerType) {
                        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_ALREADY_LOGIN));
                        return;
                    }
                }
            }

            if(this.webViewManager != null) {
                this.webViewManager.remove();
            }

            this.releasePartnerAuth();
            this.secondaryAuth = AuthProviderFactory.createAuth(activity, providerType);
            ApiRequests.makeAddPartnerRequest(activity, this.primaryAuth, this.secondaryAuth, listener).request();
        }

    }

    /**
     * A providerType equal to the primary's is rejected with AUTH_FAILED and empty id and email
     * strings. Otherwise the partner is replaced as in addPartner, without the multi-auth or
     * duplicate checks.
     */
    void changePartner(Activity activity, LoginProviderType providerType, MocaaListener.LoginApiListener listener) {
        if(this.primaryAuth == null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), "", "");
        } else if(this.primaryAuth.getAuthType() == providerType) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), "", "");
        } else {
            this.removeWebView();
            this.releasePartnerAuth();
            this.secondaryAuth = AuthProviderFactory.createAuth(activity, providerType);
            ApiRequests.makeChangePartnerRequest(activity, this.primaryAuth, this.secondaryAuth, listener).request();
        }

    }

    /**
     * billingManager is created by initialize and nulled by destroy, so this and the other billing
     * calls need a live, initialized instance.
     */
    void consumeItem(Activity activity, MocaaBillingResult result, MocaaListener.PurchaseListener listener) {
        this.billingManager.consumedItem(activity, result, listener);
    }

    /**
     * Like every Play Games call here, this does nothing, and never calls the listener, when
     * pgsManager was not created.
     */
    void showVideos(Activity activity, MocaaListener.ApiListener listener) {
        if(this.pgsManager != null) {
            this.pgsManager.getVideos().show(activity, listener);
        }

    }

    /**
     * Needs multi-auth and a partner provider, but unlike loadPartner no primary provider.
     */
    void cancelPartner(Activity activity, MocaaListener.CancelPartnerListener listener) {
        if(!this.getConfig().getAllowMultiAuth()) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else if(this.secondaryAuth == null) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else {
            ApiRequests.makeCancelPartnerRequest(activity, this.secondaryAuth, listener).request();
        }

    }

    /**
     * Calling handleDeepLink with null delivers any deep link that arrived before this listener
     * was set.
     */
    void setDeepLinkListener(Activity activity, MocaaListener.DeepLinkListener listener) {
        this.deepLinkListener = listener;
        this.handleDeepLink(null);
    }

    void forceConsumeAll(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener) {
        this.billingManager.forceConsumeAllItems(activity, listener);
    }

    void showIdentification(final Activity activity, final MocaaListener.IdentificationListener listener) {
        IdentificationDialog dialog = new IdentificationDialog();
        dialog.show(activity, new MocaaListener.IdentificationListener() {
            public void onResult(MocaaResult result) {
                listener.onResult(result);
            }
        });
    }

    /**
     * Fetches the notice and config response and turns it into SDK state before reporting to
     * listener. On result code 1 with return_code 1 it applies the remote config, fills
     * ServiceUrls, keeps custom URLs, reads maintenance and stores the auto Play Games flag. A
     * config parse failure reports SDK_PARSE_ERROR instead. Result code 1 with another return_code
     * reports MocaaResult.Success and changes nothing. Other codes pass on with their description
     * and isOpen false.
     */
    void loadServiceUrls(final Activity activity, final MocaaListener.InitializeListener listener) {
        MocaaListener.ApiListener apiListener = new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                if(result.getResultCode() == 1) {
                    boolean isMaintenance = false;
                    String maintenanceMessage = null;
                    int returnCode = result.getResponse().optInt("return_code");
                    if(returnCode == 1) {
                        JSONObject response = result.getResponse();
                        JSONException exception = MocaaSDKImp.this.applyConfig(response);
                        if(exception != null) {
                            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_PARSE_ERROR), false, null);
                            return;
                        }

                        JSONObject urlJson = response.optJSONObject("url");
                        if(urlJson != null) {
                            MocaaSDKImp.this.serviceUrlJson = urlJson;
                            ServiceUrls urls = MocaaSDKImp.this.serviceUrls;
                            urls.noticeUrl = urlJson.optString("notice_url");
                            urls.eventUrl = urlJson.optString("event_url");
                            urls.csUrl = urlJson.optString("cs_url");
                            urls.faqUrl = urlJson.optString("faq_url");
                            urls.couponUrl = urlJson.optString("coupon_url");
                            urls.postUrl = urlJson.optString("post_url");
                            // An empty community_url falls back to the notice URL. An empty
                            // identification_url in the url object falls back to the same key at
                            // the top level of the response.
                            urls.communityUrl = TextUtils.isEmpty(urlJson.optString("community_url"))?urls.noticeUrl:urlJson.optString("community_url");
                            urls.agreementUrl = urlJson.optString("agreement_url");
                            String identificationUrl = urlJson.optString("identification_url");
                            urls.identificationUrl = TextUtils.isEmpty(identificationUrl)?response.optString("identification_url"):identificationUrl;
                            urls.servicePolicyJson = urlJson.optJSONObject("service_policy_url");
                            urls.privacyPolicyJson = urlJson.optJSONObject("privacy_policy_url");
                            urls.languageCode = urlJson.optString("language_code");
                        }

                        JSONArray customUrls = response.optJSONArray("custom_url");
                        // Replaced only when present, so a response without custom_url keeps the
                        // list from an earlier load.
                        if(customUrls != null) {
                            MocaaSDKImp.this.customUrls = customUrls;
                        }

                        // Without a maintenance object, the listener gets isOpen false and a null
                        // message.
                        JSONObject maintenance = response.optJSONObject("maintenance");
                        if(maintenance != null) {
                            isMaintenance = maintenance.optBoolean("is_open");
                            maintenanceMessage = maintenance.optString("message");
                        }

                        boolean isAutoPgs = response.optBoolean("is_auto_pgs", false);
                        MocaaSDKImp.this.setAutoPgs(isAutoPgs);
                        // The permission options are refreshed from the current custom URL list on
                        // each load that reaches this point.
                        MocaaSDKImp.this.permissionManager.updateOptions(MocaaSDKImp.this.customUrls);
                    }

                    listener.onResult(MocaaResult.Success, isMaintenance, maintenanceMessage);
                } else {
                    listener.onResult(MocaaResult.resultFromError(result.getResultCode(), result.getErrorDescription()), false, null);
                }

            }
        };
        NoticeRequests.makeNoticeRequest(activity, apiListener).request();
    }

    void loadAchievements(Activity activity, MocaaListener.LoadAchievementsListener listener) {
        if(this.pgsManager != null) {
            this.pgsManager.getAchievements().load(activity, listener);
        }

    }

    /**
     * Reads the auto Play Games flag stored by loadServiceUrls through MocaaSDK.getSdk().
     * PgsLoginHelper checks the Play Games sign-in first, and LoginFlowListener then picks the
     * provider.
     */
    void loginWithPgsCheck(final Activity activity, MocaaListener.LoginApiListener listener) {
        final boolean isAutoPgs = MocaaSDK.getSdk().getISAutoPGS();
        MocaaListener.Listener loginListener = new LoginFlowListener(this, isAutoPgs, listener, activity);
        PgsLoginHelper.checkSignIn(activity, isAutoPgs, loginListener);
    }

    /**
     * Requests the banner list and opens the banner host with the parsed entries. A failed request
     * or a total_count of 0 calls onClosed instead. Items that are not JSON objects are skipped,
     * and both dates of each banner are set to the time of parsing.
     */
    void showBanners(final Activity activity, final MocaaListener.PopupListener listener) {
        MocaaListener.ApiListener callback = new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                JSONObject response;
                if(result.getResultCode() == 1 && (response = result.getResponse()).optInt("total_count") > 0) {
                    JSONArray data = response.optJSONArray("items");
                    ArrayList<MocaaBannerInfo> bannerInfoList = new ArrayList<>();

                    for(int i = 0; i < data.length(); ++i) {
                        JSONObject item = data.optJSONObject(i);
                        if(item != null) {
                            int bannerID = item.optInt("banner_id");
                            String code = item.optString("banner_code");
                            String type = item.optString("banner_type");
                            String name = item.optString("banner_name");
                            String content = item.optString("content");
                            String link = item.optString("link");
                            boolean isCloseCheckbox = item.optBoolean("is_close_checkbox");
                            int priority = item.optInt("priority");
                            Date startAt = new Date();
                            Date endAt = new Date();
                            MocaaBannerInfo bannerInfo = new MocaaBannerInfo(bannerID, code, type, name, content, link, startAt, endAt, isCloseCheckbox, priority);
                            bannerInfoList.add(bannerInfo);
                        }
                    }

                    // Comparing ob before oa sorts by descending priority: priorities 1, 5, 3 come
                    // out as 5, 3, 1. Collections.sort is stable, so equal priorities keep their
                    // response order.
                    Collections.sort(bannerInfoList, new Comparator<MocaaBannerInfo>() {
                        public int compare(MocaaBannerInfo oa, MocaaBannerInfo ob) {
                            return Integer.compare(ob.getPriority(), oa.getPriority());
                        }
                    });
                    MocaaSDKImp.this.startBannerHost(activity, bannerInfoList, listener);
                } else {
                    listener.onClosed();
                }

            }
        };
        NoticeRequests.makeBannerRequest(activity, callback).request();
    }

    void getUnconsumedItems(Activity activity, MocaaListener.UnconsumedListener listener) {
        this.billingManager.unconsumedItems(activity, listener);
    }

    void showLeaderboard(Activity activity, String idOrKey) {
        if(this.pgsManager != null) {
            this.pgsManager.getLeaderboard().show(activity, idOrKey, null);
        }

    }

    void cancelLocalPush(Activity activity, String pushId, MocaaListener.ApiListener listener) {
        this.getLocalPushManager().cancelLocalPushNotification(activity, pushId, listener);
    }

    void setBillingStore(Activity activity, String storeType, MocaaListener.SetBillingStoreListener listener) {
        this.getBillingManager().setStoreType(activity, storeType, listener);
    }

    /**
     * Finds a FACEBOOK provider for the game request dialog. With multi-auth off only the primary
     * provider is checked; with it on, the first FACEBOOK entry in the stored multi-login list is
     * used. Without one, the listener gets NOT_AVAILABLE.
     */
    void sendGameRequest(Activity activity, String title, String message, int filter, MocaaListener.ApiListener listener) {
        FacebookAuthProvider fbProvider = null;
        boolean hasProvider = false;
        if(!this.config.getAllowMultiAuth()) {
            if(this.primaryAuth != null && this.primaryAuth.getAuthType() == LoginProviderType.FACEBOOK) {
                fbProvider = (FacebookAuthProvider)this.primaryAuth;
                hasProvider = true;
            }
        } else {
            Vector<AuthProvider> providers = this.getConfig().getMultiLogin(activity);
            if(!providers.isEmpty()) {
                Iterator<AuthProvider> iterator = providers.iterator();

                while(iterator.hasNext()) {
                    AuthProvider provider = iterator.next();
                    if(provider.getAuthType() == LoginProviderType.FACEBOOK) {
                        fbProvider = (FacebookAuthProvider)provider;
                        hasProvider = true;
                        break;
                    }
                }
            }
        }

        if(fbProvider != null && hasProvider) {
            fbProvider.showGameRequestDialog(activity, title, message, filter, listener);
        } else {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        }

    }

    void uploadBinary(Activity activity, String path, String fileName, MocaaListener.ApiListener listener) {
        BinaryUploadRequests.makeUploadBinaryRequest(activity, path, fileName, listener).request();
    }

    void refundPurchase(Activity activity, String productId, String transactionId, MocaaListener.PurchaseListener listener) {
        this.billingManager.refundPurchase(activity, productId, transactionId, listener);
    }

    void scheduleLocalPush(Activity activity, String pushId, String title, String body, int delay, String param, MocaaListener.ApiListener listener) {
        this.getLocalPushManager().setLocalPushNotification(activity, pushId, title, body, delay, param, listener);
    }

    /**
     * Game logs are dropped without calling the listener when MOCAA_LOG_LEVEL is 10 or more, or
     * when config is null after destroy. A bundle without the key reads as 0, so the log is sent.
     */
    void sendGameLog(Activity activity, String logCategory, String logType, String text, MocaaListener.ApiListener listener) {
        SdkConfig config = this.getConfig();
        if(config != null) {
            int logLevel = config.getBundle().getInt("MOCAA_LOG_LEVEL");
            if(10 <= logLevel) {
                return;
            }

            LogRequests.makeGameLogRequest(activity, logCategory, logType, text, listener).request();
        }

    }

    void purchaseItem(Activity activity, String productId, String transactionId, String devPayload, MocaaListener.PurchaseListener listener) {
        this.billingManager.purchaseItem(activity, productId, transactionId, devPayload, listener);
    }

    /**
     * Opens a page by resource id in the shared web view. The URL is looked up as
     * "<resourceID>_url" in the stored url object, then as the "code" of a custom_url entry; with
     * neither, it calls onClosed. The meta map, created when null, gets a new wznonce and becomes
     * the query string.
     */
    void openResourcePopup(Activity activity, String resourceID, HashMap<String, String> meta, MocaaListener.PopupListener listener) {
        if(meta == null) {
            meta = new HashMap<>();
        }

        // When the caller passed a map, the nonce is written into that same map.
        meta.put("wznonce", "" + this.nonceCounter++);
        String resourceUrl = "";
        if(this.serviceUrlJson != null) {
            resourceUrl = this.serviceUrlJson.optString(resourceID + "_url", "");
        }

        // Custom entries are searched only when the url object gave nothing. For resourceID
        // "guide", "guide_url" is tried first, then the first custom entry whose code is "guide".
        if(resourceUrl.length() < 1 && this.customUrls != null) {
            for(int i = 0; i < this.customUrls.length(); ++i) {
                JSONObject customUrlObj = this.customUrls.optJSONObject(i);
                if(customUrlObj.optString("code").equals(resourceID)) {
                    resourceUrl = customUrlObj.optString("url");
                    break;
                }
            }
        }

        if(resourceUrl.length() < 1) {
            MocaaLog.logDebug(logTag, "resourceUrl is empty");
            listener.onClosed();
        } else {
            if(this.webViewManager == null) {
                this.webViewManager = new WebViewManager();
            }

            this.webViewManager.init(activity, listener, false);
            // The flags are matched in any case, so "#Overlay" matches too; the path and query
            // reach the web view as they are.
            String convertUrl = resourceUrl;
            List<String> optList = new ArrayList<>();
            if(convertUrl.toLowerCase().contains("#overlay")) {
                optList.add("#overlay");
                convertUrl = convertUrl.replaceAll("(?i)#overlay", "");
            }

            if(convertUrl.toLowerCase().contains("#fullscreen")) {
                optList.add("#fullscreen");
                convertUrl = convertUrl.replaceAll("(?i)#fullscreen", "");
            }

            if(convertUrl.toLowerCase().contains("#rate")) {
                optList.add("#rate");
                convertUrl = convertUrl.replaceAll("(?i)#rate", "");
            }

            // The stripped flags are appended after the query, so "page#overlay" becomes "page?",
            // the meta query, then "#overlay".
            String query = meta != null?String.format("%s%s%s", convertUrl, convertUrl.contains("?") ? "&" : "?", QueryStringBuilder.getQueryParameter(meta)):convertUrl;
            query = this.joinStrings(query, optList);
            this.webViewManager.loadUrl(query);
        }

    }

    /**
     * Runs the captcha through the AMS Sdk, initializing that Sdk first when it is not yet
     * initialized. Only the exact mode SERVER_ALPHA maps to ServerMode.ALPHA; every other mode,
     * including SERVER_DEV, uses LIVE. A failed init reports SDK_NOT_INITIALIZED, and the captcha
     * does not run.
     */
    void initAms(final Activity activity, final HashMap<String, String> properties, final MocaaListener.AMSListener listener) {
        if(Sdk.isInit()) {
            this.executeCaptcha(activity, properties, listener);
        } else {
            ServerMode mode = ServerMode.LIVE;
            if(this.config.getServerMode().equals("SERVER_ALPHA")) {
                mode = ServerMode.ALPHA;
            }

            Sdk.init((new RequestInit())
                    .setActivity(activity)
                    .setServiceCode(this.config.getServiceCode())
                    .setServerMode(mode)
                    .setServerRegion(ServerRegion.fromString(this.config.getMapiLocation()))
                    .setOAuthClientId(this.config.getClientId())
                    .setOAuthClientSecret(this.config.getClientSecret())
                    .setUUID(MocaaDevice.getUUID(activity))
                    .setADID(MocaaDevice.getAdvertisingId())
                    .setCountry(MocaaDevice.getCountryCode())
                    .setLanguage(MocaaDevice.getLanguageCode())
                    .setClientIp(MocaaDevice.getClientIp(this.activity))
                    ,new OnInitListener() {
                            public void onResult(ResultInit result) {
                                String logMessage = "ams init : success = " + result.isSuccess() + ", code : " + result.getCode() + ", message :" + result.getMessage();
                                MocaaLog.logDebug(MocaaSDKImp.logTag, logMessage);
                                if(!result.isSuccess()) {
                                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
                                } else {
                                    MocaaSDKImp.this.executeCaptcha(activity, properties, listener);
                                }

                            }
                        });
        }

    }

    void sendPlatformLog(Activity activity, JSONObject logObject, String logCategory, String logType, MocaaListener.ApiListener listener) {
        LogRequests.makePlatformLogRequest(activity, logObject, logCategory, logType, listener).request();
    }

    void setPushNotification(Activity activity, boolean infoPush, boolean gamePush, boolean nightPush, boolean advertisingPush, MocaaListener.ApiListener listener) {
        DeviceRequests.makeSetPushNotificationRequest(activity, infoPush, gamePush, nightPush, advertisingPush, listener).request();
    }

    /**
     * Opens the popup without the do-not-open-again or do-not-open-today options.
     */
    void openPopup(MocaaSDK.PopupType type, Activity activity, HashMap<String, String> meta, MocaaListener.PopupListener listener) {
        this.openPopupByType(type, activity, false, false, meta, listener);
    }

    /**
     * Maps a popup type to a URL and frame flags and opens it. CS goes through the SSO exchange
     * first when the config enables it, and BANNER loads banners. COMMUNITY passes properties to
     * HostActivity, and OVERLAY_COMMUNITY uses the in-app web view with them. The other host types
     * drop properties. COUPON throws IllegalArgumentException, and an unlisted type returns
     * without calling the listener.
     */
    void openPopupByType(MocaaSDK.PopupType type, Activity activity, boolean useDoNotOpenAgain, boolean useDoNotOpenToday, HashMap<String, String> properties, MocaaListener.PopupListener listener) {
        boolean useTopFrame;
        boolean useBottomFrame;
        String url;
        boolean useScrollTop;
        // NOTICE, CS, FAQ and POSTBOX use the top frame with scroll-to-top; EVENT alone uses the
        // bottom frame without scroll-to-top.
        switch(type) {
            case NOTICE:
                useTopFrame = true;
                useBottomFrame = false;
                url = this.serviceUrls.noticeUrl;
                useScrollTop = true;
                break;
            case EVENT:
                useTopFrame = false;
                useBottomFrame = true;
                url = this.serviceUrls.eventUrl;
                useScrollTop = false;
                break;
            case CS:
                if(this.config.getUseWelbelorSSO()) {
                    // The SSO path keeps the plain CS frames but turns scroll-to-top off.
                    this.requestWelbelorSso(activity, listener, this.serviceUrls.csUrl, true, false, useDoNotOpenAgain, useDoNotOpenToday, false);
                    return;
                } else {
                    useTopFrame = true;
                    useBottomFrame = false;
                    url = this.serviceUrls.csUrl;
                    useScrollTop = true;
                }
                break;
            case FAQ:
                useTopFrame = true;
                useBottomFrame = false;
                url = this.serviceUrls.faqUrl;
                useScrollTop = true;
                break;
            case BANNER:
                this.showBanners(activity, listener);
                return;
            case POSTBOX:
                useTopFrame = true;
                useBottomFrame = false;
                url = this.serviceUrls.postUrl;
                useScrollTop = true;
                break;
            case COMMUNITY:
                useTopFrame = true;
                useBottomFrame = false;
                url = this.serviceUrls.communityUrl;
                this.startHostPopup(activity, listener, url, properties, useTopFrame, useBottomFrame, useDoNotOpenAgain, useDoNotOpenToday, false);
                return;
            case OVERLAY_COMMUNITY:
                url = this.serviceUrls.communityUrl;
                this.showWebPopup(activity, listener, url, properties);
                return;
            case COUPON:
                throw new IllegalArgumentException();
            default:
                return;
        }

        this.startHostPopup(activity, listener, url, useTopFrame, useBottomFrame, useDoNotOpenAgain, useDoNotOpenToday, useScrollTop);
    }

    void setPrimaryAuth(AuthProvider auth) {
        this.primaryAuth = auth;
    }

    /**
     * The overloads without a listener pass null, so no result is reported back.
     */
    void incrementAchievement(String achievementId, int numSteps) {
        if(this.pgsManager != null) {
            this.pgsManager.getAchievements().incrementSteps(achievementId, numSteps, null);
        }

    }

    void incrementAchievement(String achievementId, int numSteps, MocaaListener.ApiListener listener) {
        if(this.pgsManager != null) {
            this.pgsManager.getAchievements().incrementSteps(achievementId, numSteps, listener);
        }

    }

    void submitScore(String leaderBoardId, long score) {
        if(this.pgsManager != null) {
            this.pgsManager.getLeaderboard().submitScore(leaderBoardId, score, null);
        }

    }

    void submitScore(String leaderBoardId, long score, MocaaListener.ApiListener listener) {
        if(this.pgsManager != null) {
            this.pgsManager.getLeaderboard().submitScore(leaderBoardId, score, listener);
        }

    }

    void unlockAchievement(String achievementId, MocaaListener.ApiListener listener) {
        if(this.pgsManager != null) {
            this.pgsManager.getAchievements().unlock(achievementId, listener);
        }

    }

    /**
     * Tells the AMS Sdk about a login with this request id and token, using an expiry of 10
     * minutes; the callback only logs.
     */
    void notifyLogin(String reqId, String token) {
        Sdk.onLogin(new RequestOnLogin().setActivity(this.activity).setExpiredMinute(10).setReqId(reqId).setToken(token),
                new OnLoginListener() {
            public void onResult() {
                MocaaLog.logDebug(MocaaSDKImp.logTag, "onLogin");
            }
        });
    }

    /**
     * Holds deep link parameters until a DeepLinkListener exists, then delivers them on the UI
     * thread. A null argument keeps any stored parameters, so setDeepLinkListener can flush an
     * earlier one. The parameters are cleared before posting, so each deep link is delivered at
     * most once. Exceptions, such as a game_account_no that is not an Integer, are only logged.
     */
    void handleDeepLink(Map<String, Object> response) {
        if(response != null) {
            this.deepLinkParams = response;
        }

        try {
            if(this.deepLinkListener != null && this.deepLinkParams != null && this.deepLinkParams.containsKey("deep_link")) {
                // Falls back to the current account number when the link carried none.
                int gameAccountNo = this.gameAccountNo;
                if(this.deepLinkParams.containsKey("game_account_no")) {
                    gameAccountNo = ((Integer)this.deepLinkParams.get("game_account_no")).intValue();
                }

                String url = this.deepLinkParams.get("deep_link").toString();
                // The prefix is matched in any case and is 15 characters long, so the prefix
                // followed by "shop" becomes "shop"; other links pass unchanged.
                if(url.toLowerCase().startsWith("wmp://deeplink#")) {
                    url = url.substring(15);
                }

                this.deepLinkParams = null;
                final int finalGameAccountNo = gameAccountNo;
                final String finalUrl = url;
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MocaaSDKImp.this.deepLinkListener.onDeepLinkRequest(finalGameAccountNo, finalUrl);
                    }
                });
            }
        } catch (Exception e) {
            MocaaLog.logError(logTag, e.toString());
        }

    }

    /**
     * Picks the service and privacy policy entries for languageCode. When the requested language
     * has no entry, it falls back to the language_code stored by loadServiceUrls: with "fr"
     * missing and "en" stored, the "en" entries are used. Both values pass through
     * AccountIdHasher.hash and go under servicePolicy and privacyPolicy. A missing policy map
     * leaves its value empty.
     */
    JSONObject getPolicies(String languageCode) {
        String servicePolicy = "";
        String privacyPolicy = "";

        try {
            if(this.serviceUrls != null) {
                if(this.serviceUrls.servicePolicyJson != null) {
                    servicePolicy = this.serviceUrls.servicePolicyJson.optString(languageCode);
                    if(servicePolicy.length() < 1) {
                        servicePolicy = this.serviceUrls.servicePolicyJson.optString(this.serviceUrls.languageCode);
                    }
                }

                if(this.serviceUrls.privacyPolicyJson != null) {
                    privacyPolicy = this.serviceUrls.privacyPolicyJson.optString(languageCode);
                    if(privacyPolicy.length() < 1) {
                        privacyPolicy = this.serviceUrls.privacyPolicyJson.optString(this.serviceUrls.languageCode);
                    }
                }
            }
        } catch (Exception e) {
            MocaaLog.logError(logTag, e.toString());
        }

        JSONObject policies = new JSONObject();

        try {
            policies.put("servicePolicy", AccountIdHasher.hash(servicePolicy));
            policies.put("privacyPolicy", AccountIdHasher.hash(privacyPolicy));
        } catch (JSONException e) {
            MocaaLog.writePlatformLog(e.getLocalizedMessage(), MocaaLog.LogCategory.EXCEPTION, MocaaLog.LogType.CONTENT);
        }

        return policies;
    }

    /**
     * Releases and forgets the partner provider, and does nothing when none exists. login,
     * loginPersistent, addPartner and changePartner call it before creating a new provider.
     */
    void releasePartnerAuth() {
        if(this.secondaryAuth != null) {
            this.secondaryAuth.release();
            this.secondaryAuth = null;
        }

    }

    /**
     * Keeps the config value and FcmService's value the same, so one interval serves both.
     */
    void setPushWakeUpTime(int interval) {
        this.config.setPushNotificationWakeUpDurationTime(interval);
        FcmService.setPushWakeUpDurationTime(this.activity, interval);
    }

    void showAchievements(Activity activity) {
        if(this.pgsManager != null) {
            this.pgsManager.getAchievements().show(activity, null);
        }

    }

    void logout(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        if(this.webViewManager != null) {
            this.webViewManager.remove();
        }

        ApiRequests.makeLogoutRequest(activity, gameAccountNo, listener).request();
    }

    /**
     * Starts a new login. The current primary and any partner provider are released, then a new
     * primary for providerType is created and sent with the login request.
     */
    void login(Activity activity, LoginProviderType providerType, MocaaListener.LoginApiListener listener) {
        if(this.primaryAuth != null) {
            this.primaryAuth.release();
            this.primaryAuth = null;
        }

        this.releasePartnerAuth();
        if(this.primaryAuth == null) {
            this.primaryAuth = AuthProviderFactory.createAuth(activity, providerType);
        }

        ApiRequests.makeLoginRequest(activity, this.primaryAuth, listener).request();
    }

    void requestIdentification(Activity activity, MocaaListener.ApiListener listener) {
        IdentificationRequests.makeIdentificationRequest(activity, listener).request();
    }

    void deleteTag(Activity activity, String tag, MocaaListener.ApiListener listener) {
        DeviceRequests.makeDeleteTagRequest(activity, tag, listener).request();
    }

    void sendPlatformLogText(Activity activity, String text, String category, String type, MocaaListener.ApiListener listener) {
        LogRequests.makePlatformLogRequest(activity, text, category, type, listener).request();
    }

    /**
     * Runs the AMS captcha for the current game account. The outcome reaches the listener through
     * resultFromHttpResult as an HTTP 200 reply with a JSON body. Cancel, fail and timeout codes
     * map to the SDK identification error codes, any other AMS code gives return_code 1, and
     * is_shown comes from the result.
     */
    void executeCaptcha(Activity activity, HashMap<String, String> properties, final MocaaListener.AMSListener listener) {
        Sdk.executeCaptcha(new RequestExecuteCaptcha()
                .setActivity(activity)
                .setGameAccountNo(this.getGameAccountNo())
                .setProperty(properties),
                new OnExecuteCaptchaListener() {
                    public void onResult(ResultCaptcha result) {
                        int returnCode = 1;
                        int errorCode = result.getCode();
                        if(errorCode == ErrorCode.AMS_ERROR_CANCEL.value()) {
                            returnCode = MocaaError.SDK_IDENTIFICATION_CANCEL;
                        } else if(errorCode == ErrorCode.AMS_ERROR_FAIL.value()) {
                            returnCode = MocaaError.SDK_IDENTIFICATION_FAILED;
                        } else if(errorCode == ErrorCode.AMS_ERROR_TIMEOUT.value()) {
                            returnCode = MocaaError.SDK_IDENTIFICATION_TIMEOUT;
                        }

                        JSONObject body = new JSONObject();

                        try {
                            body.putOpt("return_code", returnCode);
                            body.putOpt("is_shown", result.getIsShow());
                        } catch (JSONException e) {
                        }

                        listener.onResult(MocaaApiResult.resultFromHttpResult(HttpURLConnection.HTTP_OK, body.toString(), null));
                    }
                });
    }

    /**
     * The pending provider receives only the next activity result, and only in multi-auth mode;
     * see onActivityResult.
     */
    void setPendingAuth(AuthProvider auth) {
        this.pendingAuth = auth;
    }

    void setAchievementSteps(String achievementID, int step) {
        if(this.pgsManager != null) {
            this.pgsManager.getAchievements().setSteps(achievementID, step, null);
        }

    }

    void setAchievementSteps(String achievementID, int step, MocaaListener.ApiListener listener) {
        if(this.pgsManager != null) {
            this.pgsManager.getAchievements().setSteps(achievementID, step, listener);
        }

    }

    /**
     * Drops login state. With clearLastLogin, the stored provider becomes NULL, so the non-auto
     * single-auth path in LoginFlowListener reports NO_AUTOLOGIN. The primary provider is
     * released, and the device key and game account number are reset. The partner provider is left
     * as it is.
     */
    void clearLogin(boolean clearLastLogin) {
        if(clearLastLogin) {
            this.config.setLastLoginAuthType(LoginProviderType.NULL);
        }

        if(this.primaryAuth != null) {
            this.primaryAuth.release();
            this.primaryAuth = null;
        }

        this.setDeviceKey("");
        this.setGameAccountNo(0);
    }

    /**
     * Releases the providers and the billing and local push helpers, then drops the references,
     * config included, so most calls need initialize again. The web view, Play Games and
     * permission managers are kept.
     */
    void destroy(Activity activity) {
        if(this.primaryAuth != null) {
            this.primaryAuth.release();
        }

        if(this.secondaryAuth != null) {
            this.secondaryAuth.release();
        }

        if(this.pendingAuth != null) {
            this.pendingAuth = null;
        }

        if(this.billingManager != null) {
            this.billingManager.onDestroy(activity);
        }

        if(this.localPushManager != null) {
            this.localPushManager.release(activity);
        }

        this.primaryAuth = null;
        this.secondaryAuth = null;
        this.mocaaBridge = null;
        this.config = null;
        this.localPushManager = null;
        this.billingManager = null;
        this.deepLinkListener = null;
        this.deepLinkParams = null;
    }

    void getMe(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        ApiRequests.makeMeRequest(activity, gameAccountNo, listener).request();
    }

    /**
     * Same release-and-create steps as login, with the new provider marked to persist the login.
     * loginWithNextProvider uses this for each provider it tries.
     */
    void loginPersistent(Activity activity, LoginProviderType providerType, MocaaListener.LoginApiListener listener) {
        if(this.primaryAuth != null) {
            this.primaryAuth.release();
            this.primaryAuth = null;
        }

        this.releasePartnerAuth();
        if(this.primaryAuth == null) {
            this.primaryAuth = AuthProviderFactory.createAuth(activity, providerType);
            this.primaryAuth.setPersistLogin(true);
        }

        ApiRequests.makeLoginRequest(activity, this.primaryAuth, listener).request();
    }

    void showLeaderboard(Activity activity, String idOrKey, MocaaListener.ApiListener listener) {
        if(this.pgsManager != null) {
            this.pgsManager.getLeaderboard().show(activity, idOrKey, listener);
        }

    }

    void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    void setAutoPgs(boolean auto_pgs) {
        this.autoPgs = auto_pgs;
    }

    String getAgreementUrl() {
        return this.serviceUrls != null?this.serviceUrls.agreementUrl:"";
    }

    void onPause(Activity activity) {
        if(this.primaryAuth != null) {
            this.primaryAuth.onPause(activity);
        }

    }

    void signInPgs(Activity activity, MocaaListener.ApiListener listener) {
        if(this.pgsManager != null) {
            this.pgsManager.getSignIn().signIn(activity, listener);
        }

    }

    /**
     * Uses the same FACEBOOK provider lookup as sendGameRequest, but for a graph request at path.
     */
    void getFacebookGraph(Activity activity, String path, MocaaListener.ApiListener listener) {
        FacebookAuthProvider fbProvider = null;
        boolean hasProvider = false;
        if(!this.config.getAllowMultiAuth()) {
            if(this.primaryAuth != null && this.primaryAuth.getAuthType() == LoginProviderType.FACEBOOK) {
                fbProvider = (FacebookAuthProvider)this.primaryAuth;
                hasProvider = true;
            }
        } else {
            Vector<AuthProvider> providers = this.getConfig().getMultiLogin(activity);
            if(!providers.isEmpty()) {
                Iterator<AuthProvider> iterator = providers.iterator();

                while(iterator.hasNext()) {
                    AuthProvider provider = iterator.next();
                    if(provider.getAuthType() == LoginProviderType.FACEBOOK) {
                        fbProvider = (FacebookAuthProvider)provider;
                        hasProvider = true;
                        break;
                    }
                }
            }
        }

        if(fbProvider != null && hasProvider) {
            fbProvider.getGraphRequest(activity, path, listener);
        } else {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        }

    }

    void setPlayerId(String cpId) {
        this.playerId = cpId;
    }

    void setRefundBlock(boolean isBlock) {
        this.mRefundBlock = isBlock;
    }

    BillingManager getBillingManager() {
        return this.billingManager;
    }

    void onResume(Activity activity) {
        if(this.primaryAuth != null) {
            this.primaryAuth.onResume(activity);
        }

        if(this.webViewManager != null) {
            this.webViewManager.onResume(activity);
        }

    }

    void deleteDevice(Activity activity, MocaaListener.ApiListener listener) {
        DeviceRequests.makeDeleteDeviceRequest(activity, listener).request();
    }

    void getPushNotification(Activity activity, String gameServerId, MocaaListener.ApiListener listener) {
        DeviceRequests.makeGetPushNotificationRequest(activity, gameServerId, listener).request();
    }

    void unlockAchievement(String achievementId) {
        if(this.pgsManager != null) {
            this.pgsManager.getAchievements().unlock(achievementId, null);
        }

    }

    AuthProvider getPrimaryAuth() {
        return this.primaryAuth;
    }

    /**
     * Start events reach both providers, and the launcher badge count is reset to 0 each time the
     * activity starts.
     */
    void onStart(Activity activity) {
        if(this.primaryAuth != null) {
            this.primaryAuth.onStart(activity);
        }

        if(this.secondaryAuth != null) {
            this.secondaryAuth.onStart(activity);
        }

        MocaaUtils.updateBadge(activity, activity.getClass().getName(), 0);
    }

    void signOutPgs(Activity activity, MocaaListener.ApiListener listener) {
        if(this.pgsManager != null) {
            this.pgsManager.getSignIn().signOut(activity, listener);
        }

    }

    void registerTag(Activity activity, String tag, MocaaListener.ApiListener listener) {
        DeviceRequests.makeRegistTagRequest(activity, tag, listener).request();
    }

    String getDeviceKey() {
        return this.deviceKey;
    }

    /**
     * Also cancels any session monitor task through stopSessionMonitoring.
     */
    void onStop(Activity activity) {
        if(this.primaryAuth != null) {
            this.primaryAuth.onStop(activity);
        }

        if(this.secondaryAuth != null) {
            this.secondaryAuth.onStop(activity);
        }

        this.stopSessionMonitoring();
    }

    void showAchievements(Activity activity, MocaaListener.ApiListener listener) {
        if(this.pgsManager != null) {
            this.pgsManager.getAchievements().show(activity, listener);
        }

    }

    void requestPermission(Activity activity, String code, MocaaListener.ApiListener listener) {
        this.permissionManager.request(activity, code, listener);
    }

    public SdkConfig getConfig() {
        return this.config;
    }

    public int getGameAccountNo() {
        return this.gameAccountNo;
    }

    public boolean getISAutoPGS() {
        return this.autoPgs;
    }

    public PermissionRequester getPermission() {
        return this.permissionManager;
    }

    public String getPlayerId() {
        return this.playerId;
    }

    public boolean getRefundBlock() {
        return this.mRefundBlock;
    }

    public String getSessionId() {
        return sessionId;
    }

    TokenManager getSession() {
        return this.session;
    }

    /**
     * Inserts a host prefix into the SSO URL format: "alpha-" for SERVER_ALPHA, "dev-" for
     * SERVER_DEV, and none for any other mode, SERVER_LIVE included.
     */
    public String getWelbelorSSOUrl() {
        String domain = "";
        String serverMode = this.config.getServerMode();
        String SSO_URL_FMT = "https://%smember.sso-portal.example/login/MobileOauth";
        return "SERVER_ALPHA".equals(serverMode)?String.format(SSO_URL_FMT, "alpha-"):("SERVER_DEV".equals(serverMode)?String.format(SSO_URL_FMT, "dev-"):String.format(SSO_URL_FMT, domain));
    }

    String getLanguageCode() {
        return this.serviceUrls != null ? this.serviceUrls.languageCode : "";
    }

    /**
     * Unlike loadPartner, a missing primary provider gives AUTH_FAILED here, and no partner
     * provider is needed.
     */
    void getAddedPartners(Activity activity, MocaaListener.ApiListener listener) {
        if(!this.getConfig().getAllowMultiAuth()) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else if(this.primaryAuth == null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
        } else {
            ApiRequests.makeGetAddedPartnersRequest(activity, listener).request();
        }
    }

    void updatePushNotification(Activity activity, String jsonText, MocaaListener.ApiListener listener) {
        DeviceRequests.makeUpdatePushNotificationRequest(activity, jsonText, listener).request();
    }

    String getIdentificationUrl() {
        return this.serviceUrls != null ?this.serviceUrls.identificationUrl:"";
    }

    void getLocalPushIdList(Activity activity, MocaaListener.ApiListener listener) {
        this.getLocalPushManager().localPushIDList(activity, listener);
    }

    /**
     * First stage of init. It keeps the activity, calls FcmService.acquireToken, and creates each
     * helper only when missing, so a repeat call reuses them. It then starts billing and hands
     * DeviceInitHandler to MocaaDevice for the rest of the chain. Any exception in these steps is
     * logged and reported as a failed result with isOpen false, which ends init.
     */
    public void initialize(Activity activity, Bundle savedInstanceState, final MocaaListener.InitializeListener listener) {
        try {
            this.activity = activity;
            FcmService.acquireToken();
            if(this.config == null) {
                this.config = new SdkConfig(activity, savedInstanceState);
            }

            if(this.mocaaBridge == null) {
                this.mocaaBridge = new MocaaBridge(activity, this);
            }

            if(this.localPushManager == null) {
                this.localPushManager = new LocalPushManager(activity);
            }

            if(this.permissionManager == null) {
                this.permissionManager = new PermissionRequester();
            }

            if(this.billingManager == null) {
                this.billingManager = new BillingManager(this);
            }

            // Billing is initialized on every call, even when the manager already existed.
            this.billingManager.initialize(activity);
            MocaaDevice.initialize(activity, new DeviceInitHandler(this, activity, listener));
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
            listener.onResult(MocaaResult.resultFromException(e), false, null);
        }

    }

    /**
     * Reads the static flag, so it reflects the most recent init chain of any instance.
     */
    public boolean isInitialized() {
        return initialized;
    }

    GoogleApiClient getGoogleApiClient() {
        return null;
    }

    void getLocalPushList(Activity activity, MocaaListener.ApiListener listener) {
        this.getLocalPushManager().localPushList(activity, listener);
    }

    /**
     * Runs only the maintenance check, outside the init chain; production is chosen by SERVER_LIVE
     * as in DeviceInitHandler.
     */
    void checkMaintenance(Activity activity, MocaaListener.ApiListener listener) {
        new MocaaMaintenance("SERVER_LIVE".equals(this.config.getServerMode())).justCheck(this.config, listener);
    }

    LocalPushManager getLocalPushManager() {
        return this.localPushManager;
    }

    /**
     * Same three requirements as loadPartner, each failing with NOT_AVAILABLE.
     */
    void overwritePartner(Activity activity, MocaaListener.ApiListener listener) {
        if(!this.getConfig().getAllowMultiAuth()) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else if(this.primaryAuth == null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else if(this.secondaryAuth == null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else {
            ApiRequests.makeOverwritePartnerRequest(activity, this.primaryAuth, this.secondaryAuth, listener).request();
        }

    }

    MocaaBridge getMocaaBridge() {
        return this.mocaaBridge;
    }

    void queryProducts(Activity activity, MocaaListener.ApiListener listener) {
        ProductRequests.makeProductQueryRequest(activity, listener).request();
    }

    void getRefundList(Activity activity, MocaaListener.ApiListener listener) {
        ProductRequests.makeGetRefundListRequest(activity, listener).request();
    }

    boolean isPgsConnected() {
        return this.pgsManager != null && this.pgsManager.getSignIn().isConnected();
    }

    void registDevice(Activity activity, MocaaListener.ApiListener listener) {
        DeviceRequests.makeRegistDeviceRequest(activity, listener).request();
    }

    boolean closeWebView() {
        return this.removeWebView();
    }

    void resetLogin() {
        this.clearLogin(true);
    }

    /**
     * Releases the refund block only when the refund list is empty. A successful lookup with
     * total_count above 0 reports error code 90206, and total_count 0 sends the release request,
     * which reports to the caller's listener. A failed lookup passes its result code on.
     */
    void releaseRefundBlock(final Activity activity, final MocaaListener.ApiListener listener) {
        MocaaListener.ApiListener refundListener = new MocaaListener.ApiListener() {
            public void onResult(MocaaApiResult result) {
                if(result.isSuccess() && result.getServerReturnCode() == 1) {
                    if(result.getResponse().optInt("total_count", 0) > 0) {
                        listener.onResult(MocaaApiResult.resultFromErrorCode(90206));
                    } else {
                        ApiRequests.makeReleaseRefundBlockRequest(activity, listener).request();
                    }
                } else {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(result.getResultCode()));
                }

            }
        };
        ProductRequests.makeGetRefundListRequest(activity, refundListener).request();
    }

    /**
     * Makes the partner the primary provider and clears the partner. Without both, nothing
     * changes, and the old primary is not released here.
     */
    void promotePartner() {
        if(this.primaryAuth != null && this.secondaryAuth != null) {
            this.primaryAuth = this.secondaryAuth;
            this.secondaryAuth = null;
        }

    }

    /**
     * cancel(true) lets AsyncTask interrupt the task's thread if it is already running.
     */
    public void stopSessionMonitoring() {
        synchronized(this) {
            if(this.sessionMonitor != null) {
                this.sessionMonitor.cancel(true);
            }

        }
    }

    private static class SessionMonitorTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            throw new AbstractMethodError();
        }
    }
}
