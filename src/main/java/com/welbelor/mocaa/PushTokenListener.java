/*
 * Final stage of init, called when push device registration reports back. A token is stored in
 * config only when registration succeeded and returned a non-empty one, so a push failure does not
 * fail init. The static initialized flag and the caller's listener both take the result saved from
 * loadServiceUrls. A device log request with no listener is sent afterwards.
 */
package com.welbelor.mocaa;

import android.text.TextUtils;
import android.util.Log;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class PushTokenListener implements MocaaListener.PushRegistListener {
    final DeviceRegistListener deviceRegistListener;
    final MocaaResult initResult;
    final boolean initIsOpen;
    final String initMessage;

    PushTokenListener(DeviceRegistListener deviceRegistListener, MocaaResult result, boolean isOpen, String message) {
        this.deviceRegistListener = deviceRegistListener;
        this.initResult = result;
        this.initIsOpen = isOpen;
        this.initMessage = message;
    }

    public void onResult(MocaaResult result, String token) {
        Log.d(MocaaSDKImp.logTag, "End checkint init ETC");
        if(result.isSuccess() && !TextUtils.isEmpty(token)) {
            this.deviceRegistListener.maintenanceListener.deviceInitHandler.sdk.config.setDeviceToken(token);
        }

        MocaaSDKImp.initialized = this.initResult.isSuccess();
        this.deviceRegistListener.maintenanceListener.deviceInitHandler.listener.onResult(this.initResult, this.initIsOpen, this.initMessage);
        LogRequests.makeDeviceLogRequest(this.deviceRegistListener.maintenanceListener.deviceInitHandler.activity, null).request();
    }
}
