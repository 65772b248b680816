// Stand-in for Baidu's map SDK (not served by any registry here): a line to add, only the members the app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    List<LatLng> points = new ArrayList<LatLng>();
    boolean dottedLine;
    BitmapDescriptor customTexture;
    int width = 5;
    int zIndex;
    int color = 0xff000000;

    /**
     * Unlike Baidu's SDK, which throws on null or fewer than two points, this takes any list.
     */
    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolylineOptions dottedLine(boolean dottedLine) {
        this.dottedLine = dottedLine;
        return this;
    }

    public PolylineOptions customTexture(BitmapDescriptor customTexture) {
        this.customTexture = customTexture;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /**
     * Drops the dotted line, texture and z-index, which Baidu's SDK draws.
     */
    @Override
    Overlay create() {
        return new Polyline(this);
    }
}
