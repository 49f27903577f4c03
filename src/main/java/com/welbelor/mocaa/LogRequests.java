// Builders of the log requests (/log/game, /log/platform, /log/device); activity and listener may be null.
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

/**
 * Every builder returns an unsent ApiTask whose JSON body is built only when the task sends, so
 * the SDK state it reads is the state at send time, not at build time.
 */
class LogRequests {

    /**
     * Shared by the game and platform logs: the common fields, then the hashed category and type,
     * the content, the hashed device key as pin_id and the plain session id.
     */
    private static ApiTask makeLogRequest(MocaaApiUrls.ApiEndpoint endpoint, final String logCategory, final String logType, final Object content, MocaaListener.ApiListener listener) {
        return new MapiPostTask(endpoint, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                JSONObject body = commonBody();
                body.put("log_category", AccountIdHasher.hash(logCategory));
                body.put("log_type", AccountIdHasher.hash(logType));
                // Content is put as given. The text overloads pass an already hashed string, and
                // the JSONObject overload nests the object unchanged.
                body.put("content", content);
                body.put("pin_id", AccountIdHasher.hash(MocaaSDK.getSdk().getDeviceKey()));
                // session_id is the one added field that is not passed through
                // AccountIdHasher.hash.
                body.put("session_id", MocaaSDK.getSdk().getSessionId());
                return body;
            }
        };
    }

    static ApiTask makeGameLogRequest(Activity activity, String logCategory, String logType, String text, MocaaListener.ApiListener listener) {
        // The text is hashed here, before makeLogRequest, because makeLogRequest puts content
        // unchanged.
        return makeLogRequest(MocaaApiUrls.ApiEndpoint.LOG_GAME, logCategory, logType, AccountIdHasher.hash(text), listener);
    }

    /**
     * Unlike the text overload, the log object is sent as a nested JSON value without hashing.
     */
    static ApiTask makePlatformLogRequest(Activity activity, JSONObject logObject, String logCategory, String logType, MocaaListener.ApiListener listener) {
        return makeLogRequest(MocaaApiUrls.ApiEndpoint.LOG_PLATFORM, logCategory, logType, logObject, listener);
    }

    static ApiTask makePlatformLogRequest(Activity activity, String text, String logCategory, String logType, MocaaListener.ApiListener listener) {
        return makeLogRequest(MocaaApiUrls.ApiEndpoint.LOG_PLATFORM, logCategory, logType, AccountIdHasher.hash(text), listener);
    }

    /**
     * Describes this device and app once initialisation has finished.
     */
    static ApiTask makeDeviceLogRequest(final Activity activity, MocaaListener.ApiListener listener) {
        return new MapiPostTask(MocaaApiUrls.ApiEndpoint.LOG_DEVICE, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                // Builds on commonBody, so service, account, locale and network fields come first
                // and the device fields are added after them.
                JSONObject body = commonBody();
                body.put("adid", AccountIdHasher.hash(MocaaDevice.getAdvertisingId()));
                body.put("device_model", AccountIdHasher.hash(MocaaDevice.getModelName()));
                body.put("os_version", AccountIdHasher.hash(MocaaDevice.getOSVersion()));
                // With a null activity, the app version is the hash of an empty string and the
                // request is still built.
                body.put("app_version", AccountIdHasher.hash(activity != null ? MocaaDevice.getAppVersion(activity) : ""));
                // The SDK version constant goes in plain, like session_id on the next lines.
                body.put("sdk_version", MocaaSDK.SDK_VERSION);
                body.put("time_zone", AccountIdHasher.hash(MocaaDevice.getTimezone()));
                body.put("local_time", AccountIdHasher.hash(MocaaDevice.getLocalTime()));
                // The device token comes from SdkConfig's preferences and is an empty string until
                // setDeviceToken has stored one.
                body.put("device_token", AccountIdHasher.hash(MocaaSDK.getSdk().getConfig().getDeviceToken()));
                body.put("session_id", MocaaSDK.getSdk().getSessionId());
                return body;
            }
        };
    }
}
