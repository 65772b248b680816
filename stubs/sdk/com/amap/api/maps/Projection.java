// Stand-in for AMap's map SDK (served on Maven Central, but its map draws with a native engine nothing here has).
package com.amap.api.maps;

import com.amap.api.maps.model.VisibleRegion;

public class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
