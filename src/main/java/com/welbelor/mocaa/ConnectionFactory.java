// Opens the POST connections used by HttpRequester, with or without the platform bearer token.
package com.welbelor.mocaa;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class ConnectionFactory {

    /**
     * One value serves both the connect and the read phase, so a slow server can hold a request
     * for up to 15 seconds in each.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    static HttpURLConnection createConnectionForMAPIApi(String url, String accessToken) throws IOException {
        // Starting from the plain connection means both kinds share method, caching and timeouts.
        // Only the JSON content type and the bearer header are added here.
        HttpURLConnection connection = createConnectionNonAuthApi(url);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        return connection;
    }

    static HttpURLConnection createConnectionNonAuthApi(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        // Output must be enabled before HttpRequester writes the body through getOutputStream.
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }
}
