/*
 * Builds the JSON request bodies for the account info, log, token verification and service info
 * endpoints and sends them asynchronously. Each method fills a JSONObject with the config store's
 * service code (and, except for service info, the UUID) plus its own arguments. It then builds a
 * fresh Retrofit client through RetrofitProvider and hands the call to enqueueCall. enqueueCall
 * turns both transport failures and HTTP responses into an APIResponse for the supplied
 * ResponseCallback. The payload string is encrypted by TokenInterceptor before it is sent.
 */
package app.core.network;

import com.welbelor.ams.api.model.APIResponse;

import app.core.common.util.ConfigStore;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ApiRequests {
    /**
     * The config store is looked up once, when the class is first loaded, and shared by every
     * request method.
     */
    public static final ConfigStore config = ConfigStore.getInstance();

    // -- Account Info
    public static void requestAccountInfo(int gameAccountNo, ResponseCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("service_code", config.getServiceCode());
            json.put("game_account_no", gameAccountNo);
            json.put("uuid", config.getUuid());
        } catch (JSONException ex) {
            // Nothing to do yet
        }

        String payload = json.toString();
        // A new Retrofit client is built for every request. A change to server_mode or
        // server_region in the config therefore applies from the next call.
        Retrofit retrofit = RetrofitProvider.buildRetrofit();
        ApiService service = retrofit.create(ApiService.class);
        Call<String> call = service.accountInfo(payload);
        enqueueCall(call, callback);
    }

    // -- Send Log
    public static void sendLog(int gameAccountNo, String logType,
                               int retCode, String memo, ResponseCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("service_code", config.getServiceCode());
            json.put("game_account_no", gameAccountNo);
            json.put("uuid", config.getUuid());
            // log_type, return_code and memo are added on top of the three identifying fields that
            // every account-scoped request sends.
            json.put("log_type", logType);
            json.put("return_code", retCode);
            json.put("memo", memo);
        } catch (JSONException ex) {
            // Nothing to do yet
        }

        String payload = json.toString();
        Retrofit retrofit = RetrofitProvider.buildRetrofit();
        ApiService service = retrofit.create(ApiService.class);
        Call<String> call = service.sendLog(payload);
        enqueueCall(call, callback);
    }

    // -- Verify Token
    public static void verifyToken(int gameAccountNo, String receiptToken, ResponseCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("service_code", config.getServiceCode());
            json.put("game_account_no", gameAccountNo);
            json.put("uuid", config.getUuid());
            json.put("token", receiptToken);
        } catch (JSONException ex) {
            // Nothing to do yet
        }

        String payload = json.toString();
        Retrofit retrofit = RetrofitProvider.buildRetrofit();
        ApiService service = retrofit.create(ApiService.class);
        Call<String> call = service.verifyToken(payload);
        enqueueCall(call, callback);
    }

    // -- Service Info
    public static void requestServiceInfo(ResponseCallback callback) {
        JSONObject json = new JSONObject();
        try {
            // Service info sends only the service code, with no account number or UUID.
            json.put("service_code", config.getServiceCode());
        } catch (JSONException ex) {
            // Nothing to do yet
        }

        String payload = json.toString();
        Retrofit retrofit = RetrofitProvider.buildRetrofit();
        ApiService service = retrofit.create(ApiService.class);
        Call<String> call = service.serviceInfo(payload);
        enqueueCall(call, callback);
    }

    public static void enqueueCall(Call<String> call, ResponseCallback callback) {
        call.enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Any transport failure, including an IOException thrown inside TokenInterceptor,
                // is reported as HTTP 500 with the exception's message as the text.
                callback.onResponse(new APIResponse()
                        .setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR)
                        .setResponseText(t.getMessage()));
            }

            @Override
            public void onResponse(Call<String> call, Response<String> res) {
                // Non-2xx statuses also arrive here rather than in onFailure, so the callback must
                // check isSuccessful itself, as InitResponseHandler does.
                APIResponse response = new APIResponse()
                        .setResponseCode(res.code());
                // A successful response passes on the body as a string. An unsuccessful one passes
                // on the error body's text, or "" when it cannot be read.
                String text = "";
                try {
                    // By this point TokenInterceptor has replaced the response body with its
                    // decrypted text, so the string passed on is plaintext.
                    text = res.isSuccessful() ? res.body() : res.errorBody().string();
                } catch (IOException ex) {
                    // Nothing to do yet
                }
                response.setResponseText(text);
                callback.onResponse(response);
            }
        });
    }

}
