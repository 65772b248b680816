// Stand-in for Google's maps SDK (play-services-maps is served, but its map runs only through Google Play
// services, which nothing here has): makes moves of the map's camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(latLng, camera.zoom, camera.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(latLng, zoom, camera.bearing));
    }

    /** Centres the bounds and zooms so that they fill the panel less padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((camera, width, height, density) -> {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet.");
            }
            double west = Projection.x(bounds.southwest.longitude);
            double east = Projection.x(bounds.northeast.longitude);
            if (east < west) {
                east += 1;
            }
            double north = Projection.y(bounds.northeast.latitude);
            double south = Projection.y(bounds.southwest.latitude);
            double fit = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding) / (south - north));
            LatLng center = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
            return new CameraPosition(center, (float) (Math.log(fit / Projection.worldSize(0, density)) / Math.log(2)), 0);
        });
    }
}
