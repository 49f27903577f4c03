/*
 * Runs Apple sign-in through an in-app browser and keeps the returned tokens in a private
 * SharedPreferences file. When login finds a stored ID token, it re-checks that token by posting
 * an encrypted, hashed token bundle to the account server's appleid/me endpoint through Retrofit.
 * Otherwise it opens InAppBrowserActivity on an authorize URL and waits for onActivityResult with
 * RC_APPLE. Both paths parse a JSON payload in which return_code 1 means success, then store the
 * tokens, set the user id and status, and report to the login listener. Every failure path reports
 * an error and then calls clearTokens, which wipes the store, the user info and the listener.
 * initialize must run first, because it sets prefs and activity.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.ui.InAppBrowserActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public class AuthForApple extends AuthProvider {
    /**
     * Name of the SharedPreferences file opened in initialize. clearTokens clears this entire
     * file, not just the four keys below.
     */
    private final static String TOKEN_STORE_NAME = "co.kr.apple.tokenstore";

    private final static String ID_TOKEN_KEY = "ID_TOKEN";
    private final static String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
    private final static String REFRESH_TOKEN_KEY = "REFRESH_TOKEN";
    private final static String EXPIRES_IN_KEY = "EXPIRES_IN";

    /**
     * Request code passed to startActivityForResult. onActivityResult ignores results that carry
     * any other code.
     */
    private final static int RC_APPLE = 9773;

    /**
     * Set only by initialize. buildAuthorizeUrl reads it for the package name, so the browser path
     * requires initialize to have run.
     */
    private Activity activity;
    private SharedPreferences prefs;
    private LoginProviderType loginProvider;
    /**
     * Held from login until a result is delivered. clearTokens resets it to null, so each login
     * call must set it again before its result arrives.
     */
    private MocaaListener.LoginResultListener loginResultListener;

    /**
     * The request body is sent as an already encrypted string, and the reply is read back as a raw
     * string through StringConverterFactory.
     */
    private interface MeEndPoints {
        @POST("appleid/me")
        Call<String> action(@HeaderMap Map<String,String> headerValue,
                            @Body String params);
    }

    /**
     * The provider type is used for setAuthType and as the partner code in both the authorize URL
     * and the token JSON.
     */
    public AuthForApple(LoginProviderType loginProvider) {
        this.loginProvider = loginProvider;
    }

    @Override
    public void initialize(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(TOKEN_STORE_NAME, Activity.MODE_PRIVATE);
        // Failing here stops initialization before the status reaches Initialized.
        if(this.prefs == null){
            throw new RuntimeException("Can't load Preferences Name:" + TOKEN_STORE_NAME);
        }
        setAuthType(loginProvider);

        MocaaSDK.getSdk().getConfig().getServerMode();
        MocaaSDK.getSdk().getConfig().getMapiLocation();
        // The status moves to Authenticated only after a result with return_code 1.
        setStatus(AuthStatus.Initialized);
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        loginResultListener = listener;
        // A non-empty stored ID token means an earlier sign-in, so the server is asked to confirm
        // it instead of showing the browser again.
        String idToken = loadIdToken();
        if (!TextUtils.isEmpty(idToken)) {
            // require me processing
            requestAppleMe(activity);
            return;
        }

        startAuthorizeBrowser(activity);
    }

    @Override
    public void updateStatus(Activity activity) {

    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // No server call is made here. The local tokens and user info are wiped and success is
        // reported synchronously; disconnect does exactly the same.
        clearTokens();
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        clearTokens();
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public String getToken(Context context) {
        // Returns "" when no ID token is stored.
        return loadIdToken();
    }

    @Override
    public String getPartnerCode() {
        return loginProvider.getLoginTypeCodeName();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_APPLE) {
            if (Activity.RESULT_OK == resultCode) {
                // The "code" extra carries a JSON string with the same fields as the me response,
                // not a bare authorization code.
                String code = data.getStringExtra("code");
                if (!TextUtils.isEmpty(code)) {
                    try {
                        JSONObject json = new JSONObject(code);
                        // A missing return_code defaults to 0, which falls into the generic
                        // failure branch below.
                        int returnCode = json.optInt("return_code", 0);
                        // The code treats 90135 as a user cancel rather than a failure.
                        if (90135 == returnCode) {
                            MocaaLog.logError(TAG, "User Cancel Apple onActivity returnCode =" + returnCode);
                            loginResultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_CANCEL, "returnCode = " + returnCode), null, null, null);
                            clearTokens();

                        } else if (returnCode != 1) {
                            MocaaLog.logError(TAG, "Fail Apple onActivity returnCode =" + returnCode);
                            loginResultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, "returnCode = " + returnCode), null, null, null);
                            clearTokens();
                        } else {
                            String user_id = json.optString("id");
                            String id_token = json.optString("id_token", "");
                            String access_token = json.optString("access_token", "");
                            String refresh_token = json.optString("refresh_token", "");
                            int expires_in = json.optInt("expires_in", 0);

                            // On this path the refresh token also goes to setRevokeCriteria, and
                            // the status is set before the tokens are saved.
                            setRevokeCriteria(refresh_token);
                            setStatus(AuthStatus.Authenticated);
                            saveTokens(id_token, access_token, refresh_token, expires_in);
                            setUserId(user_id);
                            loginResultListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is reported as a network error, with the parser message
                        // as detail.
                        MocaaLog.logError(TAG, "Fail Apple JSONException code=" + code);
                        loginResultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "JSONException = " + e.getMessage()), null, null, null);
                        clearTokens();
                    }

                } else {
                    MocaaLog.logError(TAG, "Fail Apple onActivity empty code");
                    loginResultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, "empty code"), null, null, null);
                    clearTokens();
                }
            }else {
                MocaaLog.logError(TAG, "Fail Apple onActivity resultCode =" + resultCode);
                loginResultListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL), null, null, null);
                clearTokens();
            }
        }
    }

    private void saveTokens(String idToken, String accessToken, String refreshToken, int expiresIn) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ID_TOKEN_KEY, idToken);
        edit.putString(ACCESS_TOKEN_KEY, accessToken);
        edit.putString(REFRESH_TOKEN_KEY, refreshToken);
        edit.putInt(EXPIRES_IN_KEY, expiresIn);
        // commit writes synchronously, so the tokens are persisted before the listener is called
        // on the next line of each caller.
        edit.commit();
    }

    private String loadIdToken() {
        String token = prefs.getString(ID_TOKEN_KEY, "");
        // A missing key and an empty value both come back as "".
        if (TextUtils.isEmpty(token))
            return "";
        return token;
    }

    private String loadAccessToken() {
        String token = prefs.getString(ACCESS_TOKEN_KEY, "");
        if (TextUtils.isEmpty(token))
            return "";
        return token;
    }

    private String loadRefreshToken() {
        return prefs.getString(REFRESH_TOKEN_KEY, "");
    }

    private int loadExpiresIn() {
        return prefs.getInt(EXPIRES_IN_KEY, 0);
    }

    private void clearTokens() {
        // The null guard lets clearTokens run even if initialize never set prefs.
        if( prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            edit.commit();
        }

        clearUserInfo();
        // Because the field is nulled here, each failure is reported at most once through it.
        loginResultListener = null;
    }


    private void requestAppleMe(final Activity activity) {

        // The listener is captured before the asynchronous call, because clearTokens may null the
        // field before the callbacks run; the callbacks use only this copy.
        final MocaaListener.LoginResultListener resultListener = loginResultListener;
        if (loginResultListener == null) {
            MocaaLog.logError(TAG, "Login MocaaListener.LoginResultListener is null");
            clearTokens();
            return;
        }

        // buildServerUrl fills the %s. The base URL ends in '/', as Retrofit requires, so
        // "appleid/me" resolves to .../v2/account/appleid/me.
        String mapiAddr = "https://%smapi.service.example/v2/account/";
        mapiAddr = buildServerUrl(mapiAddr);

        // The bearer token is the SDK session's access token. The Apple tokens travel only inside
        // the encrypted body.
        String token = "Bearer " + MocaaSDK.getSdk().getSession().getAccessToken();

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", token);
        headerMap.put("UUID", MocaaDevice.getCachedUUID());
        headerMap.put("Enc-Mode", "AESGCM");

        // A new Retrofit instance is built for each call. StringConverterFactory lets the String
        // body and the reply pass as plain text.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(mapiAddr)
                .addConverterFactory(new StringConverterFactory())
                .build();

        MeEndPoints meEndPoints = retrofit.create(MeEndPoints.class);

        JSONObject jsonObject = buildTokenJson();
        // The JSON of hashed tokens from buildTokenJson is encrypted with AccountKeyGenerator
        // before it is sent.
        final String encryptedBody = AccountKeyGenerator.encrypt(jsonObject.toString());
        Call<String> call = meEndPoints.action( headerMap, encryptedBody );
        call.enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                MocaaLog.logError(TAG, "Fail Apple ME onFailure throwable=" + throwable.getMessage());

                if( resultListener != null ) {
                    resultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, throwable.getMessage()), null, null, null);
                }
                clearTokens();
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String jsonString = "";
                try {
                    // A non-2xx reply becomes a network error carrying the status, for example
                    // "Http Response Code = 401".
                    if ( !response.isSuccessful()) {
                        MocaaLog.logError(TAG, "Fail Call Apple ME, response =" + response.message());
                        resultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(response.code())), null, null, null);
                        clearTokens();
                        return;
                    }

                    // The body is decrypted before parsing. Exceptions from decryption other than
                    // JSONException land in the generic catch below.
                    jsonString = AccountKeyGenerator.decrypt(response.body().toString());

                    JSONObject json = new JSONObject(jsonString);
                    int returnCode = json.optInt("return_code", 0);

                    if (returnCode != 1) {
                        MocaaLog.logError(TAG, "Fail Apple ME returnCode =" + returnCode);
                        resultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, "returnCode = " + returnCode), null, null, null);
                        clearTokens();
                        return;
                    }

                    String user_id = json.optString("id");
                    String id_token = json.optString("id_token", "");
                    String access_token = json.optString("access_token", "");
                    String refresh_token = json.optString("refresh_token", "");
                    int expires_in = json.optInt("expires_in", 0);

                    // Unlike the browser path, setRevokeCriteria is not called here, and the
                    // status is set after saving.
                    saveTokens(id_token, access_token, refresh_token, expires_in);
                    setUserId(user_id);
                    setStatus(AuthStatus.Authenticated);
                    resultListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());

                } catch (JSONException e) {
                    MocaaLog.logError(TAG, "Fail Apple ME JSONException jsonString=" + jsonString);
                    if (resultListener != null) {
                        resultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "JSONException = " + e.getMessage()), null, null, null);
                    }
                    clearTokens();
                } catch (Exception e) {
                    MocaaLog.logError(TAG, "Fail Apple ME Exception : " + e.getMessage());
                    if (resultListener != null) {
                        resultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_EXCEPTION, e.getMessage()), null, null, null);
                    }

                    clearTokens();
                }
            }
        });

    }

    private String buildAuthorizeUrl() {

        String pattern = "https://%smapi.service.example/v2/account/appleid/Authorize";
        pattern = buildServerUrl(pattern);

        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", MocaaSDK.getSdk().getConfig().getServiceCode());
        params.put("partnerCode", loginProvider.getLoginTypeCodeName());
        String packageName = activity.getPackageName();
        params.put("returnUrl", packageName + "://mocaa");

        // A fresh random state is generated for each authorize request.
        params.put("state", generateState());
        String queryString = QueryStringBuilder.getQueryParameter(params);
        // The query string is appended after '?', giving
        // "<pattern>?serviceCode=...&partnerCode=...".
        String url = String.format("%s?%s", pattern, queryString);

        return url;
    }

    private void startAuthorizeBrowser(Activity activity) {
        String authUrl = buildAuthorizeUrl();

        Intent intent = new Intent(activity, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", 1);
        intent.putExtra("kKEY_URL", authUrl);
        intent.putExtra("kKEY_USE_TOP_FRAME", false);
        intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        // Passes the provider's key name so the browser activity knows which login it is hosting.
        intent.putExtra("kKEY_LOGIN", getAuthType().getLoginTypeKeyName());
        // The outcome comes back through onActivityResult with RC_APPLE.
        activity.startActivityForResult(intent, RC_APPLE);
    }


    private static String generateState() {

        SecureRandom random = new SecureRandom();
        // 130 random bits printed in base 32 give at most 26 characters (130/5), each drawn from
        // 0-9 and a-v.
        String state = new BigInteger(130, random).toString(32);
        String encodedValue = null;
        try {
            // These characters are URL-safe, so the encoded value normally equals the raw state.
            encodedValue = URLEncoder.encode(state, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 encoding throws, the raw state is used instead.
            return state;
        }
        return encodedValue;
    }

    private String buildServerUrl(String pattern) {
        // The root address string replaces the single %s in the pattern.
        String server = MocaaApiUrls.getServerRootAddress("");
        return String.format(pattern, server);
    }

    private JSONObject buildTokenJson() {
        String service_code = MocaaSDK.getSdk().getConfig().getServiceCode();
        String partner_code = loginProvider.getLoginTypeCodeName();
        String id_token = loadIdToken();
        String access_token = loadAccessToken();
        String refresh_token = loadRefreshToken();
        int expires_in = loadExpiresIn();

        JSONObject json = new JSONObject();
        try {
            // Every string value is hashed with AccountIdHasher before encryption. expires_in is
            // sent as a plain integer.
            json.put("service_code", AccountIdHasher.hash(service_code));
            json.put("partner_code", AccountIdHasher.hash(partner_code));
            json.put("id_token", AccountIdHasher.hash(id_token));
            json.put("access_token", AccountIdHasher.hash(access_token));
            json.put("refresh_token", AccountIdHasher.hash(refresh_token));
            json.put("expires_in", expires_in);
        }catch(JSONException ignore){
        }
        return json;
    }
}
