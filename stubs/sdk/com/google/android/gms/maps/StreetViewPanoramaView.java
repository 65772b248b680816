// Stand-in for Google's Street View panorama view (play-services-maps needs Google Play services, which
// nothing here has): a plain panel that hands out its panorama, which keeps the position it was asked to show.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class StreetViewPanoramaView extends FrameLayout {
    private final StreetViewPanorama panorama = new StreetViewPanorama();
    private boolean created;

    public StreetViewPanoramaView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
    }

    /** Hands out the panorama once the view is created, on the main thread as the SDK does. */
    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (created) {
                    callback.onStreetViewPanoramaReady(panorama);
                }
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        created = false;
    }
}
