package com.cyvetix.pdfcompressor;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationManagerCompat;

/**
 * Last receiver of the ordered notification broadcast.
 */
public class NetworkNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Determine if broadcast has been canceled by any other receiver. If not then show the notification
		if (getResultCode() == Activity.RESULT_OK)
		{
			// The request code doubles as the notification id, and it defaults to 0 when the extra
			// is absent.
			int requestCode = intent.getIntExtra("REQUEST_CODE", 0);
			Notification notification = intent.getParcelableExtra("NOTIFICATION");

			NotificationManagerCompat manager = NotificationManagerCompat.from(context);
			manager.notify(requestCode, notification);
		}
	}
}
