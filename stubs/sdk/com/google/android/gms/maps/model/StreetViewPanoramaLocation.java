// Stand-in for Google's Street View location (see com.google.android.gms.maps.StreetViewPanoramaView).
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
