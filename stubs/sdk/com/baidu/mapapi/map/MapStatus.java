// Stand-in for Baidu's map SDK (not served by any registry here): where the map looks, only the members the app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
    public final float rotate;
    /** NaN in a status built without a zoom: moving to it keeps the map's zoom. */
    public final float zoom;
    public final LatLng target;
    public final LatLngBounds bound;

    MapStatus(float rotate, float zoom, LatLng target, LatLngBounds bound) {
        this.rotate = rotate;
        this.zoom = zoom;
        this.target = target;
        this.bound = bound;
    }

    public static class Builder {
        private float zoom = Float.NaN;
        private LatLng target;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(0, zoom, target, null);
        }
    }
}
