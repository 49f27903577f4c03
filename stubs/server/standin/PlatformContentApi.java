// Stand-in for the platform API's contents, log, identification and upload endpoints, its web pages, and the maintenance file.
package standin;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maintenance is off unless -Dstandin.maintenance=true or setMaintenance(true); when on, its window
 * runs from an hour before to an hour after the request. Logs are kept per kind ("game",
 * "platform", "device") and uploaded files per file name. The service config's log_level and
 * is_auto_pgs are the settings' server.log_level (without it the config lacks the key) and
 * server.is_auto_pgs.
 */
public class PlatformContentApi {
    private static final String WEB = "https://" + StandInServer.MAPI + "/v2/web/";
    private static volatile boolean maintenance = Boolean.getBoolean("standin.maintenance");
    private static final Map<String, List<JSONObject>> logs = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** The request bodies received at /v2/log/<kind>, oldest first. */
    public static List<JSONObject> logs(String kind) {
        return logs.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    public static byte[] file(String name) {
        return files.get(name);
    }

    private static JSONObject result(int returnCode) throws Exception {
        return new JSONObject().put("return_code", returnCode);
    }

    private static String page(String name) {
        return WEB + name + "?service_code=" + StandInServer.init("SERVICE_CODE");
    }

    private static JSONObject perLanguage(String name) throws Exception {
        return new JSONObject().put("ko", page(name) + "&lang=ko").put("en", page(name) + "&lang=en");
    }

    private static String maintenanceMessage(String lang) {
        return "[" + lang + "] " + StandInServer.init("SERVICE_CODE") + " is under maintenance";
    }

    // The service config that MocaaSDKImp.loadServiceUrls applies.
    private static JSONObject serviceConfig() throws Exception {
        String clientId = StandInServer.init("CLIENT_ID");
        JSONObject url = new JSONObject()
                .put("notice_url", page("notice")).put("event_url", page("event")).put("cs_url", page("cs"))
                .put("faq_url", page("faq")).put("coupon_url", page("coupon")).put("post_url", page("post"))
                .put("community_url", page("community")).put("agreement_url", page("agreement"))
                .put("identification_url", page("identification")).put("billing_online_url", page("billing_online"))
                .put("service_policy_url", perLanguage("service-policy")).put("privacy_policy_url", perLanguage("privacy-policy"))
                .put("language_code", "ko");
        return result(1)
                .put("log_level", StandInServer.serverSettings().opt("log_level"))
                .put("is_multilogin", Boolean.parseBoolean(StandInServer.init("MOCAA_ALLOW_MULTI_AUTH")))
                .put("google_play_game_service", new JSONObject().put("client_id", clientId + ".games.example"))
                .put("push_notification", new JSONObject().put("gcm", clientId + "-sender"))
                .put("play_store", new JSONObject().put("version", "1"))
                .put("url", url)
                .put("custom_url", new JSONArray().put(new JSONObject().put("code", "guide").put("url", page("guide"))))
                .put("maintenance", new JSONObject().put("is_open", !maintenance).put("message", maintenance ? maintenanceMessage("default") : ""))
                .put("is_auto_pgs", StandInServer.serverSettings().optBoolean("is_auto_pgs"));
    }

    private static JSONObject banners() throws Exception {
        // Banner 1 is an image banner (BNT001), banner 2 an HTML page (BNT002).
        JSONArray items = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            items.put(new JSONObject().put("banner_id", i).put("banner_code", StandInServer.init("SERVICE_CODE") + "_B" + i)
                    .put("banner_type", "BNT00" + i).put("banner_name", "banner" + i).put("content", i == 1 ? WEB + "banner1.png" : page("banner" + i))
                    .put("link", page("event")).put("is_close_checkbox", true).put("priority", i));
        }
        return result(1).put("total_count", items.length()).put("items", items);
    }

    // The maintenance file: the document travels hex-encoded in "contents".
    private static JSONObject maintenanceFile() throws Exception {
        long now = StandInServer.now();
        JSONObject url = new JSONObject().put("default", maintenance ? page("maintenance") : "");
        JSONObject message = new JSONObject().put("default", maintenanceMessage("default")).put("ko", maintenanceMessage("ko"));
        JSONObject document = new JSONObject().put("maintenance", maintenance)
                .put("start", now - 3600000L).put("end", now + 3600000L)
                .put("url", url).put("message", message)
                .put("adidlist", new JSONArray()).put("whiteuuidlist", new JSONArray());
        StringBuilder hex = new StringBuilder();
        for (byte b : document.toString().getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
        // The server's time has seven fraction digits (100 ns steps): milliseconds and four zeros.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return result(1).put("current_datetime", format.format(new Date(now))).put("contents", hex.toString());
    }

    static void register(StandInServer s) {
        s.route(StandInServer.MAPI, "/v2/contents/start", req -> StandInServer.Reply.json(200, serviceConfig()));
        s.route(StandInServer.MAPI, "/v2/contents/banner", req -> StandInServer.Reply.json(200, banners()));
        for (String kind : new String[]{"game", "platform", "device"}) {
            s.route(StandInServer.MAPI, "/v2/log/" + kind, req -> {
                List<JSONObject> kept = logs(kind);
                synchronized (kept) {
                    kept.add(req.json);
                    return StandInServer.Reply.json(200, result(1).put("log_no", kept.size()));
                }
            });
        }
        s.route(StandInServer.MAPI, "/v2/identification/check-identification", req -> StandInServer.Reply.json(200, result(1)
                .put("game_account_no", req.json.optInt("game_account_no")).put("is_identification", false)
                .put("identification_url", page("identification"))));
        s.route(StandInServer.MAPI, "/v2/file/upload-from-binary", req -> {
            String name = req.json.optString("file_name");
            byte[] data = Base64.getDecoder().decode(req.json.optString("binary"));
            files.put(name, data);
            return StandInServer.Reply.json(200, result(1).put("file_name", name).put("size", data.length));
        });
        s.open(StandInServer.MAPI, "/v2/web/", req -> {
            String name = req.path.substring("/v2/web/".length());
            StandInServer.Reply reply = new StandInServer.Reply(200, "<html><body><h1>" + name + "</h1><p>" + req.query + "</p></body></html>");
            reply.type = "text/html; charset=utf-8";
            return reply;
        });
        s.open(StandInServer.MAINTENANCE, "/v1/" + StandInServer.init("CLIENT_ID").toLowerCase(),
                req -> StandInServer.Reply.json(200, maintenanceFile()));
    }
}
