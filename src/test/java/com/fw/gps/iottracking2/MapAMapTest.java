/*
 * Each test starts a local HTTP server on a free port and sets it as the JVM's HTTP proxy, so
 * Google tile requests land there and their URLs are logged. It then chooses map type 4 with
 * subtype 1 and opens a fresh activity hosting a new FMapView through MapBaiduTest.host. The tests
 * check that the load listener fires once, and how markers, lines and the pop window are placed,
 * updated and removed. They also cover showAll fitting the points, zoom clamping, and GDMapView
 * having a status on its own. The remaining tests cover the tile layers and their disk cache, the
 * phone's location, and geocoding through the PlacesGeocoder shadow. tearDown clears the proxy
 * properties and stops the server.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.TileOverlay;
import com.fw.gps.iottracking2.util.CaseData;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.GDMapView;
import com.fw.map.FPolygon;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** FMapView on AMap (map type 4: Google tiles laid over AMap) in an activity's container. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class MapAMapTest {
    /**
     * Every request is answered with these bytes, and the cached tile file must hold the same
     * bytes.
     */
    private static final byte[] TILE = "a 256x256 tile".getBytes();
    /** The tile server behind an HTTP proxy: the tile requests that reached it. */
    private final List<URI> tileRequests = new ArrayList<>();
    private HttpServer tileServer;
    private Activity activity;
    private FMapView map;
    /**
     * Counts load callbacks from maps built by open(); it is never reset, so it starts at 1 after
     * setUp.
     */
    private int loads;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back through getAddress()
        // for the proxy setting.
        tileServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's threads while the tests read the log, so both sides
        // lock tileRequests.
        tileServer.createContext("/", ex -> {
            synchronized (tileRequests) {
                tileRequests.add(ex.getRequestURI());
            }
            ex.sendResponseHeaders(200, TILE.length);
            ex.getResponseBody().write(TILE);
            ex.close();
        });
        tileServer.start();
        // These standard JVM properties route plain HTTP connections through the proxy. The
        // request URI the server logs is then the full target URL, which is why the tile host can
        // be checked.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(tileServer.getAddress().getPort()));
        FMapView.setYWMapType(4, 1);
        map = open();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        tileServer.stop(0);
    }

    /** A new activity showing a new FMapView in its container, as the map screens do. */
    private FMapView open() {
        // Replaces the activity field each time, so aMap() always reads the map of the newest
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FMapView fMapView = FMapView.newInstance();
        fMapView.setOnFMapLoadedListener(() -> loads++);
        MapBaiduTest.host(activity, fMapView);
        ServerRule.await(() -> activity.findViewById(R.id.gdMapView) != null);
        return fMapView;
    }

    private AMap aMap() {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.gdMapView)).getMap();
    }

    private static FMarker marker(int type, String id, double lat, double lng, int drawable) {
        // The title is the id and the pop text is the id plus " pop", which is what the pop check
        // later compares.
        FMarker marker = new FMarker();
        marker.setType(type);
        marker.setOverlayId(id);
        marker.setPostion(new FLatLon(2, lat, lng));
        marker.setDrawable(drawable);
        marker.setTitle(id);
        marker.setPopText(id + " pop");
        return marker;
    }

    private static boolean contains(LatLngBounds bounds, FLatLon point) {
        // Inclusive bounds check in GCJ-02, the coordinates the AMap camera reports elsewhere in
        // these tests.
        return bounds.southwest.latitude <= point.getGCJ02Lat() && point.getGCJ02Lat() <= bounds.northeast.latitude
                && bounds.southwest.longitude <= point.getGCJ02Lon() && point.getGCJ02Lon() <= bounds.northeast.longitude;
    }

    @Test
    public void loadsOnceAndPlacesUpdatesAndRemovesMarkersLinesAndPop() {
        assertEquals(1, loads);
        FMapStatus status = new FMapStatus();
        status.setCenter(new FLatLon(2, 22.54, 114.05));
        status.setZoom(12);
        map.setMapStatus(status);

        // a tap on a marker reaches its click listener
        FMarker dot = marker(FOverlay.Type_Marker_Circle, "dot", 22.54, 114.05, R.drawable.map_compass);
        // A one-element array lets the lambda store the clicked marker.
        final FMarker[] clicked = {null};
        dot.setOnMarkerClickListener(m -> clicked[0] = m);
        map.setMarker(dot);
        // The touch surface is the container's first child; the map is centred on the dot, so a
        // tap at its middle hits it.
        View surface = ((ViewGroup) activity.findViewById(R.id.gdMapView)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        assertSame(dot, clicked[0]);

        // a device's marker: its icon follows its status and course, its place its position
        map.setMarker(marker(FOverlay.Type_Marker_Rectangle_Circle, "1001", 22.53, 114.04, CaseData.returnIconInt(0, 1)));
        // A second setMarker with the same overlay id "1001" updates the existing marker: the list
        // holds the same objects in the same order, with a new icon and a latitude of 22.55.
        assertEquals(2, aMap().getMapScreenMarkers().size());
        Marker car = aMap().getMapScreenMarkers().get(1);
        Object icon = car.getIcon();
        map.setMarker(marker(FOverlay.Type_Marker_Rectangle_Circle, "1001", 22.55, 114.06, CaseData.returnIconInt(90, 2)));
        assertEquals(Arrays.asList(aMap().getMapScreenMarkers().get(0), car), aMap().getMapScreenMarkers());
        assertNotSame(icon, car.getIcon());
        assertEquals(22.55, car.getPosition().latitude, 1e-9);
        map.removeMarker(dot);
        assertEquals(Arrays.asList(car), aMap().getMapScreenMarkers());

        // a line, redrawn with more points, then taken off
        FPolygon line = new FPolygon();
        line.setOverlayId("track");
        line.setColor(0xFF0000FF);
        line.setWitdh(6);
        line.setPoints(new ArrayList<>(Arrays.asList(new FLatLon(2, 22.53, 114.04), new FLatLon(2, 22.54, 114.05))));
        map.setPolygon(line);
        // The same FPolygon, set again with a third point, redraws the one polyline instead of
        // adding a second.
        line.getPoints().add(new FLatLon(2, 22.55, 114.06));
        map.setPolygon(line);
        assertEquals(1, aMap().getPolylines().size());
        assertEquals(22.55, aMap().getPolylines().get(0).getPoints().get(2).latitude, 1e-9);
        map.removePolygon(line);
        assertTrue(aMap().getPolylines().isEmpty());

        // the pop window shows the marker's text; a tap on it closes it and tells the screen
        final FMarker[] popClicked = {null};
        // Clicking the pop's parent view passes its marker to the listener and removes the pop;
        // hiddenPop removes it as well.
        map.setOnPopClickListener(m -> popClicked[0] = m);
        FMarker device = marker(FOverlay.Type_Marker_Rectangle_Circle, "1001", 22.55, 114.06, CaseData.returnIconInt(90, 2));
        map.setMarker(device);
        map.showPop(device);
        TextView pop = activity.findViewById(R.id.textcache);
        assertEquals("1001 pop", pop.getText().toString());
        ((View) pop.getParent()).performClick();
        assertEquals("1001", popClicked[0].getOverlayId());
        assertNull(activity.findViewById(R.id.textcache));
        map.showPop(device);
        map.hiddenPop();
        assertNull(activity.findViewById(R.id.textcache));
    }

    @Test
    public void showAllFitsThePointsAndZoomReachesTheMaximum() {
        final List<FMapStatus> told = new ArrayList<>();
        // Collects the status changes; the first one after showAll must carry the fitted zoom.
        map.setOnFMapStatusChangedListener(told::add);
        List<FLatLon> points = Arrays.asList(new FLatLon(1, 22.50, 114.00), new FLatLon(1, 22.60, 114.12), new FLatLon(1, 22.52, 114.10));
        map.showAll(points);
        LatLngBounds visible = aMap().getProjection().getVisibleRegion().latLngBounds;
        for (FLatLon point : points) {
            assertTrue(contains(visible, point));
        }
        float fitted = aMap().getCameraPosition().zoom;
        // The points span 0.10° of latitude and 0.12° of longitude. The check accepts any fitted
        // zoom above 8 and below the maximum.
        assertTrue(fitted > 8 && fitted < map.getMaxZoomLevel());
        ServerRule.await(() -> !told.isEmpty());
        assertEquals(fitted, told.get(0).getZoom(), 1e-6);

        map.setZoom(5);
        assertEquals(5, map.getMapStatus().getZoom(), 1e-6);
        // A zoom of 100 is clamped to getMaxZoomLevel(), both in the map status and in the AMap
        // camera; 5 is kept as given.
        map.setZoom(100);
        assertEquals(map.getMaxZoomLevel(), map.getMapStatus().getZoom(), 1e-6);
        assertEquals(map.getMaxZoomLevel(), aMap().getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void theBackendAloneHasAStatusBeforeAnyIsSetAndFollowsItsZoom() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds a GDMapView directly and hosts it the same way. It must report a status before
        // any is set, equal to the camera's target, and tell the listener of a zoom change.
        GDMapView alone = GDMapView.newInstance();
        final List<FMapStatus> told = new ArrayList<>();
        alone.setOnFMapStatusChangedListener(told::add);
        MapBaiduTest.host(activity, alone);
        ServerRule.await(() -> activity.findViewById(R.id.gdMapView) != null);
        assertEquals(aMap().getCameraPosition().target.latitude, alone.getMapStatus().getCenter().getGCJ02Lat(), 1e-9);
        alone.setZoom(10);
        ServerRule.await(() -> !told.isEmpty());
        assertEquals(10, told.get(0).getZoom(), 1e-6);
    }

    /**
     * Filters the logged URLs by the "lyrs=<layer>&" parameter: "m" is used for the standard
     * overlay and "y" for the satellite one.
     */
    private List<URI> requests(String layer) {
        List<URI> found = new ArrayList<>();
        synchronized (tileRequests) {
            for (URI uri : tileRequests) {
                if (uri.toString().contains("lyrs=" + layer + "&")) {
                    found.add(uri);
                }
            }
        }
        return found;
    }

    @Test
    public void normalAndSatelliteLayGoogleTilesCachedLocally() throws Exception {
        assertEquals(4, aMap().getMapType());
        assertTrue(aMap().getPolygons().get(0).isVisible());
        TileOverlay standard = aMap().getTileOverlays().get(0);
        assertTrue(standard.isVisible());
        ServerRule.await(() -> !requests("m").isEmpty());
        URI first = requests("m").get(0);
        // The host must be one of mt0 to mt3 on google.cn; the group check also prints the host if
        // it fails.
        assertTrue(first.getHost(), first.getHost().matches("mt[0-3]\\.google\\.cn"));
        // The tile URL carries its parameters in the path, ending in &x=…&y=…&z=…; the regex turns
        // that end into "x y z" and split separates the three numbers.
        String[] xyz = first.getPath().replaceAll(".*&x=(\\d+)&y=(\\d+)&z=(\\d+)$", "$1 $2 $3").split(" ");
        int x = Integer.parseInt(xyz[0]), y = Integer.parseInt(xyz[1]), z = Integer.parseInt(xyz[2]);
        // A tile is cached as a file named z_x_y in the googlestandard folder of the app's cache
        // directory.
        File cached = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "googlestandard"), z + "_" + x + "_" + y);
        ServerRule.await(() -> cached.exists() && standard.getTile(x, y, z) != null);
        assertEquals(new String(TILE), new String(Files.readAllBytes(cached.toPath())));

        // Subtype 2 hides the standard overlay and shows the second one, whose tiles are requested
        // with lyrs=y.
        map.setMapType(4, 2);
        assertFalse(standard.isVisible());
        TileOverlay satellite = aMap().getTileOverlays().get(1);
        assertTrue(satellite.isVisible());
        ServerRule.await(() -> !requests("y").isEmpty());

        // a new map takes the tile from the local cache, not from the server
        synchronized (tileRequests) {
            // The log is cleared and the type reset to 4/1, so any standard-layer request from the
            // new map would show up below.
            tileRequests.clear();
        }
        FMapView.setYWMapType(4, 1);
        open();
        TileOverlay again = aMap().getTileOverlays().get(0);
        // The new map's first overlay must return the tile while no logged request ends with its
        // x, y and z.
        ServerRule.await(() -> again.getTile(x, y, z) != null);
        for (URI uri : requests("m")) {
            assertFalse(uri.toString(), uri.toString().endsWith("&x=" + x + "&y=" + y + "&z=" + z));
        }
    }

    @Test
    public void myLocationReportsThePhonesPosition() {
        final List<FLatLon> fixes = new ArrayList<>();
        map.setOnFMyLocationListener(fixes::add);
        // The location is simulated through the shadow LocationManager, and idling the main looper
        // delivers it to the listener.
        map.setMyLocationEnabled(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5431);
        fix.setLongitude(114.0579);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
        assertEquals(22.5431, fixes.get(0).getWGS84Lat(), 1e-5);
        assertEquals(114.0579, fixes.get(0).getWGS84Lon(), 1e-5);
        // The listener gets the WGS84 position as given, while AMap's own location equals its
        // GCJ-02 form.
        assertEquals(fixes.get(0).getGCJ02Lat(), aMap().getMyLocation().getLatitude(), 1e-9);
    }

    @Test
    public void geocodeAnswersAnAddress() {
        final List<String> addresses = new ArrayList<>();
        map.setOnGeocodeListener(addresses::add);
        // The address comes from the PlacesGeocoder shadow named in @Config.
        map.getGeocode(new FLatLon(1, 22.541, 113.971));
        ServerRule.await(() -> !addresses.isEmpty());
        assertEquals(Arrays.asList("Window Square"), addresses);
    }
}
