// Stand-in for Baidu's map SDK (not served by any registry here): only the members the app calls.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context applicationContext) {
        context = applicationContext.getApplicationContext();
    }

    /** The application's context, for the SDK's own parts (images, geocoder). */
    public static Context getContext() {
        return context;
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
