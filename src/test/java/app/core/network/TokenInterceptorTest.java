// TokenInterceptor reuses a stored token until 5 seconds past its expiry, then fetches a new one.
package app.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import app.core.common.util.ConfigStore;
import app.core.common.util.PreferenceStore;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TokenInterceptorTest {
    private SharedPreferences prefs;
    private final AtomicReference<Request> sent = new AtomicReference<>();

    @Before
    public void setUp() {
        // Robolectric's application preferences file; mode 0 is MODE_PRIVATE.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ams", 0);
        // Points the shared store at these preferences so the interceptor reads what send writes.
        PreferenceStore.getInstance().prefs = prefs;
        ConfigStore config = ConfigStore.getInstance();
        // The settings the interceptor needs to request a new token.
        config.values.put("server_mode", "LIVE");
        config.values.put("server_region", StandInServer.init("MAPI_LOCATION"));
        config.values.put("client_id", StandInServer.init("CLIENT_ID"));
        config.values.put("client_secret", StandInServer.init("CLIENT_SECRET"));
        config.values.put("uuid", "test-uuid");
    }

    // Sends one request through the interceptor and returns its Authorization header.
    private String send(long expiresIn) throws Exception {
        // commit writes synchronously, so the token and its expiry, in epoch seconds, are in place
        // before the call starts.
        prefs.edit().putString("access_token", "stored").putLong("expires_in", expiresIn).commit();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new TokenInterceptor())
                .addInterceptor(chain -> {
                    sent.set(chain.request());
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK").body(ResponseBody.create(null, "")).build();
                })
                .build();
        client.newCall(new Request.Builder().url("https://kr-ams.welbelor.com/v1/log")
                .post(RequestBody.create(null, "{}")).build()).execute().close();
        // The recorded request shows the header the interceptor added.
        return sent.get().header("Authorization");
    }

    @Test
    public void tokenIsReusedShortlyAfterExpiry() throws Exception {
        // Three seconds past expiry is still within the five-second grace, so the stored token is
        // sent and no server is needed.
        assertEquals("Bearer stored", send(System.currentTimeMillis() / 1000 - 3));
    }

    @Test
    public void expiredTokenIsReplaced() throws Exception {
        StandInServer.start();
        long now = System.currentTimeMillis() / 1000;
        // Seven seconds past expiry is outside the grace, so a new token is fetched from the
        // server.
        String authorization = send(now - 7);
        // The header carries the newly stored token, proving the fetched token is both saved and
        // used.
        assertEquals("Bearer " + prefs.getString("access_token", ""), authorization);
        // The new expiry lies in the future and the old token is gone from the header.
        assertTrue(!authorization.equals("Bearer stored") && prefs.getLong("expires_in", 0) > now);
    }

    // The token endpoint refuses the client: the call fails and the request is not sent.
    @Test
    public void refusedTokenFailsTheCall() throws Exception {
        StandInServer.start();
        // A wrong secret makes the token endpoint refuse the client.
        ConfigStore.getInstance().values.put("client_secret", "not-the-secret");
        try {
            // An expiry of 0 is long past, so a fetch is forced.
            send(0);
            fail("the call went on without a token");
        } catch (IOException expected) {
            // A null recorded request proves the call stopped before reaching the final
            // interceptor.
            assertNull(sent.get());
        }
    }
}
