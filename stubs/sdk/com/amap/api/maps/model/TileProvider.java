// Stand-in for AMap's map SDK (served on Maven Central, but its map draws with a native engine nothing here has):
// gives a tile layer its tiles, numbered as web maps number them (x from the west, y from the north).
package com.amap.api.maps.model;

public interface TileProvider {
    /** The tile, or null when there is none; called off the main thread. */
    Tile getTile(int x, int y, int zoom);
}
