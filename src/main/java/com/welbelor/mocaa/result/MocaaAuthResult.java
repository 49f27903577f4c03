// Result of a login provider's own step (login, logout, disconnect), before the platform is asked.
package com.welbelor.mocaa.result;

public class MocaaAuthResult {

    /**
     * Code 1 means success, as resultFromSuccess sets it; any other value comes from the caller.
     */
    protected int mResultCode;
    /**
     * Untyped and may be null; resultFromErrorCode always leaves it null.
     */
    protected Object mErrorObject;

    /**
     * Protected, so callers go through the static factories and subclasses can reuse the fields.
     */
    protected MocaaAuthResult(int resultCode, Object errorObject) {
        this.mResultCode = resultCode;
        this.mErrorObject = errorObject;
    }

    public static MocaaAuthResult resultFromSuccess() {
        return new MocaaAuthResult(1, null);
    }

    public static MocaaAuthResult resultFromError(int resultCode, Object errorObject) {
        return new MocaaAuthResult(resultCode, errorObject);
    }

    public static MocaaAuthResult resultFromErrorCode(int resultCode) {
        return resultFromError(resultCode, null);
    }

    public int getAuthResultCode() {
        return mResultCode;
    }

    public Object getErrorObject() {
        return mErrorObject;
    }
}
