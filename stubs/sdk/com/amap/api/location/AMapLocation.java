// Stand-in for AMap's location SDK (served on Maven Central, but it locates through its own native engine and servers):
// a position as the SDK reports it (GCJ-02 in China), with an error code (0: none).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final int errorCode;

    public AMapLocation(Location location, int errorCode) {
        super(location);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
