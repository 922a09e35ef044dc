// Stand-in for the Fabric SDK's entry point (crash reporting and analytics service), which is not
// served here: with() only notes which kits were set up.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "stand-in kit set up: " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
