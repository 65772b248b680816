// Stand-in for Baidu's search SDK (not served by any registry here): reverse geocoding answered by Android's
// Geocoder. The first address it gives is the point's address; the others that are named places become the places
// near it, with their distance and the direction of the point seen from them.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.fw.map.utils.CoordinateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Asks in the background, as the SDK's search does, and answers the listener from there. */
    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReverseGeoCodeResult result = reverse(option.location);
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        }).start();
        return true;
    }

    private static ReverseGeoCodeResult reverse(LatLng bd09) {
        double[] gcj02 = CoordinateUtils.bd09togcj02(bd09.longitude, bd09.latitude);
        double[] wgs84 = CoordinateUtils.gcj02towgs84(gcj02[0], gcj02[1]);
        List<Address> addresses;
        try {
            addresses = new Geocoder(SDKInitializer.getContext()).getFromLocation(wgs84[1], wgs84[0], 5);
        } catch (IOException e) {
            return new ReverseGeoCodeResult(SearchResult.ERRORNO.NETWORK_ERROR, null, null);
        }
        if (addresses == null || addresses.isEmpty()) {
            return new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null);
        }
        Address first = addresses.get(0);
        String address = first.getMaxAddressLineIndex() >= 0 ? first.getAddressLine(0) : first.getFeatureName();
        List<PoiInfo> pois = new ArrayList<PoiInfo>();
        for (Address place : addresses.subList(1, addresses.size())) {
            if (place.getFeatureName() != null && place.hasLatitude() && place.hasLongitude()) {
                float[] distanceAndBearing = new float[2];
                Location.distanceBetween(place.getLatitude(), place.getLongitude(), wgs84[1], wgs84[0], distanceAndBearing);
                int direction = Math.round((distanceAndBearing[1] + 360) % 360 / 45) % 8;
                pois.add(new PoiInfo(place.getFeatureName(), DIRECTIONS[direction], Math.round(distanceAndBearing[0])));
            }
        }
        return new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, address, pois);
    }
}
