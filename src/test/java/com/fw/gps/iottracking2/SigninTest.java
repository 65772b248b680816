/*
 * Robolectric tests of the Login screen signing in by account, by device, through the demo button,
 * and again from remembered credentials, all against the ServerRule server. signIn types into the
 * screen and presses the button, next waits for and takes the activity the app started, and toast
 * waits for the message a failed attempt shows. These helpers are static and package-visible, so
 * other tests in the package can reuse them. The tab shadows in the Config let the real tab
 * classes run for the screens opened after sign-in.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.iottracking2.activity.Home;
import com.fw.gps.iottracking2.activity.Login;
import com.fw.gps.iottracking2.activity.Main;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class})
public class SigninTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private AppData appData;

    @Before
    public void setUp() {
        // ServerRule cleared the singleton first, so this instance starts with no stored sign-in.
        appData = AppData.GetInstance(RuntimeEnvironment.getApplication());
    }

    static Login login() {
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    /** Types into Login (the account tab when account) and presses the button. */
    static void signIn(Login login, boolean account, String server, String name, String pass) {
        if (account) {
            // Account sign-in first switches to the account tab; when account is false the default
            // tab is used, which the tests treat as the plate or device sign-in.
            login.findViewById(R.id.ll_user_login).performClick();
        }
        ((EditText) login.findViewById(R.id.editText_Server)).setText(server);
        ((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
        ((EditText) login.findViewById(R.id.editText_Password)).setText(pass);
        login.findViewById(R.id.button_login).performClick();
    }

    /** The next activity the app started, once it has asked for one. */
    static Intent next(Activity activity) {
        // A one-element array lets the lambda store the Intent it finds. getNextStartedActivity
        // removes the Intent from the queue, so it is captured on the same poll that sees it.
        Intent[] started = new Intent[1];
        ServerRule.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The toast a sign-in shows. */
    static String toast(Login login, boolean account, String name, String pass) {
        // Clears toasts left by earlier attempts on the same screen, so the wait below sees only
        // this attempt's toast.
        ShadowToast.reset();
        signIn(login, account, "www.tracker-server.example", name, pass);
        ServerRule.await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void accountSignInOnNewServerOpensMainWithTheDevices() {
        Login login = login();
        signIn(login, true, "www.tracker-server.example", "888", "123456");
        // The bare host typed into the form is stored as the server, and the full service URL is
        // built from it.
        assertEquals(Main.class.getName(), next(login).getComponent().getClassName());
        assertEquals("www.tracker-server.example", appData.getServer());
        assertEquals("http://www.tracker-server.example:8088/openapiv3.asmx", appData.getServerPath());
        assertEquals(0, appData.getLoginType());
        assertEquals(1, appData.getUserId());
        // Account 888 has 7 devices, and the list is stored in Application's static device list.
        assertEquals(7, Application.GetDeviceListArray().length());
        // Login finishes itself after starting Main.
        ServerRule.await(login::isFinishing);
    }

    @Test
    public void signInFailuresGiveTheirMessages() {
        Login login = login();
        // A new Login is built for each case, so one attempt's text and state do not carry into
        // the next.
        assertEquals(login.getString(R.string.password_cannot_be_null), toast(login, true, "888", ""));
        login = login();
        assertEquals(login.getString(R.string.username_or_password_error), toast(login, true, "888", "wrong"));
        login = login();
        // False selects the non-account tab, where a wrong plate and password give a different
        // message.
        assertEquals(login.getString(R.string.plate_or_password_error), toast(login, false, "B-1002", "000000"));
        login = login();
        // The credentials are accepted but the account owns no devices, which gives the "no
        // device" message.
        assertEquals(login.getString(R.string.nodevice), toast(login, true, "empty", "empty123"));
        // None of the four failed attempts started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void deviceSignInOpensThatDevicesHome() {
        Login login = login();
        signIn(login, false, "www.tracker-server.example", "868120000000002", "123456");
        Intent intent = next(login);
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, appData.getLoginType());
        // Device sign-in selects that device (1002) and sets login type 1.
        assertEquals(1002, appData.getSelectedDevice());
        // Home is built from the Intent Login sent, and its title shows that device's name.
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        assertEquals("Van 02", ((TextView) home.findViewById(R.id.textView_Title)).getText().toString());
    }

    @Test
    public void demoButtonSignsInAs888() {
        Login login = login();
        login.findViewById(R.id.bt_experience).performClick();
        assertEquals(Main.class.getName(), next(login).getComponent().getClassName());
        assertEquals("http://app.tracker-server.example:8088/openapiv3.asmx", appData.getServerPath());
        assertEquals(1, appData.getUserId());
        // The demo sign-in stores the key the server issued.
        assertEquals(rule.server.data.key2018, appData.getkey2018());
    }

    @Test
    public void aPlateSignInAfterAFailedDemoOpensThatDevicesHome() throws Exception {
        // Changing account 1's password on the server makes the demo sign-in fail, and the test
        // waits for its toast before trying again.
        rule.server.data.account(1).put("password", "changed");
        Login login = login();
        login.findViewById(R.id.bt_experience).performClick();
        ServerRule.await(() -> ShadowToast.getLatestToast() != null);
        // The same Login screen is still usable after the failed demo, and a device sign-in from
        // it still reaches Home.
        signIn(login, false, "www.tracker-server.example", "868120000000002", "123456");
        assertEquals(Home.class.getName(), next(login).getComponent().getClassName());
        assertEquals(1, appData.getLoginType());
    }

    @Test
    public void rememberedSignedInUserIsSignedInAgainOnTheNextStart() {
        Login login = login();
        ((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(true);
        signIn(login, true, "www.tracker-server.example", "fleet", "fleet123");
        next(login);

        // A new Login built in the same test fills in the stored user name and signs in again by
        // itself, as user 2.
        Login again = login();
        assertEquals("fleet", ((EditText) again.findViewById(R.id.editText_UserName)).getText().toString());
        assertEquals(Main.class.getName(), next(again).getComponent().getClassName());
        assertEquals(2, appData.getUserId());
    }
}
