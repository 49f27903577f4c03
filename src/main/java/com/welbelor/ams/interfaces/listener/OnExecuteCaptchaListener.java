// Receives the outcome of one captcha check.
package com.welbelor.ams.interfaces.listener;

import com.welbelor.ams.interfaces.model.ResultCaptcha;

public interface OnExecuteCaptchaListener {
    /**
     * Receives the ResultCaptcha built in CaptchaRequestHandler.answer, with its code taken from
     * ErrorCode.
     */
    void onResult(ResultCaptcha result);
}
