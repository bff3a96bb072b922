package com.cyvetix.pdfcompressor;

import static org.robolectric.Shadows.shadowOf;

import com.cyvetix.pdfcompressor.receivers.NotificationReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * What the test host leaves out: Robolectric registers the manifest's receivers without their
 * intent-filter priority, so they would run before the receivers that screens register. This
 * gives the two last receivers the manifest's priority of -999, as Android does.
 */
public final class Host {
    public static void manifestReceiversLast() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof NotificationReceiver
                    || wrapper.broadcastReceiver instanceof NetworkNotificationReceiver) {
                wrapper.intentFilter.setPriority(-999);
            }
        }
    }
}
