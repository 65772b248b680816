// Stand-in for AMap's location SDK (served on Maven Central, but it locates through its own native engine and servers):
// reports the phone's position as Android's LocationManager gives it, turned into GCJ-02 as the SDK reports it,
// every 2 s while started; error code 12 when the app may not locate.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.fw.map.utils.CoordinateUtils;

public class AMapLocationClient {
    private static final long INTERVAL = 2000;

    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private final LocationListener fixes = this::report;

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        try {
            for (String provider : option.locationMode.providers) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, INTERVAL, 0, fixes, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            if (listener != null) {
                listener.onLocationChanged(new AMapLocation(new Location(""), 12));
            }
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(fixes);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void report(Location fix) {
        if (listener != null) {
            AMapLocation location = new AMapLocation(fix, 0);
            // the app's own WGS-84 to GCJ-02 transform, the one this SDK applies (it leaves points outside China as they are)
            double[] gcj = CoordinateUtils.wgs84togcj02(fix.getLongitude(), fix.getLatitude());
            location.setLongitude(gcj[0]);
            location.setLatitude(gcj[1]);
            listener.onLocationChanged(location);
        }
    }
}
