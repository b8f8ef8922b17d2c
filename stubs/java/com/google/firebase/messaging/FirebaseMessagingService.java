package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push service's base: a Service that turns what the push host delivers into
 * calls. An intent with action MESSAGING_EVENT is a message (its extras, see RemoteMessage); one
 * with action NEW_TOKEN carries a new registration token in the extra "token". Any other start
 * does nothing.
 */
public class FirebaseMessagingService extends Service {

    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (MESSAGING_EVENT.equals(action) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
