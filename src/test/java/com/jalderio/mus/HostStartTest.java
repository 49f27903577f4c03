// The host's start: UnityActivity launches with its helpers, and the SDK initializes through the
// Unity bridge.
package com.jalderio.mus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.games37.riversdk.demo.config.Boostrap;
import com.jalderio.mus.nativesample.UnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
    @Test
    public void launchesAndInitializes() throws Exception {
        UnityActivity activity = GameHost.launch().get();
        assertEquals(activity, UnityPlayer.currentActivity);
        assertNotNull(Boostrap.getNativeLibDir());
        assertTrue(Adjust.getTrackedEvents().size() > 0);

        JSONObject init = GameHost.initialize();
        assertEquals(init.toString(), 1, init.getInt("ResultCode"));
    }
}
