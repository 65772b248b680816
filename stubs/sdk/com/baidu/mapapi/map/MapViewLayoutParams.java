// Stand-in for Baidu's map SDK (not served by any registry here): where a view added to MapView sits on the map.
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public class MapViewLayoutParams extends ViewGroup.LayoutParams {
    public enum ELayoutMode {
        mapMode
    }

    public final LatLng position;
    public final int alignX;
    public final int alignY;
    public final int yOffset;
    public final ELayoutMode layoutMode;

    MapViewLayoutParams(Builder builder) {
        // The height is always WRAP_CONTENT and there is no x offset, unlike the SDK's builder,
        // which can set both.
        super(builder.width, WRAP_CONTENT);
        position = builder.position;
        alignX = builder.alignX;
        alignY = builder.alignY;
        yOffset = builder.yOffset;
        layoutMode = builder.layoutMode;
    }

    public static class Builder {
        private LatLng position;
        private int alignX;
        private int alignY;
        private int width = WRAP_CONTENT;
        private int yOffset;
        private ELayoutMode layoutMode;

        public Builder position(LatLng position) {
            this.position = position;
            return this;
        }

        public Builder align(int alignX, int alignY) {
            this.alignX = alignX;
            this.alignY = alignY;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder yOffset(int yOffset) {
            this.yOffset = yOffset;
            return this;
        }

        public Builder layoutMode(ELayoutMode layoutMode) {
            this.layoutMode = layoutMode;
            return this;
        }

        public MapViewLayoutParams build() {
            return new MapViewLayoutParams(this);
        }
    }
}
