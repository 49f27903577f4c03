// The Retrofit last used for a token request.
package app.core.network;

import retrofit2.Retrofit;

public class OAuthClient {
    public static Retrofit retrofit = null;
}
