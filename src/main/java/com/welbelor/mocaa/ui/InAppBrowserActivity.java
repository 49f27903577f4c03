// In-app browser for popups, banners, coupons and the Apple/Nintendo sign-in page; answers its caller through the activity result.
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBrowserActivity extends Activity {

    private static final String TAG = MocaaLog.LogModule.MocaaInAppBrowser.toString();

    /**
     * Differs from RESULT_OK and RESULT_CANCELED so the caller can tell a page load failure apart
     * from a close.
     */
    static final int RESULT_PAGE_ERROR = 3000;

    /**
     * These prefixes are matched case-insensitively in BrowserWebViewClient.startsWith.
     */
    private static final String kCLOSE_PREFIX = "wmp://Close#";
    private static final String kSESSION_TIMEOUT_PREFIX = "wmp://SessionTimeout#";
    private static final String kCOUPON_RESULT = "wmp://Coupon#Result=";

    private String mUrl;
    private OverlayWebView mWebView;
    private CheckBox mNeverCheck;
    private CheckBox mTodayCheck;
    /**
     * One Intent collects every extra (banner id, code, exception) and is handed to setResult on
     * each exit path.
     */
    private final Intent mResult = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        Intent intent = getIntent();
        // The URL is also the key the never and today lists store on close.
        mUrl = intent.getStringExtra("kKEY_URL");
        MocaaLog.logDebug(TAG, "type : " + intent.getIntExtra("kKEY_ACTIVITY_TYPE", 0) + ", login : " + intent.getStringExtra("kKEY_LOGIN") + ", url : " + mUrl);

        // Banner id and code are copied into the result so the caller knows which banner was
        // closed.
        if (intent.getBooleanExtra("kIS_BANNER", false)) {
            mResult.putExtra("kBANNER_ID", intent.getIntExtra("kBANNER_ID", 0));
            mResult.putExtra("kBANNER_CODE", intent.getStringExtra("kBANNER_CODE"));
        }

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        };
        findViewById(R.id.browserTopClose).setOnClickListener(closeListener);
        findViewById(R.id.browserBottomClose).setOnClickListener(closeListener);
        findViewById(R.id.browserScrollTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.scrollTo(0, 0);
            }
        });

        mNeverCheck = findViewById(R.id.browserNever);
        mTodayCheck = findViewById(R.id.browserToday);
        // Every optional element is hidden (GONE) unless its flag is true; a missing extra counts
        // as false.
        showIf(R.id.browserTopFrame, intent.getBooleanExtra("kKEY_USE_TOP_FRAME", false));
        showIf(R.id.browserScrollTop, intent.getBooleanExtra("kKEY_USE_USE_SCROLL_TOP", false));
        showIf(R.id.browserBottomFrame, intent.getBooleanExtra("kKEY_USE_BOTTOM_FRAME", false));
        showIf(R.id.browserNever, intent.getBooleanExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false));
        showIf(R.id.browserToday, intent.getBooleanExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false));

        mWebView = findViewById(R.id.browserWeb);
        if (intent.getBooleanExtra("kKEY_USE_IMAGE_HTML_FRAME", false)) {
            // Overview mode with a wide viewport shrinks the page to the view's width, so a
            // single-image page is not cropped.
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
        }
        // Set before loadUrl so the very first navigation already passes through the scheme
        // checks.
        mWebView.setWebViewClient(new BrowserWebViewClient());

        // The SDK headers are attached only when the caller asks for them.
        if (intent.getBooleanExtra("kKEY_AUTH_HEADER", false)) {
            mWebView.loadUrl(mUrl, MocaaSDK.getWebViewHeader());
        } else {
            mWebView.loadUrl(mUrl);
        }
    }

    private void showIf(int id, boolean show) {
        findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void close() {
        // Ticks are saved before finishing; both boxes may be ticked, and then the URL goes into
        // both lists.
        if (mNeverCheck.isChecked()) {
            MocaaDoNotOpenNeverList.getInstance(this).addURL(mUrl);
        }
        if (mTodayCheck.isChecked()) {
            MocaaDoNotOpenTodayList.getInstance(this).addURL(mUrl);
        }
        // Activity type 1 reports RESULT_CANCELED and every other type RESULT_OK, both carrying
        // mResult.
        setResult(1 == getIntent().getIntExtra("kKEY_ACTIVITY_TYPE", 0) ? RESULT_CANCELED : RESULT_OK, mResult);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through close so ticked boxes are saved and a result is set.
        close();
    }

    private class BrowserWebViewClient extends WebViewClient {

        private boolean startsWith(String url, String prefix) {
            return url.regionMatches(true, 0, prefix, 0, prefix.length());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MocaaLog.logDebug(TAG, "[over] url : " + url);

            // A close and a session timeout are handled the same way: save ticks, set the result,
            // finish.
            if (startsWith(url, kCLOSE_PREFIX) || startsWith(url, kSESSION_TIMEOUT_PREFIX)) {
                close();
                return true;
            }
            if (startsWith(url, kCOUPON_RESULT)) {
                HostActivity.raiseCouponListener(Uri.decode(url.substring(kCOUPON_RESULT.length())));
                return true;
            }
            // A redirect to the app's own package scheme ends the sign-in: for
            // "<package>://mocaa?code=abc" the extra "code" is "abc", or null when the parameter
            // is missing.
            if (startsWith(url, getPackageName() + "://mocaa")) {
                mResult.putExtra("code", Uri.parse(url).getQueryParameter("code"));
                // Always RESULT_OK here, whatever the activity type, and the never and today lists
                // are not touched.
                setResult(RESULT_OK, mResult);
                finish();
                return true;
            }
            // False lets the WebView load every other URL itself.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported load error ends the activity at once with RESULT_PAGE_ERROR.
            MocaaLog.logError(TAG, "page error " + errorCode + " : " + description + ", url : " + failingUrl);
            JSONObject exception = new JSONObject();
            try {
                exception.put("errorCode", errorCode);
                exception.put("description", description);
                exception.put("failingUrl", failingUrl);
            } catch (JSONException e) {
            }
            // The error details travel as JSON text under "exception".
            mResult.putExtra("exception", exception.toString());
            setResult(RESULT_PAGE_ERROR, mResult);
            finish();
        }
    }
}
