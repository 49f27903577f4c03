/*
 * Gives the game two permission prompts and the app's push token. Initial() starts an asynchronous
 * token fetch whose success stores the token in cid; getCid() returns that stored value, while
 * getCurCid() asks again and uses the fresh token only if that task has already succeeded.
 * Permission answers come back through onRequestPermissionsResult, which only logs the two codes
 * this class uses.
 */
package com.jalderio.mus.getuihelper;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalderio.mus.util.Logger;
import com.unity3d.player.UnityPlayer;

/**
 * Camera and microphone permission requests, and the push client id (the push token of the app's
 * push client, FcmService). Request code 0 stays with the brightness flow of ActivityHandler.
 */
public class GetUIHelper {
    public static final GetUIHelper instance = new GetUIHelper();
    /**
     * Codes 1 and 2 keep these answers apart from other permission requests.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_RECORD = 2;
    private String cid = "";

    public void Initial() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> cid = token);
    }

    // The id got by Initial().
    public String getCid() {
        return cid;
    }

    // The push client's token as it is now.
    public String getCurCid() {
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        // A task that has not yet completed is not successful, so then the stored cid is returned.
        return task.isSuccessful() ? task.getResult() : cid;
    }

    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    public void requestRecordPermission() {
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_RECORD) {
            // An empty grantResults, as for an interrupted request, logs false; a granted camera
            // request logs "GetUIHelper permission 1 granted: true".
            Logger.d("GetUIHelper permission " + requestCode + " granted: " + (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
        }
    }
}
