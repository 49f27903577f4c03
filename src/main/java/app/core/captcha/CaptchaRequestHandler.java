// Rest of a captcha check: reads the account info, shows the captcha page when needed, verifies its token and answers.
package app.core.captcha;

import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.common.util.ConfigStore;
import app.core.network.ApiRequests;
import app.core.network.ResponseCallback;

import com.welbelor.ams.api.model.APIResponse;
import com.welbelor.ams.common.constant.ErrorCode;
import com.welbelor.ams.interfaces.model.ResultCaptcha;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page hands back its token by loading "amscaptcha://result?token=...", which the WebViewClient
 * intercepts. Closing the dialog cancels; no token within the init answer's time_limit (seconds)
 * times out.
 */
public class CaptchaRequestHandler implements ResponseCallback {
    /**
     * Only the scheme is compared, so any URL with this scheme ends the page, whatever its host or
     * path, and the token is read from its query.
     */
    public static final String RESULT_SCHEME = "amscaptcha";
    public final CaptchaParams params;
    public final ConfigStore config = ConfigStore.getInstance();
    /**
     * Bound to the main looper, so the timeout runs on the UI thread that owns the dialog.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by showCaptcha; the timeout and the URL intercept both use it, so they must only run
     * after showCaptcha.
     */
    public Dialog dialog;
    /**
     * dismiss() does not fire the cancel listener, so a timeout answers once, with
     * AMS_ERROR_TIMEOUT and not also AMS_ERROR_CANCEL.
     */
    public final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dialog.dismiss();
            finish(ErrorCode.AMS_ERROR_TIMEOUT);
        }
    };

    public CaptchaRequestHandler(CaptchaParams params) {
        this.params = params;
    }

    /**
     * A non-2xx code, a body that is not JSON, or a return_code other than 1 (a missing one reads
     * as 0) gives AMS_ERROR_NETWORK; a captcha_required that is false or missing gives
     * AMS_ERROR_SUCCESS. Both answer directly, with no log sent and isShow false.
     */
    @Override
    public void onResponse(APIResponse response) {
        JSONObject json = response.isSuccessful() ? parse(response.getResponseText()) : null;
        if (json == null || json.optInt("return_code") != 1) {
            answer(ErrorCode.AMS_ERROR_NETWORK, false);
        } else if (!json.optBoolean("captcha_required")) {
            answer(ErrorCode.AMS_ERROR_SUCCESS, false);
        } else {
            // showCaptcha builds a WebView and a Dialog, so it is posted to the activity's UI
            // thread.
            params.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCaptcha();
                }
            });
        }
    }

    public void showCaptcha() {
        // Reparses the stored init_response on every call. For account 42 the page is captcha_url
        // plus ?service_code=…&game_account_no=42&uuid=…, then each property in map order;
        // appendQueryParameter adds rather than replaces, so a property named uuid gives a second
        // uuid parameter.
        JSONObject init = parse((String) config.values.get("init_response"));
        Uri.Builder page = Uri.parse(init.optString("captcha_url")).buildUpon()
                .appendQueryParameter("service_code", config.getServiceCode())
                .appendQueryParameter("game_account_no", String.valueOf(params.gameAccountNo))
                .appendQueryParameter("uuid", config.getUuid());
        if (params.property != null) {
            for (Map.Entry<String, String> entry : params.property.entrySet()) {
                page.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        WebView webView = new WebView(params.activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (!RESULT_SCHEME.equals(uri.getScheme())) {
                    return false;
                }
                // The timeout is removed before closing, so it cannot answer while the token is
                // being verified.
                handler.removeCallbacks(timeout);
                dialog.dismiss();
                verify(uri.getQueryParameter("token"));
                return true;
            }
        });
        dialog = new Dialog(params.activity);
        dialog.setContentView(webView);
        // Back cancels here; the dismiss() calls elsewhere do not reach this listener.
        dialog.setOnCancelListener(d -> finish(ErrorCode.AMS_ERROR_CANCEL));
        dialog.show();
        webView.loadUrl(page.toString());
        // time_limit is in seconds: 30 gives a 30000 ms delay, computed in long.
        handler.postDelayed(timeout, init.optInt("time_limit") * 1000L);
    }

    /**
     * A non-2xx code or non-JSON body gives AMS_ERROR_NETWORK, return_code 1 gives
     * AMS_ERROR_SUCCESS and anything else AMS_ERROR_FAIL.
     */
    public void verify(String token) {
        ApiRequests.verifyToken(params.gameAccountNo, token, new ResponseCallback() {
            @Override
            public void onResponse(APIResponse response) {
                JSONObject json = response.isSuccessful() ? parse(response.getResponseText()) : null;
                if (json == null) {
                    finish(ErrorCode.AMS_ERROR_NETWORK);
                } else {
                    finish(json.optInt("return_code") == 1 ? ErrorCode.AMS_ERROR_SUCCESS : ErrorCode.AMS_ERROR_FAIL);
                }
            }
        });
    }

    /**
     * Ends every path that showed the dialog. Removing the timeout again covers the cancel path,
     * where it is still pending; the log's answer is ignored and the listener is told at once with
     * isShow true.
     */
    public void finish(ErrorCode code) {
        handler.removeCallbacks(timeout);
        ApiRequests.sendLog(params.gameAccountNo, "captcha", code.value(), code.message(), response -> { });
        answer(code, true);
    }

    /**
     * The only place the listener is called; shown tells whether the dialog was shown.
     */
    public void answer(ErrorCode code, boolean shown) {
        params.listener.onResult(new ResultCaptcha().setCode(code.value()).setIsShow(shown));
    }

    // Text that is not JSON gives null.
    public static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException ex) {
            return null;
        }
    }
}
