/*
 * Robolectric tests of the password, account-details and Home screens against the server that
 * ServerRule provides. Each test starts from AppData set up as account user 1 with login type 0,
 * drives a screen through its views, and checks the toast or fields shown. It also checks what the
 * server then holds, either by reading its data or by calling its Login method directly.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.iottracking2.activity.Home;
import com.fw.gps.iottracking2.activity.Password;
import com.fw.gps.iottracking2.activity.Setting;
import com.fw.gps.iottracking2.activity.UserInfo;
import com.fw.gps.iottracking2.util.AppData;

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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private AppData data;

    @Before
    public void signIn() {
        data = AppData.GetInstance(RuntimeEnvironment.getApplication());
        data.setServerPath("http://app.tracker-server.example:8088/openapiv3.asmx");
        data.setLoginType(0);
        data.setUserId(1);
        data.setTimeZone("8:00");
    }

    /** Fills the three fields and saves; answers the toast it gives. */
    private static String save(Activity activity, String old, String password, String again) {
        ((EditText) activity.findViewById(R.id.editText_password)).setText(old);
        ((EditText) activity.findViewById(R.id.editText_newpassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editText_newpassword2)).setText(again);
        // Clears earlier toasts so the wait below can only end on the toast this click causes.
        ShadowToast.reset();
        activity.findViewById(R.id.button_save).performClick();
        ServerRule.await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private String login(int type, String name, String pass) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("LoginType", String.valueOf(type));
        p.put("Name", name);
        p.put("Pass", pass);
        // Answers the Login reply's state field as text, so tests compare it with strings such as
        // 0.
        return String.valueOf(new JSONObject(rule.server.call("Login", p)).getInt("state"));
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void eachCheckGivesItsMessageAndSendsNothing() throws Exception {
        Password activity = Robolectric.buildActivity(Password.class).setup().get();
        // A single space counts as an empty old password.
        assertEquals(str(R.string.old_password_cannot_be_empty), save(activity, " ", "654321", "654321"));
        assertEquals(str(R.string.new_password_cannot_be_empty), save(activity, "123456", "", ""));
        // Five characters is rejected as too short, while the six-character passwords used below
        // are accepted.
        assertEquals(str(R.string.new_password_length_error), save(activity, "123456", "65432", "65432"));
        assertEquals(str(R.string.confirm_password_error), save(activity, "123456", "654321", "654320"));
        // The stored password is still 123456, so none of the four failed checks changed it on the
        // server.
        assertEquals("123456", rule.server.data.account(1).getString("password"));
    }

    @Test
    public void anAccountsPasswordChangesOnlyWithTheRightOldOne() throws Exception {
        Password activity = Robolectric.buildActivity(Password.class).setup().get();
        // A wrong old password gets the failure toast and leaves the screen open; Login with
        // abcdef still gives state 1001.
        assertEquals(str(R.string.change_password_fail), save(activity, "654321", "abcdef", "abcdef"));
        assertFalse(activity.isFinishing());
        assertEquals("1001", login(0, "888", "abcdef"));

        // A new password padded with spaces still matches the unpadded confirmation and is saved
        // without the spaces.
        assertEquals(str(R.string.change_password_success), save(activity, "123456", " abcdef ", "abcdef"));
        assertTrue(activity.isFinishing());
        // On success the app's stored password is updated as well.
        assertEquals("abcdef", data.getUserPass());
        assertEquals("0", login(0, "888", "abcdef"));
        assertEquals("1001", login(0, "888", "123456"));
    }

    @Test
    public void aDevicesPasswordChangesForADeviceSignIn() throws Exception {
        // A device sign-in: login type 1 and selected device 1002 instead of a user id.
        data.setLoginType(1);
        data.setUserId(0);
        data.setSelectedDevice(1002);
        Password activity = Robolectric.buildActivity(Password.class).setup().get();
        assertEquals(str(R.string.change_password_fail), save(activity, "abcdef", "abcdef", "abcdef"));
        assertEquals(str(R.string.change_password_success), save(activity, "123456", "abcdef", "abcdef"));
        assertEquals("0", login(1, "868120000000002", "abcdef"));
        assertEquals("1002", login(1, "868120000000002", "123456"));
        // Account 1 keeps 123456, so the change went only to the device.
        assertEquals("123456", rule.server.data.account(1).getString("password"));
    }

    @Test
    public void theAccountsDetailsShowWhatTheServerHolds() throws Exception {
        data.setUserId(2);
        UserInfo activity = Robolectric.buildActivity(UserInfo.class).setup().get();
        TextView address = activity.findViewById(R.id.textView_address);
        // Waits for the address field to be filled before comparing any field.
        ServerRule.await(() -> address.getText().length() > 0);
        JSONObject account = rule.server.data.account(2);
        assertEquals(account.getString("name"), ((TextView) activity.findViewById(R.id.textView_customername)).getText().toString());
        // The user name is compared with a fixed string rather than a field of the stored account.
        assertEquals("fleet", ((TextView) activity.findViewById(R.id.textView_username)).getText().toString());
        assertEquals(account.getString("contact"), ((TextView) activity.findViewById(R.id.textView_contact)).getText().toString());
        assertEquals(account.getString("phone"), ((TextView) activity.findViewById(R.id.textView_contactphone)).getText().toString());
        assertEquals(account.getString("email"), ((TextView) activity.findViewById(R.id.textView_email)).getText().toString());
        assertEquals(account.getString("address"), address.getText().toString());
    }

    /** The started screen of Home's entry with that title, or null when Home has none. */
    private static String entry(Home home, int title) {
        ListView listView = home.findViewById(R.id.listView);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Rows are made through the adapter's getView rather than read from the ListView, so
            // every entry is checked.
            View row = listView.getAdapter().getView(i, null, listView);
            if (((TextView) row.findViewById(R.id.textView_name)).getText().toString().equals(str(title))) {
                listView.performItemClick(row, i, i);
                return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void homesEntriesOpenTheScreensAndTheAccountsOnlyForAnAccount() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(Setting.class.getName(), entry(home, R.string.home_commands));
        assertEquals(Password.class.getName(), entry(home, R.string.home_password));
        assertEquals(UserInfo.class.getName(), entry(home, R.string.home_account));
        data.setLoginType(1);
        // Home is built again so the new login type applies from setup.
        home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(Password.class.getName(), entry(home, R.string.home_password));
        // For a device sign-in Home has no account entry, while the password entry stays.
        assertNull(entry(home, R.string.home_account));
    }
}
