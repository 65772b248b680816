/*
 * Robolectric shadow that answers Geocoder.getFromLocation with at most one Address, the place
 * that Data.nearestPlace picks for the coordinates. The place's name serves as both the feature
 * name and the first address line, and its coordinates come from the place, not from the query.
 * Tests turn it on through @Config shadows.
 */
package com.fw.gps.iottracking2;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import trackerserver.Data;

/**
 * The host's Android Geocoder (the phone's geocoding service): a position's address is the stand-in server's
 * nearest named place (seed.json "places"). Register with {@code @Config(shadows = PlacesGeocoder.class)}.
 */
@Implements(Geocoder.class)
public class PlacesGeocoder {
    /**
     * Created on first use and kept in a static field, so every later call in the JVM reads the
     * same instance.
     */
    private static Data data;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws Exception {
        if (data == null) {
            data = new Data();
        }
        JSONObject place = data.nearestPlace(latitude, longitude);
        List<Address> addresses = new ArrayList<>();
        // With no nearby place, or with maxResults at zero, the result is an empty list, never
        // null.
        if (place != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setFeatureName(place.getString("name"));
            address.setAddressLine(0, place.getString("name"));
            address.setLatitude(place.getDouble("lat"));
            address.setLongitude(place.getDouble("lng"));
            addresses.add(address);
        }
        return addresses;
    }
}
