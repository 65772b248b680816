/*
 * Resolves string and image resources by name at run time through Resources.getIdentifier, using
 * the context from Application.getInstance(). It falls back to a default when no resource has that
 * name. getIdentifier returns 0 for an unknown name, so every lookup treats 0 as missing.
 * Depending on the method, the fallback is the app name, the app icon, the key itself or an id the
 * caller supplies. getColor picks which color call to use by API level.
 */
package com.fw.gps.iottracking2.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;

import com.fw.gps.iottracking2.R;

public class ResUtil {
    public static int getStringRes(String key) {
        int res = 0;
        try {
            Context context = Application.getInstance().getContext();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            res = context.getResources().getIdentifier(key, "string", applicationInfo.packageName);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // Example: an unknown key gives R.string.app_name, so callers get the app's name rather
        // than an invalid id of 0.
        return res == 0 ? R.string.app_name : res;
    }

    public static int getStringRes(String key, int def) {
        int res = 0;
        try {
            Context context = Application.getInstance().getContext();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            res = context.getResources().getIdentifier(key, "string", applicationInfo.packageName);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return res == 0 ? def : res;
    }

    public static String getString(String key) {
        // Passing the key as the default means a missing resource shows the raw key text.
        return getString(key, key);
    }

    public static String getString(int resId) {
        return Application.getInstance().getContext().getString(resId);
    }

    public static String getString(String key, int def) {
        // def must be a valid string resource id, since it is passed straight to getString when
        // the key is unknown.
        return Application.getInstance().getContext().getString(getStringRes(key, def));
    }

    public static String getString(String key, String def) {
        try {
            Context context = Application.getInstance().getContext();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int res = context.getResources().getIdentifier(key, "string", applicationInfo.packageName);

            if (0 != res) {
                return context.getString(res);
            } else {
                return def;
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return def;
        }
    }

    public static int getImgRes(String key) {
        int res = 0;
        try {
            Context context = Application.getInstance().getContext();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // Looks up the mipmap type only, while the fallback below is a drawable.
            res = context.getResources().getIdentifier(key, "mipmap", applicationInfo.packageName);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return res == 0 ? R.drawable.icon : res;
    }

    public static int getImgRes(String key, int def) {
        int res = 0;
        try {
            Context context = Application.getInstance().getContext();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            res = context.getResources().getIdentifier(key, "mipmap", applicationInfo.packageName);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return res == 0 ? def : res;
    }

    public static int getColor(int res) {
        final int version = Build.VERSION.SDK_INT;
        Context context = Application.getInstance().getContext();
        // Context.getColor exists from API 23 onward; older versions use the Resources call
        // instead.
        if (version >= 23) {
            return context.getColor(res);
        } else {
            return context.getResources().getColor(res);
        }
    }
}
