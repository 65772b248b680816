// Stand-in for AMap's map SDK (served on Maven Central, but its map draws with a native engine nothing here has):
// what the map asks for its own position while my-location is on.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
