// Stand-in for Baidu's search SDK (not served by any registry here): a named place near a searched point.
package com.baidu.mapapi.search.core;

public class PoiInfo {
    private final String name;
    private final String direction;
    private final int distance;

    /** direction: where the searched point lies seen from the place; distance in metres. */
    public PoiInfo(String name, String direction, int distance) {
        this.name = name;
        this.direction = direction;
        this.distance = distance;
    }

    public String getName() {
        return name;
    }

    public String getDirection() {
        return direction;
    }

    public int getDistance() {
        return distance;
    }
}
