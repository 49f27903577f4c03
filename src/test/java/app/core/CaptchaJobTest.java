// The captcha job through com.welbelor.ams.Sdk against the stand-in server.
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welbelor.ams.Sdk;
import com.welbelor.ams.common.constant.ErrorCode;
import com.welbelor.ams.common.constant.ServerMode;
import com.welbelor.ams.common.constant.ServerRegion;
import com.welbelor.ams.interfaces.model.RequestExecuteCaptcha;
import com.welbelor.ams.interfaces.model.RequestInit;
import com.welbelor.ams.interfaces.model.ResultCaptcha;
import com.welbelor.ams.interfaces.model.ResultInit;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CaptchaJobTest {
    private Activity activity;

    @Test
    public void captchaJob() throws Exception {
        // The server must be up before init, which fetches its settings from it.
        StandInServer.start();
        // The server asks for a captcha only from account 2002; account 1001 below gets none.
        System.setProperty("standin.captcha_accounts", "2002");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<ResultInit> init = new AtomicReference<>();
        Sdk.init(new RequestInit()
                .setActivity(activity)
                .setServiceCode(StandInServer.init("SERVICE_CODE"))
                .setServerMode(ServerMode.LIVE)
                .setServerRegion(ServerRegion.fromString(StandInServer.init("MAPI_LOCATION")))
                .setOAuthClientId(StandInServer.init("CLIENT_ID"))
                .setOAuthClientSecret(StandInServer.init("CLIENT_SECRET"))
                .setUUID("test-uuid"), init::set);
        // Init answers asynchronously; await runs the main looper until the callback has fired.
        await(() -> init.get() != null);
        assertTrue(init.get().getMessage(), init.get().isSuccess());
        assertTrue(Sdk.isInit());

        // Account 1001 passes straight through: success without a shown page.
        assertResult(ErrorCode.AMS_ERROR_SUCCESS, false, captcha(1001, null));
        String[] link = new String[1];
        // Following the link the served page offers is a correct answer, so the result is success
        // with the page shown.
        assertResult(ErrorCode.AMS_ERROR_SUCCESS, true, captcha(2002, page -> link[0] = pageLink(page)));
        // The same token a second time is no longer valid.
        assertResult(ErrorCode.AMS_ERROR_FAIL, true, captcha(2002, page -> link[0]));
        // Cancelling the dialog reports a cancel result with the page shown.
        assertResult(ErrorCode.AMS_ERROR_CANCEL, true, captcha(2002, null));

        // A second request before the first one's answer: each caller hears its own result.
        RequestExecuteCaptcha plain = new RequestExecuteCaptcha().setActivity(activity).setGameAccountNo(1001).setProperty(new HashMap<>());
        AtomicReference<ResultCaptcha> first = new AtomicReference<>();
        AtomicReference<ResultCaptcha> second = new AtomicReference<>();
        Sdk.executeCaptcha(plain, first::set);
        Sdk.executeCaptcha(plain, second::set);
        // Only checks that both callbacks arrive; their codes are not asserted.
        await(() -> first.get() != null && second.get() != null);
    }

    interface PageAnswer {
        /**
         * A functional interface that may throw, so pageLink can be passed as a lambda.
         */
        String answer(WebView page) throws Exception;
    }

    // answer gives the URL the page would load; null closes the dialog (or expects none).
    private ResultCaptcha captcha(int account, PageAnswer answer) throws Exception {
        // The dialog shown before this call; a new dialog is recognised by a change of identity.
        Dialog before = ShadowDialog.getLatestDialog();
        AtomicReference<ResultCaptcha> result = new AtomicReference<>();
        Sdk.executeCaptcha(new RequestExecuteCaptcha()
                .setActivity(activity)
                .setGameAccountNo(account)
                .setProperty(new HashMap<>()), result::set);
        // Either a result arrives without any page, or a new dialog appears.
        await(() -> result.get() != null || ShadowDialog.getLatestDialog() != before);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != before) {
            // The captcha WebView is taken to be the first child of the dialog's content view.
            WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            if (answer == null) {
                dialog.cancel();
            } else {
                // The answer URL goes straight to the WebViewClient, as if the page had navigated
                // there.
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, answer.answer(page));
            }
        }
        await(() -> result.get() != null);
        return result.get();
    }

    // Loads the page the WebView was given and returns the link its button follows.
    private static String pageLink(WebView page) throws Exception {
        // Fetches the URL the WebView last loaded over a real connection and takes the first href
        // in it.
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    private static void assertResult(ErrorCode code, boolean shown, ResultCaptcha result) {
        // Codes are compared as integers through ErrorCode.value.
        assertEquals(code.value(), result.getCode());
        assertEquals(shown, result.getIsShow());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds, each running the main looper's pending
        // tasks.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }
}
