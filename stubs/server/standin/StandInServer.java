// Stand-in for the game platform's servers (platform API, captcha API, maintenance file, SSO,
// Apple and Nintendo account endpoints): HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443.
// Extension: an API area is one class with `static void register(StandInServer s)`, added to the
// list in start(). It calls s.route(host, pathPrefix, handler) (bearer token required, else 401)
// or s.open(host, pathPrefix, handler) (no token needed); the longest matching prefix wins.
// A Handler gets a Request (method, host, path, query, headers, params, body/json already
// decrypted, clientId of the token) and returns a Reply, encrypted back when the request was.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StandInServer {
    public static final String MAPI = "dev-kr-mapi.gameplatform.example";
    public static final String AMS = "kr-ams.welbelor.com";
    public static final String MAINTENANCE = "alpha-kr-maintenance.welbelor.com";
    public static final String SSO = "dev-member.sso-portal.example";
    public static final String APPLE = "dev-kr-mapi.service.example";
    public static final String NINTENDO = "dev-kr-mapi.vendor.example";

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static final class Request {
        public String method, host, path, query, body, clientId;
        public Headers headers;
        public boolean encrypted;
        public final Map<String, String> params = new HashMap<>();
        public JSONObject json = new JSONObject();

        // A field of the JSON body, else of the query or form body; null when absent.
        public String param(String name) {
            return json.has(name) ? json.optString(name) : params.get(name);
        }
    }

    public static final class Reply {
        public final int status;
        public final String body;
        public String type = "application/json; charset=utf-8";
        public final Map<String, String> headers = new HashMap<>();

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply json(int status, JSONObject body) {
            return new Reply(status, body.toString());
        }

        public static Reply error(int status, String error) {
            return new Reply(status, "{\"error\":" + JSONObject.quote(error) + "}");
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static StandInServer instance;
    private static JSONObject settings;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, Object[]>> routes = new ConcurrentHashMap<>();
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        // A system property, so that a second class loader (another Robolectric sandbox) skips it too.
        if (System.getProperty("standin.started") != null) return;
        StandInServer s = new StandInServer();
        TokenApi.register(s);
        CaptchaApi.register(s);
        UserApi.register(s);
        PlatformContentApi.register(s);
        BillingPushApi.register(s);
        s.listen();
        instance = s;
        System.setProperty("standin.started", "true");
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    public static StandInServer get() {
        return instance;
    }

    public static synchronized JSONObject settings() {
        if (settings == null) {
            try {
                String file = System.getProperty("standin.settings", "stubs/settings.json");
                settings = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("stand-in settings: " + e, e);
            }
        }
        return settings;
    }

    public static String init(String key) {
        return settings().optJSONObject("init").optString(key);
    }

    public static JSONObject serverSettings() {
        return settings().optJSONObject("server");
    }

    public void route(String host, String pathPrefix, Handler handler) {
        routes.computeIfAbsent(host, h -> new ConcurrentHashMap<>()).put(pathPrefix, new Object[]{handler, true});
    }

    public void open(String host, String pathPrefix, Handler handler) {
        routes.computeIfAbsent(host, h -> new ConcurrentHashMap<>()).put(pathPrefix, new Object[]{handler, false});
    }

    // Wall-clock time: inside Robolectric, System.currentTimeMillis is the sandbox's fake clock.
    static long now() {
        return Instant.now().toEpochMilli();
    }

    public String issueToken(String clientId, long lifetimeSeconds) {
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        tokens.put(token, new Object[]{clientId, now() + lifetimeSeconds * 1000});
        return token;
    }

    // Ends a token's life at once, as its lifetime running out would.
    public void expireToken(String token) {
        tokens.remove(token);
    }

    // The client id of a known, unexpired bearer token; null otherwise.
    public String clientOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring(7).trim();
        Object[] t = tokens.get(token);
        if (t == null) return null;
        if ((Long) t[1] < now()) {
            tokens.remove(token);
            return null;
        }
        return (String) t[0];
    }

    private void listen() throws Exception {
        JSONObject conf = serverSettings();
        char[] password = conf.getString("keystore_password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(conf.getString("keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // The first TLS provider: SunJSSE, or Conscrypt inside Robolectric (SunJSSE fails there).
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private void serve(HttpExchange exchange) {
        Request req = new Request();
        Reply reply;
        try {
            req.method = exchange.getRequestMethod();
            req.headers = exchange.getRequestHeaders();
            String host = String.valueOf(req.headers.getFirst("Host")).toLowerCase();
            req.host = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
            req.path = exchange.getRequestURI().getRawPath();
            req.query = exchange.getRequestURI().getRawQuery();
            req.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        try {
            String body = reply.body;
            if (req.encrypted && body != null) {
                body = encrypt(body);
                reply.type = "text/plain; charset=utf-8";
                reply.headers.put("Enc-Mode", "AESGCM");
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private Reply dispatch(Request req) throws Exception {
        Object[] route = null;
        int best = -1;
        for (Map.Entry<String, Object[]> e : routes.getOrDefault(req.host, new HashMap<>()).entrySet()) {
            if (req.path.startsWith(e.getKey()) && e.getKey().length() > best) {
                route = e.getValue();
                best = e.getKey().length();
            }
        }
        if (route == null) {
            System.err.println("standin: no route for " + req.method + " " + req.host + req.path);
            return Reply.error(404, "no route for " + req.host + req.path);
        }
        req.clientId = clientOf(req.headers.getFirst("Authorization"));
        if ((Boolean) route[1] && req.clientId == null) return Reply.error(401, "invalid_token");

        parseParams(req.query, req.params);
        req.encrypted = "AESGCM".equalsIgnoreCase(req.headers.getFirst("Enc-Mode"));
        if (req.encrypted && !req.body.isEmpty()) {
            try {
                req.body = decrypt(req.body);
            } catch (Exception e) {
                req.encrypted = false;
                return Reply.error(400, "cannot decrypt body");
            }
        }
        String type = String.valueOf(req.headers.getFirst("Content-Type"));
        if (req.body.trim().startsWith("{")) {
            req.json = new JSONObject(req.body);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseParams(req.body, req.params);
        }
        return ((Handler) route[0]).handle(req);
    }

    private static void parseParams(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // AES-256-GCM, key = SHA-256 of the client secret; text = Base64(IV(12) + ciphertext + tag).
    private SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(init("CLIENT_SECRET").getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    public String encrypt(String plain) throws Exception {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[12 + sealed.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(sealed, 0, out, 12, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public String decrypt(String text) throws Exception {
        byte[] in = Base64.getDecoder().decode(text.trim());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }
}
