/*
 * Intercepts each API request to attach an OAuth bearer token and encrypt the body, and decrypts
 * the response body before Retrofit reads it. The cached access token and its expiry, in epoch
 * seconds, are read from the preference store. When the token is empty or expired, a
 * client-credentials token request runs synchronously on a separately built client and the new
 * values are written back. The original body is then encrypted with PayloadCipher and posted with
 * Authorization, UUID and Enc-Mode headers. readBody reads the whole response and supplies its
 * decrypted text as the new body.
 */
package app.core.network;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welbelor.ams.api.model.OAuthToken;
import com.welbelor.ams.common.constant.ServerMode;
import com.welbelor.ams.common.constant.ServerRegion;

import app.core.common.util.ConfigStore;
import app.core.common.util.Logger;
import app.core.common.util.PayloadCipher;
import app.core.common.util.PreferenceStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TokenInterceptor implements Interceptor {
    public final PreferenceStore prefs = PreferenceStore.getInstance();
    public final ConfigStore config = ConfigStore.getInstance();
    /**
     * The map is an instance field reused on every refresh; each refresh overwrites the three keys
     * it needs.
     */
    public HashMap<String, Object> formParams = new HashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        Buffer buffer = new Buffer();
        // Every request through this interceptor must have a body, because body() is dereferenced
        // here. The requests ApiRequests sends always carry a string payload.
        request.body().writeTo(buffer);
        String origin = buffer.readUtf8();
        // Without SharedPreferences, the token is "" and the expiry is 0, which always forces a
        // refresh.
        String accessToken = prefs.prefs != null
                ? prefs.prefs.getString("access_token", "")
                : "";
        long expires = prefs.prefs != null
                ? prefs.prefs.getLong("expires_in", 0L)
                : 0L;
        // A token counts as expired only once the current second is more than 5 past the stored
        // expiry. With an expiry of 1000, now = 1005 gives 0 and is still valid, while now = 1006
        // gives 1 and triggers a refresh.
        boolean isExpired = System.currentTimeMillis() / 1000 - 5 - expires > 0;
        if (TextUtils.isEmpty(accessToken) || isExpired) {
            formParams.put("grant_type", "client_credentials");
            formParams.put("client_id", config.values.get("client_id"));
            formParams.put("client_secret", config.values.get("client_secret"));
            String token = "";

            ServerMode serverMode = ServerMode.fromString((String) config.values.get("server_mode"));
            ServerRegion serverRegion = ServerRegion.fromString((String) config.values.get("server_region"));

            String modePrefix = serverMode == ServerMode.ALPHA ? "alpha-" : "";
            String regionCode = serverRegion == ServerRegion.KR ? "kr-" : "global-";
            // The host rule matches RetrofitProvider's.
            String baseURL = String.format("https://%s%sams.welbelor.com/", modePrefix, regionCode);

            OkHttpClient httpClient;
            // This client has no TokenInterceptor, so the token request itself is not intercepted
            // and cannot trigger another refresh.
            if (serverMode == ServerMode.LIVE) {
                httpClient = new OkHttpClient.Builder()
                        .build();
            } else {
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                httpClient = new OkHttpClient.Builder()
                        .addInterceptor(interceptor)
                        .build();
            }

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseURL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
            OAuthClient.retrofit = retrofit;

            OAuthService service = retrofit.create(OAuthService.class);
            Call<OAuthToken> call = service.requestToken(formParams, formParams);
            // execute() blocks this interceptor's thread until the token response arrives. An
            // IOException from it propagates and fails the original call.
            retrofit2.Response<OAuthToken> res = call.execute();
            if (res.isSuccessful()) {
                OAuthToken oauth = res.body();
                if (res.code() == HttpURLConnection.HTTP_OK) {
                    SharedPreferences tokenPrefs = prefs.prefs;
                    if (tokenPrefs != null) {
                        tokenPrefs.edit().putString("access_token", oauth.accessToken).commit();
                    }
                    // The expiry is stored in epoch seconds to match the check above. For example,
                    // now = 1000 s and expiresIn = 3600 gives 4600.
                    long expiresAt = System.currentTimeMillis() / 1000 + oauth.expiresIn;
                    SharedPreferences expiryPrefs = prefs.prefs;
                    if (expiryPrefs != null) {
                        expiryPrefs.edit().putLong("expires_in", expiresAt).commit();
                    }
                    token = oauth.accessToken;
                } else {
                    Logger.log("b", "[" + TokenInterceptor.class.toString() + "] " + res.code());
                }
            } else {
                Logger.log("b", "[" + TokenInterceptor.class.toString() + "] " + res.code());
            }

            // The IOException reaches ApiRequests.enqueueCall's onFailure, which reports code 500
            // with text such as "token request failed: 401".
            if (TextUtils.isEmpty(token)) {
                // Without a token the original request is never sent; the call fails instead.
                throw new IOException("token request failed: " + res.code());
            }
            // The body is encrypted only after a token is known. The refreshed-token branch and
            // the cached-token branch below follow the same steps with a different token.
            String encryptedPayload = PayloadCipher.encrypt(origin);
            RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"),
                    encryptedPayload);
            // post() replaces the original body with the encrypted one and sets the method to
            // POST. addHeader appends to any headers the request already has.
            Response proceedResponse = chain.proceed(
                    requestBuilder.addHeader("Authorization", "Bearer " + token)
                            .addHeader("UUID", config.getUuid()) // custom
                            .addHeader("Enc-Mode", "AESGCM") // custom
                            .post(requestBody)
                            .build()
            );
            // The response body is swapped for its decrypted text, so Retrofit's converter and
            // ApiRequests see plaintext.
            ResponseBody responseBody = ResponseBody.create(MediaType.parse("text/plain; charset=utf-8"),
                    readBody(proceedResponse));
            return proceedResponse.newBuilder().body(responseBody).build();
        }
        String encryptedPayload = PayloadCipher.encrypt(origin);
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"),
                encryptedPayload);
        Response proceedResponse = chain.proceed(
                requestBuilder.addHeader("Authorization", "Bearer " + accessToken)
                        .addHeader("UUID", config.getUuid()) // custom
                        .addHeader("Enc-Mode", "AESGCM") // custom
                        .post(requestBody)
                        .build()
        );
        ResponseBody responseBody = ResponseBody.create(MediaType.parse("text/plain; charset=utf-8"),
                readBody(proceedResponse));
        return proceedResponse.newBuilder().body(responseBody).build();
    }

    public final String readBody(Response response) throws IOException {
        String bodyStr = "";
        try {
            BufferedSource source = response.body().source();
            // Requesting Long.MAX_VALUE bytes buffers the whole body, which readUtf8 then reads
            // out of the buffer in one piece.
            source.request(Long.MAX_VALUE);
            Buffer copy = source.buffer();
            bodyStr = copy.readUtf8();
        } catch (Exception ex) {
            Logger.log("b", ex.getMessage());
            // A body that can't be read fails the call.
            throw new IOException(ex);
        }
        // Decryption runs outside the try, so an exception from PayloadCipher.decrypt propagates
        // as thrown rather than being wrapped in an IOException.
        return PayloadCipher.decrypt(bodyStr);
    }
}
