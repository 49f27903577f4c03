// Client-credentials token endpoint of the captcha API.
package app.core.network;

import com.welbelor.ams.api.model.OAuthToken;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface OAuthService {
    /**
     * The same kind of map goes both into the query string and into the form body; the answer is
     * read into OAuthToken by its serialized names.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Call<OAuthToken> requestToken(@QueryMap Map<String, Object> query, @FieldMap Map<String, Object> fields);
}
