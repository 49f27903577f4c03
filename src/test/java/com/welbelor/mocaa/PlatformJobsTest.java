// Issue 6's jobs as the game runs them (initialize, maintenance, game log, identification, upload,
// policy URLs, captcha) against the stand-in server, and the rules they rest on.
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalderio.mus.GameHost;
import com.jalderio.mus.newplugin.UnityInterface;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.HostActivity;
import com.welbelor.mocaa.unityplugin.MocaaJSONUtils;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformContentApi;
import standin.StandInServer;

/**
 * Each test starts the game and checks a platform job's answer against the server's settings and
 * records. call turns a listener-based MocaaSDK job into a waiting call, and the maintenance test
 * reaches private MocaaMaintenance members through reflection.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
    /**
     * The server's web pages live under this path. page adds the service code, which is the form
     * expected for the identification, agreement, maintenance and policy URLs.
     */
    private static final String WEB = "https://" + StandInServer.MAPI + "/v2/web/";

    private static String page(String name) {
        return WEB + name + "?service_code=" + StandInServer.init("SERVICE_CODE");
    }

    private static Activity start() throws Exception {
        Activity activity = GameHost.launch().get();
        JSONObject init = GameHost.initialize();
        assertEquals(init.toString(), 1, init.getInt("ResultCode"));
        // Every test except the initialize one needs a successful initialize first.
        return activity;
    }

    private static MocaaApiResult call(java.util.function.Consumer<MocaaListener.ApiListener> job) throws Exception {
        AtomicReference<MocaaApiResult> result = new AtomicReference<>();
        // The listener may answer on another thread, so the result is held in an AtomicReference
        // and the test waits until it is set.
        job.accept(result::set);
        GameHost.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void initializeAppliesTheServerConfig() throws Exception {
        // Launches without start, since initialize is called below with a chosen argument.
        GameHost.launch();
        JSONObject settings = StandInServer.settings();
        List<JSONObject> deviceLogs = PlatformContentApi.logs("device");
        // The device log count before initialize; a new device log must arrive after it.
        int sent = deviceLogs.size();
        // Kept so the finally block can put it back.
        Object multiAuth = settings.getJSONObject("init").get("MOCAA_ALLOW_MULTI_AUTH");
        // The server's answer differs from the game's own properties and from the defaults.
        settings.getJSONObject("server").put("log_level", 3);
        settings.getJSONObject("init").put("MOCAA_ALLOW_MULTI_AUTH", true);
        try {
            // A copy of the init section is passed, so setting MULTI_AUTH to false on it leaves
            // the server's true in place. The getAllowMultiAuth check then shows that the server's
            // value wins over the game's own.
            MocaaUnityPlugin.initialize(new JSONObject(settings.getJSONObject("init").toString())
                    .put("MOCAA_ALLOW_MULTI_AUTH", false).toString());
            JSONObject init = GameHost.receiveJson("ReceivedCallBackInitialize");
            assertEquals(init.toString(), 1, init.getInt("ResultCode"));
            assertTrue(init.getBoolean("is_open"));
            SdkConfig config = MocaaSDK.getSdk().getConfig();
            // The server's log_level 3 lands in the metadata as MOCAA_LOG_LEVEL.
            assertEquals(3, config.getMetaData().getInt("MOCAA_LOG_LEVEL"));
            assertTrue(config.getAllowMultiAuth());
            assertEquals(page("identification"), MocaaSDK.getSdk().getIdentificationUrl());
            assertEquals(page("agreement"), MocaaSDK.getSdk().getAgreementUrl());
            assertNotNull(MocaaSDK.getSdk().pgsManager);
            GameHost.await(() -> deviceLogs.size() > sent);
        } finally {
            // These settings are shared on the server, so they are put back and initialize runs
            // again for later tests.
            settings.getJSONObject("server").put("log_level", 0);
            settings.getJSONObject("init").put("MOCAA_ALLOW_MULTI_AUTH", multiAuth);
            GameHost.initialize();
        }
    }

    @Test
    public void maintenanceStopsInitializeAndIsReported() throws Exception {
        Activity activity = start();
        // Before maintenance is switched on, the check answers open.
        UnityInterface.CheckMaintenanceMocaa();
        JSONObject open = GameHost.receiveJson("ReceivedCallBackCheckMaintenance");
        assertEquals(1, open.getInt("ResultCode"));
        assertTrue(open.getJSONObject("Response").getBoolean("is_open"));

        PlatformContentApi.setMaintenance(true);
        try {
            // The server's time then has a fraction of half a second or more, which read as
            // milliseconds would pass the window's end an hour on.
            GameHost.await(() -> System.currentTimeMillis() % 1000 >= 500 && System.currentTimeMillis() % 1000 < 700);
            UnityInterface.CheckMaintenanceMocaa();
            JSONObject closed = GameHost.receiveJson("ReceivedCallBackCheckMaintenance");
            assertEquals(1, closed.getInt("ResultCode"));
            assertFalse(closed.toString(), closed.getJSONObject("Response").getBoolean("is_open"));
            String message = "[default] " + StandInServer.init("SERVICE_CODE") + " is under maintenance";
            assertEquals(message, closed.getJSONObject("Response").getString("message"));

            // During maintenance, initialize fails with 100803, reports not open and carries the
            // same message.
            UnityInterface.InitializeMocaa(StandInServer.settings().getJSONObject("init").toString());
            JSONObject init = GameHost.receiveJson("ReceivedCallBackInitialize");
            assertEquals(100803, init.getInt("ResultCode"));
            assertFalse(init.getBoolean("is_open"));
            assertEquals(message, init.getString("message"));

            // With MAINTENANCE_WEBVIEW_OPEN the page opens first; the answer comes when it closes.
            MocaaSDK.getSdk().getConfig().getBundle().putBoolean("MAINTENANCE_WEBVIEW_OPEN", true);
            AtomicReference<MocaaResult> result = new AtomicReference<>();
            // Calling MocaaSDK.initialize directly gives a listener whose result can be checked
            // both before and after the page closes.
            MocaaSDK.initialize(activity, MocaaJSONUtils.convertBundleWithJsontext(StandInServer.settings().getJSONObject("init").toString()),
                    (r, isOpen, m) -> result.set(r));
            GameHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent popup = shadowOf(activity).getNextStartedActivity();
            // The popup's URL is the server's maintenance page.
            assertEquals(page("maintenance"), popup.getStringExtra("kKEY_URL"));
            // The popup is built as a HostActivity, which starts a screen of its own.
            HostActivity host = Robolectric.buildActivity(HostActivity.class, popup).setup().get();
            // No answer has come while the page is open.
            assertNull(result.get());
            // Finishing that inner screen as cancelled closes the page and releases the answer.
            shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            GameHost.await(() -> result.get() != null);
            assertEquals(100803, result.get().getResultCode());
        } finally {
            // Restored so the flag and the server's maintenance state do not reach other tests.
            MocaaSDK.getSdk().getConfig().getBundle().putBoolean("MAINTENANCE_WEBVIEW_OPEN", false);
            PlatformContentApi.setMaintenance(false);
        }
    }

    @Test
    public void gameAndPlatformLogsReachTheServer() throws Exception {
        Activity activity = start();
        List<JSONObject> logs = PlatformContentApi.logs("game");
        int sent = logs.size();
        // Category, type and content are sent as given, and the content stays a string.
        UnityInterface.WriteGameLogMocaa("stage", "clear", "{\"stage\":7}");
        GameHost.await(() -> logs.size() > sent);
        JSONObject log = logs.get(sent);
        assertEquals("stage", log.getString("log_category"));
        assertEquals("clear", log.getString("log_type"));
        assertEquals("{\"stage\":7}", log.getString("content"));
        // The log carries the SDK's current session id.
        assertEquals(MocaaSDK.getSdk().getSessionId(), log.getString("session_id"));

        List<JSONObject> platform = PlatformContentApi.logs("platform");
        MocaaApiResult banner = call(l -> MocaaSDK.writePlatformLogByBannerInfo(activity, 7, "B7", "click", l));
        assertEquals(banner.toString(), 1, banner.getResultCode());
        // The banner log is the newest platform log, and its content is a JSON object holding
        // banner_id 7.
        JSONObject kept = platform.get(platform.size() - 1);
        assertEquals(MocaaLog.LogCategory.BANNER.toString(), kept.getString("log_category"));
        assertEquals(7, kept.getJSONObject("content").getInt("banner_id"));
    }

    @Test
    public void identificationUploadAndPolicyUrlsAnswerWithTheServersValues() throws Exception {
        Activity activity = start();
        MocaaUnityPlugin.checkIdentification();
        JSONObject id = GameHost.receiveJson("ReceivedCallBackCheckIdentification");
        assertEquals(id.toString(), 1, id.getInt("ResultCode"));
        assertEquals(page("identification"), id.getJSONObject("Response").getString("identification_url"));

        // A temporary file holding five bytes, one of them 0xff.
        File file = File.createTempFile("replay", ".bin");
        byte[] data = {0, 1, 2, (byte) 0xff, 42};
        Files.write(file.toPath(), data);
        MocaaApiResult upload = call(l -> MocaaSDK.uploadBinary(activity, file.getPath(), "replay-1.bin", l));
        assertEquals(upload.toString(), 1, upload.getResultCode());
        // The server reports the stored size, 5 here.
        assertEquals(data.length, upload.getResponse().getInt("size"));
        // ISO-8859-1 maps every byte to exactly one char, so comparing the two strings compares
        // the bytes, 0xff included.
        assertEquals(new String(data, "ISO-8859-1"), new String(PlatformContentApi.file("replay-1.bin"), "ISO-8859-1"));

        JSONObject en = new JSONObject(MocaaUnityPlugin.getPolicyUrl("en"));
        // Policy URLs add the language as a lang parameter after the service code.
        assertEquals(page("service-policy") + "&lang=en", en.getString("servicePolicy"));
        assertEquals(page("privacy-policy") + "&lang=en", en.getString("privacyPolicy"));
        // A language the server has no page for falls back to the server's default language.
        JSONObject fr = new JSONObject(MocaaUnityPlugin.getPolicyUrl("fr"));
        assertEquals(page("service-policy") + "&lang=ko", fr.getString("servicePolicy"));
    }

    @Test
    public void captchaIsNotShownForAnAccountThatNeedsNone() throws Exception {
        start();
        MocaaUnityPlugin.executeCaptcha("{}");
        JSONObject captcha = GameHost.receiveJson("ReceivedCallBackExecuteCaptcha");
        assertEquals(captcha.toString(), 1, captcha.getInt("ResultCode"));
        // The server's return_code is 1 and is_shown is false, so no captcha screen opened.
        assertEquals(1, captcha.getJSONObject("Response").getInt("return_code"));
        assertFalse(captcha.getJSONObject("Response").getBoolean("is_shown"));
    }

    // A 401 drops the token and asks once more; a second 401 ends the task with the error.
    @Test
    public void expiredTokenIsRenewedOnce() throws Exception {
        Activity activity = start();
        TokenManager session = MocaaSDK.getSdk().getSession();
        // The token in use before it is expired.
        String expired = session.getAccessToken();
        // Expiring it makes the next call get a 401, after which the SDK obtains a new token and
        // repeats the call.
        StandInServer.get().expireToken(expired);
        MocaaApiResult renewed = call(l -> MocaaSDK.checkIdentification(activity, l));
        assertEquals(renewed.toString(), 1, renewed.getResultCode());
        // The session now holds a different token.
        assertNotEquals(expired, session.getAccessToken());

        JSONObject server = StandInServer.serverSettings();
        Object lifetime = server.get("token_lifetime_seconds");
        StandInServer.get().expireToken(session.getAccessToken());
        // A negative lifetime makes the new token expire at once, so the retry also gets a 401.
        server.put("token_lifetime_seconds", -1);
        try {
            MocaaApiResult failed = call(l -> MocaaSDK.checkIdentification(activity, l));
            assertEquals(100102, failed.getResultCode());
            // The error description is the HTTP status written as text.
            assertEquals("401", failed.getErrorDescription());
        } finally {
            server.put("token_lifetime_seconds", lifetime);
        }
        // With the lifetime restored, the next call renews the token and succeeds.
        assertEquals(1, call(l -> MocaaSDK.checkIdentification(activity, l)).getResultCode());
    }

    // Both bounds of the window count, and a missing bound leaves that side open; outside it, or
    // with the flag off, the game may start; a device on a pass list is let through (null), as is
    // a document that cannot be read.
    @Test
    public void maintenanceWindowAndPassLists() throws Exception {
        start();
        // evaluate is private and takes the document text and a time; MaintenanceStatus.open is
        // read through reflection.
        MocaaMaintenance maintenance = new MocaaMaintenance(false);
        Method evaluate = MocaaMaintenance.class.getDeclaredMethod("evaluate", String.class, long.class);
        evaluate.setAccessible(true);
        Field open = MocaaMaintenance.MaintenanceStatus.class.getDeclaredField("open");
        open.setAccessible(true);
        // org.json accepts the unquoted keys and single quotes here. The window runs from 1000 to
        // 2000.
        JSONObject doc = new JSONObject("{maintenance:true,start:1000,end:2000,url:{default:'u'},message:{default:'m'}}");
        // Each pair is a time and whether open should be true: 999 and 2001 give false, and 1000
        // and 2000 give true.
        for (long[] at : new long[][]{{999, 0}, {1000, 1}, {2000, 1}, {2001, 0}}) {
            assertEquals("at " + at[0], at[1] == 1, open.get(evaluate.invoke(maintenance, doc.toString(), at[0])));
        }
        // At 1500, inside the window, but with the maintenance flag off, open is false.
        assertEquals(false, open.get(evaluate.invoke(maintenance, new JSONObject(doc.toString()).put("maintenance", false).toString(), 1500L)));
        JSONObject unbounded = new JSONObject(doc.toString());
        unbounded.remove("start");
        unbounded.remove("end");
        // With neither start nor end, 1500 still gives true.
        assertEquals(true, open.get(evaluate.invoke(maintenance, unbounded.toString(), 1500L)));
        // The pass list holds the device's advertising id in upper case, and evaluate then returns
        // null instead of a status.
        String adid = new JSONObject(doc.toString()).put("adidlist", new org.json.JSONArray().put(MocaaDevice.getAdvertisingId().toUpperCase())).toString();
        assertNull(evaluate.invoke(maintenance, adid, 1500L));
        // The UUID pass list works the same way, using the cached UUID.
        String uuid = new JSONObject(doc.toString()).put("whiteuuidlist", new org.json.JSONArray().put(MocaaDevice.getCachedUUID())).toString();
        assertNull(evaluate.invoke(maintenance, uuid, 1500L));
        // Here url is a plain string instead of an object.
        assertNull(evaluate.invoke(maintenance, new JSONObject(doc.toString()).put("url", "u").toString(), 1500L));
    }

    // A config without a key it requires (log_level) fails the load with 100104.
    @Test
    public void configWithoutLogLevelAnswers100104() throws Exception {
        Activity activity = start();
        JSONObject server = StandInServer.serverSettings();
        // Removed from the server's settings object and put back as 0 in finally, the value other
        // tests restore.
        server.remove("log_level");
        try {
            AtomicReference<Integer> code = new AtomicReference<>();
            // loadServiceUrls is called directly with a listener, since only the result code is
            // checked.
            MocaaSDK.getSdk().loadServiceUrls(activity, (result, open, message) -> code.set(result.getResultCode()));
            GameHost.await(() -> code.get() != null);
            assertEquals(100104, (int) code.get());
        } finally {
            server.put("log_level", 0);
        }
    }
}
