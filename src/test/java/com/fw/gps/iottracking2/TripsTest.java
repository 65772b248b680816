/*
 * Drives the trip report screen and the track replay screen under Robolectric, checking what they
 * show against what the server behind ServerRule answers to the same requests. Before each test,
 * selectDevice points the shared AppData singleton at device 1001 and a server path. A test then
 * opens TravelReport, waits in awaitDay until its list matches serverTrips for the day, and works
 * the screen through clicks. Markers and polylines are read only where they sit as tags on views
 * in the window's tree (onMap). The replay screen reads its track from the static AppData.Histroy,
 * which one test fills directly.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.gps.iottracking2.activity.CalendarView;
import com.fw.gps.iottracking2.activity.DeviceHistoryView;
import com.fw.gps.iottracking2.activity.TravelReport;
import com.fw.gps.iottracking2.calendar.KCalendar;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.map.FMapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    /**
     * Supplies rule.server, which serverTrips and the replay test also call directly to get the
     * expected answers.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * The shared app state, fetched again before each test; changing it, as
     * setSelectedDevice(1004) does, changes what the next screen built will request.
     */
    private AppData data;

    @Before
    public void selectDevice() {
        data = AppData.GetInstance(RuntimeEnvironment.getApplication());
        data.setServerPath("http://app.tracker-server.example:8088/openapiv3.asmx");
        // Device 1001 is also the one serverTrips asks about, so the expected lists and the
        // screen's requests agree.
        data.setSelectedDevice(1001);
        data.setSelectedDeviceName("Truck 01");
        FMapView.setYWMapType(2, 1);
    }

    /**
     * Gives the date daysAgo days before now as yyyy/MM/dd, the form used both for the server's
     * StartDates and for the date button; day(0) is today, and Calendar.add rolls over month and
     * year ends.
     */
    private static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
    }

    /** The ids of the trips the server has for device 1001 on the day. */
    private List<Integer> serverTrips(String day) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", "1001");
        p.put("StartDates", day);
        // A missing "arr" gives null, and the loop condition then returns an empty list, which
        // awaitDay treats as a day without trips.
        JSONArray arr = new JSONObject(rule.server.call("GetOBDHistory", p)).optJSONArray("arr");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            ids.add(arr.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    private static List<Integer> shown(ListView lv) {
        List<Integer> ids = new ArrayList<>();
        // Ids are read in adapter order, so comparing with serverTrips also checks the order.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            ids.add(((TravelReport.TravelModel) lv.getAdapter().getItem(i)).id);
        }
        return ids;
    }

    /** Waits until the list shows the server's trips of the day (or, for an empty day, a toast). */
    private void awaitDay(Activity activity, String day) throws Exception {
        ListView lv = activity.findViewById(R.id.lv);
        List<Integer> expected = serverTrips(day);
        // The count is taken before waiting so only a toast shown after this point ends the wait
        // for an empty day; an older toast would otherwise end it at once.
        int toasts = ShadowToast.shownToastCount();
        // For a day with trips the shown ids must equal the server's exactly and in order: server
        // ids [5, 7] match only a list showing 5 then 7.
        ServerRule.await(() -> expected.isEmpty() ? ShadowToast.shownToastCount() > toasts : shown(lv).equals(expected));
    }

    private TravelReport openTrips() throws Exception {
        // setup() runs create, start and resume, after which the screen loads today's trips by
        // itself; the helper returns only once they are shown.
        TravelReport activity = Robolectric.buildActivity(TravelReport.class).setup().get();
        awaitDay(activity, day(0));
        return activity;
    }

    /** The list's row for the trip that starts at the place. */
    private static View row(Activity activity, String startPlace) {
        ListView lv = activity.findViewById(R.id.lv);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A fresh row with no view to recycle, so its texts come only from this trip.
            View row = lv.getAdapter().getView(i, null, lv);
            // Matches when the start field ends with a newline followed by the place, i.e. its
            // last line is the place.
            if (text(row, R.id.tv_s).endsWith("\n" + startPlace)) {
                return row;
            }
        }
        throw new AssertionError("no trip from " + startPlace);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first walk from view, adding each tag that is an instance of type to found and
     * returning that same list.
     */
    private static <T> List<T> onMap(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view.getTag())) {
            found.add(type.cast(view.getTag()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            onMap(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static List<Marker> markers(Activity activity) {
        return onMap(activity.getWindow().getDecorView(), Marker.class, new ArrayList<>());
    }

    /** The marker that plays along the track: the one with a pop text. */
    private static Marker playing(Activity activity) {
        // The first marker in tree order with a non-null title is taken as the playing one;
        // untitled markers are skipped.
        for (Marker marker : markers(activity)) {
            if (marker.getTitle() != null) {
                return marker;
            }
        }
        throw new AssertionError("no playing marker");
    }

    private static String point(JSONArray devices, int i) throws Exception {
        // Joins lat and lng with Java's double-to-string, the same way at() renders a LatLng, so
        // positions compare as equal strings; 22.5 and 114.0 give "22.5,114.0" either way.
        return devices.getJSONObject(i).getDouble("lat") + "," + devices.getJSONObject(i).getDouble("lng");
    }

    private static String at(LatLng position) {
        return position.latitude + "," + position.longitude;
    }

    private static ActivityController<DeviceHistoryView> openHistory(Intent intent) {
        ActivityController<DeviceHistoryView> opened = Robolectric.buildActivity(DeviceHistoryView.class, intent).setup();
        // Returns only once the replay has put at least one marker on the map.
        ServerRule.await(() -> !markers(opened.get()).isEmpty());
        return opened;
    }

    @Test
    public void listsTheDaysTripsWithTheirDetailsAndAnEmptyDaySaysNoResults() throws Exception {
        TravelReport activity = openTrips();
        // btn_last moves the screen back one day, which starts a new load.
        activity.findViewById(R.id.btn_last).performClick();
        awaitDay(activity, day(1));
        assertEquals(3, ((ListView) activity.findViewById(R.id.lv)).getAdapter().getCount());

        View trip = row(activity, "South Pier");
        assertTrue(text(trip, R.id.tv_time).startsWith(day(1) + " "));
        assertEquals("Driving:30min 8.4KM", text(trip, R.id.tv_content));
        assertTrue(text(trip, R.id.tv_e).endsWith("\nCivic Center"));
        // The nine counters are joined with spaces so one assertion shows them all in a single
        // message.
        assertEquals("2 1 2 8.4 801 17 48 0 0", text(trip, R.id.tv_number_acceleration) + " " + text(trip, R.id.tv_number_slow_down)
                + " " + text(trip, R.id.tv_number_turn) + " " + text(trip, R.id.tv_driven_distance) + " " + text(trip, R.id.tv_fuel_consumption)
                + " " + text(trip, R.id.tv_average_speed) + " " + text(trip, R.id.tv_maximum_speed) + " " + text(trip, R.id.tv_number_speeding)
                + " " + text(trip, R.id.tv_number_Idle_speed));
        assertEquals("1 1", text(row(activity, "East Port"), R.id.tv_number_speeding) + " " + text(row(activity, "East Port"), R.id.tv_number_Idle_speed));
        assertEquals(View.GONE, trip.findViewById(R.id.ll_child).getVisibility());
        // Clicking the row's group part expands its detail part from GONE to VISIBLE.
        trip.findViewById(R.id.ll_group).performClick();
        assertEquals(View.VISIBLE, trip.findViewById(R.id.ll_child).getVisibility());

        // A new screen built after this requests device 1004, for which the server has no trips
        // today.
        data.setSelectedDevice(1004);
        activity = Robolectric.buildActivity(TravelReport.class).setup().get();
        // Waits for this exact toast text rather than any toast, since toasts from the earlier
        // screen are counted too.
        ServerRule.await(() -> ShadowToast.shownToastCount() > 0 && "No trips on this day".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv)).getAdapter().getCount());
    }

    @Test
    public void aRecycledRowShowsItsOwnTripsEmptyFuelAndEmptyLastCounters() throws Exception {
        TravelReport activity = openTrips();
        // Feeds an answer straight into the screen's receive callback to control obdData: in the
        // second trip the fuel, speeding and idle fields are empty between dashes.
        activity.onWebServiceReceive("GetOBDHistory", 0, "{Code:1,arr:[{id:1,startTime:'08:00',endTime:'08:30',startAddress:'A',"
                + "endAddress:'B',obdData:'2-1-2-84-801-17-48-0-0'},{id:2,startTime:'09:00',endTime:'09:30',startAddress:'B',"
                + "endAddress:'A',obdData:'0-0-0-84--17-48--'}]}");
        ListView lv = activity.findViewById(R.id.lv);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("801", text(row, R.id.tv_fuel_consumption));
        // Passing the first row back as convertView makes the adapter reuse it, so the first
        // trip's 801 would stay unless the adapter writes every field for each trip.
        row = lv.getAdapter().getView(1, row, lv);
        // Joined with "|" so that three empty texts give exactly "||".
        assertEquals("||", text(row, R.id.tv_fuel_consumption) + "|" + text(row, R.id.tv_number_speeding) + "|" + text(row, R.id.tv_number_Idle_speed));
    }

    @Test
    public void dayButtonsMoveTheDayNotPastTodayAndAPickedDayComesBackAndLoads() throws Exception {
        TravelReport activity = openTrips();
        Button date = activity.findViewById(R.id.btn_date);
        // Today's date carries a "(today)" suffix, and btn_next on today leaves it unchanged, so
        // the day cannot move past today.
        assertEquals(day(0) + "(today)", date.getText().toString());
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(day(0) + "(today)", date.getText().toString());

        activity.findViewById(R.id.btn_last).performClick();
        assertEquals(day(1), date.getText().toString());
        awaitDay(activity, day(1));
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(day(0) + "(today)", date.getText().toString());
        awaitDay(activity, day(0));

        date.performClick();
        // The date button starts CalendarView; its intent is taken from the shadow and run as an
        // activity of its own.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarView.class.getName(), started.getComponent().getClassName());
        CalendarView calendarView = Robolectric.buildActivity(CalendarView.class, started).setup().get();
        KCalendar calendar = calendarView.findViewById(R.id.calendar);
        String picked = day(2);
        // Year and month come from the yyyy/MM/dd string, characters 0-3 and 5-6.
        calendar.showCalendar(Integer.parseInt(picked.substring(0, 4)), Integer.parseInt(picked.substring(5, 7)));
        View first = null;
        // Looks for the cell labelled "1" in the calendar's child 1, the row that must hold the
        // 1st of the month.
        for (int i = 0; first == null; i++) {
            View cell = ((ViewGroup) calendar.getChildAt(1)).getChildAt(i);
            first = ((TextView) cell).getText().toString().equals("1") ? cell : null;
        }
        // Counts from the 1st's column: if the 1st is in column 3 and the picked day is the 10th,
        // index is 3+9=12, which is row 1+12/7=2, column 12%7=5.
        int index = ((ViewGroup) calendar.getChildAt(1)).indexOfChild(first) + Integer.parseInt(picked.substring(8)) - 1;
        ((ViewGroup) calendar.getChildAt(1 + index / 7)).getChildAt(index % 7).performClick();
        // Picking a day finishes the calendar after it has set its result.
        assertTrue(calendarView.isFinishing());

        // Hands the calendar's result code and intent back to the trip screen as the system would,
        // which sets the date button and loads that day.
        shadowOf(activity).receiveResult(started, shadowOf(calendarView).getResultCode(), shadowOf(calendarView).getResultIntent());
        assertEquals(picked, date.getText().toString());
        awaitDay(activity, picked);
    }

    @Test
    public void aTripsReplayShowsTheTrackItsMarkersAndTheFirstPointWithItsPop() throws Exception {
        TravelReport activity = openTrips();
        activity.findViewById(R.id.btn_last).performClick();
        awaitDay(activity, day(1));
        // Clicking the row's top part requests the trip's track and only then starts
        // DeviceHistoryView, so the test waits for a started activity instead of checking at once.
        row(activity, "South Pier").findViewById(R.id.rl_top).performClick();
        ServerRule.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceHistoryView.class.getName(), started.getComponent().getClassName());
        // The track reaches the replay screen through the static AppData.Histroy, as JSON with a
        // devices array of 31 points for this trip.
        JSONArray devices = new JSONObject(AppData.Histroy).getJSONArray("devices");
        assertEquals(31, devices.length());

        ActivityController<DeviceHistoryView> opened = openHistory(started);
        DeviceHistoryView history = opened.get();
        List<Polyline> lines = onMap(history.getWindow().getDecorView(), Polyline.class, new ArrayList<>());
        assertEquals(1, lines.size());
        assertEquals(31, lines.get(0).getPoints().size());
        List<String> places = new ArrayList<>();
        for (Marker marker : markers(history)) {
            places.add(at(marker.getPosition()));
        }
        // Three markers in all: one at the first point, one at the last (index 30), and the
        // playing marker, which also stands on the first point when the track loads.
        assertTrue(places.contains(point(devices, 0)) && places.contains(point(devices, 30)));
        assertEquals(3, places.size());

        Marker playing = playing(history);
        assertEquals(point(devices, 0), at(playing.getPosition()));
        String pop = text(history.getWindow().getDecorView(), R.id.textcache);
        // The pop begins with the device name, the first point's pt field, its speed and course,
        // and zero mileage, as nothing has been covered yet.
        assertTrue(pop, pop.startsWith("Truck 01 GPS\n" + devices.getJSONObject(0).getString("pt") + "\nSpeed:48.0Km/h  Course:Northeast\nMileage:0.00m"));
        // The map is only handed out through a callback, so a one-element array carries it out of
        // the lambda.
        GoogleMap[] map = {null};
        ((MapFragment) history.getFragmentManager().findFragmentById(R.id.ggMapView)).getMapAsync(m -> map[0] = m);
        ServerRule.await(() -> map[0] != null);
        // Zoom 16 centred on the first point; compared with a tolerance because zoom is a float.
        assertEquals(16, map[0].getCameraPosition().zoom, 1e-6);
        assertEquals(point(devices, 0), at(map[0].getCameraPosition().target));

        // Turning the phone rebuilds the screen, which draws the same track again.
        opened.recreate();
        ServerRule.await(() -> !markers(opened.get()).isEmpty());
        assertEquals(31, onMap(opened.get().getWindow().getDecorView(), Polyline.class, new ArrayList<>()).get(0).getPoints().size());
    }

    @Test
    public void playAndTheSeekBarMoveTheMarkerAndThePopTellsThePointOrTheStop() throws Exception {
        // Trips of two days with the stops between them, cut at 101 points: the seek bar's max stays at 100,
        // so only the loading itself puts the marker on the first point.
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", "1001");
        // A span from 2041 to 170 minutes ago, of which SelectCount keeps the first 101 points.
        p.put("StartTime", f.format(rule.server.data.minutesAgo(2041)));
        p.put("EndTime", f.format(rule.server.data.minutesAgo(170)));
        p.put("MapType", "Google");
        p.put("SelectCount", "101");
        // Setting the static track directly lets the replay screen open with an empty Intent and
        // read it from there.
        AppData.Histroy = rule.server.call("GetDevicesHistory", p);
        JSONArray devices = new JSONObject(AppData.Histroy).getJSONArray("devices");
        assertEquals(101, devices.length());
        DeviceHistoryView history = openHistory(new Intent()).get();
        assertEquals(point(devices, 0), at(playing(history).getPosition()));
        assertEquals(6, markers(history).size());

        SeekBar seekBar = history.findViewById(R.id.seekBar_play);
        ((SeekBar) history.findViewById(R.id.seekBar_Speed)).setProgress(0);
        CheckBox play = history.findViewById(R.id.checkBox_play);
        play.performClick();
        // Waits for at least two steps of play; after stopping, the marker must stand on the point
        // whose index is the seek bar's progress.
        ServerRule.await(() -> seekBar.getProgress() >= 2);
        play.performClick();
        assertFalse(play.isChecked());
        assertEquals(point(devices, seekBar.getProgress()), at(playing(history).getPosition()));

        // Setting the progress moves the marker without playing.
        seekBar.setProgress(10);
        assertEquals(point(devices, 10), at(playing(history).getPosition()));
        String pop = text(history.getWindow().getDecorView(), R.id.textcache);
        assertTrue(pop, pop.contains("\n" + devices.getJSONObject(10).getString("pt") + "\nSpeed:48.0Km/h  Course:Northeast\nMileage:2.8"));
        // At 51 the pop tells a stop instead of a point: its start is point 51's pt and its end
        // point 52's, parked for 1h20min.
        seekBar.setProgress(51);
        pop = text(history.getWindow().getDecorView(), R.id.textcache);
        assertTrue(pop, pop.contains("\nStart:" + devices.getJSONObject(51).getString("pt") + "\nEnd:" + devices.getJSONObject(52).getString("pt") + "\nParked:1h20min\nMileage:"));
    }
}
