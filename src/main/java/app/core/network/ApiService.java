// Captcha API endpoints; each takes and answers a JSON text that TokenInterceptor encrypts.
package app.core.network;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Every endpoint is a POST of one String body answered with one String; ResponseConverterFactory
 * sends the body as text/plain and reads the answer as raw text.
 */
public interface ApiService {
    @POST("v1/account/info")
    Call<String> accountInfo(@Body String payload);

    @POST("v1/log")
    Call<String> sendLog(@Body String payload);

    @POST("v1/token/verify")
    Call<String> verifyToken(@Body String payload);

    @POST("v1/service/info")
    Call<String> serviceInfo(@Body String payload);
}
