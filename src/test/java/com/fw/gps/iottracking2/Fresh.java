package com.fw.gps.iottracking2;

import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.map.FMapView;

import org.robolectric.util.ReflectionHelpers;

/** Clears the app's static state a previous test in the same sandbox left behind (a new start of the app). */
public class Fresh {
    public static void start() {
        ReflectionHelpers.setStaticField(AppData.class, "_object", null);
        ReflectionHelpers.setStaticField(Application.class, "_deviceListArray", null);
        ReflectionHelpers.setStaticField(FMapView.class, "YWMapType", 0);
        Application.UserList.clear();
        Application.UserMap.clear();
    }
}
