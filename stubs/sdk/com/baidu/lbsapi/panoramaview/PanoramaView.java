// Stand-in for Baidu's panorama view (Baidu's SDK is not served here, and its panorama draws with a native
// engine): a plain panel that keeps the BD-09 position it was asked to show.
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.widget.FrameLayout;

public class PanoramaView extends FrameLayout {
    private double lon;
    private double lat;

    public PanoramaView(Context context) {
        super(context);
    }

    public void setPanorama(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    public double getPanoramaLon() {
        return lon;
    }

    public double getPanoramaLat() {
        return lat;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void destroy() {
    }
}
