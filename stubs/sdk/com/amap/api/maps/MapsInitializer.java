// Stand-in for AMap's map SDK (served on Maven Central, but its map draws with a native engine nothing here has).
package com.amap.api.maps;

import android.content.Context;
import android.os.RemoteException;

public class MapsInitializer {
    private static Context context;

    /** Readies the SDK for the app: the stand-in keeps the context it loads resources (icons) from. */
    public static void initialize(Context appContext) throws RemoteException {
        context = appContext.getApplicationContext();
    }

    /** For the SDK's own classes. */
    public static Context getContext() {
        return context;
    }
}
