/*
 * Runs runtime permission requests through PermissionsActivity and delivers the outcome to one
 * pending listener. request answers at once for camera or notification permissions that are
 * already granted or not needed on the running Android version. Otherwise it stores the listener,
 * reads the per-key skip options loaded by updateOptions, and starts PermissionsActivity with
 * request code 101. The host activity must forward onActivityResult, which turns RESULT_OK into 1
 * and anything else into SDK_PERMISSION_FAILED, calls the stored listener and resets it to a
 * no-op.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.ui.PermissionsActivity;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionRequester {

    private static final String TAG = "b1";
    /**
     * Keys are lower-cased option codes; values are lower-cased strings searched for the markers
     * intro, after_deny and open_settings.
     */
    private final HashMap<String, String> skipOptions = new HashMap<>();
    /**
     * Holds one pending listener only: a second request before a result replaces the first
     * listener, and that first listener is never called.
     */
    private MocaaListener.ApiListener resultListener;

    public PermissionRequester() {
        this.resultListener = new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
            }
        };

    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            int resultCodeMocaa = resultCode == Activity.RESULT_OK ? 1 : MocaaError.SDK_PERMISSION_FAILED;
            MocaaApiResult result = MocaaApiResult.resultFromErrorCode(resultCodeMocaa);

            this.resultListener.onResult(result);
            // Reset after use so a later result with code 101 does not call the same listener
            // twice.
            this.resultListener = new MocaaListener.ApiListener() {
                @Override
                public void onResult(MocaaApiResult result) {

                }
            };
        }
    }

    public void request(Activity activity, String requestKey, MocaaListener.ApiListener listener) {
        try {
            if (requestKey.equals("MOCAA_PERMISSION_CAMERA")) {
                // Runtime permissions start at Marshmallow, so older devices, like devices where
                // camera is already granted, succeed without any UI.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(1));
                    return;
                }
            }

            if (requestKey.equals("MOCAA_PERMISSION_POST_NOTIFICATIONS")) {
                // Below Tiramisu notifications need no runtime request; on newer versions the UI
                // is skipped when notifications are already enabled.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(1));
                    return;
                }
            }

            this.resultListener = listener;

            // Example: MOCAA_PERMISSION_CAMERA looks up mocaa_permission_camera_skip. A value of
            // intro,after_deny sets showIntro and showAfterDeny to false and leaves
            // showOpenSettings true, because each marker is matched as a substring.
            String skipKey = requestKey.toLowerCase() + "_skip";
            String skipValue = this.skipOptions.containsKey(skipKey) ? Objects.requireNonNull(this.skipOptions.get(skipKey)) : "";
            boolean showIntro = !skipValue.contains("intro");
            boolean showAfterDeny = !skipValue.contains("after_deny");
            boolean showOpenSettings = !skipValue.contains("open_settings");
            Intent intent = new Intent(activity, PermissionsActivity.class);
            intent.putExtra("requestKey", requestKey);
            intent.putExtra("showIntro", showIntro);
            intent.putExtra("showAfterDeny", showAfterDeny);
            intent.putExtra("showOpenSettings", showOpenSettings);
            activity.startActivityForResult(intent, 101);
        } catch (Exception e) {
            MocaaLog.logError(TAG, e);
            // The failure goes to the listener passed in, even if it was already stored as the
            // pending listener.
            listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_PERMISSION_FAILED, e));
        }
    }

    /**
     * Stores each entry's code and url fields, both lower-cased. An exception, such as from a
     * non-object entry, stops the loop silently, and entries added before it are kept.
     */
    public void updateOptions(JSONArray options) {
        try {
            for (int i = 0; i < options.length(); ++i) {
                JSONObject option = options.optJSONObject(i);
                String code = option.optString("code").toLowerCase();
                String value = option.optString("url").toLowerCase();
                skipOptions.put(code, value);
            }
        } catch (Exception e) {
        }

    }
}
