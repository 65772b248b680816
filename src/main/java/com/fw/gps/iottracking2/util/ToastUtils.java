/*
 * Shows toasts through one cached Toast per duration, built from the application context on first
 * use. Later calls only change its text and show it again, so a newer message replaces the old one
 * rather than queuing behind it.
 */
package com.fw.gps.iottracking2.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static Toast mShortToast;
    private static Toast mLongToast;

    // Short toast
    public static void showShortToast(Context context, String msg) {
        if (mShortToast == null) {
            mShortToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        }
        mShortToast.setText(msg);
        mShortToast.show();
    }

    // Long toast
    public static void showLongToast(Context context, String msg) {
        if (mLongToast == null) {
            mLongToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
        }
        mLongToast.setText(msg);
        mLongToast.show();
    }
}
