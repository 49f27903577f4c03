// Stand-in for the Facebook SDK (com.facebook): only what FacebookAuthProvider calls.
// A Graph API request. The graph is in memory: the objects a test has put at their paths
// (setGraphObject). A request answers on the main looper with the object at its path ("me" is
// also found under the token's user id), cut down to the requested "fields" when that parameter
// is given; without a current, unexpired token, or for a path that holds nothing, it answers an
// error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, JSONObject> graph = new HashMap<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
    }

    /** Answers on the main looper. */
    public void executeAsync() {
        // The whole look-up runs on the main looper here; the SDK makes its network call off the
        // main thread and only delivers the callback on it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    /** Test hook: puts a graph object at a path (e.g. "me", "me/friends", "1234"); null removes it. */
    public static void setGraphObject(String graphPath, JSONObject object) {
        synchronized (graph) {
            if (object == null) {
                graph.remove(normalize(graphPath));
            } else {
                graph.put(normalize(graphPath), object);
            }
        }
    }

    /** Test hook: empties the graph. */
    public static void reset() {
        synchronized (graph) {
            graph.clear();
        }
    }

    // ---- inside ----

    private GraphResponse execute() {
        if (accessToken == null) {
            return error(104, "An access token is needed for " + graphPath);
        }
        if (accessToken.isExpired()) {
            return error(190, "The access token has expired");
        }
        String path = normalize(graphPath);
        JSONObject object;
        synchronized (graph) {
            object = graph.get(path);
            if (object == null && (path.equals("me") || path.startsWith("me/"))) {
                // Retries a missing "me" path under the token's user id, so "me/friends" with user
                // id 42 reads "42/friends"; in the SDK the server resolves "me".
                object = graph.get(accessToken.getUserId() + path.substring(2));
            }
        }
        if (object == null) {
            return error(803, "Nothing exists at the graph path " + graphPath);
        }
        try {
            // Filters the "fields" parameter locally and keeps only fields the stored object has;
            // in the SDK the server picks the fields.
            return new GraphResponse(selectFields(new JSONObject(object.toString()), parameters.getString("fields")), null);
        } catch (JSONException e) {
            return error(100, e.getMessage());
        }
    }

    private static JSONObject selectFields(JSONObject object, String fields) throws JSONException {
        if (fields == null || fields.trim().isEmpty()) {
            return object;
        }
        JSONObject selected = new JSONObject();
        for (String field : fields.split(",")) {
            String name = field.trim();
            if (!name.isEmpty() && object.has(name)) {
                selected.put(name, object.get(name));
            }
        }
        return selected;
    }

    private static String normalize(String graphPath) {
        String path = graphPath == null ? "" : graphPath.trim();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, message));
    }
}
