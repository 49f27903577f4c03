// Stand-in for the Facebook SDK (com.facebook): only what FacebookAuthProvider calls.
// The error a graph request answered with.
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Shows only the code and message; the SDK's string also carries the HTTP status, sub-code
        // and error type.
        return "FacebookRequestError{code=" + errorCode + ", message=" + errorMessage + "}";
    }
}
