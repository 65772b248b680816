/*
 * Runs as a foreground service that polls the server for new warnings and turns each one into a
 * notification. onStartCommand posts the foreground notification and arms a 20-second repeating
 * alarm. The alarm's broadcast, caught by the receiver registered in onCreate, restarts a thread
 * that messages the handler every 8 seconds. The handler sends a GetNewWarn request carrying
 * alarmId as LastID. onWebServiceReceive then advances alarmId, posts a notification per warning,
 * or on state 3001 logs in again with the stored credentials; a failed re-login ends the process.
 */
package com.fw.gps.iottracking2.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.activity.Home;
import com.fw.gps.iottracking2.activity.Main;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.gps.iottracking2.util.Noti;
import com.fw.gps.iottracking2.util.WebService;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements WebService.WebServiceListener {
    /**
     * Left at its default 0; it only has to differ from _Login so onWebServiceReceive can tell the
     * two kinds of reply apart by id.
     */
    private static int _GetNewWarn;
    private static int _Login = 100;
    private Thread getThread = null;
    AlarmManager alarm;
    PendingIntent pi;
    /**
     * Id of the newest warning seen, sent as LastID on each poll and advanced from GetNewWarn
     * replies that carry an id; starts at 0 for each service instance.
     */
    private int alarmId;

    /**
     * Interrupting the old thread ends its loop at its next sleep, and the fresh loop polls at
     * once, so each alarm broadcast resets the 8-second cycle: polls land about 0, 8, 16, 20, 28,
     * 36, 40 seconds after start.
     */
    private BroadcastReceiver serverBroadcastReceive = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (getThread != null) {
                getThread.interrupt();
            }
            initThread();
        }
    };

    /**
     * Created with no Looper argument, so it binds to the thread that creates the service, and
     * handleMessage runs there rather than on the polling thread.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // With alarm alerts switched off the tick is dropped but the thread keeps running,
                // so turning the preference on takes effect at the next tick.
                if (!AppData.GetInstance(Alert.this).getAlarmAlert()) {
                    return;
                }
                WebService ws = new WebService(Alert.this, _GetNewWarn, false, "GetNewWarn");
                HashMap<String, Object> properties = new HashMap<String, Object>();
                if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
                    properties.put("ID", AppData.GetInstance(Alert.this).getUserId());
                } else {
                    properties.put("ID", AppData.GetInstance(Alert.this).getSelectedDevice());
                }
                properties.put("TypeID", AppData.GetInstance(Alert.this).getLoginType());
                properties.put("LastID", alarmId);
                properties.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
                String lang = getResources().getConfiguration().locale.getLanguage();
                properties.put("Language", lang);
                ws.addWebServiceListener(Alert.this);
                ws.SyncGet(properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ;
    };

    @Override
    public void onCreate() {
        super.onCreate();
        alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same package-prefixed action builds both the alarm's PendingIntent and the receiver
        // filter, so the two must stay in step.
        final String ACTION = getPackageName() + ".MService";
        Intent i = new Intent();
        i.setAction(ACTION);
        pi = PendingIntent.getBroadcast(this, 0, i, 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        registerReceiver(serverBroadcastReceive, filter);
    }

    ;

    /**
     * Each call starts a new thread and overwrites getThread, so callers interrupt the previous
     * one first; the loop messages the handler right away and then every 8 seconds until
     * interrupted.
     */
    private void initThread() {
        getThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        mhandler.sendEmptyMessage(0);
                        Thread.sleep(8000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        getThread.start();
    }

    ;

    /**
     * Reached directly and through the base onStartCommand, it restarts the poll loop and re-arms
     * the alarm; setRepeating with the same PendingIntent replaces the earlier schedule.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (getThread != null) {
            getThread.interrupt();
        }
        initThread();
        if (alarm != null) {
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20 * 1000,
                    pi);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent();
        if (AppData.GetInstance(this).getLoginType() == 0) {
            notificationIntent.setClass(this, Main.class);
        } else {
            notificationIntent.setClass(this, Home.class);
        }
        PendingIntent contentItent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Notification note;
        // From Android O a channel is required; it gets maximum importance with lights, badge,
        // vibration and sound off, and repeating the call with the same id makes no second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_MAX;
            NotificationChannel notificationChannel = new NotificationChannel(Noti.channel_Id, getString(R.string.app_name), importance);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notifManager.createNotificationChannel(notificationChannel);

            note = new Notification.Builder(this)
                    .setChannelId(Noti.channel_Id)
                    .setAutoCancel(true)
                    .setContentIntent(contentItent)
                    .setWhen(System.currentTimeMillis()).build();
        } else {
            note = new NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setContentIntent(contentItent)
                    .setWhen(System.currentTimeMillis()).build();
        }
        note.defaults = Notification.DEFAULT_VIBRATE; // 设置振动效果

        // Id 1 belongs to this notification; warnings use alarmId + 10000, so the two do not clash
        // for non-negative ids.
        startForeground(1, note);
        if (alarm != null) {
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20 * 1000,
                    pi);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        NotificationManager mNotifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifManager.cancelAll();
        unregisterReceiver(serverBroadcastReceive);
        if (getThread != null) {
            getThread.interrupt();
        }
        alarm.cancel(pi);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Dispatches on the request id. GetNewWarn state 0 becomes a notification and 3001 triggers a
     * re-login, both returning early; Login replies store key2018 or end the process; other ids
     * and parse errors are ignored. Only GetNewWarn replies with other states reach the trailing
     * id update.
     */
    @Override
    public void onWebServiceReceive(String message, int id, String result) {
        JSONObject json;
        try {
            json = new JSONObject(result);
            if (id == _GetNewWarn) {
                int state = json.getInt("state");
                if (state == 0) {
                    // Saved before the notification is built, so the next poll asks past this
                    // warning even if posting fails.
                    alarmId = json.getInt("id");
                    Intent intent = new Intent();
                    // Both stay empty for an unmatched device, and sn stays empty for non-zero
                    // login types, giving titles like " ID:" or "name ID:".
                    String deviceName = "";
                    String sn = "";
                    Application ma = (Application) getApplication();
                    if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
                        intent.setClass(Alert.this, Main.class);
                        intent.putExtra("deviceId", json.getInt("deviceID"));
                        // Linear search of the cached device list by deviceID; a malformed entry
                        // is logged and skipped instead of ending the search.
                        for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
                            try {
                                JSONObject deviceInfo = Application
                                        .GetDeviceListArray().getJSONObject(i);
                                if (json.getInt("deviceID") == deviceInfo.getInt("id")) {
                                    deviceName = deviceInfo.getString("name");
                                    sn = deviceInfo.getString("sn");
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        intent.setClass(Alert.this, com.fw.gps.iottracking2.activity.Message.class);
                        deviceName = AppData.GetInstance(Alert.this)
                                .getSelectedDeviceName();
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // Using alarmId as the request code gives each warning its own PendingIntent,
                    // so FLAG_UPDATE_CURRENT does not rewrite the extras of earlier warnings.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            this, alarmId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    Noti.send(this, alarmId + 10000,
                            pendingIntent,
                            deviceName + " ID:" + sn,
                            json.getString("warnTxt") + " "
                                    + json.getString("warnTime"));
                    return;
                } else if (state == 3001) {
                    // Re-login runs only when a key2018 from an earlier login is stored; an empty
                    // value leaves the session as it is while polling continues.
                    if (AppData.GetInstance(this).getkey2018() != null
                           && AppData.GetInstance(this).getkey2018().length() > 0) {
                        relogin();
                    }
                    return;
                }
            } else if (id == _Login) {
                int state = json.getInt("state");
                if (state == 0) {
                    // userInfo for login type 0, deviceInfo otherwise; each arrives as a JSON
                    // string parsed again, and a missing key2018 is stored empty, stopping later
                    // automatic re-logins.
                    if (AppData.GetInstance(this).getLoginType() == 0) {
                        try {
                            JSONObject userInfo = new JSONObject(
                                    json.getString("userInfo"));
                            if (userInfo.has("key2018"))
                                AppData.GetInstance(this).setkey2018(
                                        userInfo.getString("key2018"));
                            else {
                                AppData.GetInstance(this).setkey2018("");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject deviceInfo = new JSONObject(
                                    json.getString("deviceInfo"));
                            if (deviceInfo.has("key2018"))
                                AppData.GetInstance(this).setkey2018(
                                        deviceInfo.getString("key2018"));
                            else {
                                AppData.GetInstance(this).setkey2018("");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // killProcess normally ends the process at once, so System.exit only runs if
                    // it has not.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
                return;
            } else {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Other warning states still carry the latest id to continue from
        try {
            // A reply with no id, or a non-integer id, leaves alarmId unchanged.
            if (json.has("id")) {
                alarmId = json.getInt("id");
            }
        } catch (JSONException e1) {
        }
    }

    /**
     * Offset in minutes is zone plus daylight offset: UTC+8 gives 480 and "8:00"; UTC-3:30 gives
     * -210, hour -3 by truncating division, minute -30 printed as its absolute value, so "-3:30".
     */
    private void relogin() {
        int offset = (Calendar.getInstance().get(Calendar.DST_OFFSET) + Calendar
                .getInstance().get(Calendar.ZONE_OFFSET)) / 60000;
        int hour = offset / 60;
        int minute = offset - hour * 60;
        String gmt = hour + ":" + String.format("%02d", Math.abs(minute));

        WebService ws = new WebService(this, _Login, false, "Login");
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("Name", AppData.GetInstance(this).getUserName());
        properties.put("Pass", AppData.GetInstance(this).getUserPass());
        properties.put("LoginType", AppData.GetInstance(this).getLoginType());
        properties.put("GMT", gmt);
        properties.put("LoginAPP", AppData.LoginApp);
        ws.addWebServiceListener(Alert.this);
        ws.SyncGet(properties);
    }
}
