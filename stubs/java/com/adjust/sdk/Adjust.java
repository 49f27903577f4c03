// Stand-in for the Adjust SDK (com.adjust.sdk.Adjust): only what SdkInterfaceImp calls. Nothing
// is sent anywhere: the SDK keeps the config it was started with, whether the app is in the
// foreground (onResume/onPause), and every event it tracked, in order, for a test to read.
// Events tracked before onCreate are dropped, as the SDK can't track without a config.
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static final String TAG = "Adjust";
    private static final Object lock = new Object();
    private static AdjustConfig config;
    private static boolean resumed;
    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        synchronized (lock) {
            if (adjustConfig == null || adjustConfig.getAppToken() == null || adjustConfig.getAppToken().isEmpty()) {
                Log.e(TAG, "Adjust not started: the config has no app token");
                return;
            }
            if (config != null) {
                Log.w(TAG, "Adjust already started; the first config stays");
                return;
            }
            config = adjustConfig;
        }
        Log.i(TAG, "Adjust started in " + adjustConfig.getEnvironment());
    }

    public static void trackEvent(AdjustEvent event) {
        synchronized (lock) {
            if (config == null) {
                Log.e(TAG, "Adjust not started: event dropped");
                return;
            }
            if (event == null || event.getEventToken() == null || event.getEventToken().isEmpty()) {
                Log.e(TAG, "Event without a token dropped");
                return;
            }
            // The real SDK queues a tracked event and sends it to Adjust's servers; this stub only
            // appends it to an in-memory list and sends nothing.
            trackedEvents.add(event);
        }
        Log.i(TAG, "Tracked event " + event.getEventToken() + " " + event.getCallbackParameters());
    }

    public static void onResume() {
        synchronized (lock) {
            // In the real SDK onResume and onPause also restart and pause sending; here they only
            // flip this flag.
            resumed = true;
        }
    }

    public static void onPause() {
        synchronized (lock) {
            resumed = false;
        }
    }

    /** Test hook: the config the SDK was started with, or null. */
    public static AdjustConfig getConfig() {
        synchronized (lock) {
            return config;
        }
    }

    /** Test hook: whether the app is in the foreground (onResume was the last call, not onPause). */
    public static boolean isResumed() {
        synchronized (lock) {
            return resumed;
        }
    }

    /** Test hook: the events tracked so far, oldest first. */
    public static List<AdjustEvent> getTrackedEvents() {
        synchronized (lock) {
            return new ArrayList<>(trackedEvents);
        }
    }

    /** Test hook: not started, in the background, no events. */
    public static void reset() {
        synchronized (lock) {
            config = null;
            resumed = false;
            trackedEvents.clear();
        }
    }
}
