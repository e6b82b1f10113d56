/*
 * Stand-in for Fabric (io.fabric.sdk.android), which no package registry here serves. Crash
 * reporting is an outside service: this lets the app start and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /** Accepts the kits and starts nothing. */
    public static void with(Context context, Object... kits) {
    }
}
