// Stand-in for the platform API's account endpoints (/v2/user/...) and the Apple and Nintendo
// account endpoints: game accounts and the provider users linked to them, kept in memory.
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A login makes an account for a provider user it does not know. Error return codes: 90130 the
 * partner user belongs to another account (with that account's game_account_no and pin_id), 90131
 * the account already has a user of that provider, 90140 no such account, 90141 no partner user
 * given, 90142 unknown Apple/Nintendo token.
 */
public class UserApi {
    static final class Account {
        final int no;
        final String pinId = UUID.randomUUID().toString().replace("-", "");
        final Map<String, String> partners = new ConcurrentHashMap<>();
        volatile boolean refundBlock;

        Account(int no) {
            this.no = no;
        }
    }

    private static final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
    // "partner code/user id" -> game account number
    private static final Map<String, Integer> links = new ConcurrentHashMap<>();
    private static final AtomicInteger lastNo = new AtomicInteger(1000);
    // Apple and Nintendo tokens issued by the Authorize pages -> user id
    private static final Map<String, String> accountTokens = new ConcurrentHashMap<>();

    /** The game account of a partner user, or null. */
    public static Integer accountOf(String partnerCode, String userId) {
        return links.get(partnerCode + "/" + userId);
    }

    /** Sets the refund block a login reports for the account (the billing endpoints keep it). */
    public static void setRefundBlock(int gameAccountNo, boolean block) {
        Account account = accounts.get(gameAccountNo);
        if (account != null) account.refundBlock = block;
    }

    static synchronized void link(Account account, String code, String userId) {
        String old = account.partners.put(code, userId);
        if (old != null) links.remove(code + "/" + old);
        links.put(code + "/" + userId, account.no);
    }

    static synchronized void remove(Account account) {
        accounts.remove(account.no);
        for (Map.Entry<String, String> e : account.partners.entrySet()) links.remove(e.getKey() + "/" + e.getValue());
    }

    private static JSONObject result(int returnCode) throws Exception {
        return new JSONObject().put("return_code", returnCode);
    }

    private static JSONObject accountJson(Account account) throws Exception {
        JSONArray partners = new JSONArray();
        for (Map.Entry<String, String> e : account.partners.entrySet()) {
            partners.put(new JSONObject().put("partner_code", e.getKey()).put("partner_user_id", e.getValue()));
        }
        return result(1).put("game_account_no", account.no).put("pin_id", account.pinId)
                .put("refund_block", account.refundBlock).put("total_count", partners.length()).put("partners", partners);
    }

    interface AccountHandler {
        JSONObject handle(StandInServer.Request req, Account account) throws Exception;
    }

    // An endpoint on the account of the request's game_account_no (90140 when there is none).
    private static void onAccount(StandInServer s, String path, AccountHandler handler) {
        s.route(StandInServer.MAPI, "/v2/user/" + path, req -> {
            Account account = accounts.get(req.json.optInt("game_account_no"));
            return StandInServer.Reply.json(200, account == null ? result(90140) : handler.handle(req, account));
        });
    }

    // Links code/userId to the account: 90130 when it belongs to another account, 90131 when the
    // account has another user of that provider.
    private static synchronized JSONObject addPartner(Account account, String code, String userId, boolean overwrite) throws Exception {
        if (code.isEmpty() || userId.isEmpty()) return result(90141);
        Account other = accounts.get(links.getOrDefault(code + "/" + userId, 0));
        if (other != null && other != account) {
            if (!overwrite) return result(90130).put("game_account_no", other.no).put("pin_id", other.pinId);
            other.partners.remove(code);
            links.remove(code + "/" + userId);
        }
        String current = account.partners.get(code);
        if (!overwrite && current != null && !current.equals(userId)) return result(90131);
        link(account, code, userId);
        return accountJson(account);
    }

    static void register(StandInServer s) {
        s.route(StandInServer.MAPI, "/v2/user/login", req -> {
            String code = req.json.optString("partner_code"), userId = req.json.optString("partner_user_id");
            if (code.isEmpty() || userId.isEmpty()) return StandInServer.Reply.json(200, result(90141));
            Account account;
            synchronized (UserApi.class) {
                account = accounts.get(links.getOrDefault(code + "/" + userId, 0));
                if (account == null) {
                    account = new Account(lastNo.incrementAndGet());
                    accounts.put(account.no, account);
                    link(account, code, userId);
                }
            }
            return StandInServer.Reply.json(200, accountJson(account));
        });
        onAccount(s, "logout", (req, account) -> result(1).put("game_account_no", account.no));
        onAccount(s, "disconnect", (req, account) -> {
            remove(account);
            return result(1).put("game_account_no", account.no);
        });
        onAccount(s, "me", (req, account) -> accountJson(account));
        onAccount(s, "get-added-partner-list", (req, account) -> accountJson(account));
        onAccount(s, "change-partner", (req, account) -> {
            synchronized (UserApi.class) {
                String code = req.json.optString("partner_code");
                JSONObject answer = addPartner(account, req.json.optString("change_partner_code"), req.json.optString("change_partner_user_id"), false);
                if (answer.getInt("return_code") == 1 && !code.equals(req.json.optString("change_partner_code"))) {
                    links.remove(code + "/" + account.partners.remove(code));
                    answer = accountJson(account);
                }
                return answer;
            }
        });
        onAccount(s, "multi-add-partner", (req, account) ->
                addPartner(account, req.json.optString("add_partner_code"), req.json.optString("add_partner_user_id"), false));
        onAccount(s, "multi-overwrite-partner", (req, account) ->
                addPartner(account, req.json.optString("overwrite_partner_code"), req.json.optString("overwrite_partner_user_id"), true));
        onAccount(s, "disconnect-by-load", (req, account) -> {
            Account loaded = accounts.get(req.json.optInt("load_game_account_no"));
            Integer linked = accountOf(req.json.optString("load_partner_code"), req.json.optString("load_partner_user_id"));
            if (loaded == null || loaded == account || linked == null || linked != loaded.no) return result(90140);
            remove(account);
            return accountJson(loaded);
        });
        s.route(StandInServer.MAPI, "/v2/user/check-pgs-gameaccount", req -> {
            Integer no = accountOf(req.json.optString("partner_code"), req.json.optString("partner_user_id"));
            return StandInServer.Reply.json(200, result(1).put("game_account_no", no == null ? 0 : no));
        });

        String[][] vendors = {{StandInServer.APPLE, "appleid", "id_token"}, {StandInServer.NINTENDO, "nintendo", "access_token"}};
        for (String[] vendor : vendors) {
            // The browser page: signs in a new user and redirects to returnUrl with the code JSON.
            s.open(vendor[0], "/v2/account/" + vendor[1] + "/Authorize", req -> {
                String userId = vendor[1] + "." + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                String code = URLEncoder.encode(tokens(userId).toString(), StandardCharsets.UTF_8);
                String state = URLEncoder.encode(String.valueOf(req.params.get("state")), StandardCharsets.UTF_8);
                return new StandInServer.Reply(302, null).header("Location", req.params.get("returnUrl") + "?code=" + code + "&state=" + state);
            });
            // The stored token's user, with new tokens.
            s.route(vendor[0], "/v2/account/" + vendor[1] + "/me", req -> {
                String userId = accountTokens.get(req.json.optString(vendor[2]));
                return StandInServer.Reply.json(200, userId == null ? result(90142) : tokens(userId));
            });
        }
    }

    private static JSONObject tokens(String userId) throws Exception {
        JSONObject answer = result(1).put("id", userId).put("expires_in", 3600);
        for (String name : new String[]{"id_token", "access_token", "refresh_token"}) {
            String token = UUID.randomUUID().toString();
            accountTokens.put(token, userId);
            answer.put(name, token);
        }
        return answer;
    }
}
