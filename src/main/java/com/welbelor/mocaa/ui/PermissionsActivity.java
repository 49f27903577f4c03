/*
 * Runs one runtime-permission request with explanatory dialogs around it. onCreate turns the
 * requestKey extra into an android.permission name and a lowercase resource key and records the
 * denied state in the SDK config. It then shows either the intro dialog, which triggers the system
 * request, or the open-settings dialog when an earlier denial is recorded and the system reports
 * no rationale is needed. onRequestPermissionsResult finishes with RESULT_OK on a grant; otherwise
 * it shows the after-deny dialog, which ends with RESULT_CANCELED. Dialog text comes from string
 * resources looked up by name, with fallbacks.
 */
package com.welbelor.mocaa.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.SdkConfig;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * The three flags default to true; a false flag skips that dialog but still runs its follow-up
     * action as if the negative choice had been made.
     */
    public static final String REQUEST_PERMISSION_KEY = "requestKey";
    public static final String REQUEST_PERMISSION_SHOW_INTRO = "showIntro";
    public static final String REQUEST_PERMISSION_SHOW_AFTER_DENY = "showAfterDeny";
    public static final String REQUEST_PERMISSION_SHOW_OPEN_SETTINGS = "showOpenSettings";
    public static final int REQUEST_CODE = 101;

    private static final String TAG = PermissionsActivity.class.getSimpleName();

    private interface Listener { void onResult(boolean result); }

    /**
     * Filled with the resource key and a suffix, e.g. key "camera" and suffix "ok" give
     * "com_welbelor_camera_permission_ok".
     */
    private final String RESOURCE_STRING_PERMISSION_TEMPLATE = "com_welbelor_%s_permission_%s";
    /**
     * Stripped from the request key: "MOCAA_PERMISSION_CAMERA" leaves "CAMERA", which becomes
     * "android.permission.CAMERA" and resource key "camera".
     */
    private final String MOCAA_PERMISSION_PREFIX = "MOCAA_PERMISSION_";
    private final String ANDROID_PERMISSION_PREFIX = "android.permission.";

    private Resources mResources = null;
    private String mPackageName = null;

    private String mResourceKey = "";
    private boolean mShowIntro = true;
    private boolean mShowAfterDeny = true;
    private boolean mShowOpenSettings = true;

    /**
     * Holds the single permission added in onCreate; the list form only feeds requestPermissions.
     */
    private List<String> mPermissions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("");

        mResources = getResources();
        mPackageName = getPackageName();

        try {
            Intent intent = getIntent();

            String key = intent.getStringExtra(REQUEST_PERMISSION_KEY);

            mShowIntro = intent.getBooleanExtra(REQUEST_PERMISSION_SHOW_INTRO, true);
            mShowAfterDeny = intent.getBooleanExtra(REQUEST_PERMISSION_SHOW_AFTER_DENY, true);
            mShowOpenSettings = intent.getBooleanExtra(REQUEST_PERMISSION_SHOW_OPEN_SETTINGS, true);

            // A missing requestKey makes replace throw, and an empty key is rejected; both reach
            // the catch and end with RESULT_CANCELED.
            key = key.replace(MOCAA_PERMISSION_PREFIX, "");
            mResourceKey = key.toLowerCase();
            if (TextUtils.isEmpty(mResourceKey)) {
                throw new Exception("Invalid Resource Key : " + mResourceKey);
            }
            mPermissions.add(ANDROID_PERMISSION_PREFIX + key);

            // The denied flag is stored under the full request key, not the stripped one. Because
            // the new value ORs in the old one, once set true it stays true.
            SdkConfig config = MocaaSDK.getSdk().getConfig();
            boolean permissionDenied = config.isPermissionDenied(intent.getStringExtra(REQUEST_PERMISSION_KEY));
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, mPermissions.get(0));
            config.setPermissionDenied(intent.getStringExtra(REQUEST_PERMISSION_KEY), permissionDenied || shouldShowRationale);
            // Example: on a first request nothing is recorded, so the intro runs. After one denial
            // the rationale is true, so the intro runs again and the flag is stored. Once the flag
            // is set and no rationale is reported, only the settings dialog is offered.
            if (permissionDenied && !shouldShowRationale) {
                showOpenSettingsDialog();
            }
            else {
                showIntroDialog();
            }
        }
        catch (Exception exception) {
            MocaaLog.logError(TAG, exception);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE: {
                // An interrupted request delivers no results, which counts as a denial.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    // A single denied entry makes the whole request a denial.
                    if (result == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    setResult(RESULT_OK);
                    finish();
                }
                else {
                    showAfterDenyDialog();
                }
                break;
            }
        }
    }

    /**
     * Builds names such as "com_welbelor_camera_permission_intro_title". A missing resource makes
     * getString throw, and the default value is returned.
     */
    private String getStringResource(String prefix, String key, String defaultValue) {
        String result = defaultValue;
        try {
            String resourceName = String.format(RESOURCE_STRING_PERMISSION_TEMPLATE, prefix, key);
            int resourceID = mResources.getIdentifier(resourceName, "string", mPackageName);
            result = mResources.getString(resourceID);
        } catch (Exception exception) {
            MocaaLog.logDebug(TAG, "" + exception.getMessage());
        }
        return result;
    }

    private void showIntroDialog() {
        String title = getStringResource(mResourceKey, "intro_title", "");
        String message = getStringResource(mResourceKey, "intro_message", "Undefined resource key : " + mResourceKey);
        String positive = getStringResource(mResourceKey, "ok", "Confirm");

        // Only a positive button is shown, and whichever way the dialog resolves, the system
        // request follows.
        showDialog(mShowIntro, title, message, positive, "", new Listener() {
            @Override
            public void onResult(boolean result) {
                ActivityCompat.requestPermissions(PermissionsActivity.this, mPermissions.toArray(new String[mPermissions.size()]), REQUEST_CODE);
            }
        });
    }

    private void showAfterDenyDialog() {
        String title = getStringResource(mResourceKey,"after_deny_title", "");
        String message = getStringResource(mResourceKey,"after_deny_message", "Undefined resource key : " + mResourceKey);
        String positive = getStringResource(mResourceKey, "ok", "Confirm");
        showDialog(mShowAfterDeny, title, message, positive, "", new Listener() {
            @Override
            public void onResult(boolean result) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void showOpenSettingsDialog() {
        String title = getStringResource(mResourceKey, "title", "");
        String message = getStringResource(mResourceKey, "message", "Undefined resource key : " + mResourceKey);
        String positive = getStringResource(mResourceKey,"open_settings", "Go to Settings");
        String negative = getStringResource(mResourceKey,"cancel", "Close");

        showDialog(mShowOpenSettings, title, message, positive, negative, new Listener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    // Opens this app's details page in system settings, where the user can grant
                    // the permission by hand; the activity still finishes with RESULT_CANCELED.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void showDialog(boolean needDisplayDialog, String title, String message, String positive, String negative, Listener listener) {
        // When skipped, the listener is called at once with false, inside the caller's own call.
        if (!needDisplayDialog) {
            listener.onResult(false);
            return;
        }
        // The dialog cannot be cancelled, so its buttons are the only ways out; an empty title or
        // negative label leaves that part off.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onResult(true);
                    }
                });
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onResult(false);
                }
            });
        }
        builder.create().show();
    }
}
