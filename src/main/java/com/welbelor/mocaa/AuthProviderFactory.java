// Makes and initializes the login provider of a provider type.
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

class AuthProviderFactory {

    /**
     * Every returned provider has already had initialize called, so a guest comes back
     * Authenticated.
     */
    static AuthProvider createAuth(Activity activity, LoginProviderType type) {
        AuthProvider auth;
        switch (type) {
            case GUEST:
                auth = new AuthForGuest();
                break;
            case GOOGLE:
                auth = new AuthForGoogle();
                break;
            case FACEBOOK:
                auth = new FacebookAuthProvider();
                break;
            case GOOGLE_PLAY_GAME_SERVICES:
                // The client id comes from the config bundle; a missing key gives "".
                auth = new AuthForPGS(MocaaSDK.getSdk().getConfig().getBundle().getString("GOOGLE_CLIENT_ID", ""));
                break;
            case APPLE:
                // These classes take the type, so NINTENDO and NINTENDO_DEV share one class and
                // each keeps its own type.
                auth = new AuthForApple(type);
                break;
            case NINTENDO:
            case NINTENDO_DEV:
                auth = new AuthForNintendo(type);
                break;
            default:
                // Any other type, including NULL, gets a provider that fails its calls instead of
                // a null return, so callers need no null check.
                auth = new UnsupportedAuth(type);
                break;
        }
        auth.initialize(activity);
        return auth;
    }

    /**
     * A type with no provider class: every call answers 100205.
     */
    private static class UnsupportedAuth extends AuthProvider {

        UnsupportedAuth(LoginProviderType type) {
            setAuthType(type);
        }

        @Override
        public void login(Activity activity, MocaaListener.LoginResultListener listener) {
            // Answers right away, with a null user id, email and display name.
            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null, null);
        }

        @Override
        public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        }

        @Override
        public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        }

        @Override
        public String getToken(Context context) {
            return "";
        }

        @Override
        public String getPartnerCode() {
            // The partner code still comes from the type's code name.
            return getAuthType().getLoginTypeCodeName();
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void updateStatus(Activity activity) {
        }
    }
}
