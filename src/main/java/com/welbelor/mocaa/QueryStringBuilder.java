// Builds a URL query ("k=v&k2=v2", values URL-encoded) from a map.
package com.welbelor.mocaa;

import android.net.Uri;

import java.util.Map;

public class QueryStringBuilder {

    /**
     * A null map gives an empty string, and so does an empty map, because the loop never runs.
     */
    public static String getQueryParameter(Map<String, String> parameters) {
        if (parameters == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // The separator goes in before every pair except the first, e.g. {a=1, b=x y} gives
            // "a=1&b=x%20y".
            if (builder.length() > 0) {
                builder.append("&");
            }
            // Only the value is URL-encoded; a key is appended as given. Pair order follows the
            // map's iteration order.
            builder.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue()));
        }
        return builder.toString();
    }
}
