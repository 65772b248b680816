/*
 * Sends messages to android.util.Log under one shared tag, and every method drops the message when
 * isDebug is false. The int overloads turn numbers into text, and the two-argument overloads join
 * key and value with "--->".
 */
package com.fw.gps.iottracking2.util;

import android.util.Log;

public class L {
    private static String TAG = "Tracker-----------";
    private static boolean isDebug = true;

    public static void i(String infoStr) {
        if (isDebug)
            Log.i(TAG, infoStr);
    }

    public static void i(String key, String value) {
        if (isDebug)
            Log.i(TAG, key + "--->" + value);
    }

    public static void i(int info) {
        if (isDebug)
            Log.i(TAG, info + "");
    }

    public static void i(int key, int value) {
        if (isDebug)
            Log.i(TAG, key + "--->" + value);
    }

    public static void d(String debugStr) {
        if (isDebug)
            Log.d(TAG, debugStr);
    }

    public static void e(String errorStr) {
        if (isDebug)
            Log.e(TAG, errorStr);
    }
}
