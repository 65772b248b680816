// Stand-in for Baidu's map SDK (not served by any registry here): an icon on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    LatLng position;
    float rotate;
    final BitmapDescriptor icon;
    final float anchorX;
    final float anchorY;

    Marker(MarkerOptions options) {
        position = options.position;
        rotate = options.rotate;
        icon = options.icon;
        anchorX = options.anchorX;
        anchorY = options.anchorY;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }
}
