/*
 * Carries the maintenance result to the init listener. MaintenanceCheckListener posts it through
 * runOnUiThread, so the listener runs on the UI thread, and init stops without setting the
 * initialized flag.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaResult;

class UiResultRunnable implements Runnable {
    final MaintenanceCheckListener maintenanceListener;
    final MocaaResult result;
    final boolean isOpen;
    final String message;

    UiResultRunnable(MaintenanceCheckListener maintenanceListener, MocaaResult result, boolean isOpen, String message) {
        this.maintenanceListener = maintenanceListener;
        this.result = result;
        this.isOpen = isOpen;
        this.message = message;
    }

    public void run() {
        this.maintenanceListener.deviceInitHandler.listener.onResult(this.result, this.isOpen, this.message);
    }
}
