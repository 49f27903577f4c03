/*
 * Hosts web-content screens for four view types: a plain popup, one or more banners, a coupon page
 * and an agreement page. onCreate applies the requested orientation, reads the view type and hands
 * the extras to a show method. That method builds an InAppBrowserActivity intent with frame and
 * option flags and starts it for a result under a per-flow request code. onActivityResult matches
 * that code against mViewType, reports the outcome to a listener held in a static field, and
 * finishes this activity. The static setters fill those fields, and onDestroy resets all three to
 * null.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.welbelor.mocaa.MocaaError;
import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.QueryStringBuilder;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HostActivity extends Activity {

    /**
     * onActivityResult tells the flows apart only by these codes; REQ_VIEWTYPE_ACTIVITY is the one
     * the simple popup uses.
     */
    private static final int REQ_BANNER_ACTIVITY = 9931;
    private static final int REQ_VIEWTYPE_ACTIVITY = 9933;
    private static final int REQ_COUPONTYPE_ACTIVITY = 9934;
    private static final int REQ_AGREEMENT_ACTIVITY = 9935;

    public static final String kKEY_VIEWTYPE = "kKEY_VIEWTYPE";
    public static final String kKEY_BANNERNAMES = "kKEY_BANNERNAMES";
    public static final String kKEY_BANNERINFOS = "kKEY_BANNERINFOS";

    /**
     * Values of the kKEY_VIEWTYPE extra. Any other value, including the default 0 when the extra
     * is absent, starts no child screen and leaves this activity open.
     */
    public static final int kTYPE_POPUP = 1;
    public static final int kTYPE_BANNER = 2;
    public static final int kTYPE_COUPON = 3;
    public static final int kTYPE_AGREEMENT = 4;

    /**
     * Static, so every instance reports to whichever listener was set last, not to one captured at
     * launch.
     */
    private static MocaaListener.PopupListener sPopupListener = null;
    private static MocaaListener.CouponListener sCouponListener = null;
    private static MocaaListener.AgreementListener sAgreementListener = null;

    /**
     * Set once in onCreate; onActivityResult compares it with the request code so a result only
     * closes the flow that started it.
     */
    private int mViewType = 0;

    /**
     * Counts banner browser screens started and not yet returned; each REQ_BANNER_ACTIVITY result
     * decrements it, and the close event fires only when it reaches zero.
     */
    private int mBannerCount = 0;

    public static void setPopupListener(MocaaListener.PopupListener listener) {
        sPopupListener = null;
        sPopupListener = listener;
    }

    public static void setCouponListener(MocaaListener.CouponListener listener) {
        sCouponListener = null;
        sCouponListener = listener;
    }

    public static void setAgreementListener(MocaaListener.AgreementListener listener) {
        sAgreementListener = null;
        sAgreementListener = listener;
    }

    /**
     * The never-again list is checked first, and a hit there skips the today lookup; either hit
     * means the URL must not be shown.
     */
    private boolean checkDoNotOpenOption(String url) {
        MocaaDoNotOpenNeverList neverList = MocaaDoNotOpenNeverList.getInstance(this);
        if (neverList.containsURL(url)) {
            return true;
        }
        MocaaDoNotOpenTodayList todayList = MocaaDoNotOpenTodayList.getInstance(this);
        if (todayList.containsURL(url)) {
            return true;
        }
        return false;
    }

    private void showSimplePopup(Bundle bundle) {
        String url = bundle.getString("kKEY_URL");
        // A suppressed popup starts no child, so no result will arrive; the listener gets onClosed
        // here and the activity finishes directly.
        if (checkDoNotOpenOption(url)) {
            if (null != sPopupListener) {
                sPopupListener.onClosed();
            }
            finish();
            return;
        }

        boolean useTopFrame = bundle.getBoolean("kKEY_USE_TOP_FRAME");
        boolean useBottomFrame = bundle.getBoolean("kKEY_USE_BOTTOM_FRAME");
        boolean useDoNotOpenAgain = bundle.getBoolean("kKEY_USE_DO_NOT_OPEN_AGAIN");
        boolean useDoNotOpenToday = bundle.getBoolean("kKEY_USE_DO_NOT_OPEN_TODAY");
        boolean useScrollTop = bundle.getBoolean("kKEY_USE_USE_SCROLL_TOP");
        HashMap<String, String> properties = null;
        String targetUrl = url;
        Object object = bundle.get("kKEY_PROPERTY");
        // Properties, when present, are appended as a query string; otherwise the URL is opened
        // unchanged.
        if (object != null) {
            properties = (HashMap<String, String>) object;
            targetUrl = makeEncodeUrl(url, properties);
        }

        Intent intent = new Intent(this, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", 0);
        intent.putExtra("kKEY_URL", targetUrl);
        intent.putExtra("kKEY_AUTH_HEADER", true);
        intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
        intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);

        startActivityForResult(intent, REQ_VIEWTYPE_ACTIVITY);
    }

    /**
     * Each name in the array keys a nested Bundle describing one banner. Every banner that isn't
     * suppressed gets its own browser activity started in this loop, so several can be pending at
     * once.
     */
    private void showBannerPopup(Bundle bundle) {
        String[] bannerNames = bundle.getStringArray(kKEY_BANNERNAMES);

        for (String bannerName : bannerNames) {
            Bundle bannerBundle = bundle.getBundle(bannerName);
            MocaaBannerInfo bannerInfo = new MocaaBannerInfo(bannerBundle);

            String url = bannerInfo.getContent();
            if (checkDoNotOpenOption(url)) {
                continue;
            }

            boolean useDoNotOpenAgain = bannerInfo.getIsCloseCheckbox();
            // Banners always offer the today option, while the never-again option follows the
            // banner's close-checkbox setting.
            boolean useDoNotOpenToday = true;
            // Only banner type BNT001 selects the image/HTML frame, compared without regard to
            // case.
            boolean useImageHTML = bannerInfo.getBannerType().equalsIgnoreCase("BNT001") ? true : false;

            boolean isBanner = true;
            int bannerId = bannerInfo.getBannerId();
            String bannerCode = bannerInfo.getBannerCode();

            Intent intent = new Intent(this, InAppBrowserActivity.class);
            intent.putExtra("kKEY_ACTIVITY_TYPE", 0);
            intent.putExtra("kKEY_URL", url);
            intent.putExtra("kKEY_AUTH_HEADER", true);
            intent.putExtra("kKEY_USE_TOP_FRAME", false);
            intent.putExtra("kKEY_USE_BOTTOM_FRAME", true);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
            intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", useImageHTML);

            // onActivityResult reads kBANNER_ID and kBANNER_CODE back from the result data to
            // write the close log.
            intent.putExtra("kIS_BANNER", isBanner);
            intent.putExtra("kBANNER_ID", bannerId);
            intent.putExtra("kBANNER_CODE", bannerCode);

            mBannerCount++;

            startActivityForResult(intent, REQ_BANNER_ACTIVITY);
        }

        // When every banner was suppressed or the array was empty, nothing was started, so the
        // close is reported here and the activity ends at once.
        if (0 >= mBannerCount) {
            if (null != sPopupListener) {
                sPopupListener.onClosed();
            }
            finish();
        }
    }

    private void showCouponPopup(Bundle bundle) {
        String url = bundle.getString("kKEY_URL");
        int nonce = bundle.getInt("kKEY_COUPON_NONCE");

        // The nonce goes in first, and user properties are merged after it, so a user "nonce" key
        // replaces the generated value in the URL while the extra keeps the original.
        HashMap<String, String> properties = new HashMap<>();
        properties.put("nonce", Integer.toString(nonce));
        HashMap<String, String> userProperties = (HashMap<String, String>) bundle.get("kKEY_PROPERTY");
        if (userProperties != null) {
            properties.putAll(userProperties);
        }
        String targetUrl = makeEncodeUrl(url, properties);

        Intent intent = new Intent(this, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", 2);
        intent.putExtra("kKEY_URL", targetUrl);
        intent.putExtra("kKEY_AUTH_HEADER", true);
        intent.putExtra("kKEY_USE_TOP_FRAME", true);
        intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", true);
        intent.putExtra("kKEY_COUPON_NONCE", nonce);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);

        startActivityForResult(intent, REQ_COUPONTYPE_ACTIVITY);
    }

    /**
     * Unlike the other flows, the agreement page is opened with the auth-header flag off and
     * without the do-not-open check.
     */
    private void showAgreementPopup(Bundle bundle) {
        String url = bundle.getString("kKEY_URL");
        boolean useTopFrame = bundle.getBoolean("kKEY_USE_TOP_FRAME");
        boolean useBottomFrame = bundle.getBoolean("kKEY_USE_BOTTOM_FRAME");
        boolean useDoNotOpenAgain = bundle.getBoolean("kKEY_USE_DO_NOT_OPEN_AGAIN");
        boolean useDoNotOpenToday = bundle.getBoolean("kKEY_USE_DO_NOT_OPEN_TODAY");
        boolean useScrollTop = bundle.getBoolean("kKEY_USE_USE_SCROLL_TOP");

        Intent intent = new Intent(this, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", 3);
        intent.putExtra("kKEY_URL", url);
        intent.putExtra("kKEY_AUTH_HEADER", false);
        intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
        intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);

        startActivityForResult(intent, REQ_AGREEMENT_ACTIVITY);
    }

    /**
     * Called with coupon JSON from elsewhere in the package; a parse failure becomes an error
     * result and is delivered through the same onResult callback.
     */
    static void raiseCouponListener(String json) {
        try {
            MocaaCouponResult result = MocaaCouponResult.resultFromJSONObject(new JSONObject(json));
            sCouponListener.onResult(result);
        } catch (JSONException exception) {
            MocaaCouponResult result = MocaaCouponResult.resultFromException(exception);
            sCouponListener.onResult(result);
        }
    }

    /**
     * Coupon results reach the listener through raiseCouponListener; on return from the coupon
     * screen the listener only hears onClosed before the activity finishes.
     */
    private void finishWithCouponInfo(int resultCode, Intent data) {
        sCouponListener.onClosed();
        finish();
    }

    private void finishWithAgreementInfo(Intent data) {
        // No result data counts as a cancel.
        if (null == data) {
            sAgreementListener.onCancel();
            finish();
            return;
        }

        // The isAgreement extra defaults to false, so a missing extra also ends in onCancel.
        boolean isAgreement = data.getBooleanExtra("isAgreement", false);
        if (isAgreement) {
            sAgreementListener.onSuccess();
        }
        else {
            sAgreementListener.onCancel();
        }
        finish();
    }

    private void finishWithCloseEvent() {
        // Any exception from the listener is swallowed so that finish() is still reached.
        try {
            if (null != sPopupListener) {
                sPopupListener.onClosed();
            }
        } catch (Exception e) {
        }

        finish();
    }

    private static String makeEncodeUrl(String url, HashMap<String, String> parameters) {
        String param = QueryStringBuilder.getQueryParameter(parameters);
        String separator = url.contains("?") ? "&" : "?";
        return String.format("%s%s%s", url, separator, param);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // A missing extra defaults to the all-orientations value, which matches neither case and
        // leaves the orientation as declared.
        String orientation = bundle.getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL");
        switch (orientation) {
            case "WEBVIEW_ORIENTATION_LANDSCAPE":
                // If setRequestedOrientation throws IllegalStateException, it is logged and the
                // screen still opens.
                try {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } catch (IllegalStateException exception) {
                    MocaaLog.logError(MocaaLog.LogModule.MocaaInAppBrowser.toString(), exception.getMessage());
                }
                break;
            case "WEBVIEW_ORIENTATION_PORTRAIT":
                try {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } catch (IllegalStateException exception) {
                    MocaaLog.logError(MocaaLog.LogModule.MocaaInAppBrowser.toString(), exception.getMessage());
                }
                break;
        }

        mViewType = bundle.getInt(kKEY_VIEWTYPE);

        if (kTYPE_POPUP == mViewType) {
            showSimplePopup(bundle);
        }
        else if (kTYPE_BANNER == mViewType) {
            showBannerPopup(bundle);
        }
        else if (kTYPE_COUPON == mViewType) {
            showCouponPopup(bundle);
        }
        else if (kTYPE_AGREEMENT == mViewType) {
            showAgreementPopup(bundle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Page errors from every flow but the coupon flow are first reported as an
        // SDK_CONTENTS_EXCEPTION result. This happens only when the popup listener implements
        // PopupResultListener, and the message is the exception extra or "{}".
        boolean isError = InAppBrowserActivity.RESULT_PAGE_ERROR == resultCode;
        boolean isCouponRequest = REQ_COUPONTYPE_ACTIVITY == requestCode;
        try {
            boolean isResultListener = !isCouponRequest && (null != sPopupListener && sPopupListener instanceof MocaaListener.PopupResultListener);
            if (isError && isResultListener) {
                String message = "{}";
                if (data.hasExtra("exception")) {
                    message = data.getStringExtra("exception");
                }
                MocaaResult result = MocaaResult.resultFromError(MocaaError.SDK_CONTENTS_EXCEPTION, message);
                ((MocaaListener.PopupResultListener) sPopupListener).onResult(result);
            }
        } catch (Exception exception) {
        }

        // Coupon and agreement results close the activity only when they match the current view
        // type; otherwise they are ignored.
        if (REQ_COUPONTYPE_ACTIVITY == requestCode) {
            if (kTYPE_COUPON == mViewType) {
                finishWithCouponInfo(resultCode, data);
            }
            return;
        }

        if (REQ_AGREEMENT_ACTIVITY == requestCode) {
            if (kTYPE_AGREEMENT == mViewType) {
                finishWithAgreementInfo(data);
            }
            return;
        }

        // Simple-popup results fall through to the close event, banner results do so only after
        // the last open banner returns, and unknown request codes are ignored.
        if (REQ_VIEWTYPE_ACTIVITY == requestCode) {
            if (kTYPE_POPUP != mViewType) {
                return;
            }
        }
        else if (REQ_BANNER_ACTIVITY == requestCode) {
            // Example: with three banners started, the first two results bring the count to 2 and
            // then 1 and return early; the third brings it to 0 and fires the single close event.
            mBannerCount--;

            if (null != data) {
                int bannerId = data.getIntExtra("kBANNER_ID", 0);
                String bannerCode = data.getStringExtra("kBANNER_CODE");

                // Concatenating "" turns a missing code into the string "null" rather than passing
                // null.
                MocaaSDK.writePlatformLogByBannerInfo(this, bannerId, bannerCode + "", "close", null);
            }

            if (0 < mBannerCount) {
                return;
            }
        }
        else {
            return;
        }

        finishWithCloseEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the statics drops the listeners, and whatever they reference, once this screen
        // is gone.
        setPopupListener(null);
        setCouponListener(null);
        setAgreementListener(null);
    }

}
