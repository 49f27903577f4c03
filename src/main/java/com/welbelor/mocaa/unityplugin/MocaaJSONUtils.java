/*
 * Both converters parse one JSON object and copy its top-level keys out; null or empty text gives
 * an empty result at once. The Bundle converter recurses into nested objects by re-parsing their
 * text. The map converter flattens every value to text. Parse errors are printed and swallowed, so
 * callers always get a result, possibly empty, and never an exception.
 */
package com.welbelor.mocaa.unityplugin;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Turns the JSON text the game sends into the Bundle and map types the SDK takes.
 */
public class MocaaJSONUtils {

    // Each value keeps its JSON type (text, boolean, whole number, decimal); objects become
    // nested Bundles.
    public static Bundle convertBundleWithJsontext(String jsonText) {
        Bundle bundle = new Bundle();
        if (jsonText == null || jsonText.isEmpty()) {
            return bundle;
        }
        try {
            // Malformed text throws here, before any key is copied, so the caller gets an empty
            // Bundle.
            JSONObject json = new JSONObject(jsonText);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = json.get(key);
                if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Number) {
                    bundle.putDouble(key, ((Number) value).doubleValue());
                } else if (value instanceof JSONObject) {
                    // A nested object is turned back into text and converted by the same method.
                    bundle.putBundle(key, convertBundleWithJsontext(value.toString()));
                } else if (value != JSONObject.NULL) {
                    bundle.putString(key, value.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    public static HashMap<String, String> convertHashMapWithJsonText(String jsonText) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (jsonText == null || jsonText.isEmpty()) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(jsonText);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                // Every value is stored as its text form, so numbers and nested objects arrive as
                // strings.
                map.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
}
