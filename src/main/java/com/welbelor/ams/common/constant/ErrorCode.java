// Result codes of the captcha client.
package com.welbelor.ams.common.constant;

public enum ErrorCode {
    /**
     * ResultInit.isSuccess compares against this 0.
     */
    AMS_ERROR_SUCCESS(0, "success"),
    AMS_ERROR_NETWORK(1001, "network error"),
    AMS_ERROR_CANCEL(1002, "cancelled"),
    AMS_ERROR_FAIL(1003, "failed"),
    AMS_ERROR_TIMEOUT(1004, "timeout");

    /**
     * What callers see: 0 for success and 1001 to 1004 for failures, with message() a short fixed
     * text.
     */
    private final int value;
    private final String message;

    ErrorCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public int value() {
        return value;
    }

    public String message() {
        return message;
    }
}
