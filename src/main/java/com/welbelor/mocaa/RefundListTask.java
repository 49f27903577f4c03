/*
 * Fetches the refund list for the current game account from the REFUND_LIST endpoint as an
 * ApiTask. sendRequest builds a body from SDK config, the current billing store and device values,
 * and posts it with the token manager's access token. A 401 reply marks the token expired and
 * returns the task to STATUS_NEED_ACCESSTOKEN. Any other reply is stored in fields, and the task
 * moves to STATUS_CALLBACK. onResponse then wraps the stored reply for the listener without
 * inspecting any server return code.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class RefundListTask extends ApiTask {

    private Activity activity;
    private MocaaListener.ApiListener listener;

    /**
     * Written by the HTTP callback just before STATUS_CALLBACK and consumed by onResponse.
     */
    private int httpStatus;
    private String responseBody;
    private Exception httpError;

    public RefundListTask(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Service code, country, language and uuid go through AccountIdHasher.hash, while the game
     * account number and store type are sent as they are. The uuid is nested under params.
     */
    private String buildRefundListBody() throws JSONException {

        MocaaSDKImp sdk = MocaaSDK.getSdk();
        SdkConfig sdkConfig = sdk.getConfig();
        BillingManager billingManager = sdk.getBillingManager();

        String serviceCode = sdkConfig.getServiceCode();
        int gameAccountNo = sdk.getGameAccountNo();

        // Needs a current billing store; if the lookup throws, sendRequest catches it and reports
        // SDK_INTERNAL_EXCEPTION.
        String storeType = billingManager.getCurrentStore().getStoreType();

        String uuid = MocaaDevice.getUUID(this.activity);
        String languageCode = MocaaDevice.getLanguageCode();
        String countryCode = MocaaDevice.getCountryCode();

        JSONObject params = new JSONObject();
        params.put("uuid", AccountIdHasher.hash(uuid));

        JSONObject body = new JSONObject();
        body.put("service_code", AccountIdHasher.hash(serviceCode));
        body.put("game_account_no", gameAccountNo);
        body.put("store_type", storeType);
        body.put("country", AccountIdHasher.hash(countryCode));
        body.put("language", AccountIdHasher.hash(languageCode));
        body.put("params", params);

        return body.toString();
    }

    @Override
    protected void onHttpError(int httpStatus, String responseBody, Exception httpError) {
        if (this.listener != null) {
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, httpError);
            this.listener.onResult(result);
        }
    }

    @Override
    protected void onResponse() {

        // The reply is passed through whole, so any refund entries are parsed by the listener.
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(this.httpStatus, this.responseBody, this.httpError);

        this.listener.onResult(result);
    }

    @Override
    protected void sendRequest() {

        try {
            String requestUrl = MocaaApiUrls.getFullRestApiAddress(MocaaApiUrls.ApiEndpoint.REFUND_LIST);
            String requestBody = buildRefundListBody();

            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getTokenManager().getAccessToken());
            HttpRequester requester = new HttpRequester();
            requester.request(connection, requestBody, new HttpRequester.RequestResultListener() {
                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception httpError) {
                    ApiTask.ApiState nextState;

                    // A rejected token is marked expired, and the task returns to needing a token
                    // instead of reporting.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        getTokenManager().expiredAccessToken();
                        nextState = ApiState.STATUS_NEED_ACCESSTOKEN;
                    }
                    else {
                        // Stored before setState so onResponse reads this reply.
                        RefundListTask.this.httpStatus = httpStatus;
                        RefundListTask.this.responseBody = responseBody;
                        RefundListTask.this.httpError = httpError;
                        nextState = ApiState.STATUS_CALLBACK;
                    }

                    RefundListTask.this.setState(nextState);
                }
            });
        }
        catch (Exception e) {
            // Failures while building the URL, body or connection are reported as
            // SDK_INTERNAL_EXCEPTION, and the task state is left unchanged.
            this.listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }
}
