// Stand-in for the OAuth token endpoints (client credentials) of the platform API and the captcha API.
package standin;

import org.json.JSONObject;

public class TokenApi {
    static void register(StandInServer s) {
        StandInServer.Handler token = req -> {
            if (!"POST".equals(req.method)) return StandInServer.Reply.error(405, "method_not_allowed");
            if (!"client_credentials".equals(req.param("grant_type"))) {
                return StandInServer.Reply.error(400, "unsupported_grant_type");
            }
            String clientId = req.param("client_id");
            if (!StandInServer.init("CLIENT_ID").equals(clientId)
                    || !StandInServer.init("CLIENT_SECRET").equals(req.param("client_secret"))) {
                return StandInServer.Reply.error(401, "invalid_client");
            }
            long lifetime = StandInServer.serverSettings().getLong("token_lifetime_seconds");
            return StandInServer.Reply.json(200, new JSONObject()
                    .put("access_token", s.issueToken(clientId, lifetime))
                    .put("token_type", "bearer")
                    .put("expires_in", lifetime));
        };
        s.open(StandInServer.MAPI, "/v2/oauth/token", token);
        s.open(StandInServer.AMS, "/oauth/token", token);
    }
}
