// Receiver of the Play store's purchases-updated broadcast that GooglePlayBillingProvider registers; the purchases themselves arrive through its BillingClient.
package com.welbelor.mocaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action is logged; the receiver takes no further step and reads no extras.
        MocaaLog.logDebug(MocaaLog.LogModule.MocaaBilling.toString(), "onReceive " + intent.getAction());
    }
}
