/*
 * Replays a selected device's stored track on a map. When the map fragment reports it has loaded,
 * the JSON history held in AppData is parsed into a list of Location points. Those points are
 * drawn as a line with start, end and parking markers, and a moving marker is placed on the first
 * point. The play seek bar indexes that list, and every progress change, whether from the user, a
 * marker click or playback, is drawn by moveToPoint. Playback runs a background thread that posts
 * to a main-thread handler, which steps the seek bar forward at a pace set by the speed seek bar.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.model.Location;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.CaseData;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.FPolygon;
import com.fw.map.IFMapView;
import com.fw.map.utils.LocationUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryView extends Activity implements
        FMarker.OnMarkerClickListener {
    private Button button_back;
    private FMapView mapView = null;

    /**
     * One-shot flag read by moveToPoint. When true, the next move zooms to level 16 and opens the
     * marker's popup, then the flag is cleared. It is set before the first point is shown and on
     * clicks of start, end or parking markers.
     */
    boolean isFirst = false;
    private CheckBox checkBox_play;
    private SeekBar seekBar_play, seekBar_speed;
    /**
     * Parsed track points in time order. The play seek bar's progress is an index into this list,
     * and marker titles hold indexes into it too.
     */
    private List<Location> list;
    /**
     * startMarker and endMarker are replaced each time addPoints runs. marker is the single moving
     * position marker, created once and then repositioned.
     */
    FMarker startMarker, endMarker, marker;
    FPolygon polygonOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        list = new LinkedList<Location>();

        setContentView(R.layout.devicehistoryview);

        button_back = (Button) findViewById(R.id.mylocation_button_back);
        button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The map is shown as a fragment in the layout's map container. Nothing is drawn until the
        // loaded callback fires, because ShowHistory adds overlays to the map.
        mapView = FMapView.newInstance();

        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(R.id.mapView, mapView);
        fragmentTransaction.commit();

        mapView.setOnFMapLoadedListener(new IFMapView.OnFMapLoadedListener() {

            @Override
            public void OnFMapLoaded() {

                ShowHistory(AppData.GetInstance(DeviceHistoryView.this).Histroy);
            }
        });

        checkBox_play = (CheckBox) findViewById(R.id.checkBox_play);
        checkBox_play
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checking starts playback. If the bar already sits at its last point, it
                        // rewinds to 0 so replay starts over. The bar is disabled while playing so
                        // dragging does not fight the timer.
                        if (checkBox_play.isChecked()) {

                            if (seekBar_play.getProgress() >= seekBar_play
                                    .getMax()) {
                                seekBar_play.setProgress(0);
                            }
                            seekBar_play.setEnabled(false);
                            play();
                        } else {
                            seekBar_play.setEnabled(true);
                            stop();
                        }
                    }
                });

        seekBar_play = (SeekBar) findViewById(R.id.seekBar_play);

        seekBar_speed = (SeekBar) findViewById(R.id.seekBar_Speed);

        seekBar_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Fires for user drags and for programmatic setProgress calls from the handler and
                // marker clicks, so all position changes go through moveToPoint.
                moveToPoint(progress);
            }
        });

        findViewById(R.id.button_zoomin).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each press changes the zoom by one level. The pressed button is disabled
                        // at the map's limit and the opposite button is re-enabled.
                        mapView.setZoom(mapView.getMapStatus().getZoom() + 1);

                        if (mapView.getMapStatus().getZoom() >= mapView
                                .getMaxZoomLevel()) {
                            findViewById(R.id.button_zoomin).setEnabled(false);
                        }
                        findViewById(R.id.button_zoomout).setEnabled(true);
                    }
                });

        findViewById(R.id.button_zoomout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mapView.setZoom(mapView.getMapStatus().getZoom() - 1);

                        if (mapView.getMapStatus().getZoom() <= mapView
                                .getMinZoomLevel()) {
                            findViewById(R.id.button_zoomout).setEnabled(false);
                        }
                        findViewById(R.id.button_zoomin).setEnabled(true);
                    }
                });

        ((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The first argument passes the current map type through unchanged; only the
                // second value switches the view.
                mapView.getMapStatus();

                // 2 = satellite, 1 = normal
                if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked())
                    mapView.setMapType(mapView.getMapType(), 2);
                else
                    mapView.setMapType(mapView.getMapType(), 1);
            }
        });
    }

    /**
     * Only one playback thread is kept. stop interrupts it and clears the reference.
     */
    private Thread playThread = null;

    private void play() {
        playThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        // The delay grows exponentially as speed falls. A speed of 100 gives
                        // 20*2^0 = 20 ms, 50 gives 20*2^2.5 ≈ 113 ms, and 0 gives 20*2^5 = 640 ms.
                        // The speed is re-read every tick, so moving the speed bar takes effect at
                        // once.
                        int speed = seekBar_speed.getProgress();
                        double d = (100 - speed) / 100.0;
                        d = 5 * d;
                        long temp = (long) (20 * Math.pow(2, d));
                        // The thread never touches the seek bar itself. It only posts a tick to
                        // the handler, which runs on the main thread.
                        mhandler.sendEmptyMessage(0);
                        Thread.sleep(temp);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });

        playThread.start();
    }

    private void stop() {
        if (playThread != null) {
            playThread.interrupt();
        }
        playThread = null;
    }

    /**
     * Runs on the thread that created the activity, so the UI may be changed here. Each tick
     * advances one point, and setProgress in turn calls moveToPoint. At the last point it unchecks
     * play, whose listener calls stop.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (checkBox_play.isChecked()) {
                    if (seekBar_play.getProgress() < seekBar_play.getMax()) {
                        seekBar_play.setProgress(seekBar_play.getProgress() + 1);
                    } else {
                        checkBox_play.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ;
    };

    /**
     * Rebuilds the list from the history JSON. Any state other than 0, an empty device array or a
     * JSON error leads to a toast and finishing the activity.
     */
    private void ShowHistory(String json) {
        JSONObject obj = null;
        JSONArray devices = null;
        try {
            obj = new JSONObject(json);
            list.clear();
            if (obj.getInt("state") == 0) {
                devices = obj.getJSONArray("devices");
                int len = devices.length();
                for (int i = 0; i < len; i++) {
                    JSONObject item = devices.getJSONObject(i);
                    Location loc = new Location();
                    // Every point takes the currently selected device's id and name from AppData
                    // rather than from the JSON item.
                    loc.deviceid = AppData.GetInstance(DeviceHistoryView.this)
                            .getSelectedDevice();
                    loc.name = AppData.GetInstance(DeviceHistoryView.this)
                            .getSelectedDeviceName();
                    loc.time = item.getString("pt");
                    loc.lng = Double.parseDouble(item.getString("lng"));

                    loc.lat = Double.parseDouble(item.getString("lat"));
                    loc.course = item.getString("c");
                    loc.speed = Double.parseDouble(item.getString("s"));

                    loc.isStop = item.getInt("stop") == 1 ? true : false;
                    loc.isGPS = item.getInt("g");
                    loc.StopTime = item.getString("stm");
                    if (loc.isStop) {
                        // intStatus picks the icon variant in moveToPoint. It follows the JSON
                        // "stop" value read here, not the gap-based stop flag set below.
                        loc.intStatus = 2;
                    } else {
                        loc.intStatus = 1;
                    }

                    // The converted coordinate is used for drawing and, through its WGS84 getters,
                    // for distance.
                    loc.latlon = FMapView.getYWLatLon(loc.lat, loc.lng);

                    list.add(loc);
                    if (i > 0) {
                        // mileages is cumulative distance from the first point. Each point adds
                        // the distance from its predecessor, which is why the predecessor must
                        // already be in the list.
                        loc.mileages = list.get(i - 1).mileages
                                + LocationUtils.getDistance(list.get(i - 1).latlon.getWGS84Lat(), list.get(i - 1).latlon.getWGS84Lon(), loc.latlon.getWGS84Lat(), loc.latlon.getWGS84Lon());
                        // Milliseconds from the previous point to this one. A gap of more than ten
                        // whole minutes marks the previous point as a stop lasting that many
                        // minutes. With integer division, 659,999 ms gives 10 and is not a stop,
                        // while 660,000 ms gives 11 and is. This replaces the JSON stop value for
                        // every point except the last.
                        long interval = Differ(list.get(i).time, list.get(i - 1).time);
                        if (interval / 60000 > 10) {
                            list.get(i - 1).isStop = true;
                            list.get(i - 1).StopTime = String.valueOf(interval / 60000);
                        } else
                            list.get(i - 1).isStop = false;

                    }
                }
            }

            if (list.size() == 0) {

                Toast.makeText(this, R.string.no_result, 3000).show();

                this.finish();
            } else {
                drawLine();
                addPoints();
                isFirst = true;

                // isFirst is set first so the opening view zooms in and shows the popup. The seek
                // bar maximum is the last index, so progress 0 to size-1 maps one-to-one onto
                // points.
                moveToPoint(0);
                seekBar_play.setMax(list.size() - 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * 画线
     */
    public void drawLine() {

        // A single point cannot form a line.
        if (list.size() < 2) {
            return;
        }

        if (polygonOverlay == null) {
            polygonOverlay = new FPolygon();
            polygonOverlay.setColor(Color.rgb(0, 255, 51));
            polygonOverlay.setWitdh(5);
        }

        List<FLatLon> pos = new ArrayList<FLatLon>();

        for (int i = 0; i < list.size(); i++) {
            FLatLon latlon = list.get(i).latlon;

            // Consecutive points with identical coordinates are skipped, so parked stretches add
            // no zero-length segments. If fewer than two distinct positions remain, nothing is
            // drawn.
            if (pos.size() > 0
                    && pos.get(pos.size() - 1).getWGS84Lat() == latlon
                    .getWGS84Lat()
                    && pos.get(pos.size() - 1).getWGS84Lon() == latlon
                    .getWGS84Lon()) {
                continue;
            }

            pos.add(latlon);
        }

        if (pos.size() < 2) {
            return;
        }

        polygonOverlay.setPoints(pos);

        mapView.setPolygon(polygonOverlay);
    }

    /**
     * Only the first, last and stopped middle points get markers. Each marker's title is its list
     * index, which OnMarkerClick turns back into seek bar progress.
     */
    private void addPoints() {
        if (list.size() < 2) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                if (startMarker != null) {
                    mapView.removeMarker(startMarker);
                }
                startMarker = new FMarker();
                startMarker.setOverlayId("start");
                // Clearing isStop on the first and last points makes their popups show speed and
                // course rather than a parking period.
                list.get(i).isStop = false;
                startMarker.setTitle(String.valueOf(i));
                startMarker.setType(FOverlay.Type_Marker_Triangle);
                startMarker.setOnMarkerClickListener(this);
                startMarker.setPostion(FMapView.getYWLatLon(list.get(i).lat,
                        list.get(i).lng));
                startMarker.setDrawable(R.drawable.start_point);
                mapView.setMarker(startMarker);
            } else if (i == list.size() - 1) {
                if (endMarker != null) {
                    mapView.removeMarker(endMarker);
                }
                endMarker = new FMarker();
                endMarker.setOverlayId("end");
                list.get(i).isStop = false;
                endMarker.setTitle(String.valueOf(i));
                endMarker.setType(FOverlay.Type_Marker_Triangle);
                endMarker.setOnMarkerClickListener(this);
                endMarker.setPostion(FMapView.getYWLatLon(list.get(i).lat,
                        list.get(i).lng));
                endMarker.setDrawable(R.drawable.end_point);
                mapView.setMarker(endMarker);
            } else {
                if (list.get(i).isStop) {
                    FMarker parking = new FMarker();
                    // The overlay id includes the index so each parking marker is distinct on the
                    // map.
                    parking.setOverlayId("parking_" + i);
                    parking.setTitle(String.valueOf(i));
                    parking.setType(FOverlay.Type_Marker_Triangle);
                    parking.setOnMarkerClickListener(this);
                    parking.setPostion(FMapView.getYWLatLon(list.get(i).lat,
                            list.get(i).lng));
                    parking.setDrawable(R.drawable.midd_point);
                    mapView.setMarker(parking);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The history stays while the screen may be rebuilt, as when the phone is turned.
        if (isFinishing())
            AppData.GetInstance(this).Histroy = null;
    }

    @Override
    protected void onPause() {
        // Unchecking runs the play listener, which stops the thread and re-enables the seek bar.
        // The thread is also interrupted here directly.
        checkBox_play.setChecked(false);
        if (playThread != null) {
            playThread.interrupt();
        }
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }

    /**
     * Formats distances with two decimals, for example 1534.2 m as 1.53km and 850 m as 850.00m.
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Out-of-range progress, including any value while the list is empty, is ignored. Otherwise
     * the moving marker is placed on that point and its icon and popup are set from the point's
     * course, status and fields.
     */
    private void moveToPoint(int progress) {
        if (list.size() > 0 && progress >= 0 && progress < list.size()) {
            FLatLon latlon = list.get(progress).latlon;
            if (marker == null) {
                marker = new FMarker();
                marker.setOverlayId("marker");
                marker.setTitle(String.valueOf(progress));
                marker.setType(FOverlay.Type_Marker_Circle);
                marker.setOnMarkerClickListener(this);
            }
            marker.setPostion(latlon);

            // The course string is parsed as an integer, both for the icon here and for the course
            // text below.
            marker.setDrawable(CaseData.returnIconInt(
                    Integer.parseInt(list.get(progress).course),
                    list.get(progress).intStatus));
            String gps = "";
            switch (list.get(progress).isGPS) {
                case 0:
                    gps = "LBS";
                    break;
                case 1:
                    gps = "GPS";
                    break;
                case 2:
                    gps = "WIFI";
                    break;
                case 4:
                    gps = "北斗";
                    break;
                case 5:
                    gps = "GLONASS";
                    break;
            }
            String popText = list.get(progress).name + ' ' + gps;
            // StopTime is in minutes and is split into days, hours and minutes. For example, 1505
            // gives 1 day, (1505-1440)/60 = 1 hour and 5 minutes. Days are shown only when
            // positive, and hours when positive or when days are shown. The end time is taken from
            // the next point.
            if (list.get(progress).isStop) {
                int day = Integer.parseInt(list.get(progress).StopTime) / 1440;
                int hour = (Integer.parseInt(list.get(progress).StopTime) - day * 24 * 60) / 60;
                int minute = Integer.parseInt(list.get(progress).StopTime) - day * 24 * 60 - hour * 60;
                popText = popText + "\n" + getResources().getString(R.string.startTime) + ":" + list.get(progress).time + "\n" + getResources().getString(R.string.endTime) + ":" + list.get(progress + 1).time + "\n"
                        + getResources().getString(R.string.parkingTime) + ":" + (day > 0 ? day + getResources().getString(R.string.day) : "") + (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "") + minute + getResources().getString(R.string.minute);
            } else
                popText = popText + "\n" + list.get(progress).time + "\n"
                        + getResources().getString(R.string.speed) + ":"
                        + list.get(progress).speed + "Km/h"
                        + "  "
                        + getResources().getString(R.string.course) + ":"
                        + getResources().getString(
                        CaseData.returnCourse(Integer.parseInt(list.get(
                                progress).course)));
            String mileage;
            if (list.get(progress).mileages > 1000)
                mileage = decimalFormat.format(list.get(progress).mileages / 1000d) + "km";
            else
                mileage = decimalFormat.format(list.get(progress).mileages) + "m";
            popText = popText + "\n" + getString(R.string.mileage) + ":" + mileage;

            marker.setPopText(popText);
            FMapStatus status = new FMapStatus();
            status.setCenter(latlon);
            // The map always centres on the point, but it zooms and opens the popup only on the
            // first show or after a marker click.
            if (isFirst) {
                status.setZoom(16);
            }
            mapView.setMapStatus(status);
            mapView.setMarker(marker);
            if (isFirst) {
                mapView.showPop(marker);
            }

            isFirst = false;
        }
    }

    @Override
    public void OnMarkerClick(FMarker clickedMarker) {
        // Clicking the moving marker only reopens its popup. Any other marker jumps playback to
        // the index stored in its title.
        if (clickedMarker.getOverlayId().equals("marker")) {
            mapView.showPop(clickedMarker);
        } else {
            isFirst = true;
            seekBar_play.setProgress(Integer.parseInt(clickedMarker.getTitle()));
        }
    }

    Drawable drawable;

    //日期格式化
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns start minus end in milliseconds, so the later time must come first to get a positive
     * value. If either string fails to parse it returns 0, which ShowHistory treats as no stop.
     */
    public long Differ(String start, String end) {
        try {
            Date d1 = sdf.parse(start);
            Date d2 = sdf.parse(end);
            long diff = d1.getTime() - d2.getTime();
            return diff;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
