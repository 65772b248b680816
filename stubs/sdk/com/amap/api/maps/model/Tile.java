// Stand-in for AMap's map SDK (served on Maven Central, but its map draws with a native engine nothing here has):
// one map tile as image data (PNG or JPEG bytes).
package com.amap.api.maps.model;

public class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
