// Holds the platform access token, fetched with the client credentials at ApiEndpoint.OAUTH.
package com.welbelor.mocaa;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class TokenManager {

    private static final String logTag = MocaaLog.LogModule.MocaaAPI.toString();

    /**
     * The empty string means no token; expiredAccessToken resets to it, so the next
     * requestAccessToken goes back to the network.
     */
    private String accessToken = "";

    public String getAccessToken() {
        return this.accessToken;
    }

    public void expiredAccessToken() {
        this.accessToken = "";
    }

    /**
     * An existing token answers 200 at once. Otherwise a new one is requested and kept before the
     * listener is called.
     */
    void requestAccessToken(final HttpRequester.RequestResultListener listener) {
        if (!this.accessToken.isEmpty()) {
            // The cached path passes a null body and error, so listeners must read the token
            // through getAccessToken, not from the body.
            listener.onRequestResult(HttpURLConnection.HTTP_OK, null, null);
            return;
        }

        try {
            SdkConfig config = MocaaSDK.getSdk().getConfig();
            JSONObject body = new JSONObject();
            // The client credentials travel as a JSON body, not as form fields.
            body.put("grant_type", "client_credentials");
            body.put("client_id", config.getClientId());
            body.put("client_secret", config.getClientSecret());

            HttpURLConnection connection = ConnectionFactory.createConnectionNonAuthApi(MocaaApiUrls.getFullRestApiSSLAddress(MocaaApiUrls.ApiEndpoint.OAUTH));
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            new HttpRequester().request(connection, body.toString(), new HttpRequester.RequestResultListener() {
                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception httpError) {
                    // The token is stored only on HTTP 200 with no transport error; any other
                    // status leaves it empty.
                    if (HttpURLConnection.HTTP_OK == httpStatus && null == httpError) {
                        try {
                            TokenManager.this.accessToken = new JSONObject(responseBody).getString("access_token");
                        } catch (Exception e) {
                            // A body that is not JSON or lacks access_token becomes the error
                            // while the status stays 200, so listeners must check the error, not
                            // only the status.
                            httpError = e;
                        }
                    }
                    listener.onRequestResult(httpStatus, responseBody, httpError);
                }
            });
        } catch (Exception e) {
            MocaaLog.logError(logTag, e);
            // Failures while building the request (config, JSON, connection) report status 0 with
            // the exception.
            listener.onRequestResult(0, null, e);
        }
    }
}
