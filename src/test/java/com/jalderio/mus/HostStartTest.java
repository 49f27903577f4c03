// The host's start: UnityActivity launches with its helpers, and the SDK initializes through the
// Unity bridge; its lifecycle reaches the SDK and the battery receiver runs from resume to pause.
package com.jalderio.mus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.games37.riversdk.demo.config.Boostrap;
import com.jalderio.mus.nativesample.UnityActivity;
import com.jalderio.mus.newplugin.UnityInterface;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.orange.OrangeSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
    @Test
    public void launchesAndInitializes() throws Exception {
        // Static SDK state is reset before launch, so the asserts below see only this launch's
        // config, events and init flag.
        Adjust.reset();
        OrangeSDK.reset();
        ActivityController<UnityActivity> host = GameHost.launch();
        UnityActivity activity = host.get();
        assertEquals(activity, UnityPlayer.currentActivity);
        assertEquals(activity.getFilesDir().getAbsolutePath(), Boostrap.getNativeLibDir());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // The storage permission is granted: no permission screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(OrangeSDK.isInitialized());
        assertNotNull(Adjust.getConfig());
        assertTrue(Adjust.isResumed());
        // The first event tracked since the reset; its token is compared as given.
        assertEquals("a3pldy", Adjust.getTrackedEvents().get(0).getEventToken());

        JSONObject init = GameHost.initialize();
        // The response's text is the assert message, so a failure shows the whole init reply.
        assertEquals(init.toString(), 1, init.getInt("ResultCode"));

        // The battery receiver and the signal listener run while the host is resumed.
        battery(activity, 30, 60);
        // A level of 30 on a scale of 60, as a percent: 50.
        assertEquals(50, UnityInterface.GetCurBattery());
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        assertNotNull(shadowOf(tm).getListener());
        host.pause();
        // Paused, the receiver is no longer registered, so 60 of 60 goes unseen and the level
        // stays 50.
        battery(activity, 60, 60);
        assertEquals(50, UnityInterface.GetCurBattery());

        // The lifecycle reaches the SDK: a new start updates the badge, destroy releases it.
        host.stop().restart().start().resume();
        // findFirst().get() throws if the restart broadcast no badge intent.
        Intent badge = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                .findFirst().get();
        assertEquals(UnityActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        // Resumed again, the receiver is back: 60 of 60 reads as 100.
        battery(activity, 60, 60);
        assertEquals(100, UnityInterface.GetCurBattery());
        // Back goes to the SDK first; with no web view of its own open, the host closes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The controller follows lifecycle order, so pause and stop run before destroy.
        host.pause().stop().destroy();
        assertNull(MocaaSDK.getSdk().getConfig());
    }

    /**
     * Sends a battery broadcast; await with an always-true condition is a single idle of the main
     * looper, so the receiver has run before the caller reads the level.
     */
    private static void battery(UnityActivity activity, int level, int scale) throws InterruptedException {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        GameHost.await(() -> true);
    }
}
