/*
 * Decides how to sign in when auto Play Games sign-in is on and multi-auth is off. The decision
 * uses the server's answer about which game account the current Play Games player maps to. Each
 * branch either starts sdk.login with a chosen provider type or reports
 * SDK_3RDPARTY_AUTH_NOT_AVAILABLE to the LoginFlowListener's listener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

class GameAccountCheckListener implements MocaaListener.ApiListener {
    final LoginFlowListener loginFlow;
    final LoginProviderType lastLoginAuthType;
    final SdkConfig config;

    GameAccountCheckListener(LoginFlowListener loginFlow, LoginProviderType lastLoginAuthType, SdkConfig config) {
        this.loginFlow = loginFlow;
        this.lastLoginAuthType = lastLoginAuthType;
        this.config = config;
    }

    public void onResult(MocaaApiResult result) {
        if(result.isSuccess()) {
            JSONObject response = result.getResponse();
            // A missing game_account_no reads as 0, so an absent account and any number below 1
            // both take the no-account branch.
            int gameAccountNo = response.optInt("game_account_no", 0);
            if(gameAccountNo < 1) {
                if(this.lastLoginAuthType == LoginProviderType.NULL) {
                    this.loginFlow.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null);
                } else if(LoginProviderType.GOOGLE_PLAY_GAME_SERVICES == this.lastLoginAuthType) {
                    GetPlayGameServiceType playGameServiceType = this.config.getPlayGameServiceType();
                    if(playGameServiceType == GetPlayGameServiceType.NotUsing || playGameServiceType == GetPlayGameServiceType.UserCanceled) {
                        this.loginFlow.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null);
                        return;
                    }
                    this.loginFlow.sdk.login(this.loginFlow.activity, this.lastLoginAuthType, this.loginFlow.listener);
                } else {
                    this.loginFlow.sdk.login(this.loginFlow.activity, this.lastLoginAuthType, this.loginFlow.listener);
                }
            } else if(this.lastLoginAuthType == LoginProviderType.NULL) {
                this.loginFlow.sdk.login(this.loginFlow.activity, LoginProviderType.GOOGLE_PLAY_GAME_SERVICES, this.loginFlow.listener);
            } else if(gameAccountNo == this.config.getLastLoginGameAccountNo()) {
                this.loginFlow.sdk.login(this.loginFlow.activity, this.lastLoginAuthType, this.loginFlow.listener);
            } else {
                this.loginFlow.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null);
            }
        } else {
            // A failed lookup is reported as NOT_AVAILABLE, not with the lookup's own error code.
            this.loginFlow.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null);
        }
    }
}
