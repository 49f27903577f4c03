// A platform API task that POSTs a JSON body to one endpoint and hands the result to its listener.
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses give only buildBody. This class resolves the endpoint URL, sends the body with the
 * current access token and turns the HTTP outcome into a MocaaApiResult for the optional listener.
 */
abstract class MapiPostTask extends ApiTask {

    private MocaaApiUrls.ApiEndpoint endpoint;
    private MocaaListener.ApiListener listener;

    /**
     * These three fields are written only by the request callback for non-401 answers, and
     * onResponse reads them. Until then they hold 0 and null.
     */
    private int httpStatus;
    private String responseBody;
    private Exception httpError;

    MapiPostTask(MocaaApiUrls.ApiEndpoint endpoint, MocaaListener.ApiListener listener) {
        this.endpoint = endpoint;
        this.listener = listener;
    }

    /**
     * Built in sendRequest, after the access token is there. An exception here is reported as
     * 100103.
     */
    abstract JSONObject buildBody() throws Exception;

    /**
     * The fields every request of these builders starts with. Strings go through
     * AccountIdHasher.hash and game_account_no is a plain number.
     */
    static JSONObject commonBody() throws JSONException {
        // Every field is read on each call, so a body reflects the config and device values at the
        // moment the task sends.
        MocaaSDKImp sdk = MocaaSDK.getSdk();

        JSONObject body = new JSONObject();
        body.put("service_code", AccountIdHasher.hash(sdk.getConfig().getServiceCode()));
        body.put("game_account_no", sdk.getGameAccountNo());
        body.put("uuid", AccountIdHasher.hash(MocaaDevice.getCachedUUID()));
        body.put("store_type", AccountIdHasher.hash(sdk.getConfig().getStoreTypeName()));
        body.put("language", AccountIdHasher.hash(MocaaDevice.getLanguageCode()));
        body.put("country", AccountIdHasher.hash(MocaaDevice.getCountryCode()));
        body.put("os_type", MocaaDevice.getOSType());
        body.put("client_ip", AccountIdHasher.hash(MocaaDevice.getClientIp()));
        return body;
    }

    /**
     * With a null listener the result is dropped; no builder in these files checks the listener
     * before this point.
     */
    void onResult(MocaaApiResult result) {
        if (this.listener != null) {
            this.listener.onResult(result);
        }
    }

    @Override
    protected void onHttpError(int httpStatus, String responseBody, Exception httpError) {
        // Uses the values passed in, not the stored fields that onResponse reads.
        onResult(MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, httpError));
    }

    @Override
    protected void onResponse() {
        // Reads the fields that the request callback stored when it moved the task to
        // STATUS_CALLBACK.
        onResult(MocaaApiResult.resultFromHttpResult(this.httpStatus, this.responseBody, this.httpError));
    }

    @Override
    protected void sendRequest() {

        try {
            // The URL and the body are both made before a connection exists, so a failing
            // buildBody never opens a connection.
            String requestUrl = MocaaApiUrls.getFullRestApiAddress(this.endpoint);
            String requestBody = buildBody().toString();

            // The access token is read now, at send time. A token that expired since the task was
            // built is caught by the 401 branch below.
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getTokenManager().getAccessToken());
            HttpRequester requester = new HttpRequester();
            requester.request(connection, requestBody, new HttpRequester.RequestResultListener() {
                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception httpError) {
                    ApiTask.ApiState nextState;

                    // A 401 drops the access token and asks for a new one.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        // The stored status, body and error stay untouched here, so a later
                        // onResponse never sees this 401 answer.
                        getTokenManager().expiredAccessToken();
                        nextState = ApiState.STATUS_NEED_ACCESSTOKEN;
                    }
                    else {
                        MapiPostTask.this.httpStatus = httpStatus;
                        MapiPostTask.this.responseBody = responseBody;
                        MapiPostTask.this.httpError = httpError;
                        nextState = ApiState.STATUS_CALLBACK;
                    }

                    // Exactly one state change per answer: STATUS_NEED_ACCESSTOKEN after a 401,
                    // STATUS_CALLBACK for every other status, including failed requests.
                    MapiPostTask.this.setState(nextState);
                }
            });
        }
        catch (Exception e) {
            // Any exception from URL lookup, body building, connection creation or request start
            // goes straight to the listener. The task's state is not changed here.
            onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }
}
