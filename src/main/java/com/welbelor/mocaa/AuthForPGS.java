/*
 * Wraps GameServiceConnector so that Google Play Games sign-in fits the AuthProvider contract.
 * Login, logout and disconnect forward to the connector; its callback then copies or clears the
 * player fields, refreshes the status and reports a code mapped by convertPGSReturnCode. The
 * status is recomputed from the connector's isConnected after each call.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

public class AuthForPGS extends AuthProvider {

    private GameServiceConnector mSignIn = new GameServiceConnector();
    /**
     * Client id from the constructor, handed to the connector in initialize.
     */
    private String mClientId = "";

    public AuthForPGS(String clientId) {
        setAuthType(LoginProviderType.GOOGLE_PLAY_GAME_SERVICES);

        mClientId = clientId;
    }


    @Override
    public void initialize(Activity activity) {
        // The base setup runs first, then the connector, then the status is read, so a player who
        // is already signed in shows as Authenticated before any login call.
        super.initialize(activity);
        mSignIn.initialize(activity, mClientId);
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        // true if already signed in
        setStatus(mSignIn.isConnected()? AuthStatus.Authenticated : AuthStatus.Initialized);
    }

    @Override
    public void login(Activity activity, final MocaaListener.LoginResultListener listener) {
        mSignIn.signIn(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                int returnCode = convertPGSReturnCode(result);
                // Only a mapped code of 1 copies player_id, email and display_name from the
                // response; a failure or cancel blanks all three so no earlier player's data is
                // left behind.
                boolean loginSuccess = (returnCode == 1);
                setUserId(loginSuccess ? result.getResponse().optString("player_id") : "");
                setEmail(loginSuccess ? result.getResponse().optString("email") : "");
                setDisplayName(loginSuccess ? result.getResponse().optString("display_name") : "");

                updateStatus(activity);

                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(returnCode), getUserId(), getEmail(), getDisplayName());
                }
            }
        });

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to the connector unfiltered; any request code check
        // happens there.
        mSignIn.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void disconnect(Activity activity, final MocaaListener.DisconnectResultListener listener) {
        // Signs out through the connector, then clears the local user info whatever code comes
        // back; logout below does the same.
        mSignIn.signOut(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {

                clearUserInfo();

                updateStatus(activity);

                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(convertPGSReturnCode(result)));
                }
            }
        });
    }

    @Override
    public void logout(Activity activity, final MocaaListener.LogoutResultListener listener) {
        mSignIn.signOut(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {

                clearUserInfo();

                updateStatus(activity);

                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(convertPGSReturnCode(result)));
                }
            }
        });
    }

    @Override
    public String getToken(Context context) {
        return  mSignIn.getToken();
    }

    @Override
    public String getPartnerCode() {
        return "PTN010";
    }

    /**
     * A successful result with code 1 maps to 1, and the connector's cancel code maps to
     * SDK_3RDPARTY_AUTH_CANCEL. Anything else, including isSuccess true with another code, maps to
     * SDK_3RDPARTY_AUTH_FAILED.
     */
    private int convertPGSReturnCode(MocaaApiResult resp) {
        int errorCode = MocaaError.SDK_3RDPARTY_AUTH_FAILED;

        if(resp.isSuccess() && resp.getResultCode() == 1) {
            errorCode = 1;
        }
        else {
            if(resp.getResultCode() == MocaaError.SDK_GOOGLE_PGS_CONNECTION_CANCEL) {
                errorCode = MocaaError.SDK_3RDPARTY_AUTH_CANCEL;
            }
            else {
                errorCode = MocaaError.SDK_3RDPARTY_AUTH_FAILED;
            }
        }
        return errorCode;
    }
}
