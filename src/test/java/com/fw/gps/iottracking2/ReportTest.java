/*
 * Robolectric tests of the mileage and parking reports. A form activity (MileageCount or Parking)
 * takes a date range through DatePickerDialogs, asks the server for the report and starts a view
 * activity with the raw reply in the "list" extra. The view activity then lays that reply out as
 * rows. Tests build the expected reply by calling the same server method directly with whole-day
 * bounds, compare it with the extra, and check each row's text against it. signIn runs before
 * every test and selects device 1001, named "Truck 01", for user 1.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.iottracking2.activity.MileageCount;
import com.fw.gps.iottracking2.activity.MileageCountView;
import com.fw.gps.iottracking2.activity.Parking;
import com.fw.gps.iottracking2.activity.ParkingView;
import com.fw.gps.iottracking2.util.AppData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Rule
    public ServerRule rule = new ServerRule();

    @Before
    public void signIn() {
        AppData data = AppData.GetInstance(RuntimeEnvironment.getApplication());
        data.setServerPath("http://app.tracker-server.example:8088/openapiv3.asmx");
        data.setUserId(1);
        data.setLoginType(0);
        data.setSelectedDevice(1001);
        data.setSelectedDeviceName("Truck 01");
        data.setLogin(true);
    }

    /** A date the given number of days before today. */
    private static Calendar daysAgo(int days) {
        // Keeps the current time of day; only the date part is used by pick and report.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    /** Clicks a date field and sets its picker to the day, as a user would. */
    private static void pick(Activity activity, int field, Calendar day) {
        activity.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH and the picker's month are both zero-based, so the value passes through
        // unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work so the field shows the picked date before the next step.
        shadowOf(activity.getMainLooper()).idle();
    }

    /** What the server computes for the device over whole days from one date to another. */
    private String report(String method, Calendar from, Calendar to) throws Exception {
        // Bounds of 00:00:00 and 23:59:59 cover whole days; for example, daysAgo(4) to daysAgo(2)
        // spans three calendar days.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", "1001");
        p.put("StartDates", day.format(from.getTime()) + " 00:00:00");
        p.put("EndDates", day.format(to.getTime()) + " 23:59:59");
        return rule.server.call(method, p);
    }

    /**
     * The form starts the view only after the server answers, so this polls until an intent
     * appears; the one-element array lets the lambda hand the intent back.
     */
    private static Intent awaitStarted(Activity activity) {
        Intent[] started = new Intent[1];
        ServerRule.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void mileageReportListsARowPerDay() throws Exception {
        MileageCount form = Robolectric.buildActivity(MileageCount.class).setup().get();
        pick(form, R.id.mychildhistory_editText_startdate, daysAgo(4));
        pick(form, R.id.mychildhistory_editText_enddate, daysAgo(2));
        form.findViewById(R.id.mychildhistory_button).performClick();
        Intent intent = awaitStarted(form);
        assertEquals(MileageCountView.class.getName(), intent.getComponent().getClassName());
        String expected = report("GetReport", daysAgo(4), daysAgo(2));
        // The extra carries the server's reply string exactly as returned.
        assertEquals(expected, intent.getStringExtra("list"));

        MileageCountView view = Robolectric.buildActivity(MileageCountView.class, intent).setup().get();
        ListView list = view.findViewById(R.id.listView);
        JSONArray reports = new JSONObject(expected).getJSONArray("reports");
        assertEquals(reports.length(), list.getAdapter().getCount());
        // Guards against an empty report, which would let the row loop pass without checking
        // anything.
        assertTrue(reports.length() > 0);
        for (int i = 0; i < reports.length(); i++) {
            JSONObject r = reports.getJSONObject(i);
            View row = list.getAdapter().getView(i, null, list);
            // The name column comes from the selected device name set in signIn, not from the
            // report.
            assertEquals("Truck 01", text(row, R.id.tv_name));
            assertEquals(r.getString("distance"), text(row, R.id.tv_mileage));
            assertEquals(r.getString("warnCount"), text(row, R.id.tv_warn_count));
            assertEquals(r.getString("stopCount"), text(row, R.id.tv_stop_count));
            assertEquals(r.getString("speedLimitCount"), text(row, R.id.tv_speed_limit_count));
            assertEquals(r.getString("createDate"), text(row, R.id.tv_time));
        }
    }

    @Test
    public void mileageRangeWithoutDataSaysNoResult() {
        MileageCount form = Robolectric.buildActivity(MileageCount.class).setup().get();
        // The server has no mileage data from 30 to 20 days ago, so the form shows a toast and
        // starts nothing.
        pick(form, R.id.mychildhistory_editText_startdate, daysAgo(30));
        pick(form, R.id.mychildhistory_editText_enddate, daysAgo(20));
        form.findViewById(R.id.mychildhistory_button).performClick();
        ServerRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(form.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void mileageFormWarnsOfBadRanges() {
        MileageCount form = Robolectric.buildActivity(MileageCount.class).setup().get();
        // A start date after the end date is refused with an alert before any request is made.
        pick(form, R.id.mychildhistory_editText_startdate, daysAgo(2));
        pick(form, R.id.mychildhistory_editText_enddate, daysAgo(3));
        form.findViewById(R.id.mychildhistory_button).performClick();
        assertEquals(form.getString(R.string.waring_start_time_is_after_end),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the end moved to one day ago, the start is no longer after the end, and the same
        // button gives the selectedOnly2Days message instead.
        pick(form, R.id.mychildhistory_editText_enddate, daysAgo(1));
        form.findViewById(R.id.mychildhistory_button).performClick();
        assertEquals(form.getString(R.string.selectedOnly2Days),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Idling first shows that no report activity starts even after posted work has run.
        shadowOf(form.getMainLooper()).idle();
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void parkingReportListsTheStops() throws Exception {
        // The default range is the day two days ago.
        Parking form = Robolectric.buildActivity(Parking.class).setup().get();
        form.findViewById(R.id.mychildhistory_button).performClick();
        Intent intent = awaitStarted(form);
        assertEquals(ParkingView.class.getName(), intent.getComponent().getClassName());
        assertEquals(report("GetStopReport", daysAgo(2), daysAgo(2)), intent.getStringExtra("list"));

        ParkingView view = Robolectric.buildActivity(ParkingView.class, intent).setup().get();
        ListView list = view.findViewById(R.id.listView);
        JSONArray reports = new JSONObject(intent.getStringExtra("list")).getJSONArray("reports");
        assertEquals(reports.length(), list.getAdapter().getCount());
        // At least one row must show a stop of 4 hours 30 minutes whose address reads "Civic
        // Center".
        boolean parkedAtCivicCenter = false;
        for (int i = 0; i < reports.length(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(reports.getJSONObject(i).getString("startTime"), text(row, R.id.list_item_textView_StartTime));
            assertEquals(reports.getJSONObject(i).getString("endTime"), text(row, R.id.list_item_textView_EndTime));
            parkedAtCivicCenter |= text(row, R.id.list_item_textView_parkingTime).equals("4" + view.getString(R.string.hour) + "30" + view.getString(R.string.minute))
                    && text(row, R.id.list_item_textView_address).equals("Civic Center");
        }
        assertTrue(parkedAtCivicCenter);
    }

    @Test
    public void parkingStopWithoutNamedPlaceShowsCoordinates() throws Exception {
        // Without "places" in the server's seed no stop has a named place, so the address falls
        // back to coordinates.
        rule.server.data.seed.remove("places");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParkingView.class)
                .putExtra("list", report("GetStopReport", daysAgo(3), daysAgo(2)));
        ParkingView view = Robolectric.buildActivity(ParkingView.class, intent).setup().get();
        ListView list = view.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        // The fallback is "lat:" and "lng:" with six decimals each, separated by two spaces.
        assertTrue(text(row, R.id.list_item_textView_address).matches("lat:22\\.\\d{6}  lng:114\\.\\d{6}"));
    }
}
