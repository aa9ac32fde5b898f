// Stand-in for the Facebook SDK's FacebookSdk (the real SDK is not used here): it holds the
// context it is given and does nothing else.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context context;

    private FacebookSdk() {
    }

    /**
     * Holds the context; may be called more than once.
     */
    public static void sdkInitialize(Context context) {
        FacebookSdk.context = context;
    }
}
