/*
 * Shows a login URL in a Chrome Custom Tab and turns the redirect back into an activity result.
 * The first instance becomes the static owner mOwn; on resume it opens the URL from kKEY_URL and
 * stays alive. The tab's redirect to the com.welbelor.mocaa.customtabs scheme either reaches the
 * owner through onNewIntent or starts a second instance. That instance copies code and state into
 * the owner's intent with BypassResult set and starts the owner again. The owner then finishes
 * with RESULT_OK and those values, or with RESULT_CANCELED when nothing arrived.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.util.HashMap;
import java.util.List;

public class CustomTabsActivity extends Activity {

    private static final String TAG = MocaaLog.LogModule.MocaaInAppBrowser.toString();
    public static final String kKEY_URL = "kKEY_URL";

    /**
     * The first created instance; it alone opens the tab, binds the Custom Tabs service and sets
     * the result, and only it clears this field in onDestroy.
     */
    private static CustomTabsActivity mOwn = null;

    private final String PACKAGE_NAME_CHROME = "com.android.chrome";
    private final String FIXED_CUSTOM_SCHEME = "com.welbelor.mocaa.customtabs";

    private boolean mReady = true;
    private static boolean mChromeCustomTabsUsable = false;

    /**
     * Set from outside through setParentIntent; the owner writes code and state into it when its
     * own intent carries the redirect URI.
     */
    private static Intent mParentIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_tabs);

        MocaaLog.logDebug(TAG, "call onCreate(): " + this);

        // A later instance leaves mOwn unchanged, so in onResume it acts only as a relay to the
        // owner.
        if (mOwn == null) {
            mOwn = this;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MocaaLog.logDebug(TAG, "call onDestroy(): " + this);

        if (this == mOwn) {
            mOwn = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        MocaaLog.logDebug(TAG, "call onNewIntent(): " + this);

        HashMap<String, String> bypassResult = getResult(intent);

        // The values go onto the original intent because getIntent still returns the intent that
        // created the activity; onResume reads them from there.
        if (bypassResult.size() > 0) {
            getIntent().putExtra("BypassResult", true);
            getIntent().putExtra("code", bypassResult.get("code"));
            getIntent().putExtra("state", bypassResult.get("state"));
        }
        else {
            // A second instance hands on this activity's own intent with the flag it stored.
            getIntent().putExtra("BypassResult", intent.getBooleanExtra("BypassResult", false));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MocaaLog.logDebug(TAG, "call onResume(): " + this);

        if (this == mOwn) {
            String url = getIntent().getStringExtra(kKEY_URL);
            if (url != null) {
                // The URL is removed before the tab opens, so the next onResume, when the user
                // comes back from the tab, takes the result branch instead of reopening the page.
                getIntent().removeExtra(kKEY_URL);
                try {
                    showLoginPage(Uri.parse(url));
                    MocaaLog.logDebug(TAG, "remove open url, show login page: " + this);
                    return;// don't finish();
                }
                catch (Exception e) {
                    MocaaLog.logError(TAG, "exception on onResume: " + e.getLocalizedMessage());
                }
                // If the tab could not be started, the owner finishes as cancelled.
                setResult(RESULT_CANCELED, null);
            }
            else {
                // An owner intent with no data yields an empty map, so the usual result path is
                // the BypassResult branch below.
                HashMap<String, String> customtabsResult = getResult(getIntent());
                if (customtabsResult.size() > 0) {
                    // This branch writes only to mParentIntent and sets no result of its own.
                    if (mParentIntent != null) {
                        mParentIntent.putExtra("code", customtabsResult.get("code"));
                        mParentIntent.putExtra("state", customtabsResult.get("state"));
                    }
                }
                else if (getIntent().getBooleanExtra("BypassResult", false)) {
                    Intent intent = new Intent();
                    intent.putExtra("code", getIntent().getStringExtra("code"));
                    intent.putExtra("state", getIntent().getStringExtra("state"));
                    setResult(RESULT_OK, intent);
                }
                else {
                    setResult(RESULT_CANCELED, null);
                }
            }
        }
        else {
            // A relay instance copies its redirect values into the owner's intent and starts that
            // intent again; SINGLE_TOP asks the system to reuse the owner when it is on top,
            // instead of creating another copy.
            HashMap<String, String> bypassResult = getResult(getIntent());
            if (bypassResult.size() > 0) {
                mOwn.getIntent().putExtra("BypassResult", true);
                mOwn.getIntent().putExtra("code", bypassResult.get("code"));
                mOwn.getIntent().putExtra("state", bypassResult.get("state"));
            }
            else {
                mOwn.getIntent().putExtra("BypassResult", false);
            }
            mOwn.getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mOwn.getIntent());
        }

        // Every path except a successfully opened tab ends here, so relay instances finish at once
        // and the owner finishes after setting its result.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        MocaaLog.logDebug(TAG, "call onStart(): " + this);

        if (this == mOwn) {
                // Only the owner warms up Chrome, since relay instances finish right away.
                bindCustomTabsService(this);
        }
    }

    @Override
    protected void onStop() {
        // Runs for every instance; one that never bound has no connection and returns early in
        // unbindCustomTabsService.
        unbindCustomTabsService(this);
        super.onStop();

        MocaaLog.logDebug(TAG, "call onStop(): " + this);
    }

    private HashMap<String, String> getResult(Intent intent) {
        HashMap<String, String> result = new HashMap<String, String>();

        Uri customtabsResult = intent.getData();
        if (customtabsResult == null) {
            return result;
        }

        MocaaLog.logDebug(TAG, "login result - " + customtabsResult.toString() + ": " + this);

        if (TextUtils.equals(customtabsResult.getScheme().toLowerCase(), FIXED_CUSTOM_SCHEME)) {
            for (String key : customtabsResult.getQueryParameterNames()) {
                result.put(key, customtabsResult.getQueryParameter(key));
            }
        }
        return result;
    }

    public static void setParentIntent(Intent intent) {
        mParentIntent = intent;
    }

    private void showLoginPage(Uri url) {

        CustomTabsIntent.Builder customTabsIntentBuilder = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setToolbarColor(Color.argb(255, 220, 0, 0))
                .enableUrlBarHiding();

        CustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();
        // setFlags replaces any flags the builder set with NO_HISTORY, which keeps the tab out of
        // the back stack; NEW_TASK is added later with addFlags.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.intent.setData(url);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(customTabsIntent.intent, PackageManager.MATCH_DEFAULT_ONLY);
        // When Chrome is among the handlers the intent is pinned to it; otherwise it goes to
        // whichever app handles the URL by default.
        for (ResolveInfo info : resolvedActivityList) {
            if (TextUtils.equals(info.activityInfo.packageName, PACKAGE_NAME_CHROME)) {
                customTabsIntent.intent.setPackage(PACKAGE_NAME_CHROME);
                mChromeCustomTabsUsable = true;
            }
        }

        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(customTabsIntent.intent);

    }

    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;

    private void bindCustomTabsService(Activity activity) {
        // mClient is only set once the connection callback arrives, so a non-null value means the
        // service is already connected.
        if (mClient != null) {
            return;
        }
        CustomTabsClient.bindCustomTabsService(activity, PACKAGE_NAME_CHROME,
                mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mClient = client;
                // warmup asks the browser to prepare in advance so the tab opens faster; 0L is its
                // flags argument.
                mClient.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mClient = null;
            }
        });
    }

    private void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) {
            return;
        }
        activity.unbindService(mConnection);
        // Both fields are reset so a later onStart of the owner binds again.
        mClient = null;
        mConnection = null;
    }

}
