/*
 * Wraps the caller's listener for a multi-provider login chain. The caller only sees result code
 * 1, SDK_3RDPARTY_AUTH_NO_AUTOLOGIN or SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP; any other code is
 * logged and replaced.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class LoginErrorListener implements MocaaListener.LoginApiListener {
    final LoginFlowListener loginFlow;
    final MocaaListener.LoginApiListener listener;

    LoginErrorListener(LoginFlowListener loginFlow, MocaaListener.LoginApiListener listener) {
        this.loginFlow = loginFlow;
        this.listener = listener;
    }

    public void onResult(MocaaApiResult result, String userId, String email) {
        switch(result.getResultCode()) {
            case 1:
            case MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN:
            case MocaaError.SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP:
                this.listener.onResult(result, userId, email);
                break;
            // Replaced results carry null user id and email. A recorded earlier login
            // (getWasLogin) gives the popup code, otherwise the no-autologin code.
            default:
                MocaaLog.logException(MocaaSDKImp.logTag, "Uncategoraze ErrorCode = " + result.getResultCode());
                MocaaApiResult errorResult;
                if(this.loginFlow.sdk.getConfig().getWasLogin()) {
                    errorResult = MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP);
                } else {
                    errorResult = MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN);
                }

                this.listener.onResult(errorResult, null, null);
        }

    }
}
