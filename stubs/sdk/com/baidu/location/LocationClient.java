// Stand-in for Baidu's location SDK (not served by any registry here): reports the phone's position as Android's
// LocationManager gives it (GPS when the option opens it, and the network), converted from WGS-84 into the
// coordinates the option asks for.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.fw.map.utils.CoordinateUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /** Listens to the providers that are on; the latest fix they already have comes first, soon after. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        Location last = null;
        try {
            for (String provider : option.openGps
                    ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                    : new String[]{LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, option.scanSpan, 0, locationListener, Looper.getMainLooper());
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
        } catch (SecurityException e) {
            // No location permission: no fixes, as with the SDK.
        }
        if (last != null) {
            final Location first = last;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (started) {
                        report(first);
                    }
                }
            });
        }
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(locationListener);
    }

    private void report(Location location) {
        double[] point = CoordinateUtils.wgs84togcj02(location.getLongitude(), location.getLatitude());
        if ("bd09ll".equals(option.coorType)) {
            point = CoordinateUtils.gcj02tobd09(point[0], point[1]);
        }
        BDLocation bdLocation = new BDLocation(point[1], point[0], location.getAccuracy());
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
