package com.fw.gps.iottracking2;

import android.os.Looper;

import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.map.FMapView;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import trackerserver.TrackerServer;

/**
 * Starts the stand-in tracking server with fresh data before each test and stops it after; the app starts
 * fresh too: the static state a test before left in the same sandbox (AppData's singleton bound to that
 * test's preferences, the device list, the sub-accounts, the map type) is cleared.
 */
public class ServerRule extends ExternalResource {
    public TrackerServer server;

    @Override
    protected void before() throws Throwable {
        ReflectionHelpers.setStaticField(AppData.class, "_object", null);
        ReflectionHelpers.setStaticField(Application.class, "_deviceListArray", null);
        ReflectionHelpers.setStaticField(FMapView.class, "YWMapType", 0);
        Application.UserList.clear();
        Application.UserMap.clear();
        server = TrackerServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (requests run on other threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.shadowMainLooper().idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.shadowMainLooper().idle();
    }
}
