/*
 * Builds the Retrofit client that ApiRequests uses for each request. The base URL comes from the
 * config store's server_mode and server_region values. Every client carries a TokenInterceptor
 * that authorizes and encrypts requests, and non-live modes add full body logging. Each call
 * builds a new instance, stores it in the static retrofit field and returns it.
 */
package app.core.network;

import com.welbelor.ams.common.constant.ServerMode;
import com.welbelor.ams.common.constant.ServerRegion;

import app.core.common.type.Protocol;
import app.core.common.util.ConfigStore;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

public class RetrofitProvider {
    public static Retrofit retrofit = null;

    public static Retrofit buildRetrofit() {
        ConfigStore config = ConfigStore.getInstance();
        // The protocol is fixed to HTTPS, so the scheme below is always "https".
        Protocol protocol = Protocol.HTTPS;
        ServerMode serverMode = ServerMode.fromString((String) config.values.get("server_mode"));
        ServerRegion serverRegion = ServerRegion.fromString((String) config.values.get("server_region"));
        String scheme = protocol == Protocol.HTTPS ? "https" : "http";
        String modePrefix = serverMode == ServerMode.ALPHA ? "alpha-" : "";
        String regionCode = serverRegion == ServerRegion.KR ? "kr-" : "global-";
        // ALPHA mode with the KR region gives a host prefix of "alpha-kr-". Any non-alpha mode
        // with any region other than KR gives "global-".
        String baseURL = String.format("%s://%s%sams.welbelor.com/", scheme, modePrefix, regionCode);

        OkHttpClient httpClient;
        // Body logging only outside of live mode
        if (serverMode == ServerMode.LIVE) {
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new TokenInterceptor())
                    .build();
        } else {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            // Application interceptors run in the order they are added. TokenInterceptor's
            // chain.proceed therefore passes through the logger, which sees the encrypted request
            // and the still-encrypted response.
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new TokenInterceptor())
                    .addInterceptor(interceptor)
                    .build();
        }

        retrofit = new Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(new ResponseConverterFactory())
                .client(httpClient)
                .build();
        return retrofit;
    }
}
