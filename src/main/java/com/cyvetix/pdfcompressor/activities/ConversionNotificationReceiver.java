package com.cyvetix.pdfcompressor.activities;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Registered by a screen while it is visible: it takes the ordered notification broadcast before
 * the manifest's last receivers, cancels it so no system notification is posted, and shows the
 * notification's text on the screen instead.
 */
public class ConversionNotificationReceiver extends BroadcastReceiver {

    private final Activity activity;

    public ConversionNotificationReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        setResultCode(Activity.RESULT_CANCELED);

        Notification notification = intent.getParcelableExtra("NOTIFICATION");
        if (notification != null) {
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            Toast.makeText(activity, title + ": " + text, Toast.LENGTH_LONG).show();
        }
    }
}
