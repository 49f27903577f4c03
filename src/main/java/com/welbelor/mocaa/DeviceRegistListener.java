/*
 * Third stage of init, reached after service URLs and remote config load. It creates the Play
 * Games manager when a client id is configured, then registers the push device. The load result,
 * maintenance flag and message are passed unchanged to PushTokenListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class DeviceRegistListener implements MocaaListener.InitializeListener {
    final MaintenanceCheckListener maintenanceListener;

    DeviceRegistListener(MaintenanceCheckListener maintenanceListener) {
        this.maintenanceListener = maintenanceListener;
    }

    public void onResult(MocaaResult result, boolean isOpen, String message) {
        // GOOGLE_CLIENT_ID is written by applyGooglePlayGameConfig during loadServiceUrls, so a
        // config without that section leaves pgsManager null; the empty default keeps length()
        // away from null.
        String clientId = this.maintenanceListener.deviceInitHandler.sdk.config.getBundle().getString("GOOGLE_CLIENT_ID", "");
        if(clientId.length() > 0) {
            this.maintenanceListener.deviceInitHandler.sdk.pgsManager = new PGSManager();
            this.maintenanceListener.deviceInitHandler.sdk.pgsManager.initialize(this.maintenanceListener.deviceInitHandler.activity, clientId);
        }

        this.maintenanceListener.deviceInitHandler.sdk.localPushManager.registDevice(this.maintenanceListener.deviceInitHandler.activity, new PushTokenListener(this, result, isOpen, message));
    }
}
