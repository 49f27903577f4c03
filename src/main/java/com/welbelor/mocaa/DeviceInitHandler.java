/*
 * Second stage of init, run once device setup calls back. It records the session id and starts a
 * maintenance check. The check reports to MaintenanceCheckListener, which later reads this
 * handler's sdk, activity and listener fields.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.util.Log;

import com.welbelor.mocaa.result.MocaaListener;

class DeviceInitHandler implements MocaaDevice.ResultCallback {
    final MocaaSDKImp sdk;
    final Activity activity;
    final MocaaListener.InitializeListener listener;

    DeviceInitHandler(MocaaSDKImp sdk, Activity activity, final MocaaListener.InitializeListener listener) {
        this.sdk = sdk;
        this.activity = activity;
        this.listener = listener;
    }

    public void onResult() {
        MocaaSDKImp.sessionId = MocaaDevice.getSessionId(this.activity);
        // Only the exact mode "SERVER_LIVE" counts as production; every other mode gives false,
        // and equals also gives false for a null mode.
        boolean isProduction = "SERVER_LIVE".equals(this.sdk.config.getServerMode());
        Log.d(MocaaSDKImp.logTag, "Success init setting");
        MocaaMaintenance maintenance = new MocaaMaintenance(isProduction);
        maintenance.check(this.activity, this.sdk.config, new MaintenanceCheckListener(this));
    }
}
