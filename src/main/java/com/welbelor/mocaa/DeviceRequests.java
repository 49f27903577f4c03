// Builders of the push requests (/push/...): device, open log, tags and push-notification settings.
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceRequests {

    /**
     * The common fields plus this device's push token and the pin id. The server keeps devices,
     * tags and settings per device token and game account.
     */
    private static JSONObject deviceBody() throws JSONException {
        // The SDK is read when the body is built, so the token and device key are the ones it
        // holds at send time, not when the task was created.
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        JSONObject body = MapiPostTask.commonBody();
        // Until FcmService has the token, getRegistrationId returns its initial empty value, and
        // the body is still built with that.
        body.put("device_token", AccountIdHasher.hash(sdk.getLocalPushManager().getRegistrationId()));
        body.put("pns_type", "gcm");
        body.put("pin_id", AccountIdHasher.hash(sdk.getDeviceKey()));
        return body;
    }

    /**
     * This shared builder covers every request whose body is the device body plus at most one
     * field. A null key sends the device body alone, as regist and delete device do, and the value
     * is then ignored.
     */
    private static ApiTask makeDeviceRequest(MocaaApiUrls.ApiEndpoint endpoint, final String key, final Object value, MocaaListener.ApiListener listener) {
        return new MapiPostTask(endpoint, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                JSONObject body = deviceBody();
                if (key != null) {
                    // The value goes in as given, so the boxed pushNo stays a JSON number and a
                    // hashed tag stays a string.
                    body.put(key, value);
                }
                return body;
            }
        };
    }

    static ApiTask makeRegistDeviceRequest(Activity activity, MocaaListener.ApiListener listener) {
        return makeDeviceRequest(MocaaApiUrls.ApiEndpoint.REGIST_DEVICE, null, null, listener);
    }

    static ApiTask makeUpdateDeviceRequest(Activity activity, int gameAccountNo, String pin, MocaaListener.ApiListener listener) {
        // Updating the device goes through UpdateDeviceTask with the account number and pin, not
        // through the shared builder.
        return new UpdateDeviceTask(activity, gameAccountNo, pin, listener);
    }

    static ApiTask makeDeleteDeviceRequest(Activity activity, MocaaListener.ApiListener listener) {
        return makeDeviceRequest(MocaaApiUrls.ApiEndpoint.DELETE_DEVICE, null, null, listener);
    }

    static ApiTask makeOpenLogRequest(Activity activity, int pushNo, MocaaListener.ApiListener listener) {
        // pushNo is boxed to Integer to fit the Object parameter, so push_no is sent as a number.
        return makeDeviceRequest(MocaaApiUrls.ApiEndpoint.OPEN, "push_no", pushNo, listener);
    }

    static ApiTask makeRegistTagRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
        // Register and delete send the same body shape, and only the endpoint tells them apart.
        return makeDeviceRequest(MocaaApiUrls.ApiEndpoint.REGIST_TAG, "tag", AccountIdHasher.hash(tag), listener);
    }

    static ApiTask makeDeleteTagRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
        return makeDeviceRequest(MocaaApiUrls.ApiEndpoint.DELETE_TAG, "tag", AccountIdHasher.hash(tag), listener);
    }

    /**
     * The four flags are the info, game, night and advertising push, in MocaaSDK's order.
     */
    static ApiTask makeSetPushNotificationRequest(Activity activity, final boolean infoPush, final boolean gamePush, final boolean nightPush, final boolean advertisingPush, MocaaListener.ApiListener listener) {
        return new MapiPostTask(MocaaApiUrls.ApiEndpoint.SET_PUSH_NOTIFICATION, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                JSONObject body = deviceBody();
                // All four flags are always sent together, so a set request states every one of
                // them, while the update request sends only those in its text.
                body.put("info_push", infoPush);
                body.put("game_push", gamePush);
                body.put("night_push", nightPush);
                body.put("advertising_push", advertisingPush);
                return body;
            }
        };
    }

    static ApiTask makeGetPushNotificationRequest(Activity activity, String gameServerId, MocaaListener.ApiListener listener) {
        return makeDeviceRequest(MocaaApiUrls.ApiEndpoint.GET_PUSH_NOTIFICATION, "game_server_id", AccountIdHasher.hash(gameServerId), listener);
    }

    /**
     * The text is a JSON object of the flags to change, with the names the set request sends.
     * Text that is not JSON answers 100103.
     */
    static ApiTask makeUpdatePushNotificationRequest(Activity activity, final String jsonText, MocaaListener.ApiListener listener) {
        return new MapiPostTask(MocaaApiUrls.ApiEndpoint.UPDATE_PUSH_NOTIFICATION, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                JSONObject body = deviceBody();
                // The text is parsed inside buildBody, so bad text throws there. The parsed object
                // is nested under push_notification instead of being merged into the top level.
                body.put("push_notification", new JSONObject(jsonText));
                return body;
            }
        };
    }
}
