// The SDK's settings: the init properties plus the server's config in one Bundle, and the state kept across restarts.
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Further init property keys read here:
 * MOCAA_USE_WELBELOR_SSO (boolean) - the CS page and web view headers use the SSO cookie.
 * FACEBOOK_DEFAULT_PERMISSION (String) - comma separated Facebook read permissions.
 * WEBVIEW_LANGUAGE (String) - language code of the web views.
 */
public class SdkConfig {
    /**
     * Tag used when stored billing properties cannot be parsed or updated.
     */
    private static final String logTag = SdkConfig.class.getName();
    /**
     * All state kept across restarts is in this one private preferences file.
     */
    private static final String PREFS_NAME = "mocaa_sdk_config";

    private final Activity activity;
    private final Bundle bundle;
    private final SharedPreferences prefs;
    /**
     * Loaded lazily from the "multi_login" preference by getMultiLogin, then kept in memory and
     * written back by saveMultiLogin.
     */
    private Vector<AuthProvider> multiLogin;

    SdkConfig(Activity activity, Bundle initProperties) {
        this.activity = activity;
        // The init properties are copied, so setWebviewLanguage changes this copy and not the
        // caller's bundle.
        this.bundle = new Bundle(initProperties);
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    /**
     * Returns the same live bundle as getBundle, so changes made through either one show in both.
     */
    public Bundle getMetaData() {
        return this.bundle;
    }

    public String getServerMode() {
        // The live server mode applies when SERVER_MODE is not set.
        return this.bundle.getString("SERVER_MODE", "SERVER_LIVE");
    }

    public String getMapiLocation() {
        return this.bundle.getString("MAPI_LOCATION", "");
    }

    public String getServiceCode() {
        return this.bundle.getString("SERVICE_CODE", "");
    }

    public String getClientId() {
        return this.bundle.getString("CLIENT_ID", "");
    }

    public String getClientSecret() {
        return this.bundle.getString("CLIENT_SECRET", "");
    }

    public String getStoreTypeName() {
        return this.bundle.getString("STORE_TYPE", "");
    }

    public String getAccessToken() {
        // Read from the SDK session on each call, not from the bundle.
        return MocaaSDK.getSdk().getSession().getAccessToken();
    }

    public boolean getUseWelbelorSSO() {
        return this.bundle.getBoolean("MOCAA_USE_WELBELOR_SSO", false);
    }

    public boolean getAllowMultiAuth() {
        return this.bundle.getBoolean("MOCAA_ALLOW_MULTI_AUTH", false);
    }

    public ArrayList<String> getFBDefaultPermission() {
        // The list is split on commas with no trimming, e.g. the default gives ["public_profile",
        // "email"], while "a, b" gives "a" and " b".
        return new ArrayList<>(Arrays.asList(this.bundle.getString("FACEBOOK_DEFAULT_PERMISSION", "public_profile,email").split(",")));
    }

    public String getWebviewLanguage() {
        return this.bundle.getString("WEBVIEW_LANGUAGE", "");
    }

    public void setWebviewLanguage(String languageCode) {
        this.bundle.putString("WEBVIEW_LANGUAGE", languageCode);
    }

    public GetPlayGameServiceType getPlayGameServiceType() {
        // A missing or empty GOOGLE_CLIENT_ID means NotUsing; any other value turns Play Games on.
        return TextUtils.isEmpty(this.bundle.getString("GOOGLE_CLIENT_ID")) ? GetPlayGameServiceType.NotUsing : GetPlayGameServiceType.Using;
    }

    public boolean usePlayGameService() {
        return getPlayGameServiceType() == GetPlayGameServiceType.Using;
    }

    public LoginProviderType getLastLoginAuthType() {
        // An empty string is parsed when no login type has been stored yet.
        return LoginProviderType.parse(this.prefs.getString("last_login_type", ""));
    }

    public void setLastLoginAuthType(LoginProviderType type) {
        // apply updates the in-memory preferences at once and writes to disk in the background, as
        // do all the setters below.
        this.prefs.edit().putString("last_login_type", type.getLoginTypeKeyName()).apply();
    }

    public int getLastLoginGameAccountNo() {
        // Gives 0 when no game account number has been stored yet.
        return this.prefs.getInt("last_login_game_account_no", 0);
    }

    public void setLastLoginGameAccountNo(int gameAccountNo) {
        this.prefs.edit().putInt("last_login_game_account_no", gameAccountNo).apply();
    }

    public boolean getWasLogin() {
        return this.prefs.getBoolean("was_login", false);
    }

    public void setWasLogin(boolean wasLogin) {
        this.prefs.edit().putBoolean("was_login", wasLogin).apply();
    }

    public String getDeviceToken() {
        return this.prefs.getString("device_token", "");
    }

    public void setDeviceToken(String token) {
        this.prefs.edit().putString("device_token", token).apply();
    }

    public int getPushNotificationWakeUpDurationTime() {
        return this.prefs.getInt("push_wake_up_duration_time", 0);
    }

    public void setPushNotificationWakeUpDurationTime(int durationTime) {
        this.prefs.edit().putInt("push_wake_up_duration_time", durationTime).apply();
    }

    public boolean isPermissionDenied(String permission) {
        // Each permission has its own key, "permission_denied_" followed by the permission name,
        // which defaults to false.
        return this.prefs.getBoolean("permission_denied_" + permission, false);
    }

    public void setPermissionDenied(String permission, boolean denied) {
        this.prefs.edit().putBoolean("permission_denied_" + permission, denied).apply();
    }

    /**
     * The providers are made again from the stored type names on the first call after a restart.
     */
    public Vector<AuthProvider> getMultiLogin(Activity activity) {
        // Reads the preference only while the list is null. After clearMultiLogin the list is
        // empty but not null, so the stored names are not read again.
        if (this.multiLogin == null) {
            this.multiLogin = new Vector<>();
            // An empty stored string splits into no names, so the list starts empty.
            for (String name : TextUtils.split(this.prefs.getString("multi_login", ""), ",")) {
                this.multiLogin.add(AuthProviderFactory.createAuth(activity, LoginProviderType.parse(name)));
            }
        }
        return this.multiLogin;
    }

    public void addMultiLogin(AuthProvider auth) {
        // Uses the activity from the constructor to rebuild the list if it has not been loaded
        // yet.
        Vector<AuthProvider> providers = getMultiLogin(this.activity);
        Iterator<AuthProvider> iterator = providers.iterator();
        while (iterator.hasNext()) {
            // Removes every provider with the same auth type, then appends the new one, so the
            // newest login moves to the end. For example, [A, B] plus a new A gives [B, A].
            if (iterator.next().getAuthType() == auth.getAuthType()) {
                iterator.remove();
            }
        }
        providers.add(auth);
        saveMultiLogin();
    }

    public void clearMultiLogin() {
        // Replaces the list rather than clearing it, and the save then writes an empty string.
        this.multiLogin = new Vector<>();
        saveMultiLogin();
    }

    private void saveMultiLogin() {
        List<String> names = new ArrayList<>();
        // multiLogin is non-null here, because both callers set it just before saving.
        for (AuthProvider auth : this.multiLogin) {
            names.add(auth.getAuthType().getLoginTypeKeyName());
        }
        // Only type names are stored; the providers themselves are made again from these names by
        // getMultiLogin.
        this.prefs.edit().putString("multi_login", TextUtils.join(",", names)).apply();
    }

    private JSONObject loadGoogleBillingProperties() {
        try {
            // All products share one JSON object keyed by product id, stored under a single
            // preference.
            return new JSONObject(this.prefs.getString("google_billing_property", "{}"));
        } catch (JSONException e) {
            MocaaLog.logError(logTag, e.toString());
            // A stored value that does not parse is logged and treated as empty, so the next
            // upsert overwrites it.
            return new JSONObject();
        }
    }

    public HashMap<String, String> getGoogleBillingProperty(String productId) {
        HashMap<String, String> property = new HashMap<>();
        // optJSONObject gives null for an unknown product id or a value that is not an object, and
        // the map then comes back empty.
        JSONObject item = loadGoogleBillingProperties().optJSONObject(productId);
        if (item != null) {
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns each value into a string, so numbers and booleans come back as
                // text.
                property.put(key, item.optString(key));
            }
        }
        return property;
    }

    public void upsertGoogleBillingProperty(String productId, HashMap<String, String> property) {
        JSONObject properties = loadGoogleBillingProperties();
        try {
            // Replaces the product's whole entry; keys missing from the new map are dropped rather
            // than merged.
            properties.put(productId, new JSONObject(property));
        } catch (JSONException e) {
            MocaaLog.logError(logTag, e.toString());
        }
        // The write happens even after a JSONException, then storing the properties without this
        // product's change.
        this.prefs.edit().putString("google_billing_property", properties.toString()).apply();
    }

    public void removeGoogleBillingProperty(String productId) {
        JSONObject properties = loadGoogleBillingProperties();
        // Removing an unknown product id leaves the object unchanged, but it is still written
        // back.
        properties.remove(productId);
        this.prefs.edit().putString("google_billing_property", properties.toString()).apply();
    }

    public List<JSONObject> toListGoogleBillingProperty() {
        List<JSONObject> list = new ArrayList<>();
        JSONObject properties = loadGoogleBillingProperties();
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            // Each entry is read again from preferences through getGoogleBillingProperty. The
            // product id keys are not kept, so an entry such as {"p1":{"a":"1"}} becomes just
            // {"a":"1"} in the list.
            list.add(new JSONObject(getGoogleBillingProperty(keys.next())));
        }
        return list;
    }
}
