// Stand-in for AMap's map SDK (served on Maven Central, but its map draws with a native engine nothing here has):
// how the map shows the phone's position (type, icon, interval, shown or not).
package com.amap.api.maps.model;

public class MyLocationStyle {
    private int myLocationType;
    private BitmapDescriptor myLocationIcon;
    private long interval;
    private boolean showMyLocation = true;

    public MyLocationStyle myLocationType(int type) {
        myLocationType = type;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        myLocationIcon = icon;
        return this;
    }

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        showMyLocation = show;
        return this;
    }
}
