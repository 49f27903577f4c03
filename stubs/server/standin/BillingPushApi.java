// Stand-in for the platform API's billing endpoints (/v2/billing/..., /v2/billingonline/..., the
// refund-block release, the web store's page) and push endpoints (/v2/push/...), kept in memory.
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Products per store type, refunds and web-store purchases per game account, devices per push
 * token, tags and push settings per push token and game account. Error return codes: 90204 no such
 * refund, 90206 refunds still open, 90401 no push token or tag, 90405 unknown device or tag.
 */
public class BillingPushApi {
    private static final String[] SETTINGS = {"info_push", "game_push", "night_push", "advertising_push"};

    private static final Map<String, List<JSONObject>> products = new ConcurrentHashMap<>();
    private static final Map<Integer, List<JSONObject>> refunds = new ConcurrentHashMap<>();
    private static final Map<Integer, List<JSONObject>> webPurchases = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> tags = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> settings = new ConcurrentHashMap<>();
    private static final List<JSONObject> opens = new ArrayList<>();

    /** Adds a product to the catalog of a store type ("playstore", "thirdparty"). */
    public static void addProduct(String storeType, String productId, Number price, String currencyCode) throws Exception {
        list(products, storeType).add(new JSONObject().put("store_product_id", productId).put("price", price).put("currency_code", currencyCode));
    }

    /** Adds an open refund to a game account; while it is open, the refund block can't be released. */
    public static void addRefund(int gameAccountNo, String storeType, String productId, String transactionId, long price) throws Exception {
        list(refunds, gameAccountNo).add(new JSONObject().put("store_type", storeType).put("store_product_id", productId)
                .put("transaction_id", transactionId).put("price", price));
    }

    /**
     * What the web store's pay link does: keeps an unconsumed purchase of the product and gives
     * the result JSON its page hands to wmp://Billing#Result=.
     */
    public static synchronized String webPurchase(int gameAccountNo, String productId) throws Exception {
        Object price = 0;
        String currencyCode = "";
        for (JSONObject product : list(products, "thirdparty")) {
            if (product.getString("store_product_id").equals(productId)) {
                price = product.get("price");
                currencyCode = product.getString("currency_code");
            }
        }
        JSONObject purchase = new JSONObject().put("store_product_id", productId).put("transaction_id", newId())
                .put("price", price).put("currency_code", currencyCode);
        list(webPurchases, gameAccountNo).add(purchase);
        return new JSONObject(purchase.toString()).put("return_code", 1).toString();
    }

    /** The device registered under a push token, or null. */
    public static JSONObject device(String deviceToken) {
        return devices.get(deviceToken);
    }

    /** The bodies received at /v2/push/open, oldest first. */
    public static List<JSONObject> opens() {
        return opens;
    }

    private static <K> List<JSONObject> list(Map<K, List<JSONObject>> map, K key) {
        return map.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject result(int returnCode) throws Exception {
        return new JSONObject().put("return_code", returnCode);
    }

    private static JSONObject items(List<JSONObject> list) throws Exception {
        return result(1).put("total_count", list.size()).put("items", new JSONArray(list));
    }

    private static String key(StandInServer.Request req) {
        return req.json.optString("device_token") + "/" + req.json.optInt("game_account_no");
    }

    private static JSONObject pushSettings(StandInServer.Request req) throws Exception {
        JSONObject current = settings.get(key(req));
        if (current == null) {
            current = new JSONObject();
            for (String name : SETTINGS) current.put(name, true);
        }
        return current;
    }

    interface PushHandler {
        JSONObject handle(StandInServer.Request req) throws Exception;
    }

    // A push endpoint; a request without a push token answers 90401.
    private static void onPush(StandInServer s, String path, PushHandler handler) {
        s.route(StandInServer.MAPI, "/v2/push/" + path, req -> {
            synchronized (BillingPushApi.class) {
                return StandInServer.Reply.json(200, req.json.optString("device_token").isEmpty() ? result(90401) : handler.handle(req));
            }
        });
    }

    private static JSONObject saveDevice(String token, int gameAccountNo, String pinId, StandInServer.Request req) throws Exception {
        JSONObject device = new JSONObject().put("device_token", token).put("game_account_no", gameAccountNo).put("pin_id", pinId)
                .put("uuid", req.json.optString("uuid")).put("os_type", req.json.optString("os_type")).put("pns_type", req.json.optString("pns_type"));
        devices.put(token, device);
        return result(1).put("device", device);
    }

    private static JSONObject tagsOf(StandInServer.Request req) throws Exception {
        return result(1).put("tags", new JSONArray(tags.computeIfAbsent(key(req), k -> new LinkedHashSet<>())));
    }

    static void register(StandInServer s) {
        s.route(StandInServer.MAPI, "/v2/billing/product", req ->
                StandInServer.Reply.json(200, items(list(products, req.json.optString("store_type"))).put("store_type", req.json.optString("store_type"))));
        s.route(StandInServer.MAPI, "/v2/billing/refund-list", req -> {
            List<JSONObject> open = new ArrayList<>();
            synchronized (BillingPushApi.class) {
                for (JSONObject refund : list(refunds, req.json.optInt("game_account_no"))) {
                    if (refund.getString("store_type").equals(req.json.optString("store_type"))) open.add(refund);
                }
            }
            return StandInServer.Reply.json(200, items(open));
        });
        // A refund bought again and consumed: it is closed and the purchase gets a new transaction id.
        s.route(StandInServer.MAPI, "/v2/billing/purchase-complete", req -> {
            synchronized (BillingPushApi.class) {
                List<JSONObject> open = list(refunds, req.json.optInt("game_account_no"));
                for (JSONObject refund : open) {
                    if (refund.getString("transaction_id").equals(req.json.optString("transaction_id"))
                            && refund.getString("store_product_id").equals(req.json.optString("store_product_id"))) {
                        open.remove(refund);
                        return StandInServer.Reply.json(200, result(1).put("new_transaction_id", newId())
                                .put("store_product_id", refund.getString("store_product_id")));
                    }
                }
                return StandInServer.Reply.json(200, result(90204));
            }
        });
        s.route(StandInServer.MAPI, "/v2/user/block-cancel-gameaccount-bulk", req -> {
            int gameAccountNo = req.json.optInt("game_account_no");
            if (!list(refunds, gameAccountNo).isEmpty()) return StandInServer.Reply.json(200, result(90206));
            UserApi.setRefundBlock(gameAccountNo, false);
            return StandInServer.Reply.json(200, result(1).put("game_account_no", gameAccountNo));
        });
        s.route(StandInServer.MAPI, "/v2/billingonline/unconsume-list", req ->
                StandInServer.Reply.json(200, items(list(webPurchases, req.json.optInt("game_account_no")))));

        // The web store: a page with the product and its pay and cancel links; the game account
        // comes from the web view's X-WELBELOR-GameAccountNo header.
        s.open(StandInServer.MAPI, "/v2/web/billing_online", req -> {
            String productId = String.valueOf(req.params.get("store_product_id"));
            String account = req.headers.getFirst("X-WELBELOR-GameAccountNo");
            int gameAccountNo = account == null ? 0 : Integer.parseInt(s.decrypt(URLDecoder.decode(account, StandardCharsets.UTF_8)));
            String pay = "/v2/web/billing_online/pay?game_account_no=" + gameAccountNo + "&store_product_id=" + URLEncoder.encode(productId, StandardCharsets.UTF_8);
            StandInServer.Reply reply = new StandInServer.Reply(200, "<html><body><h1>" + productId + "</h1><a href=\"" + pay
                    + "\">pay</a> <a href=\"wmp://Billing#Cancel\">cancel</a></body></html>");
            reply.type = "text/html; charset=utf-8";
            return reply;
        });
        s.open(StandInServer.MAPI, "/v2/web/billing_online/pay", req -> new StandInServer.Reply(302, null).header("Location",
                "wmp://Billing#Result=" + webPurchase(Integer.parseInt(req.params.get("game_account_no")), req.params.get("store_product_id"))));

        onPush(s, "regist-device", req -> saveDevice(req.json.optString("device_token"), req.json.optInt("game_account_no"), req.json.optString("pin_id"), req));
        onPush(s, "update-device", req -> {
            JSONObject params = req.json.optJSONObject("params");
            return saveDevice(req.json.optString("device_token"), params.optInt("game_account_no"), params.optString("pin_id"), req);
        });
        onPush(s, "delete-device", req -> devices.remove(req.json.optString("device_token")) == null ? result(90405) : result(1));
        onPush(s, "open", req -> {
            opens.add(req.json);
            return result(1).put("push_no", req.json.optInt("push_no"));
        });
        onPush(s, "regist-tag", req -> {
            if (req.json.optString("tag").isEmpty()) return result(90401);
            tags.computeIfAbsent(key(req), k -> new LinkedHashSet<>()).add(req.json.optString("tag"));
            return tagsOf(req);
        });
        onPush(s, "delete-tag", req -> {
            Set<String> kept = tags.get(key(req));
            if (kept == null || !kept.remove(req.json.optString("tag"))) return result(90405);
            return tagsOf(req);
        });
        onPush(s, "set-push-notification", req -> {
            JSONObject current = new JSONObject();
            for (String name : SETTINGS) current.put(name, req.json.optBoolean(name));
            settings.put(key(req), current);
            return result(1).put("push_notification", current);
        });
        onPush(s, "update-push-notification", req -> {
            JSONObject current = pushSettings(req);
            JSONObject change = req.json.getJSONObject("push_notification");
            for (String name : SETTINGS) {
                if (change.has(name)) current.put(name, change.getBoolean(name));
            }
            settings.put(key(req), current);
            return result(1).put("push_notification", current);
        });
        onPush(s, "get-push-notification", req -> tagsOf(req).put("push_notification", pushSettings(req))
                .put("game_server_id", req.json.optString("game_server_id")).put("device", devices.get(req.json.optString("device_token"))));
    }
}
