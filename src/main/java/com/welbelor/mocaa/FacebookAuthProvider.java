/*
 * Wraps the Facebook Android SDK as an AuthProvider for login, logout, disconnect, profile lookup,
 * Graph path requests and game request dialogs. initialize creates one static CallbackManager, and
 * both the login callback and each game request dialog register on it. onActivityResult forwards
 * activity results to that manager, so initialize must run first and the host activity must
 * forward its results. login reuses a current unexpired access token. Otherwise it starts the
 * Facebook login flow, unless persistent login forbids it. Either way fetchUserProfile reads id,
 * email and name, and updateStatus then derives the provider status from the current access token
 * alone.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook 로그인 관리 클래스
 */
public class FacebookAuthProvider extends AuthProvider {

    /**
     * Static, so every instance shares one manager; each initialize call replaces it, and
     * callbacks registered on the old manager get no further results.
     */
    private static CallbackManager callbackManager;
    /**
     * Read from the SDK config when the provider is constructed and passed to the interactive
     * login request.
     */
    private ArrayList<String> permissions;
    /**
     * True only while a login started by login() is waiting for Facebook; onSuccess skips the
     * profile fetch when it is false, and the listener is not called.
     */
    private boolean isLoggingInProcess = false;

    FacebookAuthProvider() {
        this.permissions = MocaaSDK.getSdk().getConfig().getFBDefaultPermission();
    }

    /**
     * Asynchronous /me request: the listener is called later from the Graph callback, never from
     * this method itself.
     */
    private void fetchUserProfile(final Activity activity, AccessToken accessToken, final MocaaListener.LoginResultListener listener) {

        // Sign in 성공시 Graph API를 통해 user id 할당.
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        if (object != null) {
                            // User fields are stored before updateStatus and the listener call, so
                            // the getters passed to the listener return the new values.
                            setUserId(object.optString("id"));
                            setEmail(object.optString("email"));
                            setDisplayName(object.optString("name"));

                            // 현재 상태 업데이트. 중요
                            updateStatus(activity);
                            listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                        } else {

                            // Error 관리
                            LoginManager.getInstance().logOut();
                            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), null, null, null );
                        }
                    }
                });

        // 다음 데이터를 받아 온다.
        Bundle parameters = new Bundle();
        // Only these three fields are requested, and the callback reads them with optString, so a
        // missing key becomes an empty string.
        parameters.putString("fields", "id, email, name");
        request.setParameters(parameters);

        request.executeAsync();
    }

    @Override
    public boolean canDisconnect() {
        return true;
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        // Same steps as logout: it ends only the Facebook session, clears stored user info and
        // recomputes status. With no current token it reports SDK_3RDPARTY_AUTH_FAILED instead.
        MocaaAuthResult result = null;
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();    //FB 계정에서만 disconnect 시킨다.
            clearUserInfo();
            updateStatus(activity);
            result = MocaaAuthResult.resultFromSuccess();
        } else {
            result = MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, "Session Already closed");
        }
        listener.onResult(result);
    }

    /*
     * Graph API
     */
    public void getGraphRequest(Activity activity, final String graphPath, final MocaaListener.ApiListener listener) {

        GraphRequest graphRequest = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        /* handle the result */
                        if (response.getError() == null) {

                            MocaaLog.logDebug(TAG, "GraphRequest.newGraphPathRequest graph=" + graphPath);
                            // A successful Graph reply is wrapped as a synthetic HTTP 200 result,
                            // so callers parse it like a REST response.
                            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(200, response.getJSONObject().toString(), null);

                            listener.onResult(result);
                        } else {
                            MocaaLog.logDebug(TAG, "GraphRequest.newGraphPathRequest graph=" + graphPath + " errorCode=" + response.getError().getErrorCode() + " errorMessage=" + response.getError().getErrorMessage());
                            // Every Graph error maps to SDK_3RDPARTY_AUTH_FAILED; the Facebook
                            // error code and message appear only in the debug log.
                            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
                        }

                    }
                });

        Bundle parameters = new Bundle();
        // Asks Graph to answer with JSON rather than a redirect, so the callback always has a JSON
        // object to wrap.
        parameters.putBoolean("redirect", false);
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    @Override
    public String getPartnerCode() {
        // Fixed code identifying this provider to the server, for example as partner_code or
        // add_partner_code in the link request.
        return "PTN002";
    }

    @Override
    public String getToken(Context c) {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // With no current token the result is an empty string rather than null.
        return accessToken != null ? accessToken.getToken() : "";
    }

    @Override
    public void initialize(Activity activity) {
        // The base class is initialized before the auth type, app list and callback manager are
        // set here.
        super.initialize(activity);
        setAuthType(LoginProviderType.FACEBOOK);

        // Facebook 앱 패키지 목록 설정
        List<String> packageName = new ArrayList();
        packageName.add("com.example.facebook");
        packageName.add("com.facebook.katana");
        packageName.add("com.facebook.orca");
        packageName.add("com.facebook.android");
        setAppList(packageName);

        // Facebook callback 생성
        callbackManager = CallbackManager.Factory.create();

        // Status reflects whatever current token the Facebook SDK already holds, so a saved
        // session can show as Authenticated or Expired right after initialize.
        updateStatus(activity);
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        this.isLoggingInProcess = true;
        // The callback is registered on every call so that login results reach this call's
        // listener.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The flag is read and cleared together, so one login yields at most one
                        // profile fetch.
                        boolean isLoggingInProcess = FacebookAuthProvider.this.isLoggingInProcess;
                        FacebookAuthProvider.this.isLoggingInProcess = false;

                        if (isLoggingInProcess) {
                            fetchUserProfile(activity, loginResult.getAccessToken(), listener);
                        }
                    }

                    @Override
                    public void onCancel() {
                        FacebookAuthProvider.this.isLoggingInProcess = false;
                        listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL), null, null, null);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        FacebookAuthProvider.this.isLoggingInProcess = false;
                        MocaaLog.logError(TAG, error.getLocalizedMessage());

                        int resultCode = MocaaError.SDK_3RDPARTY_AUTH_FAILED;
                        // A cancellation reported as an error is mapped to the same cancel code as
                        // onCancel.
                        if (error instanceof FacebookOperationCanceledException) {
                            resultCode = MocaaError.SDK_3RDPARTY_AUTH_CANCEL;
                        }

                        listener.onResult(MocaaAuthResult.resultFromError(resultCode, error), null, null, null);
                    }
                });

        // Login 상태에서 만료된 페북 access token 처리
        if (AccessToken.getCurrentAccessToken() != null &&
                AccessToken.getCurrentAccessToken().isExpired()) {
            // After logging out an expired token the check below finds no token and falls through
            // to a fresh login.
            LoginManager.getInstance().logOut();
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A valid token is reused without showing any login UI.
        if (accessToken != null) {
            this.isLoggingInProcess = false;
            fetchUserProfile(activity, accessToken, listener);
            return;
        }

        // With persistent login set and no token, it fails with SDK_3RDPARTY_AUTH_NOT_AVAILABLE
        // instead of starting the interactive flow.
        if (getPersistLogin() == true && accessToken == null) {
            this.isLoggingInProcess = false;
            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null, null);
            return;
        }

        // Starts the Facebook login UI; the outcome comes back through onActivityResult, the
        // callback manager and the callback registered above.
        LoginManager.getInstance().logInWithReadPermissions(activity, this.permissions);
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        MocaaAuthResult result = null;
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();    //FB 계정에서만 로그아웃 시킨다.
            clearUserInfo();
            updateStatus(activity);
            result = MocaaAuthResult.resultFromSuccess();
        } else {
            result = MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, "Session Already closed");
        }
        listener.onResult(result);
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // Before initialize there is no manager, and results are dropped.
        if ( null != callbackManager ) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void setupParams(JSONObject params) {

    }

    /**
     * Facebook dialog 을 요청합니다.
     */
    public void showGameRequestDialog(final Activity activity, String title, String message, int optionSet, final MocaaListener.ApiListener listener) {

        GameRequestDialog requestDialog = new GameRequestDialog(activity);
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {

                String requestId = result.getRequestId();
                List<String> recipients = result.getRequestRecipients();

                JSONObject response = new JSONObject();
                try {
                    // A JSONException here is ignored, and the listener then receives whatever
                    // keys were already added.
                    response.put("requestid", requestId);
                    response.put("RequestRecipients", TextUtils.join(",", recipients));
                } catch (JSONException e) {
                }
                MocaaLog.logDebug(TAG, "GameRequestDialog onSuccess return=" + response.toString());
                // Success is reported as a synthetic HTTP 200 carrying the request id and a
                // comma-joined recipient list.
                listener.onResult(MocaaApiResult.resultFromHttpResult(200, response.toString(), null));
            }

            @Override
            public void onCancel() {
                MocaaLog.logDebug(TAG, "GameRequestDialog onCancel");
                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL));
            }

            @Override
            public void onError(FacebookException error) {
                MocaaLog.logDebug(TAG, "GameRequestDialog onError error=" + error.getMessage());
                listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE, error));
            }
        });

        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        builder.setTitle(title);
        builder.setMessage(message);

        // optionSet 1 limits recipients to app users and 2 to non-users; any other value, such as
        // 0, sets no filter.
        switch (optionSet) {
            case 1: {
                builder.setFilters(GameRequestContent.Filters.APP_USERS);
                break;
            }
            case 2: {
                builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
                break;
            }
            default: {
            }
        }

        requestDialog.show(builder.build());
    }

    @Override
    public void updateStatus(Activity activity) {

        AuthStatus status = AuthStatus.Initialized;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if( null == accessToken )
            status = AuthStatus.Initialized;
        else if( accessToken.isExpired() )
            status = AuthStatus.Expired;
        else {
            status = AuthStatus.Authenticated;
        }

        setStatus(status);
    }
}
