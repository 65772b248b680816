// Stand-in for AMap's map SDK (served on Maven Central, but its map draws with a native engine nothing here has):
// an image for the map (a marker's icon, a line's texture).
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public void recycle() {
        bitmap.recycle();
    }
}
