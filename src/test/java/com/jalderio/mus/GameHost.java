// Test support: plays the game's part. Starts the stand-in server and UnityActivity, calls the
// Unity façades and waits for what the game receives through UnitySendMessage.
package com.jalderio.mus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalderio.mus.nativesample.UnityActivity;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

public final class GameHost {
    // The messages receive has taken (getSentMessages gives a copy, so they stay in it).
    private static final Set<UnityPlayer.Message> taken = Collections.newSetFromMap(new IdentityHashMap<>());

    private GameHost() {
    }

    public static ActivityController<UnityActivity> launch() throws Exception {
        StandInServer.start();
        UnityPlayer.clearSentMessages();
        taken.clear();
        return Robolectric.buildActivity(UnityActivity.class).setup();
    }

    // Runs the main looper, and lets the network threads work, until the condition holds.
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out; the game received " + UnityPlayer.getSentMessages());
    }

    // Waits for the next message to `method` and takes it off the list.
    public static String receive(String method) throws InterruptedException {
        UnityPlayer.Message[] found = new UnityPlayer.Message[1];
        await(() -> {
            for (UnityPlayer.Message m : UnityPlayer.getSentMessages()) {
                if (m.method.equals(method) && !taken.contains(m)) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        taken.add(found[0]);
        return found[0].message;
    }

    public static JSONObject receiveJson(String method) throws Exception {
        return new JSONObject(receive(method));
    }

    // The init JSON of the run's settings, as the game passes it.
    public static JSONObject initialize() throws Exception {
        MocaaUnityPlugin.initialize(StandInServer.settings().getJSONObject("init").toString());
        return receiveJson("ReceivedCallBackInitialize");
    }

    // Waits for the next screen the game's activity starts for a result (a sign-in, a dialog).
    public static Intent nextScreen() throws InterruptedException {
        ShadowActivity host = shadowOf(UnityPlayer.currentActivity);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = host.getNextStartedActivityForResult()) != null);
        return started[0].intent;
    }

    // Ends that screen with its result, as the screen would.
    public static void finishScreen(Intent screen, int resultCode, Intent data) {
        shadowOf(UnityPlayer.currentActivity).receiveResult(screen, resultCode, data);
    }
}
