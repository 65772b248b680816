/*
 * Robolectric tests that run FMapView with map type 2, hosted as a GGMapView, and check Google
 * markers, lines and pop, fitting, zoom limits, the satellite switch, location, geocoding,
 * switching backends, and FLatLon's coordinate conversions. show() builds a fresh activity, hosts
 * the map with MapBaiduTest.host and waits for the first load. shown() then reads the Google
 * markers and polylines off the tags of the panel's child views. Points are compared in GCJ02, the
 * system the Google map is checked in here.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.map.BDMapView;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.FPolygon;
import com.fw.map.GGMapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapGoogleTest {
    private Activity activity;
    private FMapView map;
    /**
     * Counts load callbacks during a test; several tests check it is still 1 after changes.
     */
    private int loads;

    /** FMapView in an activity's container, as the map screens put it, with the map type Login chose. */
    private void show(int mapType) {
        // The type must be set before newInstance; show(2) gives the Google backend.
        FMapView.setYWMapType(mapType, 1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = FMapView.newInstance();
        map.setOnFMapLoadedListener(() -> loads++);
        MapBaiduTest.host(activity, map);
        // Waits for exactly one load, then lets the camera listener's quiet window pass.
        ServerRule.await(() -> loads == 1);
        settle();
    }

    /** The Google map's camera listener is off for 100 ms after each status is set. */
    private static void settle() {
        try {
            // Sleeps in real time, 50 ms past the 100 ms window, then runs whatever the main
            // looper has queued.
            Thread.sleep(150);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup panel() {
        // The panel is the first child of the ggMapView view; its children draw the overlays.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.ggMapView)).getChildAt(0);
    }

    /** The markers or lines the Google map shows: each is drawn by a view of its panel. */
    private <T> List<T> shown(Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < panel().getChildCount(); i++) {
            // Children whose tag is null or of another type are skipped, since isInstance is false
            // for both.
            if (type.isInstance(panel().getChildAt(i).getTag())) {
                list.add(type.cast(panel().getChildAt(i).getTag()));
            }
        }
        return list;
    }

    private static void assertAt(FLatLon expected, LatLng actual) {
        // The Google map is compared in GCJ02, to 1e-9 degrees.
        assertEquals(expected.getGCJ02Lat(), actual.latitude, 1e-9);
        assertEquals(expected.getGCJ02Lon(), actual.longitude, 1e-9);
    }

    private static FMarker marker(double lat, double lon, String popText) {
        FMarker marker = new FMarker();
        marker.setType(FOverlay.Type_Marker_Circle);
        marker.setDrawable(R.drawable.car_arrears_n);
        // Positions are in WGS84 and no overlay id is set.
        marker.setPostion(new FLatLon(FLatLon.WGS84, lat, lon));
        marker.setPopText(popText);
        return marker;
    }

    private static FPolygon line(FLatLon... points) {
        FPolygon line = new FPolygon();
        line.setPoints(Arrays.asList(points));
        // An opaque ARGB blue.
        line.setColor(0xff2196f3);
        line.setWitdh(6);
        return line;
    }

    @Test
    public void googleMapPlacesUpdatesAndRemovesMarkersLinesAndThePop() {
        show(2);
        assertEquals(1, loads);
        // Map type 2 puts a GGMapView under R.id.fMapView.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fMapView) instanceof GGMapView);

        FMarker car = marker(22.5431, 114.0579, "Civic Center");
        List<FMarker> clicked = new ArrayList<FMarker>();
        car.setOnMarkerClickListener(clicked::add);
        map.setMarker(car);
        Marker shownCar = shown(Marker.class).get(0);
        assertAt(car.getPostion(), shownCar.getPosition());
        car.setPostion(new FLatLon(FLatLon.WGS84, 22.55, 114.06));
        car.setDrawable(R.drawable.car_arrears_e);
        // Setting the same FMarker again, with a new point and drawable, moves the existing Google
        // Marker; the list still holds only that one.
        map.setMarker(car);
        assertEquals(Arrays.asList(shownCar), shown(Marker.class));
        assertAt(car.getPostion(), shownCar.getPosition());

        FPolygon route = line(new FLatLon(FLatLon.WGS84, 22.54, 114.05), new FLatLon(FLatLon.WGS84, 22.55, 114.06));
        map.setPolygon(route);
        List<LatLng> points = shown(Polyline.class).get(0).getPoints();
        // The line's second point appears in GCJ02.
        assertAt(route.getPoints().get(1), points.get(1));

        map.showPop(car);
        assertEquals("Civic Center", ((TextView) activity.findViewById(R.id.textcache)).getText().toString());
        map.hiddenPop();
        assertNull(activity.findViewById(R.id.textcache));
        // Setting the marker again must not reopen the pop that hiddenPop closed.
        map.setMarker(car);
        assertNull(activity.findViewById(R.id.textcache));

        // A tap on the marker tells its listener and opens its pop; a tap on the pop tells the screen.
        List<FMarker> popClicks = new ArrayList<FMarker>();
        map.setOnPopClickListener(popClicks::add);
        // The tap's handling is posted, so the looper is idled before the click list is checked.
        panel().getChildAt(panel().getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(car), clicked);
        ((View) activity.findViewById(R.id.textcache).getParent()).performClick();
        assertEquals(Arrays.asList(car), popClicks);
        assertNull(activity.findViewById(R.id.textcache));

        map.removeMarker(car);
        map.removePolygon(route);
        // Removing the marker and the line leaves the panel with no views.
        assertEquals(0, panel().getChildCount());
        assertEquals(1, loads);
    }

    @Test
    public void googleMapShowsAllPointsZoomsToItsLimitsAndSwitchesToSatellite() {
        show(2);
        FLatLon west = new FLatLon(FLatLon.WGS84, 22.50, 113.97);
        FLatLon east = new FLatLon(FLatLon.WGS84, 22.56, 114.07);
        map.showAll(Arrays.asList(west, east));
        // Idling lets the camera move from showAll settle before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        FMapStatus status = map.getMapStatus();
        assertTrue(status.getSouthwest().getGCJ02Lat() < west.getGCJ02Lat() && status.getSouthwest().getGCJ02Lon() < west.getGCJ02Lon());
        assertTrue(status.getNortheast().getGCJ02Lat() > east.getGCJ02Lat() && status.getNortheast().getGCJ02Lon() > east.getGCJ02Lon());
        // The points span 0.10 degrees east-west, so a width under 0.5 shows the view was fitted
        // to them.
        assertTrue(status.getNortheast().getGCJ02Lon() - status.getSouthwest().getGCJ02Lon() < 0.5);

        map.setZoom(12);
        assertEquals(12, map.getMapStatus().getZoom(), 0);
        // Asking beyond the maximum clamps to it, and zero clamps to the minimum.
        map.setZoom(map.getMaxZoomLevel() + 3);
        assertEquals(map.getMaxZoomLevel(), map.getMapStatus().getZoom(), 0);
        map.setZoom(0);
        assertEquals(map.getMinZoomLevel(), map.getMapStatus().getZoom(), 0);

        // The panel's background colour is what changes with the map type in this test.
        int normal = ((ColorDrawable) panel().getBackground()).getColor();
        map.setMapType(2, 2);
        assertNotEquals(normal, ((ColorDrawable) panel().getBackground()).getColor());
        map.setMapType(2, 1);
        assertEquals(normal, ((ColorDrawable) panel().getBackground()).getColor());
    }

    @Test
    public void googleMapAloneHasAStatusBeforeAnyIsSetAndFollowsItsCamera() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GGMapView alone = GGMapView.newInstance();
        List<FMapStatus> told = new ArrayList<FMapStatus>();
        // Status changes are collected so the last one can be checked after setZoom.
        alone.setOnFMapStatusChangedListener(told::add);
        alone.setOnFMapLoadedListener(() -> loads++);
        MapBaiduTest.host(activity, alone);
        ServerRule.await(() -> loads == 1);
        settle();
        // A status with northeast above southwest exists before any status was set.
        assertTrue(alone.getMapStatus().getNortheast().getGCJ02Lat() > alone.getMapStatus().getSouthwest().getGCJ02Lat());
        alone.setZoom(10);
        shadowOf(Looper.getMainLooper()).idle();
        // The last reported status carries the new zoom.
        assertEquals(10, told.get(told.size() - 1).getZoom(), 0);
    }

    @Test
    public void googleMapReportsThePhonesPosition() {
        // Permissions are granted before the map is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<FLatLon> positions = new ArrayList<FLatLon>();
        show(2);
        map.setOnFMyLocationListener(positions::add);
        map.setMyLocationEnabled(true);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.5370);
        phone.setLongitude(114.0500);
        phone.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        shadowOf(Looper.getMainLooper()).idle();
        // The phone's coordinates come back unchanged as GCJ02, to 1e-9.
        assertEquals(22.5370, positions.get(positions.size() - 1).getGCJ02Lat(), 1e-9);
        assertEquals(114.0500, positions.get(positions.size() - 1).getGCJ02Lon(), 1e-9);
    }

    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void googleMapGeocodesAnAddress() {
        show(2);
        List<String> addresses = new ArrayList<String>();
        map.setOnGeocodeListener(addresses::add);
        map.getGeocode(new FLatLon(FLatLon.WGS84, 22.5431, 114.0579));
        ServerRule.await(() -> !addresses.isEmpty());
        // The shadow geocoder's answer reaches the listener as a single string.
        assertEquals(Arrays.asList("Civic Center"), addresses);
    }

    @Test
    public void switchingTheMapTypeReplacesTheBackendAndRestoresMarkersAndLines() {
        show(2);
        FMarker car = marker(22.5431, 114.0579, null);
        map.setMarker(car);
        map.setPolygon(line(new FLatLon(FLatLon.WGS84, 22.54, 114.05), new FLatLon(FLatLon.WGS84, 22.55, 114.06)));
        // Switching to type 1 replaces the fragment with a BDMapView and removes the Google view.
        map.setMapType(1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fMapView) instanceof BDMapView);
        assertNull(activity.findViewById(R.id.ggMapView));

        map.setMapType(2, 1);
        // After switching back, waits until the Google panel exists again with the one marker
        // restored.
        ServerRule.await(() -> activity.findViewById(R.id.ggMapView) != null && panel() != null && shown(Marker.class).size() == 1);
        assertAt(car.getPostion(), shown(Marker.class).get(0).getPosition());
        assertEquals(1, shown(Polyline.class).size());
        // Neither switch counts as another load.
        assertEquals(1, loads);
    }

    @Test
    public void coordinatesRoundTripInsideChinaAndStayOutsideIt() {
        FLatLon wgs = new FLatLon(FLatLon.WGS84, 22.5431, 114.0579);
        // GCJ02 and BD09 points are built from the converted WGS84 point, so each getter below is
        // a round trip.
        FLatLon gcj = new FLatLon(FLatLon.GCJ02, wgs.getGCJ02Lat(), wgs.getGCJ02Lon());
        FLatLon bd = new FLatLon(FLatLon.BD09, wgs.getBD09Lat(), wgs.getBD09Lon());
        // Each conversion moves the longitude by more than 0.001 degrees, so a round trip that did
        // nothing would fail.
        assertTrue(Math.abs(gcj.getLon() - wgs.getLon()) > 1e-3 && Math.abs(bd.getLon() - gcj.getLon()) > 1e-3);
        assertEquals(wgs.getLat(), gcj.getWGS84Lat(), 1e-6);
        assertEquals(wgs.getLon(), gcj.getWGS84Lon(), 1e-6);
        assertEquals(gcj.getLat(), bd.getGCJ02Lat(), 1e-5);
        assertEquals(gcj.getLon(), bd.getGCJ02Lon(), 1e-5);
        // Going back through BD09 takes two conversions, checked to the looser 1e-5.
        assertEquals(wgs.getLat(), bd.getWGS84Lat(), 1e-5);
        assertEquals(wgs.getLon(), bd.getWGS84Lon(), 1e-5);

        // Outside China the conversions leave the values exactly as given, tolerance 0.
        FLatLon paris = new FLatLon(FLatLon.WGS84, 48.8584, 2.2945);
        assertEquals(48.8584, paris.getGCJ02Lat(), 0);
        assertEquals(2.2945, paris.getGCJ02Lon(), 0);
        assertEquals(2.2945, new FLatLon(FLatLon.GCJ02, 48.8584, 2.2945).getWGS84Lon(), 0);
    }
}
