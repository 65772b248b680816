// Stand-in for AMap's map SDK (served on Maven Central, but its map draws with a native engine nothing here has):
// a tile layer; while visible, the map has it load the tiles in view and keeps them.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TileOverlay {
    private final AMap map;
    private final TileOverlayOptions options;
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();
    private volatile boolean visible = true;

    public TileOverlay(AMap map, TileOverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.invalidate();
    }

    /** The tile loaded for x, y, zoom, or null. */
    public Tile getTile(int x, int y, int zoom) {
        return tiles.get(zoom + "/" + x + "/" + y);
    }

    /** For the map's loader thread: asks the provider for a tile it doesn't hold yet. */
    public void load(int x, int y, int zoom) {
        if (visible && getTile(x, y, zoom) == null) {
            Tile tile = options.tileProvider.getTile(x, y, zoom);
            if (tile != null) {
                tiles.put(zoom + "/" + x + "/" + y, tile);
            }
        }
    }
}
