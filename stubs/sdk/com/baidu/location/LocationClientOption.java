// Stand-in for Baidu's location SDK (not served by any registry here): how the location client locates.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    /** "bd09ll" for BD-09; anything else gives GCJ-02, the SDK's default. */
    String coorType = "gcj02";
    /** Milliseconds between fixes. */
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
