// Stand-in for the Orange crash reporter (com.welbelor.orange.OrangeSDK): only what SdkInterfaceImp
// calls. Nothing is uploaded: it keeps the user name and attributes, and records each network
// report, in memory for a test to read; forceCrashException() throws, as a forced crash does.
package com.welbelor.orange;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrangeSDK {
    private static final String TAG = "OrangeSDK";
    private static final Object lock = new Object();
    private static boolean initialized;
    private static String username;
    private static final Map<String, String> attributes = new LinkedHashMap<>();
    private static final List<NetworkReport> networkReports = new ArrayList<>();

    /** One network report: the request's URL, method, HTTP status and duration. */
    public static final class NetworkReport {
        public final String url;
        public final String requestType;
        public final int statusCode;
        public final int duration;

        NetworkReport(String url, String requestType, int statusCode, int duration) {
            this.url = url;
            this.requestType = requestType;
            this.statusCode = statusCode;
            this.duration = duration;
        }

        @Override
        public String toString() {
            return requestType + " " + url + " -> " + statusCode + " in " + duration;
        }
    }

    /** The crash that forceCrashException() causes. */
    public static final class ForcedCrashException extends RuntimeException {
        ForcedCrashException() {
            super("Crash forced by OrangeSDK.forceCrashException()");
        }
    }

    private OrangeSDK() {
    }

    public static void init(Context context, String userName) {
        if (context == null) {
            throw new IllegalArgumentException("OrangeSDK.init needs a context");
        }
        synchronized (lock) {
            initialized = true;
            username = userName;
        }
        Log.i(TAG, "started for " + userName);
    }

    public static void forceCrashException() {
        throw new ForcedCrashException();
    }

    public static void setUsername(String userName) {
        synchronized (lock) {
            username = userName;
        }
    }

    public static void networkReport(String url, String requestType, int statusCode, int duration) {
        synchronized (lock) {
            networkReports.add(new NetworkReport(url, requestType, statusCode, duration));
        }
    }

    public static void setAttribute(String key, String value) {
        if (key == null) {
            return;
        }
        synchronized (lock) {
            attributes.put(key, value);
        }
    }

    public static void removeAttribute(String key) {
        synchronized (lock) {
            attributes.remove(key);
        }
    }

    /** Test hook: whether init has been called. */
    public static boolean isInitialized() {
        synchronized (lock) {
            return initialized;
        }
    }

    /** Test hook: the user name set last, or null. */
    public static String getUsername() {
        synchronized (lock) {
            return username;
        }
    }

    /** Test hook: the attributes now set (a copy, in the order they were first set). */
    public static Map<String, String> getAttributes() {
        synchronized (lock) {
            return new LinkedHashMap<>(attributes);
        }
    }

    /** Test hook: the network reports so far, oldest first. */
    public static List<NetworkReport> getNetworkReports() {
        synchronized (lock) {
            return new ArrayList<>(networkReports);
        }
    }

    /** Test hook: not started, no user, no attributes, no reports. */
    public static void reset() {
        synchronized (lock) {
            initialized = false;
            username = null;
            attributes.clear();
            networkReports.clear();
        }
    }
}
