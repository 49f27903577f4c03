// Sends a body on a prepared connection off the UI thread and reports the answer on the main thread.
package com.welbelor.mocaa;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class HttpRequester {

    interface RequestResultListener {
        void onRequestResult(int httpStatus, String responseBody, Exception httpError);
    }

    private static final String logTag = MocaaLog.LogModule.MocaaAPI.toString();
    /**
     * A cached pool gives each request a worker, reusing idle threads, so concurrent requests do
     * not queue behind one another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The worker reads this when the request runs, so it has to be set before request is called.
     */
    private boolean ignoreBodyCrypto = false;

    /**
     * With true the body goes out as given and the answer is read as it comes, without AESGCM.
     */
    public void setIgnoreBodyCrypto(boolean ignore) {
        this.ignoreBodyCrypto = ignore;
    }

    public void request(final HttpURLConnection connection, final String body, final RequestResultListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If anything throws before getResponseCode returns, the listener receives status
                // 0, a null body and the exception.
                int status = 0;
                String response = null;
                Exception error = null;
                try {
                    String requestBody = body;
                    if (!ignoreBodyCrypto) {
                        // The header is set before getOutputStream, because request properties
                        // cannot change once the connection is open.
                        connection.setRequestProperty("Enc-Mode", "AESGCM");
                        requestBody = AccountKeyGenerator.encrypt(body);
                    }

                    OutputStream out = connection.getOutputStream();
                    // The body is sent as UTF-8 bytes, matching the charset in the JSON content
                    // type.
                    out.write(requestBody.getBytes("UTF-8"));
                    out.close();

                    status = connection.getResponseCode();
                    // From 400 upward getInputStream throws, so the error stream is read instead.
                    // readAll turns a null stream into an empty string.
                    response = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    // Only a 200 answer is read by the tasks, so only that one is decrypted.
                    if (!ignoreBodyCrypto && HttpURLConnection.HTTP_OK == status && !response.isEmpty()) {
                        response = AccountKeyGenerator.decrypt(response);
                    }
                } catch (Exception e) {
                    MocaaLog.logError(logTag, e);
                    error = e;
                }

                final int httpStatus = status;
                final String responseBody = response;
                final Exception httpError = error;
                // Every outcome, success or exception, is delivered exactly once on the main
                // thread, so listeners may touch the UI.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestResult(httpStatus, responseBody, httpError);
                    }
                });
            }
        });
    }

    private static String readAll(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        // Bytes are collected first and decoded once, so a multi-byte character split across two
        // reads stays intact.
        return bytes.toString("UTF-8");
    }
}
