package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric kit loader, which no registry serves: it only logs which kits the app
 * starts, since the kits here (Crashlytics) log by themselves.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "started " + kits.length + " kit(s) in " + context.getPackageName());
    }
}
