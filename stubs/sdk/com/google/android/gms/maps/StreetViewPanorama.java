// Stand-in for Google's Street View panorama (see StreetViewPanoramaView): keeps the position it shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    private StreetViewPanoramaLocation location;

    public void setPosition(LatLng position) {
        location = new StreetViewPanoramaLocation(position);
    }

    /** Null until a position is shown. */
    public StreetViewPanoramaLocation getLocation() {
        return location;
    }
}
