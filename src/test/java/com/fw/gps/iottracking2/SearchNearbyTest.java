/*
 * Robolectric tests of device search (SearchDevice) and nearby-place search (Navigation,
 * NavigationView). The search tests load the account's device list from the server into the
 * Application, type a keyword and read the result rows; picking a row updates AppData, broadcasts
 * the selection and finishes the activity. The nearby tests set the map type, grant location
 * permission and feed a GPS fix through the LocationManager shadow. They then check the URL or
 * intent each category button starts, and how the web page handles geolocation prompts, followed
 * links and back presses.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.iottracking2.activity.Navigation;
import com.fw.gps.iottracking2.activity.NavigationView;
import com.fw.gps.iottracking2.activity.SearchDevice;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SearchNearbyTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private Application app;

    @Before
    public void signIn() {
        app = (Application) RuntimeEnvironment.getApplication();
        AppData.GetInstance(app).setLoginType(0);
        AppData.GetInstance(app).setSelectedDevice(1001);
    }

    private SearchDevice search(String keyword) throws Exception {
        // The account's device list, as sign-in keeps it.
        Map<String, String> p = new HashMap<>();
        p.put("ID", "1");
        String list = rule.server.call("GetDeviceList", p);
        // The Application takes both the parsed "arr" array and the raw reply string.
        app.SetDeviceListArray(new JSONObject(list).getJSONArray("arr"), list);
        SearchDevice activity = Robolectric.buildActivity(SearchDevice.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_search)).setText(keyword);
        activity.findViewById(R.id.btn_search).performClick();
        return activity;
    }

    private static String row(ListView lv, int position, int id) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
    }

    @Test
    public void searchFindsByPartOfNameAndPickSelects() throws Exception {
        // "VAN" finds "Van 02", so the match ignores case and accepts part of a name.
        SearchDevice activity = search("VAN");
        ListView lv = activity.findViewById(R.id.lv);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Van 02", row(lv, 0, R.id.tv_name));
        // The status has a trailing space when there is nothing to show after the state label.
        assertEquals(activity.getString(R.string.stationary) + " ", row(lv, 0, R.id.tv_status));

        shadowOf(lv).performItemClick(0);
        AppData data = AppData.GetInstance(app);
        assertEquals(1002, data.getSelectedDevice());
        assertEquals("Van 02", data.getSelectedDeviceName());
        // The most recent broadcast carries the picked device's id under "deviceId".
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.fw.gps.device", broadcast.getAction());
        assertEquals(1002, broadcast.getIntExtra("deviceId", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFindsBySnOnlyWhole() throws Exception {
        // An offline row is labelled by its own model (72), not by the selected device's (106, dormant when offline).
        AppData.GetInstance(app).setSelectedDevice(1002);
        JSONObject device = rule.server.data.device(1003);
        ListView lv = search(device.getString("sn")).findViewById(R.id.lv);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(device.getString("name"), row(lv, 0, R.id.tv_name));
        assertEquals(app.getString(R.string.offline) + " Offline 2 days", row(lv, 0, R.id.tv_status));

        // The first ten characters of the serial number match nothing, so serial numbers match
        // only in full.
        lv = search(device.getString("sn").substring(0, 10)).findViewById(R.id.lv);
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(app.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
    }

    /** Nearby with the given map type, once the phone's GPS has a fix. */
    private Navigation nearby(int mapType) {
        // Map type 1 builds a map-search URL from the raw fix; other types go through the other
        // branch of the nearby search.
        AppData.GetInstance(app).setMapType(mapType);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is enabled, so the simulated GPS fix is the one the activity
        // receives.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Navigation activity = Robolectric.buildActivity(Navigation.class).setup().get();
        // For map types other than 1, a tap before any fix only shows a waiting toast and starts
        // nothing; this is checked before the fix is sent.
        if (mapType != 1) {
            activity.findViewById(R.id.button_hospital).performClick();
            assertEquals("等待定位,请稍候再试", ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }
        // The fix is 22.5431, 114.0579. The map-type-2 URL expects a longitude of 114.06…, so that
        // path passes a shifted position, while map type 1 sends the raw numbers.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5431);
        fix.setLongitude(114.0579);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // Delivers the simulated location to the activity's listener before the caller taps
        // anything.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    /**
     * A back press as a down and up key pair, as the hardware key sends it.
     */
    private static void back(NavigationView activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void nearbyOpensBaiduPageAtPhonesPositionAndBackWalksHistory() {
        Navigation activity = nearby(2);
        activity.findViewById(R.id.button_hospital).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationView.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        // A query with the category name, the position in bd09ll coordinates, a 1500 radius and
        // HTML output.
        assertTrue(url, url.matches("http://api\\.map\\.baidu\\.com/place/search\\?query=Hospital&location=22\\.54\\d*,114\\.06\\d*"
                + "&coord_type=bd09ll&radius=1500&output=html"));

        NavigationView page = Robolectric.buildActivity(NavigationView.class, intent).setup().get();
        assertEquals("Hospital", ((TextView) page.findViewById(R.id.textView_Title)).getText().toString());
        WebView webView = page.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The page's own origin may locate the user; another origin may not.
        boolean[] granted = {false, true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://api.map.baidu.com/", (o, allow, retain) -> granted[0] = allow);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://elsewhere.example/", (o, allow, retain) -> granted[1] = allow);
        assertTrue(granted[0]);
        assertFalse(granted[1]);
        // History entries are pushed by hand so the view has a page to go back to.
        shadowOf(webView).pushEntryToHistory(url);
        // A link followed on the page opens in the same view.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://api.map.baidu.com/place/detail");
        assertEquals("http://api.map.baidu.com/place/detail", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).pushEntryToHistory("http://api.map.baidu.com/place/detail");
        // The first back goes back inside the web view and keeps the activity open; the second
        // back finishes it.
        back(page);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        back(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void nearbyOpensBaiduAppWhenInstalled() {
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        // With the map app's package installed, the category button targets that app through a
        // bdapp URI instead of the web page.
        shadowOf(app.getPackageManager()).installPackage(baidu);
        Navigation activity = nearby(2);
        activity.findViewById(R.id.button_hotel).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", intent.getPackage());
        assertEquals("bdapp", intent.getScheme());
        assertTrue(intent.getDataString(), intent.getDataString().startsWith("bdapp://map/place/search?query=Hotel&location=22.54"));
    }

    @Test
    public void nearbyOnGoogleMapsSearchesAtPhonesPosition() {
        Navigation activity = nearby(1);
        activity.findViewById(R.id.button_bank).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationView.class.getName(), intent.getComponent().getClassName());
        // A map-search URL with the raw fix and a 13.5 zoom.
        assertEquals("https://www.google.com/maps/search/Bank/@22.5431,114.0579,13.5z", intent.getStringExtra("url"));
    }
}
