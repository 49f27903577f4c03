// Stand-in for the advertising-id client (com.google.android.gms.ads.identifier) from
// play-services-ads-identifier: only what MocaaDevice calls. This device's advertising id is a
// random UUID made on first use and kept in memory; a test can take Play services away
// (setPlayServicesAvailable(false)), then the look-up fails as on a device without them.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final Object lock = new Object();
    private static String advertisingId;
    private static boolean playServicesAvailable = true;

    /** The advertising id of this device. */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Answers on any thread; the real client throws IllegalStateException when called on the
        // main thread.
        synchronized (lock) {
            if (!playServicesAvailable) {
                // 1 is ConnectionResult.SERVICE_MISSING.
                throw new GooglePlayServicesNotAvailableException(1);
            }
            if (advertisingId == null) {
                advertisingId = UUID.randomUUID().toString();
            }
            return new Info(advertisingId);
        }
    }

    /** Test hook: false makes every look-up fail with GooglePlayServicesNotAvailableException. */
    public static void setPlayServicesAvailable(boolean available) {
        synchronized (lock) {
            playServicesAvailable = available;
        }
    }

    /** Test hook: a new device: Play services available, and a new id on the next look-up. */
    public static void reset() {
        synchronized (lock) {
            advertisingId = null;
            playServicesAvailable = true;
        }
    }

    /**
     * Has no isLimitAdTrackingEnabled, which the real Info offers.
     */
    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
