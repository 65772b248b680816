/*
 * Drives the DeviceZonePoint screen opened with the "New" extra, which makes a new zone for device
 * 1001 of user 1. setUp fills AppData, picks map type 2, builds the activity and waits until the
 * map's centre reaches the device's latest latitude in the server data. The tests cover saving a
 * zone, the radius controls and the device button. Saving is checked on the server side, through
 * the "geofences" array in rule.server.data.seed. The radius controls step 100 m and must keep the
 * RingView's drawn radius in proportion.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.gps.iottracking2.activity.DeviceZonePoint;
import com.fw.gps.iottracking2.model.RingView;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private DeviceZonePoint activity;
    private FMapView map;

    @Before
    public void openNewZone() {
        AppData data = AppData.GetInstance(RuntimeEnvironment.getApplication());
        data.setServerPath("http://app.tracker-server.example:8088/openapiv3.asmx");
        data.setLoginType(0);
        data.setUserId(1);
        data.setSelectedDevice(1001);
        data.setTimeZone("8:00");
        // Called before buildActivity, because the map view is created during setup().
        FMapView.setYWMapType(2, 1);
        activity = Robolectric.buildActivity(DeviceZonePoint.class, new Intent().putExtra("New", true)).setup().get();
        // The FMapView is a fragment, so it is found through the fragment manager rather than
        // findViewById.
        map = (FMapView) activity.getFragmentManager().findFragmentById(R.id.mapView);
        // The first position centres the map on the device.
        ServerRule.await(() -> map.getMapStatus() != null && Math.abs(map.getMapStatus().getCenter().getWGS84Lat() - deviceLat()) < 1e-5);
    }

    /**
     * optDouble gives NaN when "lat" is missing, and Math.abs(NaN) < 1e-5 is false, so setUp's
     * await keeps waiting instead of passing.
     */
    private double deviceLat() {
        return rule.server.data.latest(1001).optDouble("lat");
    }

    private double deviceLng() {
        return rule.server.data.latest(1001).optDouble("lng");
    }

    @Test
    public void savesANamedZoneAtTheMapsCentreWithTheChosenRadius() throws Exception {
        // Saving with an empty name must show the name_empty toast and send nothing, so the seed
        // still has no "geofences" array afterwards.
        activity.findViewById(R.id.button_save).performClick();
        assertEquals(activity.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        ServerRule.await(() -> true);
        assertNull(rule.server.data.seed.optJSONArray("geofences"));

        ((EditText) activity.findViewById(R.id.editText_name)).setText(" Depot ");
        // The name was typed as " Depot " and is stored as "Depot". The next test shows that one
        // increase from the start reads 200 m, so the start is 100 m and two clicks here give the
        // 300 m checked below.
        activity.findViewById(R.id.button_increase).performClick();
        activity.findViewById(R.id.button_increase).performClick();
        // The centre is captured just before saving, so the stored lat/lng can be compared with it
        // in WGS84 to within 1e-6.
        FLatLon centre = map.getMapStatus().getCenter();
        activity.findViewById(R.id.button_save).performClick();
        ServerRule.await(activity::isFinishing);

        // A finished save sets result code 1 and shows the saveSucess toast.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.saveSucess), ShadowToast.getTextOfLatestToast());
        JSONArray zones = rule.server.data.seed.getJSONArray("geofences");
        assertEquals(1, zones.length());
        JSONObject zone = zones.getJSONObject(0);
        assertEquals("Depot", zone.getString("name"));
        assertEquals(300.0, zone.getDouble("radius"), 0);
        // The zone belongs to the device selected in setUp, 1001.
        assertEquals(1001, zone.getInt("deviceId"));
        assertEquals(centre.getWGS84Lat(), zone.getDouble("lat"), 1e-6);
        assertEquals(centre.getWGS84Lon(), zone.getDouble("lng"), 1e-6);
    }

    @Test
    public void radiusStepsBy100MetresAndTheRingFollows() {
        TextView radius = activity.findViewById(R.id.textView_radius);
        // Scans the map area's children for the RingView; if there are several, the last one found
        // is kept.
        RingView ring = null;
        ViewGroup mapArea = activity.findViewById(R.id.relativeLayout_map);
        for (int i = 0; i < mapArea.getChildCount(); i++) {
            if (mapArea.getChildAt(i) instanceof RingView) {
                ring = (RingView) mapArea.getChildAt(i);
            }
        }
        activity.findViewById(R.id.button_increase).performClick();
        assertEquals(activity.getString(R.string.radius) + " 200 m", radius.getText().toString());
        double ring200 = ring.radius;
        assertTrue(ring200 > 0);

        ((SeekBar) activity.findViewById(R.id.seekBar_Radius)).setProgress(9);
        assertEquals(activity.getString(R.string.radius) + " 1000 m", radius.getText().toString());
        assertEquals(5 * ring200, ring.radius, 1e-6);

        // One reduce step from 1000 m gives 900 m, and 900 / 200 = 4.5 times the 200 m ring.
        activity.findViewById(R.id.button_reduce).performClick();
        assertEquals(activity.getString(R.string.radius) + " 900 m", radius.getText().toString());
        assertEquals(4.5 * ring200, ring.radius, 1e-6);
    }

    @Test
    public void deviceButtonCentresTheMapOnTheDevice() {
        // Moves the centre away to 22.7, 113.9 first and waits until the map reports it, so the
        // return to the device below is observable.
        FMapStatus away = new FMapStatus();
        away.setCenter(FMapView.getYWLatLon(22.7, 113.9));
        map.setMapStatus(away);
        ServerRule.await(() -> Math.abs(map.getMapStatus().getCenter().getGCJ02Lat() - 22.7) < 1e-6);

        // The device button must centre on the device's WGS84 position at zoom 16.
        activity.findViewById(R.id.btn_watchlocat).performClick();
        ServerRule.await(() -> true);
        assertEquals(deviceLat(), map.getMapStatus().getCenter().getWGS84Lat(), 1e-5);
        assertEquals(deviceLng(), map.getMapStatus().getCenter().getWGS84Lon(), 1e-5);
        assertEquals(16f, map.getMapStatus().getZoom(), 0.01);
    }
}
