// Result of the captcha client's init.
package com.welbelor.ams.interfaces.model;

import com.welbelor.ams.common.constant.ErrorCode;

public class ResultInit {
    /**
     * isSuccess compares it with 0, so a code that was never set also reads as success.
     */
    private int code;
    private String message;

    /**
     * Setters return this, so a result is built in one chain.
     */
    public ResultInit setCode(int code) {
        this.code = code;
        return this;
    }

    public ResultInit setMessage(String message) {
        this.message = message;
        return this;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == ErrorCode.AMS_ERROR_SUCCESS.value();
    }
}
