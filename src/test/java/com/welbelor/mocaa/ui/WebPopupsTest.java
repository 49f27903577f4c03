// Web popups and screens (issue 11), called the way the game's C# calls them. Robolectric renders
// no page: the page's answers are the wmp:// and redirect URLs handed to the web view client.
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.jalderio.mus.GameHost;
import com.jalderio.mus.nativesample.UnityActivity;
import com.jalderio.mus.newplugin.UnityInterface;
import com.welbelor.mocaa.CustomTabsActivity;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.PlatformContentApi;
import standin.StandInServer;

/**
 * Robolectric renders nothing, so each test plays the page by calling the web view client and
 * feeds finished activities' results back to their hosts by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPopupsTest {
    /**
     * Base URL every page loads from; each popup appends its page name and query.
     */
    private static final String WEB = "https://" + StandInServer.MAPI + "/v2/web/";
    /**
     * The service code that init uses; pages must get it both as the service_code query parameter
     * and as a request header.
     */
    private static final String CODE = StandInServer.init("SERVICE_CODE");
    private UnityActivity game;

    @Before
    public void setUp() throws Exception {
        // The "do not open" lists live as long as the process; each test starts a fresh one.
        for (Class<?> list : new Class<?>[]{MocaaDoNotOpenNeverList.class, MocaaDoNotOpenTodayList.class}) {
            Field instance = list.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The lists are cleared before launch and init, so a suppression ticked in one test does
        // not hide pages in the next.
        game = GameHost.launch().get();
        GameHost.initialize();
    }

    /**
     * The page's web view inside a browser-style activity.
     */
    private static WebView web(Activity browser) {
        return browser.findViewById(R.id.browserWeb);
    }

    // The page answers with a URL, as a page would navigate to it.
    private static void page(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    // The finished browser's result returns to the host, as the system would hand it on.
    private static void back(Activity host, Activity browser) {
        // The browser must already be finishing; its result code and intent are then passed to the
        // host, keyed by the intent that started the browser.
        ShadowActivity b = shadowOf(browser);
        assertTrue(browser.isFinishing());
        shadowOf(host).receiveResult(browser.getIntent(), b.getResultCode(), b.getResultIntent());
    }

    /**
     * Overlay pages load in a web view inside the fragment layout laid over the game's own window,
     * not in a separate activity.
     */
    private WebView overlayWeb() {
        return game.getWindow().getDecorView().findViewById(R.id.fragmentLayout).findViewById(R.id.web);
    }

    @Test
    public void popupsOpenTheirPageAndReportClosed() throws Exception {
        // Each row holds the call, the callback name it answers on, and the page name its URL must
        // contain.
        Object[][] popups = {
                {(Runnable) MocaaUnityPlugin::showNotice, "ReceivedCallBackShowNotice", "notice"},
                {(Runnable) () -> UnityInterface.ShowEventMocaa(false), "ReceivedCallBackShowEvent", "event"},
                {(Runnable) () -> MocaaUnityPlugin.showEventWithOpenOptions(true, true), "ReceivedCallBackShowEvent", "event"},
                {(Runnable) MocaaUnityPlugin::showCS, "ReceivedCallBackShowCS", "cs"},
                {(Runnable) () -> UnityInterface.ShowFAQMocaa(false), "ReceivedCallBackShowFAQ", "faq"},
                {(Runnable) MocaaUnityPlugin::showPostBox, "ReceivedCallBackShowPostBox", "post"},
                {(Runnable) () -> UnityInterface.ShowPostBoxMocaa(false), "ReceivedCallBackShowPostBox", "post"},
                {(Runnable) () -> MocaaUnityPlugin.showCommunity("{\"board\":\"7\"}"), "ReceivedCallBackShowCommunity", "community"},
        };
        for (Object[] popup : popups) {
            ((Runnable) popup[0]).run();
            // Every popup starts two activities: a host from the game, then the browser from that
            // host.
            Activity host = GameHost.start(game);
            Activity browser = GameHost.start(host);
            String url = shadowOf(web(browser)).getLastLoadedUrl();
            // The URL must begin with the page and service code; options such as the board may
            // follow.
            assertTrue(url, url.startsWith(WEB + popup[2] + "?service_code=" + CODE));
            assertEquals(CODE, shadowOf(web(browser)).getLastAdditionalHttpHeaders().get("X-WELBELOR-ServiceCode"));
            page(web(browser), "wmp://Close#");
            back(host, browser);
            // A plain close answers an empty string, and the host finishes along with the browser.
            assertEquals("", GameHost.receive((String) popup[1]));
            assertTrue(host.isFinishing());
        }
    }

    @Test
    public void csThroughSsoOpensNothingWithoutTheSsoLogin() throws Exception {
        // As an init with MOCAA_USE_WELBELOR_SSO would set it (the SDK keeps its first config).
        Bundle init = MocaaSDK.getSdk().getConfig().getBundle();
        // The flag is removed in finally because the config bundle outlives this test.
        init.putBoolean("MOCAA_USE_WELBELOR_SSO", true);
        try {
            MocaaUnityPlugin.showCS();
            assertEquals("", GameHost.receive("ReceivedCallBackShowCS"));
            // With the flag set and no SSO login, showCS answers a close and starts no activity.
            assertNull(shadowOf(game).getNextStartedActivity());
        } finally {
            init.remove("MOCAA_USE_WELBELOR_SSO");
        }
    }

    @Test
    public void pageErrorReachesWithResultCaller() throws Exception {
        UnityInterface.ShowNoticeMocaa(true);
        Activity host = GameHost.start(game);
        Activity browser = GameHost.start(host);
        // The error is reported as the load of the notice page fails with code -2.
        shadowOf(web(browser)).getWebViewClient().onReceivedError(web(browser), -2, "host lookup", WEB + "notice");
        back(host, browser);
        JSONObject error = GameHost.receiveJson("ReceivedCallBackShowNotice");
        // A page error answers 100402, with the client's description text in ErrorDescription.
        assertEquals(100402, error.getInt("ResultCode"));
        assertTrue(error.toString(), error.getString("ErrorDescription").contains("host lookup"));
        // The close that follows hands on the success held since the show.
        assertEquals(1, GameHost.receiveJson("ReceivedCallBackShowNotice").getInt("ResultCode"));
    }

    @Test
    public void tickedDoNotOpenTodaySuppressesNextShow() throws Exception {
        // With these options the never box is hidden, leaving only the today box.
        MocaaUnityPlugin.showEventWithOpenOptions(false, true);
        Activity host = GameHost.start(game);
        Activity browser = GameHost.start(host);
        assertEquals(View.GONE, browser.findViewById(R.id.browserNever).getVisibility());
        CheckBox today = browser.findViewById(R.id.browserToday);
        today.setChecked(true);
        // The bottom close button, with today ticked, both closes the page and records the
        // suppression.
        browser.findViewById(R.id.browserBottomClose).performClick();
        back(host, browser);
        assertEquals("", GameHost.receive("ReceivedCallBackShowEvent"));

        MocaaUnityPlugin.showEvent();
        host = GameHost.start(game);
        // The suppressed event starts no browser from its host and answers a close at once.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("", GameHost.receive("ReceivedCallBackShowEvent"));
        // Another page still opens.
        MocaaUnityPlugin.showNotice();
        assertTrue(shadowOf(GameHost.start(game)).getNextStartedActivity() != null);
    }

    @Test
    public void bannersOpenOneScreenEachAndLogTheirClose() throws Exception {
        // The log list is cleared first, so that the count below sees only this test's entries.
        List<JSONObject> logs = PlatformContentApi.logs("platform");
        logs.clear();
        MocaaUnityPlugin.showBanner();
        // Banners are fetched before their host starts, so the test waits until the start is
        // queued.
        GameHost.await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity host = GameHost.start(game);
        Activity first = GameHost.start(host);
        Activity second = GameHost.start(host);
        // Exactly two banners open from one host; no third activity is started.
        assertNull(shadowOf(host).getNextStartedActivity());
        for (Activity banner : new Activity[]{first, second}) {
            // Image banners (type BNT001) open in the image frame.
            WebView web = web(banner);
            // Wide viewport is on exactly for the banner whose URL ends in banner1.png.
            assertEquals(shadowOf(web).getLastLoadedUrl().endsWith("banner1.png"), web.getSettings().getUseWideViewPort());
            // The host stays open until every banner has closed, and the callback answers only
            // once, after the last.
            assertFalse(host.isFinishing());
            ((CheckBox) banner.findViewById(R.id.browserToday)).setChecked(true);
            banner.findViewById(R.id.browserBottomClose).performClick();
            back(host, banner);
        }
        assertEquals("", GameHost.receive("ReceivedCallBackShowBanner"));
        // One log per banner; together they name both banner ids, CODE_B1 and CODE_B2, and a
        // close.
        GameHost.await(() -> logs.size() == 2);
        String kept = logs.toString();
        assertTrue(kept, kept.contains(CODE + "_B1") && kept.contains(CODE + "_B2") && kept.contains("close"));
        // Both ticked for today: the next show opens none and closes at once.
        MocaaUnityPlugin.showBanner();
        GameHost.await(() -> shadowOf(game).peekNextStartedActivity() != null);
        // With both banners ticked for today the host starts nothing, yet still answers a close.
        assertNull(shadowOf(GameHost.start(game)).getNextStartedActivity());
        assertEquals("", GameHost.receive("ReceivedCallBackShowBanner"));
    }

    @Test
    public void couponResultReachesShowCoupon() throws Exception {
        MocaaUnityPlugin.showCoupon(7);
        Activity host = GameHost.start(game);
        Activity browser = GameHost.start(host);
        // The number passed to showCoupon becomes the page's nonce parameter, here 7.
        assertEquals(WEB + "coupon?service_code=" + CODE + "&nonce=7", shadowOf(web(browser)).getLastLoadedUrl());
        // The result is URL-encoded JSON; it reaches the game with closed false while the page
        // stays open.
        page(web(browser), "wmp://Coupon#Result=" + Uri.encode("{\"coupon\":\"C1\"}"));
        JSONObject result = GameHost.receiveJson("ReceivedCallBackShowCoupon");
        assertFalse(result.getBoolean("closed"));
        assertEquals("C1", result.getJSONObject("Response").getString("coupon"));
        page(web(browser), "wmp://Close#");
        back(host, browser);
        // The close answers on the same callback, this time with closed true.
        assertTrue(GameHost.receiveJson("ReceivedCallBackShowCoupon").getBoolean("closed"));

        // With properties: a "nonce" property replaces the account number, on its own callback.
        UnityInterface.ShowCouponMocaa(7, "{\"nonce\":\"9\"}");
        host = GameHost.start(game);
        browser = GameHost.start(host);
        assertTrue(shadowOf(web(browser)).getLastLoadedUrl(), shadowOf(web(browser)).getLastLoadedUrl().endsWith("nonce=9"));
        // The Back press closes the page like the close command, and the property variant answers
        // on its own callback.
        browser.onBackPressed();
        back(host, browser);
        assertTrue(GameHost.receiveJson("ReceivedCallBackShowCouponProperty").getBoolean("closed"));
    }

    @Test
    public void overlayCommunityOpensOverTheGameAndBackKeyClosesIt() throws Exception {
        MocaaUnityPlugin.showOverlayCommunity("{\"board\":\"7\"}");
        View overlay = game.getWindow().getDecorView().findViewById(R.id.fragmentLayout);
        // Community options become query parameters, so board 7 is appended as board=7.
        assertEquals(WEB + "community?service_code=" + CODE + "&board=7", shadowOf(overlayWeb()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.rlHeader).getVisibility());
        // The alpha bar stops at its floor; below full it lets touches through to the game.
        SeekBar seek = overlay.findViewById(R.id.seek);
        // Asking for 10 leaves the bar at 51, its floor, and the page's alpha follows it: 51 / 255
        // = 0.2.
        seek.setProgress(10);
        assertEquals(51, seek.getProgress());
        // Below full alpha the overlay is not clickable, so touches reach the game.
        assertFalse(overlay.isClickable());
        assertEquals(0.2f, overlayWeb().getAlpha(), 0.001f);
        // The Back key as the system delivers it.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("", GameHost.receive("ReceivedCallBackShowOverlayCommunity"));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertFalse(game.isFinishing());
    }

    @Test
    public void pageCommandsDoWhatWebViewManagerSays() throws Exception {
        // The store is set and its callback drained before the page opens.
        MocaaUnityPlugin.setBillingStore("playstore");
        GameHost.receive("ReceivedCallBackSetBillingStore");
        MocaaUnityPlugin.showWebView("guide", "{}");
        WebView web = overlayWeb();
        // showWebView adds a wznonce parameter after the service code.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(WEB + "guide?service_code=" + CODE + "&wznonce="));
        // The forceconsume answer comes back asynchronously as a consume(true...) script run in
        // the page, hence the wait.
        page(web, "wmp://forceconsume#");
        GameHost.await(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:consume("));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:consume(true"));
        // The link keeps its case; an icon that can't be fetched leaves the launcher's own.
        page(web, "wmp://CreateShortCut#" + new JSONObject().put("app_name", "game")
                .put("icon_full_path", "https://" + StandInServer.MAPI + "/no-icon.png").put("link_url", WEB + "event?Ref=AbC"));
        ShortcutManager shortcuts = game.getSystemService(ShortcutManager.class);
        GameHost.await(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        assertEquals("game_shortcut", shortcuts.getPinnedShortcuts().get(0).getId());
        // The shortcut's intent keeps the link exactly as given, including the case of Ref=AbC.
        assertEquals(WEB + "event?Ref=AbC", shortcuts.getPinnedShortcuts().get(0).getIntent().getDataString());
        // SessionTimeout closes the page just as Close does.
        page(web, "wmp://SessionTimeout#");
        assertEquals("", GameHost.receive("ReceivedCallBackShowWebView"));
        MocaaUnityPlugin.showWebView("guide", "{}");
        page(overlayWeb(), "wmp://Close#");
        assertEquals("", GameHost.receive("ReceivedCallBackShowWebView"));

        // A name with no page closes at once.
        MocaaUnityPlugin.showWebView("nothing", "{}");
        assertEquals("", GameHost.receive("ReceivedCallBackShowWebView"));

        // The web store page answers a billing listener; a cancel closes.
        List<Object> heard = new ArrayList<>();
        MocaaListener.PopupBillingResultListener billing = new MocaaListener.PopupBillingResultListener() {
            public void onBillingResult(MocaaBillingResult result) { heard.add(result); }
            public void onClosed() { heard.add("closed"); }
        };
        // Pages opened with a billing listener answer it instead of a Unity callback.
        MocaaSDK.showWebView(game, "billing_online", new HashMap<>(), billing);
        assertTrue(shadowOf(overlayWeb()).getLastLoadedUrl().startsWith(WEB + "billing_online?"));
        // A Billing result with return_code 1 reaches the listener as a successful
        // MocaaBillingResult carrying the product id.
        page(overlayWeb(), "wmp://Billing#Result=" + new JSONObject().put("return_code", 1).put("store_product_id", "gem10").put("transaction_id", "t1").put("price", 1200));
        MocaaBillingResult bought = (MocaaBillingResult) heard.get(0);
        assertTrue(bought.toString(), bought.isSuccess() && bought.toJSON().toString().contains("gem10"));
        MocaaSDK.showWebView(game, "guide", new HashMap<>(), billing);
        // Billing Cancel calls onClosed instead of onBillingResult.
        page(overlayWeb(), "wmp://Billing#Cancel");
        assertEquals("closed", heard.get(1));
    }

    @Test
    public void fileChooserAsksForTheCameraThenTakesGalleryOrCamera() throws Exception {
        MocaaUnityPlugin.showWebView("guide", "{}");
        WebView web = overlayWeb();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();
        // Camera refused: the page gets no file. Allowed: the gallery's pick.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            // Without the camera permission, every file chooser first starts PermissionsActivity
            // for the camera key.
            chrome.onShowFileChooser(web, chosen::add, null);
            Intent ask = shadowOf(game).getNextStartedActivityForResult().intent;
            assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
            assertEquals("MOCAA_PERMISSION_CAMERA", ask.getStringExtra("requestKey"));
            shadowOf(game).receiveResult(ask, result, null);
        }
        // When the camera is refused the page's callback gets null, and no chooser is started.
        assertNull(chosen.get(0));
        Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // When the camera is allowed, the chooser's picked data URI is handed to the page.
        shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals("content://media/1", chosen.get(1)[0].toString());

        // With the camera allowed and present, the chooser offers it and takes the photo it wrote.
        shadowOf(game.getApplication()).grantPermissions("android.permission.CAMERA");
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(camera, capture);
        chrome.onShowFileChooser(web, chosen::add, null);
        chooser = shadowOf(game).getNextStartedActivityForResult().intent;
        // The first initial intent is the camera capture; its EXTRA_OUTPUT URI is what the page
        // gets when the result brings no data.
        Intent photo = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT), chosen.get(2)[0]);
    }

    @Test
    public void permissionScreenAnswersOneWhenGrantedAndErrorWhenDenied() throws Exception {
        String camera = "android.permission.CAMERA";
        // Granted, denied, interrupted (no results, as a denial), then denied for good.
        for (int round = 0; round < 4; round++) {
            // After a denial the system shows a rationale; once denied for good, it shows none.
            shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(camera, round == 1 || round == 2);
            MocaaUnityPlugin.requestPermission("MOCAA_PERMISSION_CAMERA");
            Intent ask = shadowOf(game).getNextStartedActivityForResult().intent;
            // The permission screen is built from the very intent that was started for a result,
            // so it reads the same requestKey.
            Activity screen = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
            if (round < 3) {
                clickPositive(R.string.com_welbelor_camera_permission_intro_title, R.string.com_welbelor_camera_permission_intro_message);
                String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
                assertEquals(camera, asked[0]);
                // Round 2 passes empty arrays, as an interrupted request would, and this counts as
                // a denial.
                int[] results = round == 2 ? new int[0] : new int[]{round == 0 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED};
                screen.onRequestPermissionsResult(101, round == 2 ? new String[0] : asked, results);
                if (round > 0) {
                    // Every outcome other than a grant shows the after-deny dialog.
                    clickPositive(R.string.com_welbelor_camera_permission_after_deny_title, R.string.com_welbelor_camera_permission_after_deny_message);
                }
            } else {
                // Denied for good: the screen sends the user to the app's settings instead.
                clickPositive(R.string.com_welbelor_camera_permission_title, R.string.com_welbelor_camera_permission_message);
                // Denied for good, the positive button opens this app's details settings page.
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
            }
            assertTrue(screen.isFinishing());
            shadowOf(game).receiveResult(ask, shadowOf(screen).getResultCode(), null);
            // The result code is 1 only when the permission was granted; every other round answers
            // 102001.
            assertEquals(round == 0 ? 1 : 102001, GameHost.receiveJson("ReceivedCallBackRequestPermission").getInt("ResultCode"));
        }
    }

    // The dialog shows the app's own texts for its title and message.
    private void clickPositive(int title, int message) {
        // Takes the latest alert dialog, checks its title and message, presses the positive
        // button, and idles the looper so the click's work runs before the caller checks.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(game.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customTabsPageReturnsCodeAndState() throws Exception {
        // A device without a Custom Tabs service: the page opens in the browser.
        shadowOf(game.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        String login = WEB + "login";
        ActivityController<CustomTabsActivity> tabs = Robolectric.buildActivity(CustomTabsActivity.class,
                new Intent(game, CustomTabsActivity.class).putExtra(CustomTabsActivity.kKEY_URL, login)).setup();
        assertEquals(login, shadowOf(tabs.get()).getNextStartedActivity().getDataString());
        assertFalse(tabs.get().isFinishing());
        // The page redirects to the fixed scheme; the system hands it to a new instance.
        Activity redirect = Robolectric.buildActivity(CustomTabsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.welbelor.mocaa.customtabs://login?code=c1&state=s1"))).setup().get();
        assertTrue(redirect.isFinishing());
        // Pause, newIntent, resume: this is how the system hands a new intent to a running
        // activity.
        tabs.pause().newIntent(shadowOf(redirect).getNextStartedActivity()).resume();
        assertTrue(tabs.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tabs.get()).getResultCode());
        Intent result = shadowOf(tabs.get()).getResultIntent();
        // The code and state query parameters come back as result extras under the same names.
        assertEquals("c1", result.getStringExtra("code"));
        assertEquals("s1", result.getStringExtra("state"));

        // A redirect without result parameters cancels the page.
        tabs.destroy();
        tabs = Robolectric.buildActivity(CustomTabsActivity.class,
                new Intent(game, CustomTabsActivity.class).putExtra(CustomTabsActivity.kKEY_URL, login)).setup();
        redirect = Robolectric.buildActivity(CustomTabsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.welbelor.mocaa.customtabs://login"))).setup().get();
        tabs.pause().newIntent(shadowOf(redirect).getNextStartedActivity()).resume();
        // A redirect without code and state ends in RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tabs.get()).getResultCode());
    }

    @Test
    public void identificationDialogAnswersThePage() throws Exception {
        for (String answer : new String[]{"wmp://Identification#", "wmp://Close#"}) {
            MocaaUnityPlugin.showIdentification();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog's web view is the first child of its content view.
            WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(WEB + "identification?service_code=" + CODE, shadowOf(web).getLastLoadedUrl());
            page(web, answer);
            assertFalse(dialog.isShowing());
            int code = GameHost.receiveJson("ReceivedCallBackShowIdentification").getInt("ResultCode");
            // Identification answers 1 and Close answers 100902; both dismiss the dialog.
            assertEquals(answer.contains("Close") ? 100902 : 1, code);
        }
    }
}
