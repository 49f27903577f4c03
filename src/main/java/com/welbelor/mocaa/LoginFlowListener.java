/*
 * Chooses the automatic sign-in path after the Play Games sign-in check calls onResult. Without
 * multi-auth it logs in with the last stored provider or, with auto Play Games on, lets
 * GameAccountCheckListener decide from the server's account lookup. With multi-auth it reorders
 * the stored providers and walks them through loginWithNextProvider, wrapping the listener in
 * LoginErrorListener. Every path starts a login request or reports one error result.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.Iterator;
import java.util.Vector;

class LoginFlowListener implements MocaaListener.Listener {
    final MocaaSDKImp sdk;
    final boolean isAutoPgs;
    final MocaaListener.LoginApiListener listener;
    final Activity activity;

    LoginFlowListener(MocaaSDKImp sdk, boolean isAutoPgs, MocaaListener.LoginApiListener listener, Activity activity) {
        this.sdk = sdk;
        this.isAutoPgs = isAutoPgs;
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * resultCode from the sign-in check is not read; the path depends only on the config and
     * isAutoPgs.
     */
    public void onResult(int resultCode) {
        SdkConfig config = this.sdk.getConfig();
        LoginProviderType lastLoginAuthType = config.getLastLoginAuthType();
        Vector<AuthProvider> ordered;
        if(!config.getAllowMultiAuth()) {
            if(!this.isAutoPgs) {
                // NULL means no provider was stored, so there is nothing to log in with
                // automatically.
                if(LoginProviderType.NULL == lastLoginAuthType) {
                    this.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN), null, null);
                    return;
                }

                GetPlayGameServiceType playGameServiceType;
                // A stored Play Games provider is refused with NOT_AVAILABLE when the config marks
                // the service NotUsing or UserCanceled; any other provider type goes straight to
                // login.
                if(LoginProviderType.GOOGLE_PLAY_GAME_SERVICES == lastLoginAuthType) {
                    playGameServiceType = config.getPlayGameServiceType();
                    if(playGameServiceType == GetPlayGameServiceType.NotUsing || playGameServiceType == GetPlayGameServiceType.UserCanceled) {
                        this.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null);
                        return;
                    }
                }

                this.sdk.login(this.activity, lastLoginAuthType, this.listener);
            } else {
                ApiRequests.makeCheckPGSGameAccount(this.sdk.activity, MocaaSDK.getSdk().getPlayerId(), new GameAccountCheckListener(this, lastLoginAuthType, config)).request();
            }
        } else {
            Vector<AuthProvider> multiLogins = config.getMultiLogin(this.sdk.activity);
            ordered = new Vector<>();
            Iterator<AuthProvider> iter = multiLogins.iterator();

            // Usable Play Games sign-ins go first, the rest keep their order
            while(iter.hasNext()) {
                AuthProvider auth = iter.next();
                if(auth.getAuthType() == LoginProviderType.GOOGLE_PLAY_GAME_SERVICES) {
                    GetPlayGameServiceType playGameServiceType = config.getPlayGameServiceType();
                    if(playGameServiceType != GetPlayGameServiceType.NotUsing && playGameServiceType != GetPlayGameServiceType.UserCanceled) {
                        // Unusable Play Games entries are dropped, not kept in place: [A, PGS, B]
                        // becomes [PGS, A, B] when usable and [A, B] otherwise. Several usable
                        // Play Games entries end up reversed, because each is inserted at index 0.
                        ordered.add(0, auth);
                    }
                } else {
                    ordered.add(auth);
                }
            }

            // An empty list, including one whose only entry was an unusable Play Games provider,
            // gives NEED_LOGIN_POPUP after an earlier login and NO_AUTOLOGIN otherwise.
            if(ordered.size() < 1) {
                if(config.getWasLogin()) {
                    this.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP), null, null);
                } else {
                    this.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN), null, null);
                }

            } else {
                // Starting at index 0 makes loginWithNextProvider clear its loginDone flag for
                // this new chain.
                this.sdk.loginWithNextProvider(this.activity, ordered, 0, new LoginErrorListener(this, this.listener));
            }
        }
    }
}
