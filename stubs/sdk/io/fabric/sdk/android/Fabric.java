// Stand-in for Fabric's SDK start (the crash-reporting service is not served here): it only logs
// which kits the app starts.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "stand-in: " + kits.length + " kit(s) started");
    }
}
