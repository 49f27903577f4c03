/*
 * Signs a user in with the Nintendo partner through the Mocaa account server, and keeps the
 * resulting tokens in a private SharedPreferences store. If an access token is already saved,
 * login sends the stored tokens to the server's nintendo/me endpoint. Otherwise it opens the
 * server's authorize page in InAppBrowserActivity and finishes the sign-in when onActivityResult
 * receives request code 9773. Both paths parse the same JSON reply, require return_code 1, save
 * the four token fields and set the user id before calling the listener stored by login. Every
 * failure path reports an error and calls clearSession, so the next login starts again at the
 * authorize page.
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

public class AuthForNintendo extends AuthProvider {

    /**
     * Set in initialize; buildAuthorizeUrl reads its package name to form the return URL, so
     * initialize must run before login opens the authorize page.
     */
    private Activity activity;
    private LoginProviderType loginType;
    /**
     * Listener from the latest login call; both reply paths report to it, and clearSession sets it
     * back to null after any failure.
     */
    private MocaaListener.LoginResultListener loginListener;

    /**
     * Opened in initialize; holds ID_TOKEN, ACCESS_TOKEN, REFRESH_TOKEN and EXPIRES_IN, and
     * clearSession empties it as a whole.
     */
    private SharedPreferences prefs;

    private String buildServerUrl(String generalServerURL) {
        return String.format(generalServerURL, MocaaApiUrls.getServerRootAddress(""));
    }

    public AuthForNintendo(LoginProviderType loginType) {
        this.loginType = loginType;
    }

    /**
     * The path is relative, so with a base URL ending in /v2/account/ the request goes to
     * /v2/account/nintendo/me; the body is the already encrypted token packet, sent as a plain
     * string.
     */
    private interface MeEndPoints {
        @POST("nintendo/me")
        Call<String> action(@HeaderMap Map<String, String> headers, @Body String devicePacket);
    }


    @Override
    public void initialize(Activity activity) {

        this.activity = activity;

        // MODE_PRIVATE keeps the token file readable by this app only.
        prefs = activity.getSharedPreferences("co.kr.nintendo.tokenstore", Activity.MODE_PRIVATE);

        if (prefs == null) {
            throw (new RuntimeException("Can't load Preferences Name:" + "co.kr.nintendo.tokenstore"));
        }

        // The login type given to the constructor becomes the auth type, which openAuthorizePage
        // later reads for the kKEY_LOGIN extra.
        setAuthType(loginType);


        MocaaSDK.getSdk().getConfig().getServerMode();
        MocaaSDK.getSdk().getConfig().getMapiLocation();
    }

    @Override
    public void updateStatus(Activity activity) {

    }

    @Override
    public void disconnect(Activity activity, final MocaaListener.DisconnectResultListener listener) {
        // Disconnect and logout do the same local work: they wipe the store and user info and
        // report success at once, with no server call.
        clearSession();
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }


    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // Kept in a field because the browser path answers later through onActivityResult, not
        // through this call.
        loginListener = listener;

        // A saved access token means an earlier sign-in finished, so the server is asked to accept
        // the stored tokens instead of showing the authorize page again.
        if (!TextUtils.isEmpty(loadAccessToken())) {
            startMeRequest(activity);
        }

        else {
            openAuthorizePage(activity);
        }
    }

    @Override
    public void logout(Activity activity, final MocaaListener.LogoutResultListener listener) {
        clearSession();
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public String getToken(Context context) {
        // Returns the stored access token, or an empty string when none has been saved or the
        // store was cleared.
        return loadAccessToken();
    }

    @Override
    public String getPartnerCode() {
        return loginType.getLoginTypeCodeName();
    }

    private void startMeRequest(Activity activity) {

        // Copied into a final local so the asynchronous callback still reports to this listener
        // even after clearSession sets the field to null.
        final MocaaListener.LoginResultListener resultListener = loginListener;

        // With no listener no result could be delivered, so the stored session is dropped and no
        // request is sent.
        if (resultListener == null) {
            MocaaLog.logError(TAG, "Login MocaaListener.LoginResultListener is null");
            clearSession();
            return;
        }

        // The bearer token comes from the SDK session, not from this class's store; the stored
        // tokens travel in the encrypted body instead.
        final String authorization = "Bearer " + MocaaSDK.getSdk().getSession().getAccessToken();

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", authorization);
        headers.put("UUID", MocaaDevice.getCachedUUID());
        // Announces AESGCM as the body encoding; the body is produced by
        // AccountKeyGenerator.encrypt and the reply is read back with AccountKeyGenerator.decrypt.
        headers.put("Enc-Mode", "AESGCM");

        String url = buildServerUrl("https://%smapi.vendor.example/v2/account/");

        // The string converter lets the String body and the String reply pass through Retrofit
        // without being mapped to objects.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(new StringConverterFactory())
                .build();

        MeEndPoints service = retrofit.create(MeEndPoints.class);
        Call<String> call = service.action(headers, AccountKeyGenerator.encrypt(buildTokenJson().toString()));

        // enqueue runs the request off the calling thread and later calls exactly one of
        // onResponse or onFailure.
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String jsonString = "";

                try {
                    // Any non-2xx status ends the login here as a network error carrying the
                    // status, e.g. a 401 gives "Http Response Code = 401".
                    if (!response.isSuccessful()) {
                        MocaaLog.logError(TAG, "Fail Call Nintendo ME, response =" + response.message());
                        resultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(response.code())), null, null, null);
                        clearSession();
                        return;
                    }

                    // jsonString is declared outside the try so the JSON catch below can log the
                    // decrypted text that failed to parse.
                    jsonString = AccountKeyGenerator.decrypt(response.body().toString());
                    JSONObject jsonRes = new JSONObject(jsonString);

                    // A missing return_code reads as 0, so only an explicit 1 counts as success.
                    int returnCode = jsonRes.optInt("return_code", 0);

                    if (returnCode != 1) {
                        MocaaLog.logError(TAG, "Fail Nintendo ME returnCode =" + returnCode);
                        resultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, "returnCode = " + returnCode), null, null, null);
                        clearSession();
                        return;
                    }

                    // Missing keys fall back to empty strings and an expires_in of 0, so a reply
                    // holding only return_code 1 still succeeds and overwrites the store with
                    // empty tokens.
                    String id = jsonRes.optString("id");

                    String idToken = jsonRes.optString("id_token", "");
                    String accessToken = jsonRes.optString("access_token", "");
                    String refreshToken = jsonRes.optString("refresh_token", "");
                    int expiresIn = jsonRes.optInt("expires_in", 0);

                    // The new tokens replace the old ones, so the next login sends these to the
                    // server.
                    saveTokens(idToken, accessToken, refreshToken, expiresIn);
                    setUserId(id);

                    resultListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                } catch (JSONException jsonError) {
                    MocaaLog.logError(TAG, "Fail Nintendo ME JSONException jsonString=" + jsonString);
                    if (resultListener != null) {
                        resultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "JSONException = " + jsonError.getMessage()), null, null, null);
                    }
                    clearSession();
                } catch (Exception parseError) {
                    MocaaLog.logError(TAG, "Fail Nintendo ME Exception : " + parseError.getMessage());
                    if (resultListener != null) {
                        resultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_EXCEPTION, parseError.getMessage()), null, null, null);
                    }
                    clearSession();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                MocaaLog.logError(TAG, "Fail Nintendo ME onFailure throwable=" + t.getMessage());
                if (resultListener != null) {
                    resultListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, t.getMessage()), null, null, null);
                }
                clearSession();
            }
        });
    }


    /**
     * The outcome comes back to onActivityResult under request code 9773, so the number here and
     * the check there must stay equal.
     */
    private void openAuthorizePage(Activity activity) {
        String url = buildAuthorizeUrl();
        Intent inAppBrowserIntent = new Intent(activity, InAppBrowserActivity.class);
        inAppBrowserIntent.putExtra("kKEY_ACTIVITY_TYPE", 1);
        inAppBrowserIntent.putExtra("kKEY_URL", url);
        inAppBrowserIntent.putExtra("kKEY_USE_TOP_FRAME", true);
        inAppBrowserIntent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        inAppBrowserIntent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        inAppBrowserIntent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        inAppBrowserIntent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        inAppBrowserIntent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        inAppBrowserIntent.putExtra("kKEY_LOGIN", getAuthType().getLoginTypeKeyName());
        activity.startActivityForResult(inAppBrowserIntent, 9773);
    }

    /**
     * Builds the packet for the me call from stored values; every string field passes through
     * AccountIdHasher.hash and only expires_in is sent as stored.
     */
    private JSONObject buildTokenJson() {
        String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
        String partnerCode = loginType.getLoginTypeCodeName();
        String idToken = loadIdToken();
        String accessToken = loadAccessToken();
        String refreshToken = loadRefreshToken();
        int expiresIn = loadExpiresIn();

        JSONObject tokenRequestJson = new JSONObject();
        try {
            tokenRequestJson.put("service_code", AccountIdHasher.hash(serviceCode));
            tokenRequestJson.put("partner_code", AccountIdHasher.hash(partnerCode));
            tokenRequestJson.put("id_token", AccountIdHasher.hash(idToken));
            tokenRequestJson.put("access_token", AccountIdHasher.hash(accessToken));
            tokenRequestJson.put("refresh_token", AccountIdHasher.hash(refreshToken));
            tokenRequestJson.put("expires_in", expiresIn);

        } catch (JSONException ignored) {
        }

        return tokenRequestJson;
    }

    private String buildAuthorizeUrl() {
        Map<String, String> authorizePostParams = new HashMap<String, String>();
        authorizePostParams.put("serviceCode", MocaaSDK.getSdk().getConfig().getServiceCode());
        authorizePostParams.put("partnerCode", loginType.getLoginTypeCodeName());
        authorizePostParams.put("returnUrl", activity.getPackageName() + "://mocaa");
        authorizePostParams.put("state", generateState());

        String url = buildServerUrl("https://%smapi.vendor.example/v2/account/nintendo/Authorize");

        return String.format("%s?%s", url, QueryStringBuilder.getQueryParameter(authorizePostParams));
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes belong to other flows and are ignored.
        if (requestCode == 9773) {
            if (Activity.RESULT_OK == resultCode) {
                // The browser hands back the server's JSON reply as a string in the code extra,
                // with the same return_code and token fields as the me reply.
                String responseString = data.getStringExtra("code");
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        JSONObject jsonRes = new JSONObject(responseString);
                        int returnCode = jsonRes.optInt("return_code", 0);

                        if (returnCode != 1) {
                            MocaaLog.logError(TAG, "Fail Nintendo onActivity returnCode =" + returnCode);
                            // This path reads the loginListener field directly, so login must have
                            // stored a listener before the browser returns.
                            loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, "returnCode = " + returnCode), null, null, null);
                            clearSession();
                            return;
                        }

                        String id = jsonRes.optString("id");

                        String idToken = jsonRes.optString("id_token", "");
                        String accessToken = jsonRes.optString("access_token", "");
                        String refreshToken = jsonRes.optString("refresh_token", "");
                        int expiresIn = jsonRes.optInt("expires_in", 0);

                        saveTokens(idToken, accessToken, refreshToken, expiresIn);
                        setUserId(id);

                        loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                    } catch (JSONException jsonError) {
                        MocaaLog.logError(TAG, "Fail Nintendo JSONException code=" + responseString);
                        // A reply that is not valid JSON is reported as a network error, as on the
                        // me path.
                        loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "JSONException = " + jsonError.getMessage()), null, null, null);
                        clearSession();
                    }

                } else {
                    MocaaLog.logError(TAG, "Fail Nintendo onActivity empty code");
                    loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, "empty code"), null, null, null);
                    clearSession();
                }
            } else {
                // Any result other than RESULT_OK, such as the user backing out of the browser, is
                // reported as a cancel.
                MocaaLog.logError(TAG, "Fail Nintendo onActivity resultCode =" + resultCode);
                loginListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL), null, null, null);
                clearSession();
            }
        }
    }

    /**
     * Draws 130 random bits and writes them in base 32, at most 26 digits from 0-9 and a-v;
     * URLEncoder leaves those characters unchanged, so encoding does not alter the value.
     */
    private String generateState() {
        SecureRandom secureRandom = new SecureRandom();
        String state = new BigInteger(130, secureRandom).toString(32);
        try {
            return URLEncoder.encode(state, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return state;
        }
    }


    /**
     * Resets all sign-in state: it empties the whole token store, clears the user info held by the
     * base class and drops the listener, so a new login must supply one.
     */
    private void clearSession() {
        // prefs stays null until initialize, so a call made before that only clears user info.
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            // commit writes synchronously, so a login right after this sees the empty store and
            // goes to the authorize page.
            edit.commit();
        }
        clearUserInfo();
        loginListener = null;
    }


    /**
     * All four values go out in one commit, so the store never mixes tokens from two different
     * replies.
     */
    private void saveTokens(String idToken, String accessToken, String refreshToken, int expiresIn) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ID_TOKEN", idToken);
        edit.putString("ACCESS_TOKEN", accessToken);
        edit.putString("REFRESH_TOKEN", refreshToken);
        edit.putInt("EXPIRES_IN", expiresIn);
        edit.commit();
    }


    /**
     * A null or empty value both come back as "", so callers only ever test for empty.
     */
    private String loadIdToken() {
        String idToken = prefs.getString("ID_TOKEN", "");
        if (TextUtils.isEmpty(idToken)) {
            return "";
        }
        return idToken;
    }

    private String loadAccessToken() {
        String accessToken = prefs.getString("ACCESS_TOKEN", "");
        if (TextUtils.isEmpty(accessToken)) {
            return "";
        }
        return accessToken;
    }


    /**
     * The refresh token and the expiry are sent back as stored, as "" and 0 when nothing was
     * saved.
     */
    private String loadRefreshToken() {
        return prefs.getString("REFRESH_TOKEN", "");
    }

    private int loadExpiresIn() {
        return prefs.getInt("EXPIRES_IN", 0);
    }


}
