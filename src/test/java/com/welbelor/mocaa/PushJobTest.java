// Push jobs (issue 10) as the game calls them through MocaaUnityPlugin: the push token, devices,
// tags and settings kept by the stand-in server, local pushes, opened pushes and their deep links.
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalderio.mus.GameHost;
import com.jalderio.mus.nativesample.UnityActivity;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.BillingPushApi;

/**
 * Results are checked both in the plugin callbacks and in the records BillingPushApi keeps for
 * each device token.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    /**
     * Extra key under which a push's data bundle rides on the intent that opens the game; both a
     * tapped notification and a launching intent use it.
     */
    private static final String PUSH_BUNDLE = "WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE";

    /**
     * The controller is kept so that tests can hand new intents to the running activity, as
     * tapping a notification would.
     */
    private ActivityController<UnityActivity> host;
    private NotificationManager notifications;

    /**
     * Launches the game with the given intent (null for a plain launch) and initializes the SDK;
     * with login it signs in as GUEST and returns the game account number from the login response,
     * otherwise it returns 0.
     */
    private int start(Intent intent, boolean login) throws Exception {
        host = GameHost.launch(intent);
        notifications = (NotificationManager) host.get().getSystemService(Context.NOTIFICATION_SERVICE);
        GameHost.initialize();
        if (!login) {
            return 0;
        }
        MocaaUnityPlugin.login("GUEST");
        return GameHost.receiveJson("ReceivedCallBackLogin").getJSONObject("Response").getInt("game_account_no");
    }

    /**
     * The device's Firebase push token, which is the key BillingPushApi keeps the device under.
     */
    private static String token() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    /**
     * Runs a plugin call and returns the JSON that its callback delivered under the given method
     * name.
     */
    private static JSONObject api(Runnable call, String method) throws Exception {
        call.run();
        return GameHost.receiveJson(method);
    }

    /**
     * Reads the push settings kept for server-1; on failure the assertion message is the whole
     * reply.
     */
    private static JSONObject pushSettings() throws Exception {
        JSONObject got = api(() -> MocaaUnityPlugin.getPushNotification("server-1"), "ReceivedCallBackGetPushNotification");
        assertEquals(got.toString(), 1, got.getInt("ResultCode"));
        return got.getJSONObject("Response");
    }

    /**
     * True when BillingPushApi has logged an open of this push number from this device's token;
     * the scan holds the BillingPushApi class lock.
     */
    private static boolean opened(int pushNo) {
        synchronized (BillingPushApi.class) {
            for (JSONObject open : BillingPushApi.opens()) {
                if (open.optInt("push_no") == pushNo && open.optString("device_token").equals(token())) return true;
            }
        }
        return false;
    }

    /**
     * Unwraps the active status bar entries into their notifications.
     */
    private Notification[] posted() {
        return Arrays.stream(notifications.getActiveNotifications()).map(StatusBarNotification::getNotification).toArray(Notification[]::new);
    }

    /**
     * Hands the messaging service a data-only message, as if it had just arrived; every value is a
     * string, so the push number goes in as text.
     */
    private void deliverPush(String pushNo, String deepLink) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("push_no", pushNo);
        data.put("title", "title " + pushNo);
        data.put("body", "body " + pushNo);
        data.put("deep_link", deepLink);
        FirebaseMessagingService.deliverMessage(host.get(), data);
    }

    @Test
    public void initStoresPushTokenAndLoginBindsDevice() throws Exception {
        int account = start(null, true);
        assertEquals(token(), MocaaUnityPlugin.getDeviceToken());
        // Init alone stores the token; login then binds the device to the account, which can land
        // after the login callback, hence the wait.
        GameHost.await(() -> BillingPushApi.device(token()) != null && BillingPushApi.device(token()).optInt("game_account_no") == account);
        // The server keeps the SDK's device key as the device's pin_id.
        assertEquals(MocaaSDK.getSdk().getDeviceKey(), BillingPushApi.device(token()).getString("pin_id"));
    }

    @Test
    public void registersAndDeletesDevice() throws Exception {
        int account = start(null, true);
        // Registering binds the device to the logged-in account.
        assertEquals(1, api(MocaaUnityPlugin::registDevice, "ReceivedCallBackRegistDevice").getInt("ResultCode"));
        assertEquals(account, BillingPushApi.device(token()).getInt("game_account_no"));
        assertEquals(1, api(MocaaUnityPlugin::deleteDevice, "ReceivedCallBackDeleteDevice").getInt("ResultCode"));
        // Deleting removes the device record entirely, so the lookup by token returns null.
        assertNull(BillingPushApi.device(token()));
    }

    @Test
    public void keepsTags() throws Exception {
        start(null, true);
        assertEquals(1, api(() -> MocaaUnityPlugin.registTag("vip"), "ReceivedCallBackRegistTag").getInt("ResultCode"));
        // A registered tag shows up in the tags array that the settings read returns.
        assertEquals("[\"vip\"]", pushSettings().getJSONArray("tags").toString());
        assertEquals(1, api(() -> MocaaUnityPlugin.deleteTag("vip"), "ReceivedCallBackDeleteTag").getInt("ResultCode"));
        assertEquals(0, pushSettings().getJSONArray("tags").length());
    }

    @Test
    public void keepsPushSettings() throws Exception {
        start(null, true);
        // The flags are info, game, night and advertising push, in MocaaSDK's order.
        MocaaUnityPlugin.setPushNotification(true, false, true, false);
        assertEquals(1, GameHost.receiveJson("ReceivedCallBackSetPushNotification").getInt("ResultCode"));
        assertEquals("{\"info_push\":true,\"game_push\":false,\"night_push\":true,\"advertising_push\":false}",
                pushSettings().getJSONObject("push_notification").toString());
        // A partial update changes only the key it names; the other three flags keep the values
        // setPushNotification gave them.
        MocaaUnityPlugin.updatePushNotification("{\"advertising_push\":true}");
        assertEquals(1, GameHost.receiveJson("ReceivedCallBackUpdatePushNotification").getInt("ResultCode"));
        assertEquals("{\"info_push\":true,\"game_push\":false,\"night_push\":true,\"advertising_push\":true}",
                pushSettings().getJSONObject("push_notification").toString());
    }

    @Test
    public void schedulesFiresAndCancelsLocalPush() throws Exception {
        // Local pushes need no login.
        start(null, false);
        // With auto scheduling, alarms fire once the main looper's clock passes their time.
        ShadowAlarmManager.setAutoSchedule(true);
        // The fourth argument is the delay; at 59 seconds nothing is posted and by 61 seconds one
        // notification is, so the delay is in seconds.
        MocaaUnityPlugin.setLocalPushNotification("lp1", "message", "title", 60, "param");
        assertEquals(1, GameHost.receiveJson("ReceivedCallBackSetLocalPushNotification").getInt("ResultCode"));
        assertEquals("[\"lp1\"]", api(MocaaUnityPlugin::localPushIDList, "ReceivedCallBackLocalPushIDList").getJSONObject("Response").getString("local_push_ids"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(0, posted().length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, posted().length);
        // The notification's tap intent carries the push id inside the PUSH_BUNDLE extra.
        Intent tapped = shadowOf(posted()[0].contentIntent).getSavedIntent();
        assertEquals("lp1", tapped.getBundleExtra(PUSH_BUNDLE).getString("push_id"));
        // lp2 is set before lp1 is opened, so the list afterwards shows that only the opened id
        // was removed.
        MocaaUnityPlugin.setLocalPushNotification("lp2", "message", "title", 60, "param");
        GameHost.receive("ReceivedCallBackSetLocalPushNotification");
        // Opening a local push takes its id off the list.
        host.newIntent(new Intent(tapped));

        assertEquals("[\"lp2\"]", api(MocaaUnityPlugin::localPushIDList, "ReceivedCallBackLocalPushIDList").getJSONObject("Response").getString("local_push_ids"));
        assertEquals(1, api(() -> MocaaUnityPlugin.cancelLocalPushNotification("lp2"), "ReceivedCallBackCancelLocalPushNotification").getInt("ResultCode"));
        assertEquals("[]", api(MocaaUnityPlugin::localPushIDList, "ReceivedCallBackLocalPushIDList").getJSONObject("Response").getString("local_push_ids"));
        // Another 61 seconds later there is still only lp1's notification, so the cancel stopped
        // lp2's alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, posted().length);
        // Cancelling an id that is no longer listed answers 100505.
        assertEquals(100505, api(() -> MocaaUnityPlugin.cancelLocalPushNotification("lp2"), "ReceivedCallBackCancelLocalPushNotification").getInt("ResultCode"));
    }

    @Test
    public void openedPushLogsAndDeliversDeepLink() throws Exception {
        int account = start(null, true);
        // The handler is registered before the push arrives; opened pushes then reach the game as
        // ReceivedCallBackDeepLink.
        MocaaUnityPlugin.registerDeepLinkHandler();
        // Only the part after the # in the deep link reaches the game as its path: event/7.
        deliverPush("77", "wmp://deeplink#event/7");
        assertEquals(1, posted().length);
        host.newIntent(shadowOf(posted()[0].contentIntent).getSavedIntent());

        // A push without a game account targets the current one.
        JSONObject link = GameHost.receiveJson("ReceivedCallBackDeepLink");
        assertEquals(account, link.getInt("target_game_account_no"));
        assertEquals("event/7", link.getString("path"));
        // The open is logged on the server for push 77 from this token.
        GameHost.await(() -> opened(77));
        // The last badge broadcast carries a count of 0 after the open.
        Intent badge = shadowOf(host.get().getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(0, badge.getIntExtra("badge_count", -1));

        // An explicit game_account_no overrides the current account as the link's target.
        Map<String, Object> other = new HashMap<>();
        other.put("deep_link", "shop");
        other.put("game_account_no", account + 1);
        MocaaSDK.notifyDeepLink(other);
        assertEquals(account + 1, GameHost.receiveJson("ReceivedCallBackDeepLink").getInt("target_game_account_no"));
    }

    /**
     * A push bundle on the launching intent is opened by init itself, without login, and its deep
     * link is held until a handler is registered.
     */
    @Test
    public void pushThatLaunchedTheAppIsOpenedByInit() throws Exception {
        Bundle push = new Bundle();
        push.putInt("push_no", 91);
        push.putString("deep_link", "wmp://deeplink#shop");
        start(new Intent().putExtra(PUSH_BUNDLE, push), false);
        GameHost.await(() -> opened(91));
        MocaaUnityPlugin.registerDeepLinkHandler();
        assertEquals("shop", GameHost.receiveJson("ReceivedCallBackDeepLink").getString("path"));
    }

    /**
     * No duration has been set before the first push, so it takes no wake lock.
     */
    @Test
    public void pushWakesDeviceForTheSetDuration() throws Exception {
        start(null, false);
        deliverPush("81", "x");
        assertNull(ShadowPowerManager.getLatestWakeLock());
        MocaaUnityPlugin.setPushWakeUpDurationTime(5);
        // The duration outlives a new init, which sets the push service from the kept settings.
        GameHost.initialize();
        deliverPush("82", "x");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Six seconds of looper time release the lock, so the duration is counted in seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
