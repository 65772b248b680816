/*
 * Robolectric tests of the DeviceTracking screen for device 1001, whose positions come from the
 * ServerRule server's track data. They check the marker position, the address and pop-up text, the
 * distance to the phone, a refresh that also sends a locate command, the navigation hand-off and
 * street view. signIn sets up AppData, location permissions and GPS before any test. start sets
 * the map type before building the activity, and tearDown closes the activity and restores the
 * locale. Expected positions are converted with the same coordinate helpers: wgs84togcj02 for map
 * type 2, FLatLon's BD09 values for map type 1.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.gps.iottracking2.activity.DeviceTracking;
import com.fw.gps.iottracking2.activity.PanoViewB;
import com.fw.gps.iottracking2.activity.PanoViewG;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.map.FLatLon;
import com.fw.map.FMapView;
import com.fw.map.utils.CoordinateUtils;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.baidu.lbsapi.panoramaview.PanoramaView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Locale.setDefault is JVM-wide, so the default captured here is put back in tearDown.
     */
    private final Locale locale = Locale.getDefault();
    private Context app;
    private ActivityController<DeviceTracking> controller;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        AppData data = AppData.GetInstance(app);
        data.setServerPath("http://app.tracker-server.example:8088/openapiv3.asmx");
        data.setLoginType(1);
        data.setSelectedDevice(1001);
        data.setSelectedDeviceName("Truck 01");
        data.setSelectedDeviceModel(93);
        data.setTimeZone("8:00");
        // With both location permissions granted and the GPS provider on, the activity can
        // register for location updates and receive the fix the first test simulates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Null when a test failed before start built the activity.
        if (controller != null) {
            // Drives the activity through pause, stop and destroy, so it does not outlive the
            // test.
            controller.pause().stop().destroy();
        }
        Locale.setDefault(locale);
    }

    private DeviceTracking start(int mapType) {
        // The map type must be set before setup, because the activity picks its map when it is
        // created. ServerRule resets the type to 0 before each test.
        FMapView.setYWMapType(mapType, 1);
        controller = Robolectric.buildActivity(DeviceTracking.class).setup();
        return controller.get();
    }

    private static Marker marker(View view) {
        // Depth-first search of the view tree for the first view tagged with a Marker; it returns
        // null when no marker is drawn yet, which the waits rely on.
        if (view.getTag() instanceof Marker) {
            return (Marker) view.getTag();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Marker m = marker(((ViewGroup) view).getChildAt(i));
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Returns an empty string for a missing view or one that is not a TextView, so await
        // conditions compare instead of throwing.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static IntentFilter geoFilter() {
        // An ACTION_VIEW filter for the geo scheme with CATEGORY_DEFAULT, the category implicit
        // startActivity calls require, so a registered activity can resolve the app's navigation
        // intent.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("geo");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private JSONObject latest() {
        // The newest fix the server holds for device 1001, read again on each call so it reflects
        // points added during a test.
        return rule.server.data.latest(1001);
    }

    @Test
    public void showsTheDeviceWithItsPopAddressAndDistance() throws Exception {
        DeviceTracking activity = start(2);
        android.location.Location phone = new android.location.Location(LocationManager.GPS_PROVIDER);
        // The phone is 0.01° of latitude north of the device, about 1.11 km away, so the distance
        // text must read 1xxx m or 1km, as the regex at the end allows.
        phone.setLatitude(latest().getDouble("lat") + 0.01);
        phone.setLongitude(latest().getDouble("lng"));
        phone.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(phone);
        // The address is the device name, a colon, and the name of the server's nearest place to
        // the device's raw position.
        String address = "Truck 01:" + rule.server.data.nearestPlace(latest().getDouble("lat"), latest().getDouble("lng")).getString("name");
        ServerRule.await(() -> marker(activity.getWindow().getDecorView()) != null
                && text(activity, R.id.textView_address).equals(address)
                && activity.findViewById(R.id.linearLayout_distance).getVisibility() == View.VISIBLE);

        // wgs84togcj02 takes longitude then latitude and returns them in that order, so index 1 is
        // the expected latitude and index 0 the expected longitude.
        double[] gcj = CoordinateUtils.wgs84togcj02(latest().getDouble("lng"), latest().getDouble("lat"));
        LatLng at = marker(activity.getWindow().getDecorView()).getPosition();
        assertEquals(gcj[1], at.latitude, 1e-6);
        assertEquals(gcj[0], at.longitude, 1e-6);
        String pop = text(activity, R.id.textcache);
        assertTrue(pop, pop.startsWith("Truck 01 GPS " + app.getString(R.string.movement)));
        assertTrue(pop, pop.contains(app.getString(R.string.speed) + ":" + latest().getDouble("speed") + "Km/h"));
        assertTrue(pop, pop.contains(app.getString(R.string.course) + ":" + app.getString(R.string.northeast)));
        assertTrue(pop, pop.contains("VIN:LSVAA4180E2001001"));
        assertTrue(text(activity, R.id.textView_distance), text(activity, R.id.textView_distance).matches(".* 1\\d\\d\\dm|.* 1km"));
    }

    @Test
    public void refreshFetchesAfreshAndSendsTheLocateCommandWhileTheAddressStays() throws Exception {
        DeviceTracking activity = start(2);
        String address = "Truck 01:" + rule.server.data.nearestPlace(latest().getDouble("lat"), latest().getDouble("lng")).getString("name");
        ServerRule.await(() -> text(activity, R.id.textView_address).equals(address));
        // A copy of the newest fix with the current time and latitude 22.56. It is added under the
        // server data's lock because the server's threads read the track while the test runs.
        JSONObject moved = new JSONObject(latest().toString()).put("time", System.currentTimeMillis()).put("lat", 22.56);
        synchronized (rule.server.data) {
            rule.server.data.track(1001).add(moved);
        }

        // Records every address the screen shows after the refresh, so the test can prove that
        // only "loading" and the new address ever appear.
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.textView_address)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        activity.findViewById(R.id.button_refresh).performClick();
        double movedLat = CoordinateUtils.wgs84togcj02(moved.getDouble("lng"), 22.56)[1];
        ServerRule.await(() -> Math.abs(marker(activity.getWindow().getDecorView()).getPosition().latitude - movedLat) < 1e-6);
        JSONArray commands = rule.server.data.seed.getJSONArray("commands");
        // The refresh also stored a "CR" command for device 1001 as the server's newest command.
        JSONObject cr = commands.getJSONObject(commands.length() - 1);
        assertEquals("CR", cr.getString("commandType"));
        assertEquals(1001, cr.getInt("deviceId"));
        ServerRule.await(() -> cr.optInt("isResponse") == 1);
        String newAddress = "Truck 01:" + rule.server.data.nearestPlace(22.56, moved.getDouble("lng")).getString("name");
        ServerRule.await(() -> text(activity, R.id.textView_address).equals(newAddress));
        // The newest fix carries a time within 10 s of now.
        assertEquals(System.currentTimeMillis(), latest().getLong("time"), 10000);
        for (String text : shown) {
            assertTrue(text, text.equals(newAddress) || text.equals("Truck 01:" + activity.getString(R.string.loading)));
        }
    }

    @Test
    public void navigationHandsAGeoPositionToAnotherAppOrSaysNoneIsInstalled() throws Exception {
        DeviceTracking activity = start(2);
        ServerRule.await(() -> marker(activity.getWindow().getDecorView()) != null);
        // Registers one activity that handles geo VIEW intents. With checkActivities(true),
        // startActivity fails when nothing resolves, which drives the second half of the test.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("maps.app", "maps.app.Nav"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("maps.app", "maps.app.Nav"),
                geoFilter());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btn_nav).performClick();
        Intent nav = shadowOf(activity).getNextStartedActivity();
        String point = latest().getDouble("lat") + "," + latest().getDouble("lng");
        // The geo URI uses the raw latitude and longitude from the server, repeated as the query.
        assertEquals("geo:" + point + "?q=" + point, nav.getData().toString());

        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("maps.app", "maps.app.Nav"));
        activity.findViewById(R.id.btn_nav).performClick();
        // Once the handler is removed, the click shows this fixed message as a toast instead of
        // starting an activity.
        assertEquals("要实现人车导航，请先安装导航软件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streetViewOpensAtTheDevicesPosition() throws Exception {
        DeviceTracking activity = start(2);
        // With map type 2 the street-view button starts PanoViewG.
        activity.findViewById(R.id.btn_panoview).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PanoViewG.class.getName(), intent.getComponent().getClassName());
        PanoViewG google = Robolectric.buildActivity(PanoViewG.class, intent).setup().get();
        StreetViewPanoramaView view = (StreetViewPanoramaView) ((ViewGroup) google.findViewById(R.id.panoView)).getChildAt(0);
        double[] gcj = CoordinateUtils.wgs84togcj02(latest().getDouble("lng"), latest().getDouble("lat"));
        final com.google.android.gms.maps.StreetViewPanorama[] panorama = new com.google.android.gms.maps.StreetViewPanorama[1];
        // The panorama is delivered to a callback, so a one-element array carries it out to the
        // wait below.
        view.getStreetViewPanoramaAsync(p -> panorama[0] = p);
        ServerRule.await(() -> panorama[0] != null && panorama[0].getLocation() != null);
        assertEquals(gcj[1], panorama[0].getLocation().position.latitude, 1e-6);
        assertEquals(gcj[0], panorama[0].getLocation().position.longitude, 1e-6);
        google.findViewById(R.id.button_back).performClick();
        assertTrue(google.isFinishing());

        // The first activity is closed before the second start, because start replaces the
        // controller that tearDown closes.
        controller.pause().stop().destroy();
        activity = start(1);
        activity.findViewById(R.id.btn_panoview).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PanoViewB.class.getName(), intent.getComponent().getClassName());
        PanoViewB baidu = Robolectric.buildActivity(PanoViewB.class, intent).setup().get();
        PanoramaView pano = (PanoramaView) ((ViewGroup) baidu.findViewById(R.id.panoView)).getChildAt(0);
        // Waits until the panorama has a position, because it reports 0 until then.
        ServerRule.await(() -> pano.getPanoramaLat() != 0);
        // The expected point is the device's WGS84 fix converted to BD09 by FLatLon, matching the
        // Baidu panorama used with map type 1.
        FLatLon bd = new FLatLon(FLatLon.WGS84, latest().getDouble("lat"), latest().getDouble("lng"));
        assertEquals(bd.getBD09Lat(), pano.getPanoramaLat(), 1e-6);
        assertEquals(bd.getBD09Lon(), pano.getPanoramaLon(), 1e-6);
    }
}
