// The game's C# calls UnityInterface: device utilities, brightness and its permission result, the
// web dialog, restart and exit, Adjust events and the crash reporter.
package com.jalderio.mus.newplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalderio.mus.GameHost;
import com.jalderio.mus.nativesample.UnityActivity;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.orange.OrangeSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityInterfaceTest {
    private UnityActivity activity;

    @Before
    public void launch() throws Exception {
        // Every test starts with a resumed host, StandInServer running and an empty message log.
        activity = GameHost.launch().get();
    }

    @Test
    public void plainGetters() throws Exception {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // GetIMEI returns the device id set on the TelephonyManager shadow.
        assertEquals("356938035643809", UnityInterface.GetIMEI());
        String androidId = UnityInterface.GetAndroidID();
        // Only the format is checked: 32 uppercase hex characters; the id itself is the assert
        // message.
        assertTrue(androidId, androidId.matches("[0-9A-F]{32}"));
        // Robolectric's manufacturer and model, joined by an underscore.
        assertEquals("robolectric_robolectric", UnityInterface.GetPhoneMsg());
        assertEquals("1.0", UnityInterface.GetVersion());
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The first line of /proc/meminfo is MemTotal in kB; dropping the non-digits and
            // multiplying by 1024 gives bytes, so 16384 kB becomes 16777216.
            long total = Long.parseLong(r.readLine().replaceAll("\\D+", "")) * 1024;
            assertEquals(total, UnityInterface.GetSubMemoryLine());
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            memory.availMem = 1 << 20;
            shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
            // Used memory is total minus availMem: with availMem at 1 << 20, the result is total -
            // 1048576.
            assertEquals(total - (1 << 20), UnityInterface.GetCurUseMemorySize());
        }
        // 256000 free blocks of 4096 bytes: 1000 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 256000, 256000);
        // 256000 × 4096 = 1048576000 bytes, divided by 1048576, gives 1000, so MB here means 2^20
        // bytes.
        assertEquals(1000, UnityInterface.GetFreeDiskSpace());
        assertEquals(0, UnityInterface.GetScreenAdapationHeight());
        Camera.CameraInfo info = new Camera.CameraInfo();
        // One camera registered at id 0, so the count is 1.
        ShadowCamera.addCameraInfo(0, info);
        assertEquals(1, UnityInterface.GetCameraNum());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Both Cid getters return the messaging token.
        assertEquals(token, UnityInterface.SDKGetUICid());
        assertEquals(token, UnityInterface.SDKGetUICurCid());
    }

    @Test
    public void clipboardCopyAndRead() {
        UnityInterface.CopyTextToClipboard("coupon-42");
        assertEquals("coupon-42", UnityInterface.GetTextFromClipboard());
        ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
        cm.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://example.com/")));
        // A clip holding only a URI has no text, so the getter returns null rather than the link.
        assertNull(UnityInterface.GetTextFromClipboard());
    }

    @Test
    public void permissionsAndCameraProbe() {
        assertTrue(UnityInterface.IsHasSomePermission(Manifest.permission.CAMERA));
        assertTrue(UnityInterface.IsCameraCanUse());
        UnityInterface.RequestCameraPermission();
        // With CAMERA granted, RequestCameraPermission asks for nothing, and no permission request
        // is recorded.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Dropping CAMERA from the requested list makes both checks fail and the request calls go
        // out.
        GameHost.setPermission(Manifest.permission.CAMERA, false);
        assertFalse(UnityInterface.IsHasSomePermission(Manifest.permission.CAMERA));
        assertFalse(UnityInterface.IsCameraCanUse());
        UnityInterface.RequestCameraPermission();
        assertRequested(Manifest.permission.CAMERA);
        UnityInterface.RequestRecordPermission();
        assertRequested(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void networkTypeAndSignalStrength() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the type is NONE and the signal is 0.
        assertEquals("NONE", UnityInterface.GetCurrentNetType());
        assertEquals(0, UnityInterface.GetSignalStr());

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
        ShadowWifiManager.setSignalLevelInPercent(0.34f);
        assertEquals("WIFI", UnityInterface.GetCurrentNetType());
        // A Wi-Fi signal level of 34 percent reads as 2.
        assertEquals(2, UnityInterface.GetSignalStr());

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
        // The mobile subtype picks the label: UMTS is _3G, LTE is _4G.
        assertEquals("_3G", UnityInterface.GetCurrentNetType());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("_4G", UnityInterface.GetCurrentNetType());
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        SignalStrength strength = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).setRssi(-70).build())).build();
        // Calls the listener the host registered on resume, as the telephony service would.
        shadowOf(tm).getListener().onSignalStrengthsChanged(strength);
        // Level 2 of 0 to 4 is 50 of 100, 3 bars of 0 to 6.
        assertEquals(2, strength.getLevel());
        assertEquals(3, UnityInterface.GetSignalStr());
    }

    @Test
    public void installApkSavePictureAndNotification() {
        UnityInterface.InstallApk("/sdcard/update.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // No file is needed at the path; only the VIEW intent, its package-archive type and its
        // path are checked.
        assertEquals("/sdcard/update.apk", install.getData().getPath());

        UnityInterface.SavePictureFile("/sdcard/shot.png");
        // findFirst().get() throws if no media-scan broadcast was sent.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals("/sdcard/shot.png", scan.getData().getPath());

        // One notification is posted; its title and text are compared as given.
        UnityInterface.GetNotification();
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("11", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("22", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void brightnessWithWriteSettings() throws Exception {
        UnityInterface.startAutoBrightness();
        assertTrue(UnityInterface.isAutoBrightness());
        // setBrightness leaves auto mode; 102 of 255 is 0.4 in the window's screenBrightness.
        UnityInterface.setBrightness(102);
        assertFalse(UnityInterface.isAutoBrightness());
        assertEquals(102, UnityInterface.getScreenBrightness());
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // saveBrightness stores 30 as the brightness the getter reads.
        UnityInterface.saveBrightness(30);
        assertEquals(30, UnityInterface.getScreenBrightness());
        UnityInterface.startAutoBrightness();
        // Stopping right after starting leaves auto mode off.
        UnityInterface.stopAutoBrightness();
        assertFalse(UnityInterface.isAutoBrightness());
        assertTrue(UnityInterface.IsHasWriteSettingsPermission());
    }

    @Test
    public void brightnessPermissionResultToUnity() throws Exception {
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for OP_WRITE_SETTINGS is what makes IsHasWriteSettingsPermission false
        // here.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(UnityInterface.IsHasWriteSettingsPermission());
        UnityInterface.saveBrightness(10);
        // Without the grant saveBrightness stores nothing: the brightness still reads 0.
        assertEquals(0, UnityInterface.getScreenBrightness());
        UnityInterface.setBrightness(120);
        // Without the grant setBrightness opens the write-settings screen for a result instead of
        // setting 120.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(0, UnityInterface.getScreenBrightness());

        // Back from the settings screen (request code 0) with the grant.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // After the result arrives, the host reports 1 to the game and applies the 120 it was
        // asked for.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("1", GameHost.receive("GetBrightnessPermissionResult"));
        assertEquals(120, UnityInterface.getScreenBrightness());

        // A denial through the permission path with request code 0 reports 0.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_SETTINGS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("0", GameHost.receive("GetBrightnessPermissionResult"));
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Request code 1 is not the brightness code, so no third message is sent and the count
        // stays 2.
        assertEquals(2, UnityPlayer.getSentMessages().stream().filter(m -> m.method.equals("GetBrightnessPermissionResult")).count());
    }

    @Test
    public void webDialogReachesTheSdkMessageHandler() {
        // Idle first so the looper is empty; the dialog call must then leave work posted to the
        // main thread, which the last idle runs.
        shadowOf(Looper.getMainLooper()).idle();
        UnityInterface.showSQWebDialog("https://example.com/board");
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restartAndExit() throws Exception {
        // Cleared so wasKilled sees only this test's kill.
        ShadowProcess.clearKilledProcesses();
        UnityInterface.RestartApplication();
        // The kill has not happened when the call returns, so await runs the looper until it is
        // recorded.
        GameHost.await(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(activity.isFinishing());
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), launch.getComponent().getClassName());
        // The relaunch intent for UnityActivity carries FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        ShadowProcess.clearKilledProcesses();
        // A second host, since the first is finishing; ExitGame finishes this one and kills the
        // process at once, with no await.
        ActivityController<UnityActivity> second = GameHost.launch();
        UnityInterface.ExitGame();
        assertTrue(second.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void adjustEventsCarryTheGameAccount() throws Exception {
        // Init and login must both finish before the SDK has a game account number.
        GameHost.initialize();
        UnityInterface.LoginMocaa("GUEST");
        GameHost.receive("ReceivedCallBackLogin");
        int account = MocaaSDK.getSdk().getGameAccountNo();
        assertTrue(account != 0);
        UnityInterface.SendAdjustEvent("ev1");
        assertEquals("ev1", last().getEventToken());
        // While logged in, each event carries the account number as its GameAccountNo callback
        // parameter.
        assertEquals(String.valueOf(account), last().getCallbackParameters().get("GameAccountNo"));

        UnityInterface.LogoutMocaa(account, "GUEST");
        GameHost.receive("ReceivedCallBackLogout");
        UnityInterface.SendAdjustEvent("ev2");
        assertEquals("ev2", last().getEventToken());
        // After logout no callback parameter is left on new events.
        assertTrue(last().getCallbackParameters().isEmpty());
    }

    @Test
    public void crashReporterCalls() {
        UnityInterface.InitInOrange("player-1");
        assertTrue(OrangeSDK.isInitialized());
        assertEquals("player-1", OrangeSDK.getUsername());
        UnityInterface.SetUserNameInOrange("player-2");
        assertEquals("player-2", OrangeSDK.getUsername());
        UnityInterface.NetworkReportInOrange("https://example.com/a", "GET", 404, 120);
        OrangeSDK.NetworkReport report = OrangeSDK.getNetworkReports().get(OrangeSDK.getNetworkReports().size() - 1);
        // The report's string form: method, URL, code, then the last argument after "in".
        assertEquals("GET https://example.com/a -> 404 in 120", report.toString());
        UnityInterface.SetAttributeInOrange("stage", "3");
        assertEquals("3", OrangeSDK.getAttributes().get("stage"));
        UnityInterface.RemoveAttributeInOrange("stage");
        assertFalse(OrangeSDK.getAttributes().containsKey("stage"));
        // The call must throw ForcedCrashException; fail catches a normal return.
        try {
            UnityInterface.ForceCrashExceptionInOrange();
            fail();
        } catch (OrangeSDK.ForcedCrashException expected) {
        }
    }

    private static NetworkInfo network(int type, int subtype) {
        // A connected, available network of the given type and subtype.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
    }

    /**
     * The most recent tracked event; throws if none has been tracked.
     */
    private static AdjustEvent last() {
        List<AdjustEvent> events = Adjust.getTrackedEvents();
        return events.get(events.size() - 1);
    }

    private void assertRequested(String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // A nonzero request code, so it can't be mistaken for code 0, which the brightness result
        // uses.
        assertTrue(request.requestCode != 0);
    }
}
