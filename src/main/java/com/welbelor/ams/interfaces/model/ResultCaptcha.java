// Outcome of one captcha check and whether the captcha was shown.
package com.welbelor.ams.interfaces.model;

public class ResultCaptcha {
    /**
     * An ErrorCode value: 0 on success, 1001 to 1004 otherwise.
     */
    private int code;
    /**
     * True only when the captcha dialog was shown, that is when the answer came through finish.
     */
    private boolean isShow;

    public ResultCaptcha setCode(int code) {
        this.code = code;
        return this;
    }

    public ResultCaptcha setIsShow(boolean isShow) {
        this.isShow = isShow;
        return this;
    }

    public int getCode() {
        return code;
    }

    public boolean getIsShow() {
        return isShow;
    }
}
