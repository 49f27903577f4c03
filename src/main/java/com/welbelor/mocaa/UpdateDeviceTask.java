/*
 * Registers this device with the UPDATE_DEVICE endpoint for a given game account number and pin
 * id, as an ApiTask. sendRequest builds the body from SDK config, device values and the push
 * registration id, and posts it with the token manager's access token. A 401 reply marks the token
 * expired and returns the task to STATUS_NEED_ACCESSTOKEN. Other replies are stored in fields and
 * move the task to STATUS_CALLBACK, where onResponse reports them. Every listener call here is
 * null-checked, so a null listener makes the update silent.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateDeviceTask extends ApiTask {

    private Activity activity;
    private MocaaListener.ApiListener listener;

    /**
     * Supplied by the caller rather than read from the SDK, and sent unhashed inside params.
     */
    private int gameAccountNo;
    private String pinId;

    private int httpStatus;
    private String responseBody;
    private Exception httpError;

    public UpdateDeviceTask(Activity activity, int gameAccountNo, String pin, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.gameAccountNo = gameAccountNo;
        this.pinId = pin;
    }

    /**
     * Service code, uuid, device token and client IP go through AccountIdHasher.hash, while
     * os_type, pns_type and the params values are sent as they are.
     */
    private String buildUpdateDeviceBody() throws JSONException {

        MocaaSDKImp sdk = MocaaSDK.getSdk();
        SdkConfig sdkConfig = sdk.getConfig();
        LocalPushManager localPushManager = sdk.getLocalPushManager();

        String serviceCode = sdkConfig.getServiceCode();
        String uuid = MocaaDevice.getUUID(this.activity);
        String osType = MocaaDevice.getOSType();
        // The push registration id from LocalPushManager becomes the device_token field.
        String deviceToken = localPushManager.getRegistrationId();
        int gameAccountNo = this.gameAccountNo;
        String clientIp = MocaaDevice.getClientIp(this.activity);

        JSONObject params = new JSONObject();
        params.put("game_account_no", gameAccountNo);
        params.put("pin_id", pinId);

        JSONObject body = new JSONObject();
        body.put("service_code", AccountIdHasher.hash(serviceCode));
        body.put("uuid", AccountIdHasher.hash(uuid));
        body.put("os_type", osType);
        body.put("device_token", AccountIdHasher.hash(deviceToken));
        body.put("params", params);
        body.put("client_ip", AccountIdHasher.hash(clientIp));
        // Fixed pns_type value, sent alongside the device token.
        body.put("pns_type", "gcm");

        return body.toString();
    }

    @Override
    protected void onHttpError(int httpStatus, String responseBody, Exception httpError) {
        // Turns a transport-level failure into an API result, only when a listener exists.
        if (this.listener != null) {
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, httpError);
            this.listener.onResult(result);
        }
    }

    @Override
    protected void onResponse() {

        if (this.listener != null) {
            // The reply is passed on whole, with no server return code handling.
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(this.httpStatus, this.responseBody, this.httpError);

            this.listener.onResult(result);
        }
    }

    @Override
    protected void sendRequest() {

        try {
            String requestUrl = MocaaApiUrls.getFullRestApiAddress(MocaaApiUrls.ApiEndpoint.UPDATE_DEVICE);
            String requestBody = buildUpdateDeviceBody();

            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getTokenManager().getAccessToken());
            HttpRequester requester = new HttpRequester();
            requester.request(connection, requestBody, new HttpRequester.RequestResultListener() {
                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception httpError) {
                    ApiTask.ApiState nextState;

                    // A rejected token is marked expired, and the task goes back to needing a
                    // token instead of reporting.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        getTokenManager().expiredAccessToken();
                        nextState = ApiState.STATUS_NEED_ACCESSTOKEN;
                    }
                    else {
                        // Stored before setState so onResponse reads this reply.
                        UpdateDeviceTask.this.httpStatus = httpStatus;
                        UpdateDeviceTask.this.responseBody = responseBody;
                        UpdateDeviceTask.this.httpError = httpError;
                        nextState = ApiState.STATUS_CALLBACK;
                    }

                    UpdateDeviceTask.this.setState(nextState);
                }
            });
        }
        catch (Exception e) {
            // Errors while building the URL, body or connection are reported as
            // SDK_INTERNAL_EXCEPTION when a listener exists, and the task state is left unchanged.
            if (this.listener != null) {
                this.listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }
}
