/*
 * Turns signal-strength callbacks into a 0 to 100 value, started and stopped by BatteryReceiver
 * through listen.
 */
package com.jalderio.mus.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Keeps the mobile signal strength, 0 to 100, while listening.
 */
public class GsmSignalStrListener extends PhoneStateListener {
    public static int CurSignalStr = 0;
    private static GsmSignalStrListener listener;

    /**
     * Level 3 gives 75; CurSignalStr keeps its last value after listening stops.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // getLevel() gives 0 (none) to 4 (great).
        CurSignalStr = signalStrength.getLevel() * 25;
    }

    static void listen(Context context, boolean on) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, start and stop both do nothing.
        if (tm == null) {
            return;
        }
        // One listener is reused so that LISTEN_NONE stops the same object that was registered.
        if (listener == null) {
            listener = new GsmSignalStrListener();
        }
        tm.listen(listener, on ? PhoneStateListener.LISTEN_SIGNAL_STRENGTHS : PhoneStateListener.LISTEN_NONE);
    }
}
