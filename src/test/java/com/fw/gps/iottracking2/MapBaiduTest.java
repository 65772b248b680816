/*
 * Robolectric tests that run FMapView with map type 1 through a Baidu MapFragment hosted in a
 * plain activity. They check the Baidu map's overlays, the views placed on its MapView panel, its
 * status and zoom, and the location and geocode callbacks. setUp builds a fresh activity and map
 * before each test, sends the location, pop-click and geocode callbacks into one shared list, and
 * waits for the first load. Tests then read results back through baiduMap() and panel(), which
 * look the fragment up by R.id.bdMapView. A shadow Geocoder answers lookups from static fields
 * that a test fills in first.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Polyline;
import com.fw.map.BDMapView;
import com.fw.map.FLatLon;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.FPolygon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** FMapView with the Baidu backend (map type 1) in an activity's container. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapBaiduTest.PlacesGeocoder.class)
public class MapBaiduTest {
    /** Android's geocoder, answering with the places set here and noting the point it was asked about. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Answers for every lookup; a test assigns it before calling getGeocode.
         */
        static List<Address> places;
        /**
         * Latitude then longitude of the latest lookup, so a test can check which coordinates were
         * handed to the geocoder.
         */
        static double[] asked;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked = new double[]{latitude, longitude};
            // Cuts the answer to maxResults: with two places and maxResults 1, only the first is
            // returned. subList gives a view backed by places.
            return places.subList(0, Math.min(maxResults, places.size()));
        }
    }

    private ActivityController<Activity> controller;
    private Activity activity;
    private FMapView map;
    /**
     * Counts calls of the loaded listener. setUp waits for it to pass zero, and tests check later
     * map-type switches do not raise it.
     */
    private int loads;
    /**
     * Collects, in arrival order, whatever the location, pop-click and geocode listeners receive;
     * tests clear it before the step they check.
     */
    private final List<Object> heard = new ArrayList<Object>();

    @Before
    public void setUp() {
        // Runs before newInstance so the instance it creates hosts the Baidu MapFragment these
        // tests look up.
        FMapView.setYWMapType(1, 1);
        // setup() takes the activity through create, start and resume, so the fragment committed
        // later joins a resumed activity.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        map = FMapView.newInstance();
        // Listeners are set before the map is hosted, so callbacks fired while it loads are not
        // lost.
        map.setMyLocationEnabled(true);
        map.setOnFMapLoadedListener(() -> loads++);
        map.setOnFMyLocationListener(heard::add);
        map.setOnPopClickListener(heard::add);
        map.setOnGeocodeListener(heard::add);
        host(activity, map);
        // Every test starts only once the loaded listener has fired at least once.
        ServerRule.await(() -> loads > 0);
    }

    /** Puts a map fragment into a new container that fills the activity, as the map screens do. */
    static void host(Activity activity, Fragment fragment) {
        // A generated id cannot clash with ids from the app's layouts.
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        // A FragmentTransaction commit is asynchronous, so the fragment attaches when the main
        // looper runs.
        activity.getFragmentManager().beginTransaction().replace(container.getId(), fragment).commit();
    }

    private BaiduMap baiduMap() {
        // The Baidu MapFragment sits in the activity's own fragment manager under R.id.bdMapView;
        // the cast throws if some other fragment holds that id.
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.bdMapView)).getBaiduMap();
    }

    private MapView panel() {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.bdMapView)).getMapView();
    }

    private static void layOut() {
        // Runs queued main-looper work over 100 ms of looper time, so layout passes finish before
        // view positions are read.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
    }

    /**
     * Every marker built here has overlay id "car", so a second one sent to setMarker updates the
     * first rather than adding another.
     */
    private static FMarker marker(int type, FLatLon position, String popText) {
        FMarker marker = new FMarker();
        marker.setOverlayId("car");
        marker.setType(type);
        marker.setDrawable(R.drawable.map_gps_direction);
        marker.setPostion(position);
        marker.setTitle("B12345");
        marker.setPopText(popText);
        return marker;
    }

    private static void assertAt(FLatLon position, View view) {
        // Views on the Baidu panel carry MapViewLayoutParams, and their position is compared in
        // BD09, to 1e-9 degrees.
        MapViewLayoutParams params = (MapViewLayoutParams) view.getLayoutParams();
        assertEquals(position.getBD09Lat(), params.position.latitude, 1e-9);
        assertEquals(position.getBD09Lon(), params.position.longitude, 1e-9);
    }

    private View pop() {
        // The pop window is the panel child containing R.id.textcache; null means no pop is shown.
        for (int i = 0; i < panel().getChildCount(); i++) {
            if (panel().getChildAt(i).findViewById(R.id.textcache) != null) {
                return panel().getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void loadsOnceAndPlacesUpdatesAndRemovesMarkersAndLines() {
        FLatLon shenzhen = new FLatLon(1, 22.5431, 114.0579);
        // Centres the map on the marker's point at zoom 15, so after layout the marker's view
        // should sit at the panel's centre.
        map.setMapStatus(statusAt(shenzhen, 15));
        FMarker car = marker(FOverlay.Type_Marker_Circle, shenzhen, null);
        map.setMarker(car);
        View view = (View) car.getMarkerView();
        // The marker is drawn as a view on the panel, not as a Baidu overlay, and is tagged with
        // its overlay id.
        assertSame(panel(), view.getParent());
        assertEquals("car", view.getTag());
        layOut();
        // Allows 1 pixel of rounding: for a panel 480 wide, the view's midpoint may be 239 to 241.
        assertEquals(panel().getWidth() / 2, (view.getLeft() + view.getRight()) / 2, 1);
        assertEquals(panel().getHeight() / 2, (view.getTop() + view.getBottom()) / 2, 1);

        FLatLon moved = new FLatLon(1, 22.55, 114.06);
        // A new FMarker with the same overlay id moves the existing view (still one child) instead
        // of adding one.
        map.setMarker(marker(FOverlay.Type_Marker_Circle, moved, null));
        assertEquals(1, panel().getChildCount());
        assertAt(moved, view);
        // Removal goes by the marker; the view has left the panel afterwards.
        map.removeMarker(car);
        assertNull(view.getParent());

        FMarker titled = marker(FOverlay.Type_Marker_Rectangle_Triangle, moved, null);
        map.setMarker(titled);
        View label = (View) titled.getMarkerView();
        // The rectangle-triangle type shows the marker's title in a label view.
        assertEquals("B12345", ((TextView) label.findViewById(R.id.textView_map_item)).getText().toString());
        assertAt(moved, label);

        FPolygon line = new FPolygon();
        line.setOverlayId("track");
        line.setColor(Color.BLUE);
        line.setWitdh(4);
        line.setPoints(Arrays.asList(shenzhen, moved));
        // Lines, unlike markers, become Baidu overlays, read back through getOverlays().
        map.setPolygon(line);
        assertEquals(1, baiduMap().getOverlays().size());
        Polyline drawn = (Polyline) baiduMap().getOverlays().get(0);
        assertEquals(Color.BLUE, drawn.getColor());
        assertEquals(moved.getBD09Lat(), drawn.getPoints().get(1).latitude, 1e-9);
        line.setPoints(Arrays.asList(shenzhen, moved, new FLatLon(1, 22.56, 114.07)));
        // Setting a line with the same id again swaps in a new Polyline, not an edited one, and
        // the count stays 1.
        map.setPolygon(line);
        assertEquals(1, baiduMap().getOverlays().size());
        assertNotSame(drawn, baiduMap().getOverlays().get(0));
        assertEquals(3, ((Polyline) baiduMap().getOverlays().get(0)).getPoints().size());
        map.removePolygon(line);
        assertEquals(Collections.emptyList(), baiduMap().getOverlays());

        // Switching to satellite must not count as a second load.
        map.setMapType(1, 2);
        layOut();
        assertEquals(1, loads);
    }

    private static com.fw.map.FMapStatus statusAt(FLatLon center, float zoom) {
        // A status carrying only a centre and a zoom, as setMapStatus needs for centring.
        com.fw.map.FMapStatus status = new com.fw.map.FMapStatus();
        status.setCenter(center);
        status.setZoom(zoom);
        return status;
    }

    @Test
    public void popWindowShowsUpdatesAndClosesOnItsClick() {
        FMarker car = marker(FOverlay.Type_Marker_Circle, new FLatLon(1, 22.5431, 114.0579), "Speed 40");
        map.setMarker(car);
        // The pop is another panel view, tagged with the marker's overlay id and placed at the
        // marker's BD09 point.
        map.showPop(car);
        View pop = pop();
        assertEquals("car", pop.getTag());
        assertAt(car.getPostion(), pop);
        car.setPopText("Speed 55");
        // Showing the pop again for the same marker reuses its view and only updates the text.
        map.showPop(car);
        assertSame(pop, pop());
        assertEquals("Speed 55", ((TextView) pop.findViewById(R.id.textcache)).getText().toString());

        // A click on the pop closes it and hands the marker to the pop-click listener; heard must
        // hold nothing else.
        pop.performClick();
        assertNull(pop());
        assertEquals(Collections.singletonList(car), heard);
        map.showPop(car);
        // hiddenPop closes the pop without reporting a click.
        map.hiddenPop();
        assertNull(pop());
    }

    @Test
    public void removeAllTakesOffTheLinesAndThePopAndAnotherPopShowsAfter() {
        FMarker car = marker(FOverlay.Type_Marker_Circle, new FLatLon(1, 22.5431, 114.0579), "Speed 40");
        map.setMarker(car);
        map.showPop(car);
        FPolygon line = new FPolygon();
        line.setPoints(Arrays.asList(car.getPostion(), new FLatLon(1, 22.55, 114.06)));
        map.setPolygon(line);
        // removeAll clears both kinds of drawing: Baidu overlays and every panel view, markers and
        // pop alike.
        map.removeAll();
        assertEquals(Collections.emptyList(), baiduMap().getOverlays());
        assertEquals(0, panel().getChildCount());

        FMarker other = marker(FOverlay.Type_Marker_Circle, new FLatLon(1, 22.55, 114.06), "Speed 0");
        other.setOverlayId("other");
        // A pop for a different marker still opens after removeAll, tagged with its own id.
        map.setMarker(other);
        map.showPop(other);
        assertEquals("other", pop().getTag());
    }

    @Test
    public void showAllFitsZoomStopsAtTheLimitsAndSatelliteSwitches() {
        List<FLatLon> points = Arrays.asList(new FLatLon(1, 22.50, 113.90), new FLatLon(1, 22.70, 114.00),
                new FLatLon(1, 22.60, 114.30));
        // Three points spread 0.2 degrees north-south and 0.4 east-west must all fall inside the
        // fitted bounds.
        map.showAll(points);
        MapStatus shown = baiduMap().getMapStatus();
        for (FLatLon point : points) {
            assertTrue(point.getBD09Lat() >= shown.bound.southwest.latitude && point.getBD09Lat() <= shown.bound.northeast.latitude);
            assertTrue(point.getBD09Lon() >= shown.bound.southwest.longitude && point.getBD09Lon() <= shown.bound.northeast.longitude);
        }
        // fitted, not merely inside: the points span the view's width or height
        assertTrue((points.get(2).getBD09Lon() - points.get(0).getBD09Lon()) / (shown.bound.northeast.longitude - shown.bound.southwest.longitude) > 0.99
                || (points.get(1).getBD09Lat() - points.get(0).getBD09Lat()) / (shown.bound.northeast.latitude - shown.bound.southwest.latitude) > 0.99);
        // FMapStatus reports the same northeast corner as the Baidu bound, in BD09.
        assertEquals(shown.bound.northeast.latitude, map.getMapStatus().getNortheast().getBD09Lat(), 1e-9);

        float zoom = map.getMapStatus().getZoom();
        // FMapStatus zoom and Baidu's zoom must both move by exactly one step.
        map.setZoom(zoom + 1);
        assertEquals(zoom + 1, map.getMapStatus().getZoom(), 1e-4);
        assertEquals(shown.zoom + 1, baiduMap().getMapStatus().zoom, 1e-4);
        // as the zoom buttons do: step until the map says its limit is reached
        for (int i = 0; i < 30 && map.getMapStatus().getZoom() < map.getMaxZoomLevel(); i++) {
            map.setZoom(map.getMapStatus().getZoom() + 1);
        }
        // Stepping past the top must stop exactly at Baidu's maximum, with no overshoot.
        assertEquals(baiduMap().getMaxZoomLevel(), baiduMap().getMapStatus().zoom, 0);
        assertTrue(map.getMapStatus().getZoom() >= map.getMaxZoomLevel());
        for (int i = 0; i < 30 && map.getMapStatus().getZoom() > map.getMinZoomLevel(); i++) {
            map.setZoom(map.getMapStatus().getZoom() - 1);
        }
        assertEquals(baiduMap().getMinZoomLevel(), baiduMap().getMapStatus().zoom, 0);

        // Map type 1 with style 2 gives Baidu satellite; style 1 goes back to normal.
        map.setMapType(1, 2);
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, baiduMap().getMapType());
        map.setMapType(1, 1);
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, baiduMap().getMapType());
    }

    @Test
    public void theBackendAloneHasAStatusBeforeAnyIsSetAndFollowsItsZoom() {
        // Replaces the field, so baiduMap() reads this second activity's fragment.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BDMapView alone = BDMapView.newInstance();
        alone.setOnFMapLoadedListener(() -> loads++);
        host(activity, alone);
        // setUp's map already counted one load, so this waits for a second.
        ServerRule.await(() -> loads > 1);
        // A status exists, with bounds matching Baidu's, even though no status was ever set on
        // this backend.
        assertEquals(baiduMap().getMapStatus().bound.northeast.latitude, alone.getMapStatus().getNortheast().getBD09Lat(), 1e-9);
        alone.setZoom(10);
        assertEquals(10, alone.getMapStatus().getZoom(), 1e-4);
    }

    @Test
    public void myLocationReportsAgainAfterLocationIsTurnedOffAndOn() {
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Turns location off then on, broadcasting PROVIDERS_CHANGED and idling the looper each
        // time, so the map's watcher sees both switches.
        for (boolean on : new boolean[]{false, true}) {
            locations.setLocationEnabled(on);
            activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            ShadowLooper.idleMainLooper();
        }
        // Clears anything reported during the switching, so only the fix below is checked.
        heard.clear();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5431);
        fix.setLongitude(114.0579);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(22.5431, ((FLatLon) heard.get(0)).getWGS84Lat(), 1e-5);
    }

    @Test
    public void pausesAndResumesLeaveOneLocationSwitchWatcher() {
        // Two pause-resume cycles; the count below must still be one, not two or three.
        controller.pause().resume().pause().resume();
        int watchers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Counts registered receivers whose filter includes PROVIDERS_CHANGED_ACTION.
            watchers += wrapper.getIntentFilter().hasAction(LocationManager.PROVIDERS_CHANGED_ACTION) ? 1 : 0;
        }
        assertEquals(1, watchers);
    }

    @Test
    public void myLocationReportsThePhonesPositionAndGeocodeAnAddress() {
        Context app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5431);
        fix.setLongitude(114.0579);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the application's LocationManager, the one the map listens to.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        FLatLon position = (FLatLon) heard.get(heard.size() - 1);
        assertEquals(22.5431, position.getWGS84Lat(), 1e-5);
        assertEquals(114.0579, position.getWGS84Lon(), 1e-5);
        assertTrue(baiduMap().isMyLocationEnabled());
        // Baidu's own location layer is on and holds the fix in BD09.
        assertEquals(position.getBD09Lat(), baiduMap().getLocationData().latitude, 1e-9);

        Address street = new Address(Locale.CHINA);
        street.setAddressLine(0, "Shennan Road 1");
        Address place = new Address(Locale.CHINA);
        place.setFeatureName("Civic Centre");
        place.setLatitude(22.5410);
        place.setLongitude(114.0579);
        // The street supplies the address line; the place supplies a name and a point to measure
        // the distance from.
        PlacesGeocoder.places = Arrays.asList(street, place);
        heard.clear();
        map.getGeocode(position);
        ServerRule.await(() -> !heard.isEmpty());
        // The geocoder is asked with the WGS84 coordinates of the reported position.
        assertEquals(22.5431, PlacesGeocoder.asked[0], 1e-5);
        assertEquals(114.0579, PlacesGeocoder.asked[1], 1e-5);
        // the point lies 234 m north (北) of the place
        assertTrue(heard.get(0).toString(), heard.get(0).toString().matches("Shennan Road 1,Civic Centre北23[345]m"));
    }
}
