/*
 * Robolectric tests of the Alert service. Each test signs in through the Login screen, enables
 * alarms in Home, and then fires the service's scheduled alarm by hand to make it poll the server
 * that ServerRule provides. New alarms added to the server's seed data must appear as
 * notifications whose id is the alarm id plus 10000. Tapping one must open Main for an account or
 * Message for a device, and restarting or destroying the service must end its polling threads.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.fw.gps.iottracking2.activity.Home;
import com.fw.gps.iottracking2.activity.Login;
import com.fw.gps.iottracking2.activity.Main;
import com.fw.gps.iottracking2.activity.Message;
import com.fw.gps.iottracking2.service.Alert;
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
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/**
 * Replaces the default shadows for tab activities, tab hosts and tab specs with the TabShadows
 * classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class})
public class AlertTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private Context app;
    private Alert alert;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    // Interrupts the service's polling thread, read from its private getThread field, so it does
    // not outlive the test.
    @After
    public void tearDown() {
        ((Thread) ReflectionHelpers.getField(alert, "getThread")).interrupt();
    }

    private Intent signIn(boolean account, String name, String pass) {
        Login login = SigninTest.login();
        SigninTest.signIn(login, account, "www.tracker-server.example", name, pass);
        // Answers the Intent the Login screen starts after signing in.
        return SigninTest.next(login);
    }

    /** Turns alarms on in Home and runs the service Home starts. */
    private void alarmsOn() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.checkBox_alarm).performClick();
        // Clicking the alarm box must have started the Alert service; Robolectric only records
        // started services, so it is then created and started here.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Alert.class.getName(), service.getComponent().getClassName());
        alert = Robolectric.buildService(Alert.class, service).create().startCommand(0, 1).get();
    }

    /** The next poll (the service's repeating alarm fires). */
    private void poll() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled alarm's PendingIntent directly instead of waiting for its time.
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
    }

    private void awaitLastAlarm(int id) {
        // Reads the service's private alarmId field until it equals the given id.
        ServerRule.await(() -> (int) ReflectionHelpers.getField(alert, "alarmId") == id);
    }

    private void addAlarm(int id, int deviceId, String warn) throws Exception {
        rule.server.data.seed.getJSONArray("alarms").put(new JSONObject()
                .put("id", id).put("deviceId", deviceId).put("minutesAgo", 0).put("warn", warn));
    }

    private Notification awaitNotification(int alarmId) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under the alarm id plus 10000, so alarm 12 is notification
        // 10012.
        ServerRule.await(() -> shadowOf(nm).getNotification(alarmId + 10000) != null);
        return shadowOf(nm).getNotification(alarmId + 10000);
    }

    @Test
    public void newAccountAlarmPostsANotificationOpeningMain() throws Exception {
        signIn(true, "888", "123456");
        alarmsOn();
        assertTrue(AppData.GetInstance(app).getAlarmAlert());
        // Waits until the service's alarmId is 8 before adding alarm 12, so the notification
        // checked comes from the next poll.
        awaitLastAlarm(8);
        addAlarm(12, 1001, "Overspeed");
        poll();
        Notification notification = awaitNotification(12);
        assertEquals("Truck 01 ID:868120000000001", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Overspeed "));
        assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aSecondStartReplacesThePollingThreadAndDestroyStopsPolling() throws Exception {
        signIn(true, "888", "123456");
        alarmsOn();
        Thread first = (Thread) ReflectionHelpers.getField(alert, "getThread");
        alert.onStartCommand(new Intent(), 0, 2);
        // The second start command must end the first thread within five seconds.
        first.join(5000);
        assertFalse(first.isAlive());
        Thread second = (Thread) ReflectionHelpers.getField(alert, "getThread");
        alert.onDestroy();
        second.join(5000);
        assertFalse(second.isAlive());
        // After onDestroy no alarm remains scheduled.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void deviceAlarmAfterAStaleKeyReSignsInAndOpensThatDevicesAlarms() throws Exception {
        signIn(false, "868120000000006", "123456");
        // Logs the same device in straight at the server, outside the app, so the key the app
        // saved at sign-in is no longer the server's current one.
        rule.server.call("Login", Map.of("Name", "868120000000006", "Pass", "123456", "LoginType", "1"));
        alarmsOn();
        // Passes once the app's stored key equals the server's current key2018.
        ServerRule.await(() -> AppData.GetInstance(app).getkey2018().equals(rule.server.data.key2018));
        poll();
        awaitLastAlarm(8);
        addAlarm(12, 1001, "Overspeed");
        addAlarm(13, 1006, "SOS");
        poll();
        // Alarm 12 belongs to device 1001 and alarm 13 to device 1006; only notification 13 is
        // checked.
        Notification notification = awaitNotification(13);
        assertEquals("Voice 06 ID:", shadowOf(notification).getContentTitle().toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Message.class.getName(), intent.getComponent().getClassName());

        Message message = Robolectric.buildActivity(Message.class, intent).setup().get();
        ListView listView = message.findViewById(R.id.listView);
        // Waits for three rows, then checks their status texts in list order.
        ServerRule.await(() -> listView.getAdapter().getCount() == 3);
        assertEquals(List.of("SOS", "SOS", "Overspeed"), MainTabsTest.texts(listView, R.id.list_item_textView_Status));
    }
}
