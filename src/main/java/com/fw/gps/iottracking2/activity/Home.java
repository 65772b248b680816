/*
 * Builds the home screen for the selected device. onCreate fills three parallel lists (title
 * resource, icon resource, Intent) through addEntry. EntryAdapter draws rows from the first two
 * lists, and a row tap starts the Intent at the same index, so the lists must stay index-aligned.
 * The search and account entries are added only when the AppData login type is 0. Three checkboxes
 * show and write the alert settings in AppData, and the alarm box also starts or stops the Alert
 * service. onResume refreshes the title with the selected device name, and the back key asks for
 * confirmation before the whole process is killed.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.service.Alert;
import com.fw.gps.iottracking2.util.AppData;

import java.util.ArrayList;
import java.util.List;

/**
 * 所选设备的主页: 设备名称, 该设备各功能的入口, 报警提醒开关
 */
public class Home extends Activity {
    /**
     * Parallel lists in which index i of each list describes the same entry; addEntry is their
     * only writer, which keeps their sizes equal.
     */
    private final List<Integer> titles = new ArrayList<Integer>();
    private final List<Integer> icons = new ArrayList<Integer>();
    private final List<Intent> intents = new ArrayList<Intent>();
    private TextView textView_Title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        textView_Title = (TextView) findViewById(R.id.textView_Title);

        // 各功能入口
        addEntry(R.string.home_tracking, R.drawable.home_tracking, new Intent(this, DeviceTracking.class));
        addEntry(R.string.trip_title, R.drawable.home_trips, new Intent(this, TravelReport.class));
        // The geofence screen gets the boolean extra "New" set to true.
        addEntry(R.string.home_geofence, R.drawable.home_geofence, new Intent(this, DeviceZonePoint.class).putExtra("New", true));
        addEntry(R.string.home_commands, R.drawable.home_commands, new Intent(this, Setting.class));
        addEntry(R.string.home_mileage, R.drawable.home_mileage, new Intent(this, MileageCount.class));
        addEntry(R.string.home_parking, R.drawable.home_parking, new Intent(this, Parking.class));
        addEntry(R.string.photo, R.drawable.home_photo, new Intent(this, Photo.class));
        addEntry(R.string.installation_photos, R.drawable.home_installation_photos, new Intent(this, PhotoUpload.class));
        addEntry(R.string.voice, R.drawable.home_voice, new Intent(this, Audio.class));
        addEntry(R.string.home_nearby, R.drawable.home_nearby, new Intent(this, Navigation.class));
        // Entries are appended in order, so positions depend on login type. The ten fixed entries
        // take indexes 0 to 9. With type 0, search is 10, account is 11 and password is 12;
        // otherwise password is 10.
        if (AppData.GetInstance(this).getLoginType() == 0) {
            addEntry(R.string.home_search, R.drawable.home_search, new Intent(this, SearchDevice.class));
            addEntry(R.string.home_account, R.drawable.home_account, new Intent(this, UserInfo.class));
        }
        addEntry(R.string.home_password, R.drawable.home_password, new Intent(this, Password.class));

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new EntryAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes intents directly because getCount returns titles.size() and
                // addEntry keeps all three lists the same size. The same Intent object is started
                // on every tap of that row.
                startActivity(intents.get(position));
            }
        });

        final AppData appData = AppData.GetInstance(this);
        CheckBox checkBox_alarm = (CheckBox) findViewById(R.id.checkBox_alarm);
        CheckBox checkBox_sound = (CheckBox) findViewById(R.id.checkBox_sound);
        CheckBox checkBox_vibration = (CheckBox) findViewById(R.id.checkBox_vibration);
        // Initial states are set before the listeners are attached, so these setChecked calls
        // write nothing back to AppData and do not start or stop the service.
        checkBox_alarm.setChecked(appData.getAlarmAlert());
        checkBox_sound.setChecked(appData.getAlertSound());
        checkBox_vibration.setChecked(appData.getAlertVibration());
        checkBox_alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is saved first, then the service is started or stopped to match it.
                appData.setAlarmAlert(isChecked);
                Intent intent = new Intent(Home.this, Alert.class);
                if (isChecked) {
                    startService(intent);
                } else {
                    stopService(intent);
                }
            }
        });
        checkBox_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appData.setAlertSound(isChecked);
            }
        });
        checkBox_vibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appData.setAlertVibration(isChecked);
            }
        });
        // Needed because the listener above does not fire for the initial state: if alarm alerts
        // were left on, the service is started on every creation of this screen.
        if (appData.getAlarmAlert()) {
            startService(new Intent(this, Alert.class));
        }
    }

    /**
     * Appends to all three lists together; adding to only one list would shift taps onto the wrong
     * Intent.
     */
    private void addEntry(int title, int icon, Intent intent) {
        titles.add(title);
        icons.add(icon);
        intents.add(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume rather than onCreate, so the title follows a device chosen in another
        // screen while this one waits in the back stack.
        textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeat from a held key, so only one dialog opens.
        // Returning true consumes the key, so the activity is not finished by default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The Alert service is stopped explicitly only when isXG() is false.
                if (!AppData.GetInstance(Home.this).isXG()) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Alert.class);
                    stopService(intent);
                }
                // Ends the whole app process, not just this activity; nothing after these calls
                // runs.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * getItem returns the position itself rather than data; getView reads titles and icons by
     * position.
     */
    private class EntryAdapter extends BaseAdapter {

        public int getCount() {
            return titles.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            // Recycled rows are reused, and both text and icon are set on every bind, so a reused
            // row never keeps the previous entry's content.
            if (convertView == null) {
                layout = (RelativeLayout) LayoutInflater.from(Home.this).inflate(R.layout.setting_item2, parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }
            ((TextView) layout.findViewById(R.id.textView_name)).setText(titles.get(position));
            ((ImageView) layout.findViewById(R.id.imageView_icon)).setImageResource(icons.get(position));
            return layout;
        }
    }
}
