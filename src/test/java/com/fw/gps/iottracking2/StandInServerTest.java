package com.fw.gps.iottracking2;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void getappAnswersTheWebServiceUrlOfTheHostAsked() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.tracker-server.example/getapp.aspx").openConnection();
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
        assertEquals("http://www.tracker-server.example:8088/openapiv3.asmx", in.readLine());
        in.close();
    }

    @Test
    public void deviceListComesFromTheAccountsData() throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("ID", "3");
        JSONObject json = new JSONObject(rule.server.call("GetDeviceList", p));
        assertEquals(0, json.getInt("state"));
        JSONArray arr = json.getJSONArray("arr");
        assertEquals(2, arr.length());
        assertEquals("North Truck", arr.getJSONObject(0).getString("name"));

        p.put("ID", "5");
        assertEquals(2002, new JSONObject(rule.server.call("GetDeviceList", p)).getInt("state"));
    }
}
