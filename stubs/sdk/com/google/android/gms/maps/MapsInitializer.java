// Stand-in for Google's maps SDK (play-services-maps is served, but its map runs only through Google Play
// services, which nothing here has): the initializer the app calls before using the map.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** The stand-in map draws on a plain panel: there is no engine or Play services to load. */
    public static void initialize(Context context) {
    }
}
