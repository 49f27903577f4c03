// Stand-in for the Adjust SDK (com.adjust.sdk): only what SdkInterfaceImp calls.
// One event to track: its token and callback parameters.
package com.adjust.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String eventToken;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        // This stub drops only null keys and values and keeps empty ones, unlike the real SDK,
        // which also rejects empty keys and values.
        if (key == null || value == null) {
            return;
        }
        callbackParameters.put(key, value);
    }

    public String getEventToken() {
        return eventToken;
    }

    /** The callback parameters, in the order they were added. */
    public Map<String, String> getCallbackParameters() {
        return Collections.unmodifiableMap(callbackParameters);
    }
}
