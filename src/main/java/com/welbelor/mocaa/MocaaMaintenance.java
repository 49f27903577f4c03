/*
 * Asks a maintenance endpoint whether the service is under maintenance for this client and reports
 * the answer asynchronously. The constructor fixes the base URL and lowercased client id; check
 * and justCheck each build a Retrofit client with a string converter, call GET {client_id}, and on
 * return_code 1 decode the hex "contents" field into a JSON document. parseResponse reduces that
 * document to a map with localized url and message, a time window and a pass flag from the device
 * lists, and evaluate turns the map into a MaintenanceStatus for the server's current time. check
 * feeds an InitializeListener and may first show the maintenance page in HostActivity, while
 * justCheck feeds an ApiListener with a small JSON result.
 */
package com.welbelor.mocaa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.HostActivity;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class MocaaMaintenance {

    /**
     * Module name used as the logcat tag for this class's errors.
     */
    private static final String logTag = MocaaLog.LogModule.MocaaMaintenance.toString();
    private String baseUrl = "";
    private String clientId = "";

    public MocaaMaintenance(boolean isRealServer) {
        String mapiLocation = MocaaSDK.getSdk().getConfig().getMapiLocation();
        if (mapiLocation.equals("KR") || mapiLocation.equals("GLOBAL")) {
            baseUrl = String.format("https://%skr-maintenance.welbelor.com/v1/", isRealServer ? "" : "alpha-");
        } else {
            baseUrl = "https://" + MocaaApiUrls.getServerRootAddress("edge-mblob.welbelor.com/maintenance/");
        }
        // Lowercased once here; it becomes the single path segment of every request.
        clientId = MocaaSDK.getSdk().getConfig().getClientId().toLowerCase();
    }

    /**
     * The client id is placed into the path with encoded = true, so Retrofit inserts it without
     * percent-encoding it.
     */
    public interface WebEndPoints {
        @GET("{client_id}")
        Call<String> maintenance(
                @Path(value = "client_id", encoded = true) String clientId);
    }

    /**
     * Result of evaluate; open is true only when maintenance is flagged and the time falls inside
     * the window, and url and message then hold the localized values.
     */
    public class MaintenanceStatus {
        private boolean open;
        private String url;
        private String message;

        public MaintenanceStatus(boolean _maintenance, String _url, String _message) {
            open = _maintenance;
            url = _url;
            message = _message;
        }
    }

    /**
     * Returns null when the document cannot be parsed or the device is on a pass list, and the two
     * callers treat null differently. The casts rely on parseResponse having filled every key
     * whenever it returns a map. Both window ends are inclusive: with start 1000 and end 2000, a
     * time of 2000 gives an open status and 2001 a closed one with empty url and message.
     */
    private MaintenanceStatus evaluate(String response, long currentTime) {
        HashMap<String, Object> result = parseResponse(response);
        if (result == null)
            return null;

        if (result.get("maintenance_pass") != null) {
            final boolean maintenance_pass = (boolean) result.get("maintenance_pass");
            if (maintenance_pass)
                return null;
        }

        final boolean isOpen = (boolean) result.get("maintenance");
        final String url = (String) result.get("url");
        final String message = (String) result.get("message");
        final long start = (long) result.get("start");
        final long end = (long) result.get("end");

        if (isOpen) {
            if ((currentTime >= start) && (currentTime <= end))
                return new MaintenanceStatus(true, url, message);
        }

        return new MaintenanceStatus(false, "", "");
    }

    /**
     * Returns null on any exception, including a missing url or message object, since
     * getJSONObject throws where the opt methods fall back to defaults. Localized text is looked
     * up under the device language code, then under the "default" entry, then falls back to an
     * empty string.
     */
    private HashMap<String, Object> parseResponse(String response) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        try {
            JSONObject resultJson = new JSONObject(response);

            final boolean maintenance = resultJson.optBoolean("maintenance", false);

            JSONObject urlJson = resultJson.getJSONObject("url");
            String orgTempUrl = urlJson.optString(MocaaDevice.getLanguageCode(), "");
            String orgUrl = TextUtils.isEmpty(orgTempUrl) ? urlJson.optString("default", "") : orgTempUrl;

            JSONObject messageJson = resultJson.getJSONObject("message");
            String orgTempMessage = messageJson.optString(MocaaDevice.getLanguageCode(), "");
            String orgMessage = TextUtils.isEmpty(orgTempMessage) ? messageJson.optString("default", "") : orgTempMessage;

            // Without start or end, that side of the window is open.
            final long start = resultJson.optLong("start", Long.MIN_VALUE);
            final long end = resultJson.optLong("end", Long.MAX_VALUE);

            result.put("maintenance", maintenance);
            result.put("url", orgUrl);
            result.put("message", orgMessage);
            result.put("start", start);
            result.put("end", end);

            // The list is matched as text: its whole JSON string, lowercased, must contain the
            // advertising id, so the id appearing anywhere inside an entry counts. The empty check
            // matters because every string contains the empty string.
            JSONArray adidlist = resultJson.optJSONArray("adidlist");
            final String advertisingId = MocaaDevice.getAdvertisingId().toLowerCase();
            if (adidlist != null && !advertisingId.isEmpty() && adidlist.toString().toLowerCase().contains(advertisingId)) {
                // Returning here skips the UUID list; one match is enough to pass.
                result.put("maintenance_pass", true);
                return result;
            }

            // Same substring match as the advertising id list, this time against the cached device
            // UUID.
            JSONArray exceptionlist = resultJson.optJSONArray("whiteuuidlist");
            final String deviceId = MocaaDevice.getCachedUUID().toLowerCase();
            if (exceptionlist != null && !deviceId.isEmpty() && exceptionlist.toString().toLowerCase().contains(deviceId)) {
                result.put("maintenance_pass", true);
            }
            return result;
        } catch (Exception e) {
            MocaaLog.logError(logTag, e.toString());
            return null;
        }
    }

    /**
     * is_open reports whether the service is usable, so it is the negation of
     * MaintenanceStatus.open; a failed put leaves a partly filled object.
     */
    private JSONObject toJson(MaintenanceStatus maintenanceStatus) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("return_code", 1);
            dataJson.put("is_open", !maintenanceStatus.open);
            dataJson.put("message", maintenanceStatus.message);
            dataJson.put("memo", "");
        } catch (Exception e) {
            MocaaLog.logError(logTag, e.toString());
        }
        return dataJson;
    }

    /**
     * Without the MAINTENANCE_WEBVIEW_OPEN metadata key no request is made and the listener gets
     * success at once. Otherwise the listener is called from the Retrofit callback, with true
     * meaning the caller may continue; during maintenance it gets false and the localized message.
     */
    public void check(final Activity activity, final SdkConfig config, final MocaaListener.InitializeListener listener) {
        if (!config.getMetaData().containsKey("MAINTENANCE_WEBVIEW_OPEN")) {
            listener.onResult(MocaaResult.resultFromErrorCode(1), true, "");
            return;
        }

        // The key's presence alone enables the request; its value only decides whether a
        // maintenance URL is opened in the web view.
        final boolean allowWebViewOpen = config.getMetaData().getBoolean("MAINTENANCE_WEBVIEW_OPEN", false);

        Retrofit client = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new StringConverterFactory())
                .build();
        WebEndPoints webEndPoints = client.create(WebEndPoints.class);
        Call<String> call = webEndPoints.maintenance(clientId);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        // Any failure from here on, such as bad JSON, a bad time string or bad
                        // hex, lands in the catch below and reports SDK_MAINTENANCE_IO_ERROR with
                        // the exception message.
                        JSONObject resultJson = new JSONObject(response.body());
                        final int returnCode = resultJson.getInt("return_code");
                        if (returnCode == 1) {
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            // The Z in the pattern is a quoted literal, so no zone is parsed from
                            // the text; setting UTC makes the server time read as UTC.
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            final String currentTime = resultJson.optString("current_datetime", "");
                            // A missing current_datetime falls back to the device clock. Otherwise
                            // the server time decides the window; its seven-digit fraction of a
                            // second is cut to milliseconds (".1234567" reads as 123 ms).
                            long currentMilliSecond = (currentTime.isEmpty()) ? System.currentTimeMillis() : simpleDateFormat.parse(currentTime.replaceFirst("(\\.\\d{3})\\d*", "$1")).getTime();

                            // "contents" carries the maintenance document hex-encoded
                            String contents = new String(AccountKeyGenerator.HexToByte(resultJson.getString("contents")));
                            // A null status, from a parse failure or a pass list match, is handled
                            // like no maintenance and lets initialization continue.
                            MaintenanceStatus maintenanceStatus = evaluate(contents, currentMilliSecond);
                            if (maintenanceStatus != null && maintenanceStatus.open) {
                                if (allowWebViewOpen && maintenanceStatus.url.length() > 0) {
                                    // The listener is registered before the activity starts so the
                                    // maintenance result is delivered only when the popup closes,
                                    // not right away.
                                    HostActivity.setPopupListener(new MocaaListener.PopupListener() {
                                        @Override
                                        public void onClosed() {
                                            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_SERVICE_MAINTENANCE), false, maintenanceStatus.message);
                                        }
                                    });
                                    Intent intent = new Intent(activity, HostActivity.class);
                                    intent.putExtra("kKEY_VIEWTYPE", 1);
                                    intent.putExtra("kKEY_URL", maintenanceStatus.url);
                                    intent.putExtra("kKEY_USE_TOP_FRAME", true);
                                    intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
                                    intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
                                    intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
                                    intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);

                                    String mocaaWebViewOrientation = "";
                                    try {
                                        // The web view follows the activity's current orientation;
                                        // an undefined orientation or a failure to read it gives
                                        // WEBVIEW_ORIENTATION_ALL.
                                        int intOrientationNumber = activity.getResources().getConfiguration().orientation;
                                        if (intOrientationNumber == Configuration.ORIENTATION_LANDSCAPE) {
                                            mocaaWebViewOrientation = "WEBVIEW_ORIENTATION_LANDSCAPE";
                                        } else if (intOrientationNumber == Configuration.ORIENTATION_PORTRAIT) {
                                            mocaaWebViewOrientation = "WEBVIEW_ORIENTATION_PORTRAIT";
                                        } else {
                                            mocaaWebViewOrientation = "WEBVIEW_ORIENTATION_ALL";
                                        }
                                    } catch (Exception e) {
                                        mocaaWebViewOrientation = "WEBVIEW_ORIENTATION_ALL";
                                    }
                                    intent.putExtra("WEBVIEW_ORIENTATION", mocaaWebViewOrientation);
                                    activity.startActivity(intent);
                                } else {
                                    // With web view opening turned off or no URL, maintenance is
                                    // reported at once.
                                    listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_SERVICE_MAINTENANCE), false, maintenanceStatus.message);
                                }
                            } else {
                                listener.onResult(MocaaResult.resultFromErrorCode(1), true, "");
                            }
                            return;
                        }
                        // Any return_code other than 1 becomes an I/O error carrying the code in
                        // the message.
                        listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR), false, "Response Body return_code : " + resultJson.getInt("return_code"));
                    } catch (Exception e) {
                        MocaaLog.logError(logTag, "Mocaa Exception Maintenance CDN : " + e.getMessage());
                        listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR), false, e.getMessage());
                    }
                } else {
                    // HTTP errors pass the status code and reason joined without a separator, e.g.
                    // "503Service Unavailable".
                    listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR), false, response.code() + response.message());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                MocaaLog.logError(logTag, "Mocaa onFailure Maintenance CDN : " + t.getMessage());
                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR), false, t.getMessage());
            }
        });
    }

    /**
     * Reports maintenance state without any UI. Unlike check, a missing MAINTENANCE_WEBVIEW_OPEN
     * key is reported as SDK_MAINTENANCE_IO_ERROR, and every failure path maps to that error code
     * with no message.
     */
    public void justCheck(final SdkConfig config, final MocaaListener.ApiListener listener) {
        if (!config.getMetaData().containsKey("MAINTENANCE_WEBVIEW_OPEN")) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
            return;
        }

        Retrofit client = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new StringConverterFactory())
                .build();
        WebEndPoints webEndPoints = client.create(WebEndPoints.class);
        Call<String> call = webEndPoints.maintenance(clientId);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject resultJson = new JSONObject(response.body());
                        final int returnCode = resultJson.getInt("return_code");
                        if (returnCode == 1) {
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            final String currentTime = resultJson.optString("current_datetime", "");
                            long currentMilliSecond = (currentTime.isEmpty()) ? System.currentTimeMillis() : simpleDateFormat.parse(currentTime.replaceFirst("(\\.\\d{3})\\d*", "$1")).getTime();

                            String contents = new String(AccountKeyGenerator.HexToByte(resultJson.getString("contents")));
                            MaintenanceStatus maintenanceStatus = evaluate(contents, currentMilliSecond);
                            // Active maintenance gives result code 1 with is_open false and the
                            // localized message.
                            if (maintenanceStatus != null && maintenanceStatus.open) {
                                listener.onResult(new MocaaApiResult(1, toJson(maintenanceStatus), null));
                            } else if (maintenanceStatus == null) {
                                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
                            } else {
                                // No active window gives result code 1 with is_open true and an
                                // empty message.
                                listener.onResult(new MocaaApiResult(1, toJson(new MaintenanceStatus(false, "", "")), null));
                            }
                            return;
                        }
                        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
                    } catch (Exception e) {
                        MocaaLog.logError(logTag, "Mocaa IOException Maintenance CDN : " + e.getMessage());
                        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
                    }
                } else {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                MocaaLog.logError(logTag, "Mocaa onFailure Maintenance CDN : " + t.getMessage());
                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
            }
        });
    }
}
