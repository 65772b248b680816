/*
 * Checks the Home screen's list of entries. Each row's title is read by rendering the row. With
 * login type 0, every title in the expected map must be present and must start its activity. With
 * login type 1, no row may carry the Search title. Matched titles are removed from the map, so
 * whatever is left names the entries the list lacks.
 */
package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.iottracking2.activity.Audio;
import com.fw.gps.iottracking2.activity.DeviceTracking;
import com.fw.gps.iottracking2.activity.DeviceZonePoint;
import com.fw.gps.iottracking2.activity.Home;
import com.fw.gps.iottracking2.activity.MileageCount;
import com.fw.gps.iottracking2.activity.Navigation;
import com.fw.gps.iottracking2.activity.Parking;
import com.fw.gps.iottracking2.activity.Photo;
import com.fw.gps.iottracking2.activity.PhotoUpload;
import com.fw.gps.iottracking2.activity.SearchDevice;
import com.fw.gps.iottracking2.activity.TravelReport;
import com.fw.gps.iottracking2.util.AppData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public ServerRule rule = new ServerRule();

    /** Each entry of Home opens its screen of the selected device. */
    @Test
    public void entriesOpenTheirScreens() {
        // The entries depend on the login type, so it is set before Home is built;
        // deviceSigninHasNoSearch uses 1.
        AppData.GetInstance(RuntimeEnvironment.getApplication()).setLoginType(0);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ListView list = home.findViewById(R.id.listView);
        // A LinkedHashMap keeps insertion order, so the failure message lists the missing titles
        // in this order.
        Map<String, Class<?>> screens = new LinkedHashMap<String, Class<?>>();
        screens.put(home.getString(R.string.home_tracking), DeviceTracking.class);
        screens.put(home.getString(R.string.home_geofence), DeviceZonePoint.class);
        screens.put(home.getString(R.string.trip_title), TravelReport.class);
        screens.put(home.getString(R.string.voice), Audio.class);
        screens.put(home.getString(R.string.photo), Photo.class);
        screens.put(home.getString(R.string.installation_photos), PhotoUpload.class);
        screens.put(home.getString(R.string.home_mileage), MileageCount.class);
        screens.put(home.getString(R.string.home_parking), Parking.class);
        screens.put(home.getString(R.string.home_search), SearchDevice.class);
        screens.put(home.getString(R.string.home_nearby), Navigation.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = entryTitle(list, i);
            // remove both looks up the screen and marks the title as matched. Rows with titles
            // outside the map, and a repeated title on its second row, get null and are skipped.
            Class<?> screen = screens.remove(title);
            if (screen == null) {
                continue;
            }
            // The click passes a null view and uses the position as the id.
            list.performItemClick(null, i, i);
            // getNextStartedActivity takes the intent off the queue, so each check sees only the
            // intent from this click.
            Intent started = shadowOf(home).getNextStartedActivity();
            // The title is the assertion message, so a failure names the entry that opened the
            // wrong screen.
            assertEquals(title, screen.getName(), started.getComponent().getClassName());
            if (screen == DeviceZonePoint.class) {
                // The geofence entry opens DeviceZonePoint with "New" set to true, the same extra
                // GeofenceTest uses.
                assertTrue(started.getBooleanExtra("New", false));
            }
        }
        assertTrue("missing entries " + screens.keySet(), screens.isEmpty());
    }

    /** Search looks through the account's device list, so a device sign-in's Home has no Search entry. */
    @Test
    public void deviceSigninHasNoSearch() {
        AppData.GetInstance(RuntimeEnvironment.getApplication()).setLoginType(1);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ListView list = home.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse(home.getString(R.string.home_search).equals(entryTitle(list, i)));
        }
    }

    /**
     * getView with a null convert view renders a fresh row for any position, so rows that are not
     * on screen can still be read.
     */
    private static String entryTitle(ListView list, int position) {
        TextView name = list.getAdapter().getView(position, null, list).findViewById(R.id.textView_name);
        return name.getText().toString();
    }
}
