/*
 * Robolectric tests that send both show-notification actions as ordered broadcasts, each carrying
 * a built notification and a request code, then read the shadow NotificationManager to see what
 * was posted. The send helper drains the main looper, so every receiver has run before any
 * assertion. The second test adds a receiver that sets a cancelled result and expects nothing to
 * be posted.
 */
package com.cyvetix.pdfcompressor.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import org.robolectric.RuntimeEnvironment;

import com.cyvetix.pdfcompressor.Host;
import com.cyvetix.pdfcompressor.Manifest;
import com.cyvetix.pdfcompressor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The last receivers of the ordered notification broadcasts, as the manifest registers them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {
    private static final String SHOW = "com.cyvetix.pdfcompressor.ACTION_SHOW_NOTIFICATION";
    private static final String SHOW_NETWORK = "com.cyvetix.pdfcompressor.ACTION_SHOW_NETWORK_NOTIFICATION";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Each call builds a fresh minimal notification (small icon and title) and delivers it
     * synchronously as far as the tests can observe.
     */
    private void send(String action, int requestCode) {
        Notification notification = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.notification_icon).setContentTitle("title").build();
        Intent intent = new Intent(action);
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        // Only receivers holding the private permission get the broadcast, and the result starts
        // as RESULT_OK, the state in which the first test expects posting.
        app.sendOrderedBroadcast(intent, Manifest.permission.PRIVATE, null, null, Activity.RESULT_OK, null, null);
        // Broadcast delivery is queued on the main looper, so without this idle the assertions
        // would run before any receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsTheCarriedNotificationWhileTheResultIsOk() {
        send(SHOW, 3);
        send(SHOW_NETWORK, 11);

        // The notification is expected under the id equal to the request code sent, 3 and 11 here.
        assertNotNull(shadowOf(manager).getNotification(3));
        assertNotNull(shadowOf(manager).getNotification(11));
        // Exactly one notification per broadcast, so neither action posts twice or posts for the
        // other.
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void postsNothingWhenAnEarlierReceiverCancelledTheBroadcast() {
        BroadcastReceiver canceller = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // In an ordered broadcast this result code is what later receivers see, and the
                // test expects them to post nothing once it is RESULT_CANCELED.
                setResultCode(Activity.RESULT_CANCELED);
            }
        };
        Host.manifestReceiversLast();
        IntentFilter filter = new IntentFilter(SHOW);
        // One filter covers both actions, so the single canceller is expected to stop both
        // broadcasts.
        filter.addAction(SHOW_NETWORK);
        app.registerReceiver(canceller, filter, Manifest.permission.PRIVATE, null);

        send(SHOW, 3);
        send(SHOW_NETWORK, 11);

        // Both ids stay empty, so the cancelled result stops each action's notification.
        assertNull(shadowOf(manager).getNotification(3));
        assertNull(shadowOf(manager).getNotification(11));
    }
}
