// Stand-in for Fabric (not served here): with holds the context and kits it is given and does
// nothing else.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        // Each call replaces the instance; Fabric keeps the first and initializes its kits.
        singleton = new Fabric(context, kits);
        return singleton;
    }
}
