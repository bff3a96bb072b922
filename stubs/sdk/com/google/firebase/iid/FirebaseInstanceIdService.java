package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's token service, which Play services host and no registry serves. It
 * does the host's part: starting it with an intent whose "token" extra holds a new push token
 * makes that the current token and calls onTokenRefresh on a background thread, as the host
 * calls it.
 */
public abstract class FirebaseInstanceIdService extends Service {

    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String token = intent == null ? null : intent.getStringExtra("token");
        if (token == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        FirebaseInstanceId.setToken(token);
        new Thread(new Runnable() {
            @Override
            public void run() {
                onTokenRefresh();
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
