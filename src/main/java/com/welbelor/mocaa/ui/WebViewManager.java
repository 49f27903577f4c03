package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;

import com.welbelor.mocaa.MocaaError;
import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.MocaaUtils;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.PendingIntentFlags;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewManager implements View.OnLayoutChangeListener{

    private static final String TAG = MocaaLog.LogModule.MocaaOverlayManager.toString();
    
    /**
     * Host Activity set by init; every view lookup, intent, system service and UI-thread post goes
     * through it.
     */
    private Activity mActivity = null;
    /**
     * init sets only one of mListener and mBillingResultListener, chosen by the listener's runtime
     * type; remove notifies whichever is set and then clears it.
     */
    private MocaaListener.PopupListener mListener = null;
    private MocaaListener.PopupBillingResultListener mBillingResultListener = null;
    /**
     * When true, loadUrl shows the header with the transparency seek bar and close button even if
     * the URL has no #overlay fragment.
     */
    private boolean mForceOverlay;

    /**
     * Callback of the page's pending file input; onActivityResult or a denied permission answers
     * and clears it, and a new chooser request first answers an older one with null.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Path of the temp file the camera app is told to write to; onActivityResult falls back to it
     * when the result intent carries no data string.
     */
    private String mCameraPhotoPath;

    /**
     * Request code for the image chooser; the host Activity has to pass its onActivityResult to
     * this class for the page's file input to receive an answer.
     */
    public static final int REQUEST_SELECT_FILE = 100;

    public static final int REQUEST_PERMISSION_STORAGE = 101;

    /**
     * Seek bar progress is used as alpha on a 0 to 255 scale; ALPHA_MIN clamps it to at least
     * 51/255, which is 20% opacity, and ALPHA_INIT restores full opacity on each load.
     */
    private final int ALPHA_MIN = 51;
    private final int ALPHA_INIT = 255;

    /**
     * Overlay views are found by id in the decor view or inflated on first use, then kept after
     * hiding so later loads reuse them.
     */
    private View mFragment = null;
    private View mFragmentBackground = null;
    private OverlayWebView mWebView = null;
    private SeekBar mSeek = null;
    private View mViewLoading = null;

    /**
     * Header heights in dp; setHeaderHeight converts them to pixels.
     */
    private final int HEIGHT_PORTRAIT = 66;
    private final int HEIGHT_LANDSCAPE = 38;

    /**
     * Both flags are set again from URL fragments on every loadUrl: #fullscreen drops the
     * navigation bar margin, and #rate switches to the centered floating box.
     */
    private boolean mIgnoreNavigationBarArea;
    private boolean mIsFloatingWebView;

    /**
     * Inputs of the last resizeLayout call; a pass with the same orientation and margins does
     * nothing unless mSecondCall is set.
     */
    private Rect mPrevMargins = new Rect();
    private DisplayUtil.Orientation mPrevOrientation = DisplayUtil.Orientation.Unknown;
    /**
     * Last URL loaded or navigated to; loadUrl reloads instead of loading when the new URL
     * matches, and remove clears it so the next load starts fresh.
     */
    private String mPrevUrl = "";

    private boolean mNeedReload = false;
    /**
     * Forces the next resizeLayout to apply layout params even when nothing changed; set when
     * hidden views are shown again, on remove and on resume.
     */
    private boolean mSecondCall = false;
    
    /**
     * Keeps the thumb rescale listener from being registered more than once, however often
     * controlSetting(true) runs.
     */
    private boolean mIsSetThumbSize = false;

    /**
     * Removes all WebView cookies before each load, so the page starts without an earlier session.
     * On Lollipop and later the removal is asynchronous, and its callback flushes the cookie store
     * once removal finishes. Older releases remove synchronously and then sync through
     * CookieSyncManager. Any exception is logged, and loadUrl goes on loading.
     */
    private void clearCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CookieManager.getInstance().flush();
                        }
                    }
                });
            } else {
                CookieSyncManager cookieSyncMgr = CookieSyncManager.getInstance();
                if(cookieSyncMgr == null) {
                    cookieSyncMgr = CookieSyncManager.createInstance(mActivity);
                }
                cookieManager.removeAllCookie();
                cookieSyncMgr.sync();
            }
        } catch( Exception exception ) {
            MocaaLog.logError(TAG, "Exception : " + exception);
        }
    }

    /**
     * Chrome client for the overlay page; it handles pop-up windows and file inputs.
     */
    private class InAppWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        /**
         * Serves window.open and target=_blank requests with a child WebView added inside the
         * overlay's WebView. The child's client hands every URL it is asked to load to an external
         * ACTION_VIEW activity and returns true, so the child never shows content itself.
         */
        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            WebView newWindow = new WebView(mActivity);

            webView.addView(newWindow);
            // resultMsg.obj is the transport the engine waits on; setting the new view and sending
            // the message completes window creation before the child gets its client.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWindow);
            resultMsg.sendToTarget();
            newWindow.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String nUrl) {

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(nUrl));
                    mActivity.startActivity(browserIntent);
                    return true;
                }
            });

            return true;
        }

        /**
         * Answers any earlier open request with null so its page-side input is released, then
         * keeps the new callback. Camera permission is requested first: on denial the callback
         * receives null, and on grant showImageChooser opens the chooser while onActivityResult
         * answers later. Returning true tells the WebView that this class now owns the callback.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            MocaaListener.ApiListener eventListener = new MocaaListener.ApiListener() {
                @Override
                public void onResult(MocaaApiResult event) {
                    if(event.isSuccess() == false) {
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                        }
                    } else {
                        showImageChooser();
                    }
                }
            };

            MocaaSDK.getSdk().getPermission().request(mActivity, "MOCAA_PERMISSION_CAMERA", eventListener);
            return true;
        }
    }

    private class InAppWebViewClient extends WebViewClient {

        /**
         * Command prefixes are matched case-insensitively against the decoded URL, while the JSON
         * payloads after CreateShortCut# and Result= are cut from the decoded URL with their case
         * kept.
         */
        private static final String kCLOSE_PREFIX = "wmp://Close#";

        private static final String kBILLING_RESULT = "wmp://Billing#Result=";
        private static final String kBILLING_CANCEL = "wmp://Billing#Cancel";
        private static final String kCREATE_SHORT_CUT_PREFIX = "wmp://CreateShortCut#";
        private static final String kFORCE_CONSUME_PREFIX = "wmp://forceconsume#";
        private static final String kSESSION_TIMEOUT_PREFIX = "wmp://SessionTimeout#";

        private String preUrl = "";

        private void showProgress() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Also reveals the WebView, which loadUrl keeps invisible until the first page finishes or
         * fails.
         */
        private void hideProgress() {
            if (mProgressBar != null) {
                mWebView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The loading cover is hidden here, while the WebView itself becomes visible through
            // hideProgress.
            mViewLoading.setVisibility(View.GONE);
            super.onPageFinished(view, url);

            hideProgress();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MocaaLog.logDebug(TAG, "[star] pre url : " + preUrl);
            MocaaLog.logDebug(TAG, "[star]     url : " + url);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            MocaaLog.logDebug(TAG, "[over] pre url : " + preUrl);
            MocaaLog.logDebug(TAG, "[over]     url : " + url);

            String decodedUrl;
            String lowerUrl;
            try {
                decodedUrl = URLDecoder.decode(url, "utf-8");
                lowerUrl = decodedUrl.toLowerCase();

            } catch (Exception e) {
                MocaaLog.logError(TAG, "exception : " + e.getMessage());
                return false;
            }

            if (lowerUrl.startsWith(kSESSION_TIMEOUT_PREFIX.toLowerCase())) {
                remove();
                return true;
            }
            if (lowerUrl.startsWith(kCLOSE_PREFIX.toLowerCase())) {
                remove();
                return true;
            }
            else if(lowerUrl.startsWith(kFORCE_CONSUME_PREFIX.toLowerCase())) {
                // Asks for every product to be consumed, then reports back to the page by calling
                // its JavaScript consume function with the success flag and the error description.
                MocaaSDK.forceConsumeAllProducts(mActivity, new MocaaListener.ForceConsumeAllProductsListener() {
                    @Override
                    public void onResult(MocaaResult result) {

                        boolean isSuccess = result.isSuccess();

                        String resultLog = "";
                        if(isSuccess == false) {
                            resultLog = ", reason : " + result.getErrorDescription();
                        }

                        MocaaLog.logDebug(TAG, String.format("forceConsumeAllProducts result :%s,%s", isSuccess, resultLog));
                        view.loadUrl("javascript:consume(" + isSuccess + ", '" + result.getErrorDescription() + "')");
                    }
                });

                return true;
            }
            else if (lowerUrl.startsWith(kCREATE_SHORT_CUT_PREFIX.toLowerCase())) {

                String shortcutJsonString = decodedUrl.substring(kCREATE_SHORT_CUT_PREFIX.length());
                try {
                    JSONObject shortcutJson = new JSONObject(shortcutJsonString);

                    final String app_name = shortcutJson.getString("app_name");
                    final String icon_full_path = shortcutJson.getString("icon_full_path");
                    final String link_url = shortcutJson.getString("link_url");

                    // Below Android 8.0 the legacy install broadcast is used, otherwise a pin request via ShortcutManager
                    if (android.os.Build.VERSION.SDK_INT  < android.os.Build.VERSION_CODES.O) {
                        // Runs on a new thread because makeBitmap downloads the icon over the
                        // network, which Android forbids on the main thread.
                        new Thread(){
                            public void run(){
                                Intent shortIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));

                                Intent intent = new Intent();
                                // Legacy launcher install-shortcut broadcast: the extras carry the
                                // target intent, the label and the icon if one could be
                                // downloaded.
                                intent.putExtra ( "android.intent.extra.shortcut.INTENT", shortIntent);
                                intent.putExtra ( "android.intent.extra.shortcut.NAME", app_name);

                                Bitmap bitmap = makeBitmap(icon_full_path);
                                if (bitmap != null){
                                    intent.putExtra( "android.intent.extra.shortcut.ICON", bitmap);
                                }
                                intent.putExtra ( "duplicate" , false );
                                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                mActivity.sendBroadcast(intent);
                            }
                        }.start();
                    }
                    else {
                        // Android 8.0 and later path; the shortcut id is app_name plus _shortcut,
                        // so repeat requests with the same name use the same id.
                        ShortcutManager shortcutManager = mActivity.getSystemService(ShortcutManager.class);
                        Intent deepLinkingIntent = new Intent(Intent.ACTION_VIEW ,  Uri.parse(link_url ));
                        deepLinkingIntent.setAction(Intent.ACTION_VIEW );

                        new Thread(){
                            public void run(){
                                List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
                                // A pin is requested only while the app has no pinned shortcuts,
                                // so nothing is requested while any shortcut of this app stays
                                // pinned.
                                if(pinnedShortcuts.size() < 1){

                                    List<String> list = new ArrayList<>();
                                    for(ShortcutInfo item : pinnedShortcuts){
                                        item.getIntent();
                                        list.add(item.getId());
                                    }

                                    // When the launcher cannot pin shortcuts, the request is
                                    // skipped and nothing is reported to the page.
                                    if(shortcutManager.isRequestPinShortcutSupported()){

                                        Bitmap bitmap = makeBitmap(icon_full_path);

                                        ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(mActivity , app_name+"_shortcut")
                                                .setShortLabel(app_name)
                                                .setLongLabel(app_name)
                                                .setIntent(deepLinkingIntent);
                                        // Without a downloaded icon the launcher shows its own.
                                        if (bitmap != null) {
                                            shortcutBuilder.setIcon(Icon.createWithBitmap(bitmap));
                                        }
                                        ShortcutInfo dynamicShortcutInfo = shortcutBuilder.build();

                                        // The result intent is wrapped in a broadcast
                                        // PendingIntent whose sender the system fires after the
                                        // user accepts the pin.
                                        Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(dynamicShortcutInfo);

                                        PendingIntent successCallback = PendingIntent.getBroadcast(mActivity, /* request code */ 0,
                                                pinnedShortcutCallbackIntent, /* flags */ PendingIntentFlags.getPendingIntentFlag(PendingIntent.FLAG_IMMUTABLE));

                                        shortcutManager.requestPinShortcut(dynamicShortcutInfo, successCallback.getIntentSender());
                                    }
                                }
                            }
                        }.start();
                    }

                } catch (JSONException e) {
                    MocaaLog.logError(TAG, "CreateShortCut JSONException : " + e.getMessage());
                }

                return true;
            }
            else if(lowerUrl.startsWith(kBILLING_RESULT.toLowerCase())) {

                MocaaLog.logInfo(TAG, "[MOCAA][BILLING] mBillingResultListener != null : " + (mBillingResultListener != null));
                MocaaLog.logInfo(TAG, "[MOCAA][BILLING][" + lowerUrl + "]");
                //전달값 확인
                String jsonString = decodedUrl.substring(kBILLING_RESULT.length());
                MocaaLog.logInfo(TAG, "[MOCAA][BILLING] result : " + jsonString );

                try {
                    JSONObject iapResult = new JSONObject(jsonString);
                    int iapResultCode = iapResult.optInt("return_code");
                    String iapProductId = iapResult.optString("store_product_id");
                    String iapTransactionId = iapResult.optString("transaction_id");
                    // Attached to the success result through setPriceAmount; optLong yields 0 when
                    // the field is absent.
                    long forClockWorkValue = iapResult.optLong("price");

                    if(iapResultCode != 1){
                        MocaaLog.logInfo(TAG, "[MOCAA][BILLING][ERROR][returnCode :" + iapResultCode + "]");
                        if (mBillingResultListener != null) {
                            mBillingResultListener.onBillingResult(MocaaBillingResult.resultFromStoreError(iapProductId, iapTransactionId, "", MocaaError.SDK_BILLING_STORE_ERROR, iapResultCode));
                        }
                    }
                    else {
                        MocaaLog.logInfo(TAG, "[MOCAA][BILLING][SUCESS]");
                        if (mBillingResultListener != null) {
                            final MocaaBillingResult billingResult = MocaaBillingResult.resultSuccessFromPurchaseData(iapProductId, iapTransactionId, "", iapResult);
                            billingResult.setPriceAmount(forClockWorkValue);
                            mBillingResultListener.onBillingResult(billingResult);
                        }
                    }

                } catch (JSONException e) {
                    MocaaLog.logInfo(TAG, "[MOCAA][BILLING][JSONException][ex :" + e.getMessage() + "]");
                    if (mBillingResultListener != null) {
                        mBillingResultListener.onBillingResult(MocaaBillingResult.resultFromStoreError("", "", "", MocaaError.SDK_BILLING_EXCEPTION, e.getLocalizedMessage()));
                    }
                }
                // Billing paths hide the overlay with removeForBilling, which sends no onClosed
                // and keeps the listeners; the billing listener has already had its result here.
                removeForBilling();
                return true;
            }
            else if(lowerUrl.startsWith(kBILLING_CANCEL.toLowerCase())){
                MocaaLog.logInfo(TAG, "[MOCAA][BILLING][CANCEL]");
                remove();

                return true;
            }
            // Only ordinary navigations reach this point; recording the URL makes a later loadUrl
            // with the same URL reload the page instead of loading it anew.
            mPrevUrl = url;
            showProgress();
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a failed load the progress bar is hidden and the WebView revealed, just as when a
            // page finishes.
            hideProgress();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Spinner for in-page navigations; loadUrl looks it up after starting the load, so it is null
     * until the first loadUrl.
     */
    ProgressBar mProgressBar;

    /**
     * Downloads the image at the given URL and decodes it on the calling thread, so callers run it
     * off the main thread. Any failure, such as a bad URL or a network error, is logged and gives
     * null, as does a body BitmapFactory cannot decode; the finally block disconnects any opened
     * connection.
     */
    private Bitmap makeBitmap(String thumbnailUrl) {

        Bitmap bitmap = null;

        HttpURLConnection conn = null;

        try {
            URL url = new URL(thumbnailUrl);

            conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.connect();

            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);

        } catch (Exception e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bitmap;
    }
    
    /**
     * Applies layout params again when orientation or system-bar margins differ from the last
     * call, or when mSecondCall asks for it. The stored values and the flag are updated before the
     * early return, so each change is applied once and repeated layout passes stop there. Full
     * mode fills the parent inside the calcMargins margins; floating mode is a centered box with a
     * 1:2 or 2:1 shape.
     */
    private void resizeLayout() {

        DisplayUtil.Orientation newOrientation = DisplayUtil.getOrientation(mActivity);
        Rect newMargins = calcMargins(newOrientation);
        boolean orientationChanged = !newOrientation.equals(mPrevOrientation)
                || !newMargins.equals(mPrevMargins)
                || mSecondCall;

        mPrevMargins = newMargins;
        mPrevOrientation = newOrientation;
        mSecondCall = false;

        if (orientationChanged == false) {
            return;
        }

        int screenWidth = DisplayUtil.getScreenWidth(mActivity);
        int screenHeight = DisplayUtil.getScreenHeight(mActivity);
        boolean isPortrait = screenWidth < screenHeight;

        FrameLayout.LayoutParams lp;
        if (!mIsFloatingWebView) {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(newMargins.left, newMargins.top, newMargins.right, newMargins.bottom);

        } else {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            // Example: on a 1080x2340 portrait screen, longSize is 2340 and shortSize is min(1170,
            // 1080) = 1080, scaled to 972. Width is 972 and height is 972 + 1944 - 972 = 1944; in
            // landscape the width is 1944 and the height 972.
            int longSize = Math.max(screenWidth, screenHeight);
            int shortSize = Math.min(screenWidth, screenHeight);
            // Capping the short side at half the long side keeps the doubled side of the box
            // within the screen's long side.
            shortSize = Math.min(longSize / 2, shortSize);  // 긴 변의 2/1 밑으로 제한
            shortSize *= 0.9f;  // 10% 축소
            lp.width = isPortrait ? shortSize : (shortSize * 2);
            lp.height = shortSize + (shortSize * 2) - lp.width;  // 1:2 or 2:1 ratio
        }
        // Header height follows the screen's width-to-height shape, not the orientation value used
        // for the margins.
        setHeaderHeight(isPortrait ? HEIGHT_PORTRAIT : HEIGHT_LANDSCAPE);

        mFragment.setLayoutParams(lp);
    }

    private void setHeaderHeight(int heightDp) {
        RelativeLayout rlHeader = mFragment.findViewById(R.id.rlHeader);
        ViewGroup.LayoutParams params = rlHeader.getLayoutParams();
        params.height = (int) MocaaUtils.dpToPixel(mFragment.getContext(), heightDp);
        rlHeader.setLayoutParams(params);
    }

    public WebViewManager() { }

    /**
     * Stores the Activity and the listener. A PopupBillingResultListener goes only into
     * mBillingResultListener, so it receives billing results and onClosed; any other listener goes
     * into mListener. Returns this so loadUrl can be chained.
     */
    public WebViewManager init(Activity activity, MocaaListener.PopupListener listener, boolean forceOverlay){
        mActivity = activity;
        if(listener instanceof MocaaListener.PopupBillingResultListener) {
            mBillingResultListener = (MocaaListener.PopupBillingResultListener) listener;
        } else {
            mListener = listener;
        }
        
        mForceOverlay = forceOverlay;
        return this;
    }

    /**
     * Shows the overlay and loads url into it. URL fragments choose the mode: #fullscreen and
     * #rate are matched case-sensitively, #overlay case-insensitively. Views are inflated and
     * added to the decor view once and reused later. The WebView stays invisible behind the
     * loading cover until the first page finishes. An insets listener resizes the layout on every
     * inset change. Any exception is logged and leaves the overlay as far as it got.
     */
    public void loadUrl(final String url) {
        try {
            // Clear Cookie
            clearCookies();

            // Computed before any navigation: two loadUrl calls with the same URL reload the
            // current page, while remove in between clears mPrevUrl so the page loads fresh.
            mNeedReload = mPrevUrl.equals(url);

            mIgnoreNavigationBarArea = url.contains("#fullscreen");
            mIsFloatingWebView = url.contains("#rate");

            ViewGroup root = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();
            // Layout changes of the decor view arrive in onLayoutChange, which posts resizeLayout.
            root.addOnLayoutChangeListener(this);

            mFragment = root.findViewById(R.id.fragmentLayout);
            mFragmentBackground = root.findViewById(R.id.fragmentBackground);
            // No views yet means first use: the background is added before the overlay so it sits
            // underneath, and being clickable it swallows touches meant for the Activity behind.
            if (mFragment == null) {
                mFragment = mActivity.getLayoutInflater().inflate(R.layout.fragment_overlay, root, false);
                mFragmentBackground = mActivity.getLayoutInflater().inflate(R.layout.fragment_background, root, false);
                mFragmentBackground.setClickable(true);
                mFragmentBackground.setAlpha(1.0f);

                root.addView(mFragmentBackground);
                root.addView(mFragment);
            } else {
                // Views hidden by remove are shown again; mSecondCall makes the next resizeLayout
                // apply params even though orientation and margins are unchanged.
                mFragmentBackground.setVisibility(View.VISIBLE);
                mSecondCall = true;
                mFragment.setVisibility(View.VISIBLE);
            }

            mWebView = mFragment.findViewById(R.id.web);
            mSeek = mFragment.findViewById(R.id.seek);
            mViewLoading = mFragment.findViewById(R.id.view_loading);

            // fragment and webView & Header is conflicting
            mFragment.setClickable(true);
            mWebView.setTouchEnable(true);

            // Resets what a previous seek bar session may have left: full overlay alpha, progress
            // at ALPHA_INIT and touches enabled.
            mFragment.setAlpha(1.0f);
            mSeek.setProgress(ALPHA_INIT);
            mViewLoading.setVisibility(View.VISIBLE);
            // Stays hidden until hideProgress runs from onPageFinished or onReceivedError.
            mWebView.setVisibility(View.INVISIBLE);

            if (mForceOverlay == true || url.toLowerCase().contains("#overlay")) {
                controlSetting(true);
            } else {
                controlSetting(false);
            }

            // Fresh clients on each load, so client state from an earlier session does not carry
            // over.
            mWebView.setWebViewClient(new InAppWebViewClient());

            mWebView.setWebChromeClient(new InAppWebChromeClient());

            if(TextUtils.isEmpty(url) == false){
                if (mNeedReload) {
                    mWebView.reload();
                } else {
                    mPrevUrl = url;
                    mWebView.loadUrl(url, MocaaSDK.getWebViewHeader());
                }
            }

            // Looked up after the load has been started; WebView page callbacks arrive later on
            // the UI thread, so hideProgress finds it set.
            mProgressBar = mFragment.findViewById(R.id.proWebLoading);
            mProgressBar.setVisibility(View.GONE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                // Passes insets on to the root's own handling and then posts a resize, so margins
                // follow status bar, notch and navigation bar changes.
                root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, final WindowInsets insets) {
                        final WindowInsets val = root.onApplyWindowInsets(insets);

                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                resizeLayout();
                            }
                        });

                        return val;
                    }
                });
            }

        } catch (Exception e){

            MocaaLog.logError(TAG, e.toString());
        }
    }

    /**
     * With false the header is hidden and the overlay stays fully opaque. With true the header
     * shows the transparency seek bar and close button. The seek bar listener and close handler
     * are set again on every call with true, replacing the earlier ones, while the thumb rescale
     * is registered only once.
     */
    public void controlSetting(boolean set){
        RelativeLayout rlHeader = mFragment.findViewById(R.id.rlHeader);

        if(set == false){
            rlHeader.setVisibility(View.GONE);
        } else {
            rlHeader.setVisibility(View.VISIBLE);

            mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Progress is clamped to ALPHA_MIN and written back, so the bar cannot go
                    // below 51. Alpha is progress/255; for example, 128 gives about 0.5. The
                    // overlay takes touches only when the bar is at its maximum; below that,
                    // overlay and background stop being clickable, so touches fall through to the
                    // Activity underneath.
                    progress = Math.max(ALPHA_MIN, progress);
                    seekBar.setProgress(progress);

                    boolean clickable = progress >= seekBar.getMax();
                    mFragment.setClickable( clickable );
                    mWebView.setTouchEnable(clickable);
                    mWebView.setAlpha(1.0f * progress / ALPHA_INIT);
                    mFragmentBackground.setClickable( clickable );
                    mFragmentBackground.setAlpha(1.0f * progress / ALPHA_INIT);

                    if (mViewLoading != null && mViewLoading.getVisibility() == View.VISIBLE) {
                        mViewLoading.setAlpha(1.0f * progress / ALPHA_INIT);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            if(!mIsSetThumbSize){
                mIsSetThumbSize = true;
                mSeek.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        // Waits until the seek bar has been measured, then scales the thumb to 78%
                        // of its height and removes the listener; for example, 60 px gives a 46 px
                        // thumb. Returning true lets every draw go ahead.
                        if(mSeek.getHeight() > 0){
                            int thumbSize = (int)(mSeek.getMeasuredHeight() * 0.78f);

                            Resources res = mActivity.getResources();
                            Drawable orgThumbDrawable = res.getDrawable(R.drawable.com_welbelor_mocaa_seekbar_thumb_png);
                            Bitmap overrideBitmap = ((BitmapDrawable)orgThumbDrawable).getBitmap();
                            overrideBitmap = Bitmap.createScaledBitmap(overrideBitmap, thumbSize, thumbSize, true);

                            Drawable d = new BitmapDrawable(res, overrideBitmap);
                            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                            mSeek.setThumb(d);
                            mSeek.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        return true;
                    }
                });
            }

            Button closeButton = mFragment.findViewById(R.id.close);
            // Closing from the header goes through remove, the same path as the page's close
            // command, so the listener receives onClosed.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remove();
                }
            });
        }
    }

    /**
     * Creates an empty JPEG file in the app's external Pictures directory and records its path in
     * mCameraPhotoPath for onActivityResult. createTempFile adds a random part after the timestamp
     * prefix, so two captures in the same second still get separate files.
     */
    private File createImageFile() throws IOException {
        File imageFile = null;

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        imageFile = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCameraPhotoPath = imageFile.getAbsolutePath();

        return imageFile;
    }

    /**
     * Builds a system chooser whose main target picks an existing image through
     * ACTION_GET_CONTENT. When a camera app exists and the temp file could be made, it adds a
     * capture intent that writes to that file through the packageName.fileprovider authority. The
     * result arrives in onActivityResult under REQUEST_SELECT_FILE.
     */
    public void showImageChooser() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                MocaaLog.logError(TAG, ex);
            }

            if (photoFile != null) {
                Uri photoUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            } else {
                // Without a file to write to, the camera option is dropped and only the image
                // picker remains.
                takePictureIntent = null;
            }
        }
        else {
            MocaaLog.logInfo(TAG, "[MOCAA][ImageChooser]Intent.resolveActivity is null");
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        mActivity.startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
    }

    /**
     * Handles only REQUEST_SELECT_FILE; other request codes are ignored. On RESULT_OK, a data
     * string means a picked content URI. No data string means the camera wrote to
     * mCameraPhotoPath, and that file is turned into a FileProvider URI. Any other result code
     * passes null, which tells the page no file was chosen. Exceptions are logged.
     */
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == REQUEST_SELECT_FILE) {
            try {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (intent == null || intent.getDataString() == null) {
                        try {
                            File file = new File(mCameraPhotoPath);
                            Uri imagePrivateUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
                            results = new Uri[]{imagePrivateUri};
                        } catch (Exception e) {
                            MocaaLog.logError(TAG, e);
                        }
                    } else {
                        String dataString = intent.getDataString();
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            } catch (Exception e) {
                MocaaLog.logError(TAG, e);
            }
            return;
        }
    }

    /**
     * Uses the decor view's window token, so the keyboard closes whichever view inside the overlay
     * had focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * On the UI thread, hides the overlay and its background, clears mPrevUrl so a load of the
     * same URL starts fresh, and sets mSecondCall so the next show lays out again. It then sends
     * onClosed to whichever listener is set and drops it, so each listener hears onClosed once.
     * Nothing happens when the overlay is already hidden, and the views stay attached for reuse.
     */
    public boolean remove() {

        final ArrayList<Boolean> eventEffected = new ArrayList<>();

        if(mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();

                    if (mFragment != null && mFragment.isShown()) {

                        mPrevUrl = "";
                        mSecondCall = true;
                        mFragment.setVisibility(View.INVISIBLE);

                        mFragmentBackground.setVisibility(View.INVISIBLE);

                        eventEffected.add(true);

                        if (mBillingResultListener != null) {
                            mBillingResultListener.onClosed();
                            mBillingResultListener = null;
                        }

                        if (mListener != null) {
                            mListener.onClosed();
                            mListener = null;
                        }
                    }
                }
            });
        }

        return !eventEffected.isEmpty();
    }

    /**
     * When the overlay is visible, forces a resize on resume even if orientation and margins match
     * the last call.
     */
    public void onResume(Activity activity) {

        if(mFragment != null){
           if(mFragment.getVisibility() == View.VISIBLE) {

               mActivity.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       mSecondCall = true;
                       resizeLayout();
                   }
               });
           }
        }
    }

    /**
     * Runs on every layout change of the decor view; the posted resizeLayout returns early unless
     * orientation, margins or mSecondCall changed, so its own setLayoutParams does not keep
     * resizing.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.requestLayout();

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                resizeLayout();
            }
        });
    }

    /**
     * Hides the overlay like remove but keeps mPrevUrl, mSecondCall and both listeners and sends
     * no onClosed; the billing listener has already had onBillingResult.
     */
    public void removeForBilling() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();

                    if (mFragment != null && mFragment.isShown()) {
                        mFragment.setVisibility(View.INVISIBLE);
                        mFragmentBackground.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Returns pixel margins that keep the overlay clear of the status bar plus notch at the top.
     * The navigation bar margin goes at the bottom for both portrait values, on the right for
     * Landscape and on the left for LandscapeReverse. Example: status bar 72, notch 0 and
     * navigation bar 126 in Landscape give left 0, top 72, right 126, bottom 0. With #fullscreen
     * the navigation bar term is 0, and unknown orientations keep only the top margin.
     */
    public Rect calcMargins(DisplayUtil.Orientation orientation) {
        int statusBarHeight = DisplayUtil.getStatusBarHeight(mActivity);
        int navBarHeight = (mIgnoreNavigationBarArea ?
                0 : DisplayUtil.getNavBarHeight(mActivity));
        int notchHeight = DisplayUtil.getNotchHeight(mActivity);
        int topHeight = statusBarHeight + notchHeight;
        Rect m;
        switch (orientation) {
            case Portrait:
            case PortraitReverse:
                m = new Rect(0, topHeight, 0, navBarHeight);
                break;

            case Landscape:
                m = new Rect(0, topHeight, navBarHeight, 0);
                break;

            case LandscapeReverse:
                m = new Rect(navBarHeight, topHeight, 0, 0);
                break;

            default:
                m = new Rect(0, topHeight, 0, 0);
                break;
        }
        return m;
    }
}
