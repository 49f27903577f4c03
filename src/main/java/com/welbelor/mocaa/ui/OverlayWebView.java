// WebView with the settings the SDK pages need; with touches off it lets them through to the game.
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class OverlayWebView extends WebView {

    /**
     * True by default, so the view handles touches until setTouchEnable(false) is called.
     */
    private boolean mTouchEnable = true;

    public OverlayWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WebSettings settings = getSettings();
        // Script, DOM storage and new windows are enabled for every instance, including ones
        // inflated from layouts.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
    }

    public void setTouchEnable(boolean enable) {
        mTouchEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When disabled, super is never called and false is returned, so the view neither handles
        // nor consumes the touch and the parent can offer it to views beneath.
        return mTouchEnable && super.dispatchTouchEvent(event);
    }
}
