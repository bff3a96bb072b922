package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.ArrayMap;

/**
 * Stand-in for Firebase Cloud Messaging's service, which Play services host and no registry
 * serves. It does the host's part: starting the service with an intent delivers one message
 * whose data are the intent's string extras, kept in an ArrayMap as the real message keeps them,
 * to onMessageReceived on a background thread, as the host calls it.
 */
public abstract class FirebaseMessagingService extends Service {

    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final ArrayMap<String, String> data = new ArrayMap<>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, extras.getString(key));
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(new RemoteMessage(data));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
