// Full-screen dialog with the service config's identification page; answers 1, or 100901 (failed) / 100902 (cancel).
package com.welbelor.mocaa;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.OverlayWebView;

class IdentificationDialog {

    private static final String TAG = MocaaLog.LogModule.MocaaIdentification.toString();

    /**
     * Both prefixes are matched case-insensitively at the start of any URL the page navigates to,
     * and whatever follows # is not read.
     */
    private static final String kIDENTIFICATION_PREFIX = "wmp://Identification#";
    private static final String kCLOSE_PREFIX = "wmp://Close#";

    /**
     * A non-null mListener also means the flow is still open. finish clears it, so only the first
     * of success, close, load error or cancel reaches the caller.
     */
    private Dialog mDialog = null;
    private MocaaListener.IdentificationListener mListener = null;

    void show(Activity activity, MocaaListener.IdentificationListener listener) {
        String url = MocaaSDK.getSdk().getIdentificationUrl();
        // Without a URL, no dialog is created and the listener is answered at once.
        if (TextUtils.isEmpty(url)) {
            listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_IDENTIFICATION_FAILED, "no identification url"));
            return;
        }
        mListener = listener;

        OverlayWebView webView = new OverlayWebView(activity, null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MocaaLog.logDebug(TAG, "[over] url : " + url);
                // Returning true keeps the WebView from trying to load the wmp scheme itself.
                if (url.regionMatches(true, 0, kIDENTIFICATION_PREFIX, 0, kIDENTIFICATION_PREFIX.length())) {
                    finish(MocaaResult.Success);
                    return true;
                }
                if (url.regionMatches(true, 0, kCLOSE_PREFIX, 0, kCLOSE_PREFIX.length())) {
                    finish(MocaaResult.resultFromErrorCode(MocaaError.SDK_IDENTIFICATION_CANCEL));
                    return true;
                }
                // Any other URL loads normally inside the dialog.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error reported here ends the flow as failed, with the WebView's
                // description as the message.
                finish(MocaaResult.resultFromError(MocaaError.SDK_IDENTIFICATION_FAILED, description));
            }
        });

        mDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        mDialog.setContentView(webView);
        // Back press cancels the dialog. The dismiss in finish does not call onCancel, so no
        // second result comes from here.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish(MocaaResult.resultFromErrorCode(MocaaError.SDK_IDENTIFICATION_CANCEL));
            }
        });
        mDialog.show();
        // The page loads after the dialog is shown, and the SDK's WebView headers go with the
        // first request.
        webView.loadUrl(url, MocaaSDK.getWebViewHeader());
    }

    private void finish(MocaaResult result) {
        if (mListener == null) {
            return;
        }
        MocaaLog.logDebug(TAG, "identification result : " + result);
        MocaaListener.IdentificationListener listener = mListener;
        // The field is cleared before dismiss and the callback, so a finish triggered during
        // either returns early.
        mListener = null;
        mDialog.dismiss();
        listener.onResult(result);
    }
}
