/*
 * Drives the tabbed Main screen through its four tabs: 0 is Home, 1 DeviceList, 2 Monitoring and 3
 * Message. Most tests sign in through Login with SigninTest's helpers and build Main from the
 * intent Login starts; one test fills AppData directly instead. Some tests change the server data
 * in rule.server.data before signing in, so the app loads the changed records. The tests cover
 * picking a device, the status filters and their counts, search by name and by serial number,
 * switching to a sub-account, map markers with their pop-ups, and alarm paging, refresh and
 * delete. tearDown shuts Main down through controller, so every test must set it.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.model.Marker;
import com.fw.gps.iottracking2.activity.DeviceList;
import com.fw.gps.iottracking2.activity.Home;
import com.fw.gps.iottracking2.activity.Login;
import com.fw.gps.iottracking2.activity.Main;
import com.fw.gps.iottracking2.activity.Message;
import com.fw.gps.iottracking2.activity.Monitoring;
import com.fw.gps.iottracking2.activity.UserList;
import com.fw.gps.iottracking2.util.AppData;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * These shadows replace the tab activity, tab host, tab spec and package manager; setUp also calls
 * TabShadows.install() before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class,
        TabShadows.SandboxPackageManager.class})
public class MainTabsTest {
    @Rule
    public ServerRule rule = new ServerRule();

    // Must be set by every test, through signIn or directly, because tearDown calls pause, stop
    // and destroy on it.
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() {
        TabShadows.install();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Signs in to an account through Login and starts the Main it asks for. */
    private void signIn(String name, String pass) {
        // Main is built from the intent that Login started, so it gets whatever Login passes on
        // after a successful sign-in.
        Login login = SigninTest.login();
        SigninTest.signIn(login, true, "www.tracker-server.example", name, pass);
        controller = Robolectric.buildActivity(Main.class, SigninTest.next(login)).setup();
        main = controller.get();
    }

    // Switches the tab and returns the local activity manager's current activity, which is the
    // activity shown in that tab.
    private Activity tab(int index) {
        main.getTabHost().setCurrentTab(index);
        ServerRule.await(() -> true);
        return main.getLocalActivityManager().getCurrentActivity();
    }

    // Reads one TextView from each row, rendered fresh with getView, for the adapter's whole
    // count, so rows that are not on screen are included.
    static List<String> texts(ListView listView, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            texts.add(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(id)).getText().toString());
        }
        return texts;
    }

    // The expected count also serves as the wait condition: names returns only after the list
    // holds exactly count rows.
    private static List<String> names(Activity deviceList, int count) {
        ListView listView = deviceList.findViewById(R.id.listView);
        ServerRule.await(() -> listView.getAdapter().getCount() == count);
        return texts(listView, R.id.devicelist_item_textView_name);
    }

    @Test
    public void tabsStartTheirScreensAndAPickedDeviceShowsOnHome() {
        signIn("888", "123456");
        assertTrue(tab(0) instanceof Home);
        assertTrue(tab(2) instanceof Monitoring);
        assertTrue(tab(3) instanceof Message);
        Activity deviceList = tab(1);
        assertTrue(deviceList instanceof DeviceList);

        // The row position of "Van 02" is looked up by name, so the test does not depend on list
        // order.
        int van = names(deviceList, 7).indexOf("Van 02");
        shadowOf((ListView) deviceList.findViewById(R.id.listView)).performItemClick(van);
        ServerRule.await(() -> main.getTabHost().getCurrentTab() == 0);
        // Picking a device selects it (1002), switches back to Home, and shows the device's name
        // in Home's title.
        assertEquals(1002, AppData.GetInstance(main).getSelectedDevice());
        Activity home = main.getLocalActivityManager().getCurrentActivity();
        assertEquals("Van 02", ((TextView) home.findViewById(R.id.textView_Title)).getText().toString());
    }

    @Test
    public void deviceListFiltersAndCountsFollowTheStatuses() {
        signIn("888", "123456");
        Activity deviceList = tab(1);
        names(deviceList, 7);
        // The four counts are joined with spaces: 7 in all, 4 online, 2 offline, 1 not enabled,
        // and 4 + 2 + 1 = 7.
        assertEquals("7 4 2 1", ((TextView) deviceList.findViewById(R.id.tv_number_all)).getText() + " "
                + ((TextView) deviceList.findViewById(R.id.tv_number_online)).getText() + " "
                + ((TextView) deviceList.findViewById(R.id.tv_number_offline)).getText() + " "
                + ((TextView) deviceList.findViewById(R.id.tv_number_not_enabled)).getText());
        deviceList.findViewById(R.id.ll_online).performClick();
        // Each status filter shows only its own devices, in list order.
        assertEquals(List.of("Truck 01", "Van 02", "Voice 06", "Silent 07"), names(deviceList, 4));
        deviceList.findViewById(R.id.ll_offline).performClick();
        assertEquals(List.of("Car 03", "Cam 05"), names(deviceList, 2));
        deviceList.findViewById(R.id.ll_not_enabled).performClick();
        assertEquals(List.of("Bike 04"), names(deviceList, 1));
    }

    @Test
    public void searchFindsByNameAndBySn() {
        signIn("fleet", "fleet123");
        Activity deviceList = tab(1);
        names(deviceList, 2);
        // Search results go to a separate list, R.id.lv, not to the device list.
        ListView hits = deviceList.findViewById(R.id.lv);
        ((EditText) deviceList.findViewById(R.id.et_search)).setText("bus 2");
        // "bus 2" finds "Bus 21" and "Bus 22", so the name match ignores case.
        deviceList.findViewById(R.id.iv_search).performClick();
        assertEquals(List.of("Bus 21", "Bus 22"), texts(hits, R.id.tv_name));
        ((EditText) deviceList.findViewById(R.id.et_search)).setText("868120000000022");
        // The 15-digit serial number matches only Bus 22.
        deviceList.findViewById(R.id.iv_search).performClick();
        assertEquals(List.of("Bus 22"), texts(hits, R.id.tv_name));
    }

    @Test
    public void searchLabelsAnOfflineHitByItsOwnModel() throws Exception {
        // The seed is changed before signIn, so the device list the app loads already carries
        // model 106.
        rule.server.data.device(2001).put("model", 106);
        signIn("fleet", "fleet123");
        Activity deviceList = tab(1);
        names(deviceList, 2);
        ((EditText) deviceList.findViewById(R.id.et_search)).setText("bus 22");
        deviceList.findViewById(R.id.iv_search).performClick();
        // An offline hit's status reads as the offline string followed by one space.
        assertEquals(List.of(main.getString(R.string.offline) + " "), texts(deviceList.findViewById(R.id.lv), R.id.tv_status));
    }

    @Test
    public void deviceListOpenedBeforeTheDevicesArriveLoadsAndSearchesThem() {
        // AppData is filled directly instead of signing in: user 2, login type 0 and
        // setnew201710(1). Main then gets no intent, and the device tab must fetch its two devices
        // itself.
        AppData data = AppData.GetInstance(RuntimeEnvironment.getApplication());
        data.setServerPath("http://app.tracker-server.example:8088/openapiv3.asmx");
        data.setLoginType(0);
        data.setUserId(2);
        data.setnew201710(1);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        Activity deviceList = tab(1);
        names(deviceList, 2);
        ((EditText) deviceList.findViewById(R.id.et_search)).setText("868120000000022");
        deviceList.findViewById(R.id.iv_search).performClick();
        assertEquals(List.of("Bus 22"), texts(deviceList.findViewById(R.id.lv), R.id.tv_name));
    }

    @Test
    public void subAccountPickedInUserListBecomesCurrent() {
        signIn("fleet", "fleet123");
        Activity deviceList = tab(1);
        names(deviceList, 2);
        deviceList.findViewById(R.id.btn_left).performClick();
        // The btn_left click starts UserList. Its intent is taken from the application's queue and
        // the activity is built by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        UserList userList = Robolectric.buildActivity(UserList.class, intent).setup().get();
        ListView accounts = userList.findViewById(R.id.listView);
        ServerRule.await(() -> accounts.getAdapter().getCount() == 3);
        assertEquals(List.of("City Fleet", "North Depot", "South Depot"), texts(accounts, R.id.textView_userName));
        // Row 1 is "North Depot". Picking it finishes UserList and makes user id 3 current.
        shadowOf(accounts).performItemClick(1);
        assertTrue(userList.isFinishing());
        assertEquals(3, AppData.GetInstance(main).getUserId());

        // Pausing and resuming Main is what lets the device list reload for the new account, whose
        // devices are North Truck and North Van.
        controller.pause().resume();
        ListView devices = deviceList.findViewById(R.id.listView);
        ServerRule.await(() -> texts(devices, R.id.devicelist_item_textView_name).equals(List.of("North Truck", "North Van")));
    }

    @Test
    public void monitoringPutsAMarkerPerDeviceAndATapShowsItsPopAndAddress() {
        Locale locale = Locale.getDefault();
        // The default locale is switched to CHINA for this test only; the finally block restores
        // the previous one.
        Locale.setDefault(Locale.CHINA);
        try {
            signIn("888", "123456");
            Activity monitoring = tab(2);
            AMap map = ((MapFragment) monitoring.getFragmentManager().findFragmentById(R.id.gdMapView)).getMap();
            ServerRule.await(() -> map.getMapScreenMarkers().size() == 6);
            Marker van = null;
            for (Marker marker : map.getMapScreenMarkers()) {
                // Keeps the last marker whose title starts with "Van 02". If none matches, van
                // stays null and moveCamera below fails.
                van = marker.getTitle().startsWith("Van 02") ? marker : van;
            }
            // Centring Van 02 at zoom 16 puts it under the middle of the map surface, so the
            // down/up pair at the centre taps it.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(van.getPosition(), 16));
            View surface = ((ViewGroup) monitoring.findViewById(R.id.gdMapView)).getChildAt(0);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
            }
            TextView address = monitoring.findViewById(R.id.textView_address);
            // The tap selects device 1002, fills the address line as "name:address", and shows a
            // pop text that starts with "Van 02 GPS".
            ServerRule.await(() -> address.getText().toString().equals("Van 02:Lianhua Park"));
            assertEquals(1002, AppData.GetInstance(main).getSelectedDevice());
            assertTrue(((TextView) monitoring.findViewById(R.id.textcache)).getText().toString().startsWith("Van 02 GPS"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void messageListsAlarmsByPagesRefreshesAndDeletes() throws Exception {
        for (int i = 0; i < 35; i++) {
            // Adds 35 older alarms for device 1002, so the list has more than one page.
            rule.server.data.seed.getJSONArray("alarms").put(new JSONObject()
                    .put("id", 100 + i).put("deviceId", 1002).put("minutesAgo", 5000 + i).put("warn", "Vibration"));
        }
        signIn("888", "123456");
        Activity message = tab(3);
        ListView listView = message.findViewById(R.id.listView);
        // The first page holds 30 rows.
        ServerRule.await(() -> listView.getAdapter().getCount() == 30);
        AbsListView.OnScrollListener scroll = shadowOf(listView).getOnScrollListener();
        // The scroll puts rows 25 to 29 of 30 on screen, so the last row is visible; going idle
        // then loads the next page, and the count grows from 30 to 43.
        scroll.onScroll(listView, 25, 5, 30);
        scroll.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ServerRule.await(() -> listView.getAdapter().getCount() == 43);

        // A "Tow" alarm from 0 minutes ago goes to the top after the refresh, which resets the
        // list to a first page of 30.
        rule.server.data.seed.getJSONArray("alarms").put(new JSONObject()
                .put("id", 200).put("deviceId", 1007).put("minutesAgo", 0).put("warn", "Tow"));
        message.findViewById(R.id.button_refresh).performClick();
        listView.scrollListBy(listView.getHeight());
        ServerRule.await(() -> listView.getAdapter().getCount() == 30);
        assertEquals("Tow", texts(listView, R.id.list_item_textView_Status).get(0));

        // A long click on row 0 opens a dialog, and its positive button deletes the alarm. The row
        // count drops to 29 and the server's seed loses "Tow".
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.await(() -> listView.getAdapter().getCount() == 29);
        assertTrue(!texts(listView, R.id.list_item_textView_Status).contains("Tow"));
        assertTrue(rule.server.data.seed.getJSONArray("alarms").toString().indexOf("Tow") < 0);

        // A refresh between a delete and its answer: the answer removes no other row.
        String second = texts(listView, R.id.list_item_textView_SendTime).get(0);
        // The number of alarms before the second delete; the loop below waits until the server's
        // list is shorter than this.
        int alarms = rule.server.data.seed.getJSONArray("alarms").length();
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.await(() -> true);
        // Polls for up to 500 × 20 ms = 10 s until the server has applied the delete, then waits
        // 200 ms more before the refresh is clicked.
        for (int i = 0; i < 500 && rule.server.data.seed.getJSONArray("alarms").length() == alarms; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        message.findViewById(R.id.button_refresh).performClick();
        ServerRule.await(() -> listView.getAdapter().getCount() == 30);
        // After the refresh, the deleted row's send time must be gone from the 30 rows shown.
        assertTrue(!texts(listView, R.id.list_item_textView_SendTime).contains(second));
    }
}
