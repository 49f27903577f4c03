// Builder of the identification check request (/identification/check-identification).
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

class IdentificationRequests {

    static ApiTask makeIdentificationRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new MapiPostTask(MocaaApiUrls.ApiEndpoint.CHECK_IDENTIFICATION, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                JSONObject body = commonBody();
                // The device key is read when the body is built, so it is the key the SDK holds at
                // send time; no push token is sent here, unlike the device requests.
                body.put("pin_id", AccountIdHasher.hash(MocaaSDK.getSdk().getDeviceKey()));
                return body;
            }
        };
    }
}
