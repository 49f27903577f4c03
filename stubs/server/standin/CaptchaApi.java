// Stand-in for the captcha API: service info, account info, captcha page, token check and log.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Accounts that must solve a captcha: the comma-separated game account numbers in the system
 * property standin.captcha_accounts, else in the settings' server.captcha_accounts. The page at
 * /captcha issues a one-time token for its game account and hands it back through a link to
 * amscaptcha://result?token=...
 */
public class CaptchaApi {
    public static final List<JSONObject> logs = new ArrayList<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    static void register(StandInServer s) {
        s.route(StandInServer.AMS, "/v1/service/info", req -> {
            if (!StandInServer.init("SERVICE_CODE").equals(req.param("service_code"))) {
                return StandInServer.Reply.json(200, new JSONObject().put("return_code", 0));
            }
            return StandInServer.Reply.json(200, new JSONObject()
                    .put("return_code", 1)
                    .put("duration", 10080)
                    .put("captcha_url", "https://" + req.host + "/captcha")
                    .put("time_limit", 180));
        });
        s.route(StandInServer.AMS, "/v1/account/info", req -> {
            String accounts = System.getProperty("standin.captcha_accounts",
                    StandInServer.serverSettings().optString("captcha_accounts"));
            return StandInServer.Reply.json(200, new JSONObject()
                    .put("return_code", 1)
                    .put("captcha_required", Arrays.asList(accounts.split("\\s*,\\s*")).contains(req.param("game_account_no"))));
        });
        s.open(StandInServer.AMS, "/captcha", req -> {
            String token = UUID.randomUUID().toString();
            tokens.put(token, String.valueOf(req.params.get("game_account_no")));
            StandInServer.Reply page = new StandInServer.Reply(200, "<html><body><a id=\"pass\" href=\"amscaptcha://result?token="
                    + token + "\">I am not a robot</a></body></html>");
            page.type = "text/html; charset=utf-8";
            return page;
        });
        s.route(StandInServer.AMS, "/v1/token/verify", req -> {
            boolean valid = req.param("game_account_no").equals(tokens.remove(String.valueOf(req.param("token"))));
            return StandInServer.Reply.json(200, new JSONObject().put("return_code", valid ? 1 : 0));
        });
        s.route(StandInServer.AMS, "/v1/log", req -> {
            synchronized (logs) {
                logs.add(req.json);
            }
            return StandInServer.Reply.json(200, new JSONObject().put("return_code", 1));
        });
    }
}
