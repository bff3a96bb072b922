/*
 * Shows a notification that arrives as a Parcelable extra of a broadcast, posting it through
 * NotificationManagerCompat only when the broadcast's result code is still RESULT_OK, so an
 * earlier receiver of an ordered broadcast can cancel it by changing that code.
 */
package com.cyvetix.pdfcompressor.receivers;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class NetworkNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int resultCode = getResultCode();

        if (resultCode == Activity.RESULT_OK) {
            // Without a REQUEST_CODE extra the ID is 0, so such notifications replace one another.
            int code = intent.getIntExtra("REQUEST_CODE", 0);
            Notification notification = intent.getParcelableExtra("NOTIFICATION");

            if (notification != null) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(code, notification);
            }
        }
    }
}
