/*
 * Robolectric tests that drive the Setting and SettingRecord screens against the tracking server
 * that ServerRule starts for each test. Before any screen is built, signIn signs in as account 888
 * by filling AppData and handing Application that account's device list. The helpers cooperate:
 * open waits for the load's progress dialog to close, items maps titles to list positions, click
 * uses those positions, and fields reads the dialog it returns. The assertions then check the
 * server's seed JSON for the commands and settings the app stored, sent or got answered.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.iottracking2.activity.Password;
import com.fw.gps.iottracking2.activity.Setting;
import com.fw.gps.iottracking2.activity.SettingRecord;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * ServerRule set AppData's singleton to null, so GetInstance here builds a new one bound to
     * this test's application.
     */
    private AppData data;

    /** Signed in to account 888 with its device list, as Login leaves it. */
    @Before
    public void signIn() throws Exception {
        data = AppData.GetInstance(RuntimeEnvironment.getApplication());
        data.setServerPath("http://app.tracker-server.example:8088/openapiv3.asmx");
        data.setLoginType(0);
        data.setUserId(1);
        data.setTimeZone("8:00");
        // Ten "1" characters: with no device flag turned off, every setting item opens its dialog
        // until a test replaces this string.
        data.setCommand("1111111111");
        Map<String, String> p = new HashMap<>();
        p.put("ID", "1");
        // The device list comes straight from the server's GetDeviceList call for user ID 1, the
        // id set just above. Its "arr" array and the raw reply are both handed to Application, the
        // same state Login would leave behind.
        String list = rule.server.call("GetDeviceList", p);
        ((Application) RuntimeEnvironment.getApplication()).SetDeviceListArray(new JSONObject(list).getJSONArray("arr"), list);
    }

    private Setting open(int device) {
        // The device is selected before the activity is built, so Setting reads it when setup runs
        // onCreate.
        data.setSelectedDevice(device);
        Setting activity = Robolectric.buildActivity(Setting.class).setup().get();
        // Blocks until the settings request has finished, so item clicks and dialog contents see
        // the loaded values.
        ServerRule.await(SettingTest::loaded);
        return activity;
    }

    /** The last request's progress dialog has come and gone. */
    private static boolean loaded() {
        // True only once some dialog exists and has been dismissed. If no dialog was ever shown,
        // await keeps polling until its 20 s limit.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && !d.isShowing();
    }

    private static List<String> items(ListView listView) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, so the list's position i matches
            // index i in the returned list, which click relies on for indexOf.
            View row = listView.getAdapter().getView(i, null, listView);
            items.add(((TextView) row.findViewById(R.id.textView_name)).getText().toString());
        }
        return items;
    }

    /** Clicks the item with that title and answers its dialog (null: none opened). */
    private AlertDialog click(Setting activity, int title) {
        ListView listView = activity.findViewById(R.id.listView);
        // Records the dialog that was already showing, so an older alert is not mistaken for one
        // opened by this click.
        Dialog before = ShadowDialog.getLatestDialog();
        // performItemClick takes a null view and id 0; the position is the index of the translated
        // title among the rows.
        listView.performItemClick(null, items(listView).indexOf(activity.getString(title)), 0);
        // Runs the work the click posted to the main looper, so any dialog it opens is created
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog after = ShadowAlertDialog.getLatestAlertDialog();
        // Null covers three cases: no alert at all, the same alert as before, or an alert already
        // dismissed. The flag tests use that null to show that a disabled item opened nothing.
        return after != null && after != before && after.isShowing() ? (AlertDialog) after : null;
    }

    private static List<EditText> fields(AlertDialog dialog) {
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        List<EditText> fields = new ArrayList<>();
        // Only direct children of the dialog's custom view are scanned, in layout order, so index
        // 0 is the first EditText placed in the layout. EditTexts nested in inner groups are not
        // returned.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText) {
                fields.add((EditText) layout.getChildAt(i));
            }
        }
        return fields;
    }

    private static String str(int id) {
        // Resolves against the application's resources, so expected titles and toasts use the same
        // strings the app shows.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void eachModelFamilyGetsItsOwnCommandsAndADisabledFlagDoesNothing() {
        // OBD (93): only the OBD settings, then the password.
        List<String> obd = items(open(1001).findViewById(R.id.listView));
        // Device 1001's list has exactly 11 items, and the first one is the idle alarm setting.
        assertEquals(11, obd.size());
        assertEquals(str(R.string.Idle_alarm_setting), obd.get(0));
        assertFalse(obd.contains(str(R.string.centernumber)));
        // AK (106): shock alarm and the modes, no oil cut.
        List<String> ak = items(open(1002).findViewById(R.id.listView));
        assertTrue(ak.contains(str(R.string.open_shock_alarm)) && ak.contains(str(R.string.intelligent_mode))
                && ak.contains(str(R.string.remote_shutdown)));
        assertFalse(ak.contains(str(R.string.oilon)) || ak.contains(str(R.string.setfence)));
        // 72: a fence but no SOS numbers; 102: its job settings; 94: no remote restart.
        List<String> m72 = items(open(1003).findViewById(R.id.listView));
        assertTrue(m72.contains(str(R.string.slope_angel_setting)) && m72.contains(str(R.string.setfence)));
        assertFalse(m72.contains(str(R.string.sosnumber)));
        assertTrue(items(open(1004).findViewById(R.id.listView)).contains(str(R.string.single_job_setting)));
        // Device 1005's screen is kept open, because the flag checks below click items on it.
        Setting other = open(1005);
        List<String> m94 = items(other.findViewById(R.id.listView));
        assertTrue(m94.contains(str(R.string.oiloff)) && m94.contains(str(R.string.sosnumber)));
        assertFalse(m94.contains(str(R.string.remote_restart)));

        // The device's flags: oil cut is the first, the centre number the ninth.
        data.setCommand("0-1-1-1-1-1-1-1-0-1");
        assertNull(click(other, R.string.oiloff));
        assertNull(click(other, R.string.centernumber));
        assertTrue(click(other, R.string.oilon).isShowing());
        data.setCommand("1-1-1-1-1-1-1-1-1-1");
        assertTrue(click(other, R.string.centernumber).isShowing());
        // Eight flags: none for the centre or SOS number, so both open.
        data.setCommand("1-1-1-1-1-1-1-1");
        assertTrue(click(other, R.string.centernumber).isShowing());
        assertTrue(click(other, R.string.sosnumber).isShowing());

        // The last item opens Password.
        click(other, R.string.change_password);
        assertEquals(Password.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sosNumbersAreSentAnsweredAndReloaded() throws Exception {
        Setting activity = open(1002);
        // Counts the commands stored before any send, so the rejected submit can be shown to add
        // none.
        int commands = rule.server.data.seed.getJSONArray("commands").length();
        AlertDialog dialog = click(activity, R.string.sosnumber);
        // The first SOS field is filled from the settings the server holds for device 1002.
        assertEquals("13800000022", fields(dialog).get(0).getText().toString());
        // The first number is required: the dialog opens again and nothing is sent.
        fields(dialog).get(0).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A rejected submit shows a new alert instance rather than keeping the old one open, which
        // assertNotSame checks.
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertEquals(commands, rule.server.data.seed.getJSONArray("commands").length());

        fields(again).get(0).setText("13911112222");
        fields(again).get(1).setText("13933334444");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The success toast comes first. A reload then shows another progress dialog, so the
        // second wait lets it finish before the seed is read.
        ServerRule.await(() -> str(R.string.commandsendsuccess).equals(ShadowToast.getTextOfLatestToast()));
        ServerRule.await(SettingTest::loaded);
        // The server keeps settings per device, keyed by the id as a string, and stores the
        // numbers as sos1 and sos2.
        JSONObject settings = rule.server.data.seed.getJSONObject("settings").getJSONObject("1002");
        assertEquals("13911112222", settings.getString("sos1"));
        assertEquals("13933334444", settings.getString("sos2"));
        // The reloaded settings fill the dialog.
        List<EditText> shown = fields(click(activity, R.string.sosnumber));
        assertEquals("13911112222", shown.get(0).getText().toString());
        assertEquals("13933334444", shown.get(1).getText().toString());
    }

    /**
     * Only submits; callers wait for whichever toast or dialog the device's state leads to.
     */
    private void sendCentreNumber(Setting activity) {
        AlertDialog dialog = click(activity, R.string.centernumber);
        fields(dialog).get(0).setText("13955556666");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anOfflineDeviceKeepsTheCommandAndASilentOnesWaitRunsOut() throws Exception {
        sendCentreNumber(open(1003));
        // For device 1003 the app shows the "saved" toast instead of sending, and the server's
        // newest command stays unsent (isSend 0).
        ServerRule.await(() -> str(R.string.commandsave).equals(ShadowToast.getTextOfLatestToast()));
        JSONArray commands = rule.server.data.seed.getJSONArray("commands");
        JSONObject kept = commands.getJSONObject(commands.length() - 1);
        assertEquals(1003, kept.getInt("deviceId"));
        assertEquals(0, kept.getInt("isSend"));

        // Three polls 5 s apart, then the time-out, long before the 50 s timer would give it.
        sendCentreNumber(open(1007));
        // Waits for the progress dialog that carries the wait-for-response message, after the send
        // itself has succeeded.
        ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && str(R.string.commandsendwaitresponse).equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        // A reference is kept because later dialogs replace the latest one, and the test must see
        // this exact dialog close.
        Dialog waiting = ShadowDialog.getLatestDialog();
        ServerRule.await(() -> str(R.string.commandsendtimeout).equals(ShadowToast.getTextOfLatestToast()));
        ServerRule.await(() -> !waiting.isShowing());
        // The device never answered, so the newest command still has isResponse 0 after the
        // time-out.
        assertEquals(0, commands.getJSONObject(commands.length() - 1).getInt("isResponse"));
    }

    private static ListView record(int device) {
        // Selects the device through the singleton before building SettingRecord, so its first
        // query asks for that device's commands.
        AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(device);
        return Robolectric.buildActivity(SettingRecord.class).setup().get().findViewById(R.id.listView);
    }

    /** A row's name, status, send time and answer (null when hidden). */
    private static String[] row(ListView listView, int i) {
        View row = listView.getAdapter().getView(i, null, listView);
        TextView answer = row.findViewById(R.id.list_item_textView_Command);
        return new String[] {((TextView) row.findViewById(R.id.list_item_textView_Name)).getText().toString(),
                ((TextView) row.findViewById(R.id.list_item_textView_Status)).getText().toString(),
                ((TextView) row.findViewById(R.id.list_item_textView_ReTime)).getText().toString(),
                answer.getVisibility() == View.VISIBLE ? answer.getText().toString() : null};
    }

    @Test
    public void theRecordListsTheCommandsByPagesWithTheirStatesAndRefreshes() throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("DeviceID", "1003");
        p.put("CommandType", "S7101");
        // Sends 30 commands with parameters 13900000010 through 13900000039. The server answers
        // each with "-5", the reply the test expects for device 1003.
        for (int i = 0; i < 30; i++) {
            p.put("Paramter", "139000000" + (10 + i));
            assertEquals("-5", rule.server.call("SendCommandByAPP", p));
        }
        ListView offline = record(1003);
        // The first page holds exactly the 30 new commands, and the newest is still waiting to be
        // sent with no answer shown.
        ServerRule.await(() -> offline.getAdapter().getCount() == 30);
        assertEquals(str(R.string.commandwaitsend), row(offline, 0)[1]);
        assertNull(row(offline, 0)[3]);
        // Scrolled to the end, the second page follows: the seed's older command.
        offline.setSelection(29);
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(offline, "mOnScrollListener")
                .onScrollStateChanged(offline, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page adds the one older command from the seed, giving 31 rows.
        ServerRule.await(() -> offline.getAdapter().getCount() == 31);

        ListView silent = record(1007);
        ServerRule.await(() -> silent.getAdapter().getCount() == 1);
        // Device 1007's command shows the "sending" status, because that device never answers.
        assertEquals(str(R.string.commandsending), row(silent, 0)[1]);

        ListView answered = record(1001);
        ServerRule.await(() -> answered.getAdapter().getCount() == 2);
        assertEquals(str(R.string.commandsendsuccess), row(answered, 0)[1]);
        // Row 0 of device 1001 is its answered command, and the reply text is visible.
        assertEquals("OBD0033=10 OK", row(answered, 0)[3]);
        p.put("DeviceID", "1001");
        p.put("CommandType", "OBD0055");
        p.put("Paramter", "100");
        // Called directly, SendCommandByAPP returns the new command's id as a string, and that id
        // matches the newest stored command.
        int id = Integer.parseInt(rule.server.call("SendCommandByAPP", p));
        JSONArray commands = rule.server.data.seed.getJSONArray("commands");
        JSONObject sent = commands.getJSONObject(commands.length() - 1);
        assertEquals(id, sent.getInt("id"));
        // Waits until the server marks the command answered, so the refresh has an answer to show.
        ServerRule.await(() -> sent.optInt("isResponse") == 1);
        ((View) answered.getParent()).getRootView().findViewById(R.id.button_refresh).performClick();
        ServerRule.await(() -> answered.getAdapter().getCount() == 3);
        String[] top = row(answered, 0);
        // After the refresh the newest command is the first row, showing its name, success status,
        // a response-time label and the reply text.
        assertEquals("Speed alarm", top[0]);
        assertEquals(str(R.string.commandsendsuccess), top[1]);
        assertTrue(top[2].startsWith(str(R.string.responsetime) + ":"));
        assertEquals("OBD0055=100 OK", top[3]);
    }
}
