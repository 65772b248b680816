/*
 * Holds static map helpers: two LatLng conversions between the coordinate systems named BD and
 * GCJ, and a check for whether a package is installed on the device.
 */
package com.fw.gps.iottracking2.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class MapUtils {
    public static LatLng BD2GCJ(LatLng bdLatLng){
        // Removes the fixed offsets first, then adjusts radius and angle in polar form; GCJ2BD
        // applies the same adjustments with the opposite sign and adds the offsets last.
        double x = bdLatLng.longitude - 0.0065;
        double y = bdLatLng.latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI);
        double gg_lng = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new LatLng(gg_lat, gg_lng);
    }

    public static LatLng GCJ2BD(LatLng ggLatLng){
        double x = ggLatLng.longitude;
        double y = ggLatLng.latitude;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI);
        double bd_lng = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new LatLng(bd_lat, bd_lng);
    }

    public static boolean isInstalled(String pkg) {
        PackageManager packageManager = Application.getInstance().getPackageManager();
        // Scans the whole installed list linearly; a null list or no match returns false.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (PackageInfo info : pinfo) {
                if (info.packageName.equals(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }
}
