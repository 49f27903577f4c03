// Test support: plays the game's part. Starts the stand-in server and UnityActivity, calls the
// Unity façades and waits for what the game receives through UnitySendMessage.
package com.jalderio.mus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.jalderio.mus.nativesample.UnityActivity;
import com.jalderio.mus.util.BatteryReceiver;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Static helpers only; tests call launch first, which starts StandInServer and clears the message
 * log and the taken set that receive relies on.
 */
public final class GameHost {
    // The messages receive() has taken (getSentMessages() gives a copy, so they stay on the list).
    private static final Set<UnityPlayer.Message> taken = Collections.newSetFromMap(new IdentityHashMap<>());

    private GameHost() {
    }

    public static ActivityController<UnityActivity> launch() throws Exception {
        // A null intent means no caller intent; Robolectric builds its default one.
        return launch(null);
    }

    // Started by an intent, as by the launcher or a tapped notification.
    public static ActivityController<UnityActivity> launch(Intent intent) throws Exception {
        StandInServer.start();
        // Messages and taken marks from an earlier launch are dropped, so await and receive see
        // only what this launch sends.
        UnityPlayer.clearSentMessages();
        taken.clear();
        // A host of an earlier test may never have paused: its battery receiver would keep this
        // host's from registering.
        Field battery = BatteryReceiver.class.getDeclaredField("receiver");
        battery.setAccessible(true);
        battery.set(null, null);
        // setup drives create, start, postCreate, resume and visible, so the returned controller's
        // activity is resumed.
        return Robolectric.buildActivity(UnityActivity.class, intent).setup();
    }

    // Runs the main looper, and lets the network threads work, until the condition holds.
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 20 ms sleeps: about 20 seconds before the test fails.
        for (int i = 0; i < 1000; i++) {
            // idle runs what is posted to the main looper, where background threads hand back
            // their results; the check comes after, so it sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Background threads don't run inside idle; the sleep gives them time.
            Thread.sleep(20);
        }
        // fail throws an AssertionError that lists every message received so far, to show what did
        // arrive.
        fail("timed out; the game received " + UnityPlayer.getSentMessages());
    }

    // Waits for the next message to `method` not taken yet, and takes it.
    public static String receive(String method) throws InterruptedException {
        // One-element array, because the lambda can only write through an effectively final
        // reference.
        UnityPlayer.Message[] found = new UnityPlayer.Message[1];
        await(() -> {
            // The scan starts from the front each time, so the oldest untaken message wins; for
            // example, two login callbacks are returned by two receive calls in the order they
            // were sent.
            for (UnityPlayer.Message m : UnityPlayer.getSentMessages()) {
                if (m.method.equals(method) && !taken.contains(m)) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        // Marking it taken is what makes the next receive for the same method wait for a newer
        // message.
        taken.add(found[0]);
        return found[0].message;
    }

    public static JSONObject receiveJson(String method) throws Exception {
        // Throws JSONException if the message is not a JSON object.
        return new JSONObject(receive(method));
    }

    // Creates and shows the activity that `from` started last, as the system would.
    public static Activity start(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so repeated calls start each
        // activity in turn; if from started nothing, intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is resolved from the component's name; asSubclass throws ClassCastException if
        // it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // Robolectric grants every permission the manifest asks for; a permission left out of the
    // package's requested ones is denied.
    public static void setPermission(String permission, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Copied into an ArrayList because the fixed-size Arrays.asList view cannot be removed
        // from; remove then add leaves the permission once if granted and absent if denied.
        List<String> asked = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        asked.remove(permission);
        if (granted) {
            asked.add(permission);
        }
        // The flags array is rebuilt at the new length, all zeros, so it stays the same size as
        // the permissions array.
        info.requestedPermissions = asked.toArray(new String[0]);
        info.requestedPermissionsFlags = new int[asked.size()];
    }

    // The init JSON of the run's settings, as the game passes it.
    public static JSONObject initialize() throws Exception {
        // The answer comes back as a message to the game, so receiveJson waits for it.
        MocaaUnityPlugin.initialize(StandInServer.settings().getJSONObject("init").toString());
        return receiveJson("ReceivedCallBackInitialize");
    }

    // Waits for the next screen the game's activity starts for a result.
    public static Intent nextScreen() throws InterruptedException {
        // Needs a launched host: UnityPlayer.currentActivity is read once and its shadow is
        // polled.
        ShadowActivity host = shadowOf(UnityPlayer.currentActivity);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The assignment inside the condition both stores and tests;
        // getNextStartedActivityForResult removes each entry it returns.
        await(() -> (started[0] = host.getNextStartedActivityForResult()) != null);
        return started[0].intent;
    }

    // Ends that screen with its result, as the screen would.
    public static void finishScreen(Intent screen, int resultCode, Intent data) {
        // receiveResult looks up the request code that screen was started with and calls the
        // host's onActivityResult with resultCode and data.
        shadowOf(UnityPlayer.currentActivity).receiveResult(screen, resultCode, data);
    }
}
