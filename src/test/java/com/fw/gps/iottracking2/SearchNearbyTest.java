package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
        SearchDevice activity = search("VAN");
        ListView lv = activity.findViewById(R.id.lv);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Van 02", row(lv, 0, R.id.tv_name));
        assertEquals(activity.getString(R.string.stationary) + " ", row(lv, 0, R.id.tv_status));

        shadowOf(lv).performItemClick(0);
        AppData data = AppData.GetInstance(app);
        assertEquals(1002, data.getSelectedDevice());
        assertEquals("Van 02", data.getSelectedDeviceName());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.fw.gps.device", broadcast.getAction());
        assertEquals(1002, broadcast.getIntExtra("deviceId", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFindsBySnOnlyWhole() throws Exception {
        JSONObject device = rule.server.data.device(1003);
        ListView lv = search(device.getString("sn")).findViewById(R.id.lv);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(device.getString("name"), row(lv, 0, R.id.tv_name));

        lv = search(device.getString("sn").substring(0, 10)).findViewById(R.id.lv);
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(app.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
    }
}
