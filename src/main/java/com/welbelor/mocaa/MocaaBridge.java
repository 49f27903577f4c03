// Link between the host Activity and the SDK runtime.
package com.welbelor.mocaa;

import android.app.Activity;

/**
 * Holds the host Activity and the SDK instance together as final fields, so both are fixed at
 * construction.
 */
class MocaaBridge {
    final Activity activity;
    final MocaaSDKImp sdk;

    MocaaBridge(Activity activity, MocaaSDKImp sdk) {
        this.activity = activity;
        this.sdk = sdk;
    }
}
