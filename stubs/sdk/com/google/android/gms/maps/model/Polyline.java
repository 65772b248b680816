// Stand-in for Google's maps SDK (play-services-maps is served, but its map runs only through Google Play
// services, which nothing here has): a line, drawn by a view of the map's panel.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class Polyline {
    private final View view;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    /** The stand-in's own: the view that draws the line on the map's panel, tagged with the line. */
    public Polyline(View view, PolylineOptions options) {
        this.view = view;
        points = options.points;
        color = options.color;
        width = options.width;
        view.setTag(this);
    }

    public void remove() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
