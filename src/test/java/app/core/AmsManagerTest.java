// AmsManager.purgeExpired keeps only entries whose key's expiry time is still ahead.
package app.core;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmsManagerTest {
    @Test
    public void purgeExpiredDropsOldEntries() {
        AmsManager manager = new AmsManager();
        long now = System.currentTimeMillis();
        // The key is an expiry time in milliseconds, an underscore and a suffix; this one expires
        // a minute from now.
        manager.expiringEntries.put((now + 60000) + "_1", "kept");
        // One millisecond in the past, so already expired.
        manager.expiringEntries.put((now - 1) + "_2", "old");
        manager.purgeExpired();
        // The whole map is compared, so nothing but the future entry may survive.
        assertEquals(Collections.singletonMap((now + 60000) + "_1", "kept"), manager.expiringEntries);
    }
}
