// Base of the platform API tasks: authenticate, get an access token, send the request, then call back.
package com.welbelor.mocaa;

import java.net.HttpURLConnection;

/**
 * Steps run as a chain of setState calls, and each asynchronous callback enters the next state
 * from inside it.
 */
abstract class ApiTask {

    enum ApiState {
        STATUS_NEED_AUTHENTICATE, STATUS_NEED_ACCESSTOKEN, STATUS_NEED_REQUEST, STATUS_CALLBACK
    }

    /**
     * Counts entries to the token step over the whole task life. request() does not reset it.
     */
    private int tokenRequestCount = 0;

    public void request() {
        setState(ApiState.STATUS_NEED_AUTHENTICATE);
    }

    /**
     * The token step is entered once at the start and once more after a 401. A third entry ends
     * the task with the 401.
     */
    protected void setState(ApiState state) {
        switch (state) {
            case STATUS_NEED_AUTHENTICATE:
                authenticate();
                break;
            case STATUS_NEED_ACCESSTOKEN:
                // The increment comes first, so entries 1 and 2 fetch a token and entry 3 ends
                // with a 401 without a network call.
                if (++this.tokenRequestCount > 2) {
                    onHttpError(HttpURLConnection.HTTP_UNAUTHORIZED, null, null);
                    break;
                }
                getTokenManager().requestAccessToken(new HttpRequester.RequestResultListener() {
                    @Override
                    public void onRequestResult(int httpStatus, String responseBody, Exception httpError) {
                        // Only HTTP 200 with no exception goes on to the request. Anything else
                        // reaches onHttpError with the token call's status, body and exception.
                        if (HttpURLConnection.HTTP_OK == httpStatus && null == httpError) {
                            setState(ApiState.STATUS_NEED_REQUEST);
                        } else {
                            onHttpError(httpStatus, responseBody, httpError);
                        }
                    }
                });
                break;
            case STATUS_NEED_REQUEST:
                sendRequest();
                break;
            case STATUS_CALLBACK:
                onResponse();
                break;
        }
    }

    protected TokenManager getTokenManager() {
        // Tokens come from the SDK's session.
        return MocaaSDK.getSdk().getSession();
    }

    protected void authenticate() {
        // The default start skips any provider sign-in.
        setState(ApiState.STATUS_NEED_ACCESSTOKEN);
    }

    protected abstract void sendRequest();

    protected abstract void onResponse();

    protected abstract void onHttpError(int httpStatus, String responseBody, Exception httpError);
}
