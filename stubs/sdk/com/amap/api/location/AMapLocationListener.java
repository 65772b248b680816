// Stand-in for AMap's location SDK (served on Maven Central, but it locates through its own native engine and servers).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
