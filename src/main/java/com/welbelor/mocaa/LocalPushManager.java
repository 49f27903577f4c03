// Push registration (the device's push token) and local pushes: scheduled with AlarmManager and posted by LocalPushReceiver.
package com.welbelor.mocaa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LocalPushManager {

    private static final String LOG_TAG = MocaaLog.LogModule.MocaaPush.toString();
    /**
     * The same file and key that MocaaSDK.onNewIntent reads. Each push's details are kept under
     * "local_push_" + its id.
     */
    private static final String PREFS_NAME = "WZLocalPush";
    private static final String KEY_IDS = "local_push_ids";
    private static final String KEY_PUSH_PREFIX = "local_push_";

    /**
     * All id lists and push records go through this one preferences file, opened once per manager.
     */
    private final SharedPreferences prefs;
    /**
     * registDevice fills this, or getRegistrationId fills it lazily; it stays empty until the
     * token task has succeeded.
     */
    private String registrationId = "";

    LocalPushManager(Activity activity) {
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Answers the push token that FcmService.acquireToken asked for, or 100501 when there is none.
     */
    void registDevice(Activity activity, final MocaaListener.PushRegistListener listener) {
        // The listener waits on the task started by FcmService.acquireToken, so acquireToken must
        // run first. A task that has already completed still calls the listener.
        FcmService.getTokenTask().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    LocalPushManager.this.registrationId = task.getResult();
                    listener.onResult(MocaaResult.Success, LocalPushManager.this.registrationId);
                } else {
                    MocaaLog.logError(LOG_TAG, "push token: " + task.getException());
                    listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_PUSH_REGISTRATION_FAILED, task.getException()), null);
                }
            }
        });
    }

    /**
     * The push token once FcmService has it, also before registDevice answers: init opens the
     * launch push (its open log needs the token) before it registers.
     */
    String getRegistrationId() {
        Task<String> token = FcmService.getTokenTask();
        // The token is copied only once. After that the stored value is returned even if
        // acquireToken starts a newer task.
        if (this.registrationId.isEmpty() && token != null && token.isSuccessful()) {
            this.registrationId = token.getResult();
        }
        return this.registrationId;
    }

    /**
     * The alarm of one push id; the same id always gives the same PendingIntent, so a new
     * schedule replaces the old one and cancel finds it.
     */
    private static PendingIntent alarmIntent(Context context, String pushId, String title, String body) {
        // Extras take no part in PendingIntent matching, so identity rests on the receiver
        // component and the request code.
        Intent intent = new Intent(context, LocalPushReceiver.class);
        intent.putExtra("push_id", pushId);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        // The request code is the id's hash. FLAG_UPDATE_CURRENT puts the new title and body into
        // the existing intent when the same id is scheduled again.
        return PendingIntent.getBroadcast(context, pushId.hashCode(), intent, PendingIntentFlags.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private Set<String> getIds() {
        // The set from getStringSet is copied because it must not be modified. Callers change the
        // copy and write it back.
        return new HashSet<String>(this.prefs.getStringSet(KEY_IDS, new HashSet<String>()));
    }

    /**
     * Posts the notification delay seconds from now. The answer is the stored push: push_id, title,
     * body, time (milliseconds since the epoch) and param.
     */
    void setLocalPushNotification(Activity activity, String pushId, String title, String body, int delay, String param, MocaaListener.ApiListener listener) {
        // Example: delay 60 at wall time T stores time T + 60000. The alarm runs on the
        // elapsed-realtime clock, so changing the device clock does not move it.
        long time = System.currentTimeMillis() + delay * 1000L;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP wakes a sleeping device. On newer Android set is inexact, so the
        // push may fire somewhat after the delay.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay * 1000L, alarmIntent(activity, pushId, title, body));

        JSONObject push = new JSONObject();
        try {
            push.put("push_id", pushId);
            push.put("title", title);
            push.put("body", body);
            push.put("time", time);
            // A null param, title or body leaves its key out, because JSONObject.put with a null
            // value removes the key.
            push.put("param", param);
        } catch (JSONException ignored) {}

        Set<String> ids = getIds();
        ids.add(pushId);
        // The id list and the record are written in one edit, so they change together. Scheduling
        // an existing id overwrites its record, and the set still holds it once.
        this.prefs.edit().putStringSet(KEY_IDS, ids).putString(KEY_PUSH_PREFIX + pushId, push.toString()).apply();
        listener.onResult(new MocaaApiResult(1, push, null));
    }

    /**
     * Cancels the alarm and removes a posted notification. An unknown id answers 100505.
     */
    void cancelLocalPushNotification(Activity activity, String pushId, MocaaListener.ApiListener listener) {
        // Only the stored id list is consulted, so an id that has already been removed answers
        // 100505.
        if (!getIds().contains(pushId)) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NOT_EXIST));
            return;
        }
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Null title and body still find the alarm, because extras do not take part in matching.
        alarmManager.cancel(alarmIntent(activity, pushId, null, null));
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // This removes a posted notification keyed by the id as tag and 0 as id, the same key
        // showNotification uses.
        notificationManager.cancel(pushId, 0);
        removeLocalPushId(pushId);

        JSONObject response = new JSONObject();
        try {
            response.put("push_id", pushId);
        } catch (JSONException ignored) {}
        listener.onResult(new MocaaApiResult(1, response, null));
    }

    void localPushIDList(Activity activity, MocaaListener.ApiListener listener) {
        JSONObject response = new JSONObject();
        try {
            // The array follows the HashSet's iteration order, not the scheduling order.
            response.put("local_push_ids", new JSONArray(getIds()));
        } catch (JSONException ignored) {}
        listener.onResult(new MocaaApiResult(1, response, null));
    }

    void localPushList(Activity activity, MocaaListener.ApiListener listener) {
        JSONArray list = new JSONArray();
        JSONObject response = new JSONObject();
        try {
            for (String pushId : getIds()) {
                // A missing record reads as {}, so the list still holds one entry per stored id.
                list.put(new JSONObject(this.prefs.getString(KEY_PUSH_PREFIX + pushId, "{}")));
            }
            response.put("local_push_list", list);
        } catch (JSONException ignored) {}
        listener.onResult(new MocaaApiResult(1, response, null));
    }

    /**
     * The id and its record are dropped, but no alarm or notification is touched;
     * cancelLocalPushNotification handles those before calling this.
     */
    void removeLocalPushId(String pushId) {
        Set<String> ids = getIds();
        ids.remove(pushId);
        this.prefs.edit().putStringSet(KEY_IDS, ids).remove(KEY_PUSH_PREFIX + pushId).apply();
    }

    /**
     * Scheduled pushes outlive the SDK, so there is nothing to release.
     */
    void release(Activity activity) {
    }
}
