// Small helpers shared by the SDK: units, launcher badge, prices, PC detection, developer payload fields.
package com.welbelor.mocaa;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaUtils {
    private static final String logTag = MocaaUtils.class.getName();

    /**
     * Scales by the display density, e.g. 16 dp on a density-2.0 screen gives 32.0 px.
     */
    public static float dpToPixel(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Sends the launcher badge broadcast for the app's launcher activity.
     */
    public static void updateBadge(Context context, String className, int count) {
        // The badge count, package name and class name all travel as extras. className is sent as
        // given, with no check that such an activity exists.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", className);
        context.sendBroadcast(intent);
    }

    /**
     * Keeps the digits and the dot of a price text; an empty result gives "0".
     */
    public static String forceConvertNumber(String text) {
        // Only digits and dots survive, e.g. "$1,234.50" gives "1234.50". Several dots are all
        // kept, so "1.2.3" stays "1.2.3". A null text is treated as empty.
        String number = text == null ? "" : text.replaceAll("[^.0-9]", "");
        // A text without digits or dots, such as "free", returns "0" rather than an empty string.
        return number.isEmpty() ? "0" : number;
    }

    /**
     * Whether the app runs on Google Play Games for PC.
     */
    public static boolean isAoPC(Context context) {
        // Returns false on devices that do not report this system feature.
        return context.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    /**
     * The developer payload is a JSON object with "transaction_id" and "dev_payload".
     */
    public static String parseTransactionId(String developerPayload) {
        return parsePayloadField(developerPayload, "transaction_id");
    }

    public static String parseClientDeveloperPayload(String developerPayload) {
        return parsePayloadField(developerPayload, "dev_payload");
    }

    /**
     * Both payload readers share this helper. A missing key gives an empty string through
     * optString, and text that is not a JSON object is logged and also gives an empty string.
     */
    private static String parsePayloadField(String developerPayload, String key) {
        try {
            return new JSONObject(developerPayload).optString(key);
        } catch (JSONException e) {
            MocaaLog.logError(logTag, e.toString());
            return "";
        }
    }
}
