/*
 * Posts a notification carried in a broadcast intent through the platform NotificationManager when
 * the result code is RESULT_OK, first registering a high-importance channel with the ID and name
 * Conversions on Android O and later. Any exception raised on the way is sent to Crashlytics
 * rather than thrown out of onReceive.
 */
package com.cyvetix.pdfcompressor.receivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Crashlytics is set up before the try block so the logException call in the catch has a
        // running kit.
        Fabric.with(context, new Crashlytics());
        try {
            int resultCode = getResultCode();

            if (resultCode == Activity.RESULT_OK) {
                int code = intent.getIntExtra("REQUEST_CODE", 0);
                Notification notification = intent.getParcelableExtra("NOTIFICATION");

                if (notification != null) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Registering a channel whose ID already exists does not add a second one, so
                    // repeating this on every broadcast only re-registers the same channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel =
                                new NotificationChannel("Conversions", "Conversions", NotificationManager.IMPORTANCE_HIGH);
                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                    }

                    if (notificationManager != null) {
                        notificationManager.notify(code, notification);
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }
}
