// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessagingService):
// the base of the app's push service. deliverMessage is the test hook that hands a message to the
// service the app declares for the MESSAGING_EVENT action, as the push service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public static void deliverMessage(Context context, Map<String, String> data) throws Exception {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        String className = context.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name;
        // Built by reflection, so onCreate never runs, unlike a service Android starts; get(0)
        // throws if none is declared.
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(className).getDeclaredConstructor().newInstance();
        service.attachBaseContext(context.getApplicationContext());
        service.onMessageReceived(new RemoteMessage(data));
    }
}
