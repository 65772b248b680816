/*
 * Posts app notifications whose sound and vibration follow the user's alert settings read from
 * AppData. On Android O and later, init must run first to create four channels, one for each mix
 * of sound and vibration; send then picks a channel by building its id from those settings. Below
 * O, send sets sound and vibration on the notification itself instead. When the alarm-alert
 * setting is off, send posts nothing.
 */
package com.fw.gps.iottracking2.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.fw.gps.iottracking2.R;

public class Noti {
    /**
     * These four ids must stay in step with the suffixes send appends: "Notification" plus
     * "_Sound" and/or "_Vibration" has to spell one of them.
     */
    public static String channel_Id = "Notification";
    public static String channel_Sound_Id = "Notification_Sound";
    public static String channel_Vibration_Id = "Notification_Vibration";
    public static String channel_Sound_Vibration_Id = "Notification_Sound_Vibration";

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String pkgName = context.getPackageName();
            // Points at the bundled raw sound, so channels with sound play it instead of the
            // system default.
            Uri soundUri =  Uri.parse("android.resource://" + pkgName + "/" + R.raw.notification);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = null;

            // On O and later a channel's sound and vibration are fixed once it is created, so each
            // combination needs its own channel. Creating an existing id again leaves those
            // settings as they were.
            channel = new NotificationChannel(channel_Id, channel_Id, NotificationManager.IMPORTANCE_DEFAULT );
            channel.enableLights(false );
            channel.setShowBadge(false );
            channel.enableVibration(false );
            channel.setSound(null, null );
            if( nm != null ) {
                nm.createNotificationChannel( channel );
            }

            channel = new NotificationChannel(channel_Sound_Id, channel_Sound_Id, NotificationManager.IMPORTANCE_DEFAULT );
            channel.enableLights(false );
            channel.setShowBadge(false );
            channel.enableVibration(false );
            channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT );
            if( nm != null ) {
                nm.createNotificationChannel( channel );
            }

            channel = new NotificationChannel(channel_Vibration_Id, channel_Vibration_Id, NotificationManager.IMPORTANCE_DEFAULT );
            channel.enableLights(false );
            channel.setShowBadge(false );
            channel.enableVibration(true );
            channel.setSound(null, null );
            if( nm != null ) {
                nm.createNotificationChannel( channel );
            }

            channel = new NotificationChannel(channel_Sound_Vibration_Id, channel_Sound_Vibration_Id, NotificationManager.IMPORTANCE_DEFAULT );
            channel.enableLights(false );
            channel.setShowBadge(false );
            channel.enableVibration(true );
            channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT );
            if( nm != null ) {
                nm.createNotificationChannel( channel );
            }
        }
    }

    public static void send(Context context, int requestCode, PendingIntent pIntent, String title, String message) {
        if(AppData.GetInstance(context).getAlarmAlert() == false) return;

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis() ).setAutoCancel(true );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // With both settings on, the id becomes "Notification_Sound_Vibration". Sound must be
            // appended before vibration, or the id would match no channel created in init.
            String channelId = channel_Id;
            if (AppData.GetInstance(context).getAlertSound()) {
                channelId += "_Sound";
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
                builder.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT );
            }
            if (AppData.GetInstance(context).getAlertVibration()) {
                channelId += "_Vibration";
            }
            builder.setChannelId(channelId );
        }

        builder.setContentIntent(pIntent );
        builder.setContentTitle(title );
        builder.setContentText(message );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The content intent doubles as the full-screen intent; false means no high-priority
            // request is made.
            builder.setFullScreenIntent(pIntent, false);
        }

        Notification notification = builder.getNotification();

        // Channels do not exist below O, so the alert preferences are applied directly to the
        // notification fields.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            if (AppData.GetInstance(context).getAlertVibration()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (AppData.GetInstance(context).getAlertSound()) {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
            }
        }

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if( nm != null ) {
            // requestCode doubles as the notification id, so a second send with the same code
            // replaces the earlier notification rather than adding another.
            nm.notify(requestCode, notification );
        }
    }

    /**
     * Non-static inner class, so any instance needs an enclosing Noti instance.
     */
    class NotiModel {
        int code;
        int objId;

    }
}
