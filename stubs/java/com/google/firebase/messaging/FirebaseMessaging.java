// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): only what
// FcmService calls. The push token of this device is made once per process and issued at once.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();
    /**
     * New each process; FCM's token outlives restarts until deleted or rotated.
     */
    private final String token = "standin-fcm-" + UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(this.token);
    }
}
