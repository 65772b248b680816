// Stand-in for Google's maps SDK (play-services-maps is served, but its map runs only through Google Play
// services, which nothing here has): turns points into places on the map's panel and back, from the camera
// and the panel's size (Web Mercator; the world is 256 dp wide at zoom 0).
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double scale;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        scale = worldSize(camera.zoom, density);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(0, height), fromScreenLocation(width, 0)));
    }

    PointF toScreenLocation(LatLng point) {
        double dx = x(point.longitude) - x(camera.target.longitude);
        dx -= Math.floor(dx + 0.5);
        double dy = y(point.latitude) - y(camera.target.latitude);
        return new PointF((float) (width / 2.0 + dx * scale), (float) (height / 2.0 + dy * scale));
    }

    private LatLng fromScreenLocation(double sx, double sy) {
        double py = y(camera.target.latitude) + (sy - height / 2.0) / scale;
        double px = x(camera.target.longitude) + (sx - width / 2.0) / scale;
        return new LatLng(latitude(Math.max(0, Math.min(1, py))), px * 360 - 180);
    }

    /** Pixels across the whole world at this zoom. */
    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Share of the world's width west of the point, 0..1. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Share of the world's height north of the point, 0..1. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
