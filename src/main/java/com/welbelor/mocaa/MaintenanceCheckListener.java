/*
 * Takes the maintenance check result and either ends init or continues it. When no IO error
 * occurred and the check reports not open, the result goes to the init listener on the UI thread
 * and init stops there. An SDK_MAINTENANCE_IO_ERROR or an open check continues instead: the push
 * wake-up interval is applied, the launch intent is handled, and service URLs load into
 * DeviceRegistListener.
 */
package com.welbelor.mocaa;

import android.util.Log;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class MaintenanceCheckListener implements MocaaListener.InitializeListener {
    final DeviceInitHandler deviceInitHandler;

    MaintenanceCheckListener(DeviceInitHandler deviceInitHandler) {
        this.deviceInitHandler = deviceInitHandler;
    }

    public void onResult(MocaaResult result, boolean isOpen, String message) {
        Log.d(MocaaSDKImp.logTag, "Check init ETC");
        if(result.getResultCode() != MocaaError.SDK_MAINTENANCE_IO_ERROR && !isOpen) {
            this.deviceInitHandler.sdk.activity.runOnUiThread(new UiResultRunnable(this, result, isOpen, message));
        } else {
            int pushWakeUpTime = this.deviceInitHandler.sdk.config.getPushNotificationWakeUpDurationTime();
            this.deviceInitHandler.sdk.setPushWakeUpTime(pushWakeUpTime);
            this.deviceInitHandler.sdk.handleLaunchIntent(this.deviceInitHandler.activity);
            this.deviceInitHandler.sdk.loadServiceUrls(this.deviceInitHandler.activity, new DeviceRegistListener(this));
        }

    }
}
