/*
 * Shows one day's trips for the selected device, fetched from the "GetOBDHistory" web service for
 * the day held in date (yyyy/MM/dd). onCreate starts on today. The previous/next buttons shift the
 * day through getDate, and the calendar screen returns a chosen day through onActivityResult; each
 * path refetches and relabels btn_date. onWebServiceReceive turns the response's "arr" entries
 * into TravelModel objects in travels, which MyAdapter renders as expandable rows. Tapping a row's
 * top area requests "GetDevicesHistory" for that trip's time span and opens DeviceHistoryView,
 * passing the raw response through AppData.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.WebService;
import com.fw.map.FMapView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelReport extends Activity implements OnClickListener, WebService.WebServiceListener{
    /**
     * Day currently shown, in the same yyyy/MM/dd form that getToday and getDate produce, because
     * the "is it today" checks compare strings with equals.
     */
    String date;
    private Button btn_date;
    private Activity mContext;
    private int DeviceID;
    ListView lv;
    MyAdapter myAdapter;
    /**
     * Backing list for MyAdapter. It is cleared and refilled in place, never replaced, so the
     * adapter keeps reading the same list.
     */
    List<TravelModel> travels = new ArrayList<TravelModel>();
    /**
     * Parses the "HH:mm" trip start and end times in Differ; it carries no date, so only the time
     * of day is compared.
     */
    SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.travel_report);
        mContext = this;
        // Device id is read once here and reused for every GetOBDHistory request made while this
        // screen lives.
        DeviceID = AppData.GetInstance(this).getSelectedDevice();

        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_last).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);

        btn_date = (Button) findViewById(R.id.btn_date);
        btn_date.setOnClickListener(this);

        date = getToday();
        // The today label is appended only for the current day; every later date change repeats
        // this same check.
        btn_date.setText(date + "(" + getResources().getString(R.string.today) + ")");
        lv = (ListView) findViewById(R.id.lv);

        myAdapter = new MyAdapter(mContext);
        lv.setAdapter(myAdapter);

        // First load happens immediately for today, before any button is pressed.
        GetOBDHistory();

    }

    /**
     * Uses the same pattern as getDate, so that a date stepped forward with getDate can be
     * compared to this result by string equality.
     */
    public static String getToday() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        Date curDate = new Date();
        String strDate = simpleDateFormat.format(curDate);
        return strDate;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_date:
                // Request code 0 matches SELECTDATE, which onActivityResult checks before reading
                // the chosen date.
                startActivityForResult(new Intent(mContext, CalendarView.class),0);
                break;
            case R.id.btn_last:
                // Going back has no lower limit; each press moves one day earlier and refetches.
                date = getDate(date,-1);
                GetOBDHistory();
                if(!date.equals(getToday()))
                    btn_date.setText(date);
                else
                    btn_date.setText(getToday() + "(" + getResources().getString(R.string.today) + ")");
                break;
            case R.id.btn_next:
                // Stepping forward stops at today, so the screen never asks for a future day.
                if(date.equals(getToday()))
                    return;
                date = getDate(date,1);
                GetOBDHistory();
                if(!date.equals(getToday()))
                    btn_date.setText(date);
                else
                    btn_date.setText(getToday() + "(" + getResources().getString(R.string.today) + ")");
                break;
        }
    }
    /**
     * Parses the date, moves it by num days through Calendar, which rolls over month and year ends
     * (the last day of a month plus 1 becomes the first of the next), and formats it back. If
     * parsing fails, the input string is returned unchanged.
     */
    private String getDate(String beforeData,int num){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");//定义格式，不显示毫秒
            Calendar calendar = Calendar.getInstance();
            Date afterData = sdf.parse(beforeData);
            calendar.setTime(afterData);
            calendar.add(Calendar.DAY_OF_YEAR, num);//把日期往后增加num天.整数往后推,负数往前移动
            afterData = calendar.getTime();
            String afterDataStr = sdf.format(afterData);
            return afterDataStr;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return beforeData;
    }

    /**
     * Task id that onWebServiceReceive switches on to recognise the trip-history reply.
     */
    private final int _GetOBDHistory = 0;
    private void GetOBDHistory(){
        WebService obdhis = new WebService(mContext,_GetOBDHistory,false,"GetOBDHistory");
        HashMap<String, Object> arg = new HashMap<String, Object>();
        arg.put("DeviceID", DeviceID );
        // The server gets the single day in yyyy/MM/dd form as StartDates.
        arg.put("StartDates", date);

        obdhis.addWebServiceListener(this);
        obdhis.SyncGet(arg);
    }

    @Override
    public void onWebServiceReceive(String WebServiceMethodName, int Taskid,
                                    String result) {
        try {

            JSONObject json = new JSONObject(result);

            switch (Taskid) {
                case _GetOBDHistory:
                    // A reply without "Code" is treated like an empty result: the list is emptied
                    // so the previous day's trips don't stay visible.
                    if (!json.has("Code")) {
                        travels.clear();
                        myAdapter.notifyDataSetChanged();
                        Toast.makeText(this,R.string.no_results,Toast.LENGTH_LONG).show();
                        return;
                    }
                    int code = json.getInt("Code");
                    // Only Code 1 fills the list; any other code clears it and shows the
                    // no-results toast.
                    if (code == 1) {
                        JSONArray jsonArr = json.getJSONArray("arr");

                        // Clearing before the loop keeps trips from the previously viewed day from
                        // piling up.
                        travels.clear();
                        for(int i = 0 ; i < jsonArr.length() ; i++){
                            JSONObject obj = jsonArr.getJSONObject(i);
                            TravelModel travel = new TravelModel();
                            travel.id = obj.getInt("id");
                            travel.startTime = obj.getString("startTime");
                            travel.endTime = obj.getString("endTime");
                            travel.startAddress = obj.getString("startAddress");
                            travel.endAddress = obj.getString("endAddress");
                            travel.obdData = obj.getString("obdData");
                            // The limit of -1 keeps trailing empty fields, so "3-0-" gives three
                            // entries and every field keeps its index. getView reads indexes 0 to
                            // 8, so nine dash-separated values are expected.
                            travel.datas = travel.obdData.split("-", -1);
                            travels.add(travel);
                        }

                        myAdapter.notifyDataSetChanged();
                        // Scrolls back to the first trip after a new day is loaded.
                        lv.setSelection(0);
                    }else{
                        travels.clear();
                        myAdapter.notifyDataSetChanged();
                        Toast.makeText(this,R.string.no_results,Toast.LENGTH_LONG).show();
                    }

                    break;
            }
        } catch (JSONException e) {
            // On malformed JSON the current list is left as it was and only redrawn.
            e.printStackTrace();
            myAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Must equal the request code passed to startActivityForResult for the calendar.
     */
    private final int SELECTDATE = 0;
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (requestCode == SELECTDATE && resultCode == Activity.RESULT_OK) {
            // The calendar's "Date" extra has to be in yyyy/MM/dd form for getDate, the today
            // check and the server request to work.
            date = data.getStringExtra("Date");
            GetOBDHistory();
            if(!date.equals(getToday()))
                btn_date.setText(date);
            else
                btn_date.setText(getToday() + "(" + getResources().getString(R.string.today) + ")");
        }
    }

    /**
     * One trip row. datas holds the split obdData fields, and isOpen keeps the row's expanded
     * state on the model rather than the view, so it survives view recycling.
     */
    public class TravelModel{
        public int id;
        public String startTime;
        public String endTime;
        public String startAddress;
        public String endAddress;
        public String obdData;
        public String[] datas;
        boolean isOpen = false;
    }

    /**
     * Caches the row's child views so findViewById runs only when a new row is inflated.
     */
    class ViewHolder{
        LinearLayout ll_group;
        LinearLayout ll_child;
        ImageView iv_move;
        TextView tv_content;
        TextView tv_s;
        TextView tv_e;
        TextView tv_time;
        TextView tv_number_acceleration;
        TextView tv_number_slow_down;
        TextView tv_number_turn;
        TextView tv_driven_distance;
        TextView tv_fuel_consumption;
        TextView tv_average_speed;
        TextView tv_maximum_speed;
        TextView tv_number_speeding;
        TextView tv_number_Idle_speed;
        RelativeLayout rl_top;
    }

    private class MyAdapter extends BaseAdapter {

        private Context mContext;

        public MyAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return travels.size();
        }

        @Override
        public TravelModel getItem(int position) {
            return travels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View view = convertView;
            // A null convertView means no recycled row is available; the row is inflated and its
            // holder is stored as the tag for reuse.
            if(convertView == null){
                holder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.travel_group_item, parent, false);
                holder.iv_move = (ImageView) view.findViewById(R.id.iv_move);
                holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
                holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
                holder.tv_s = (TextView) view.findViewById(R.id.tv_s);
                holder.tv_e = (TextView) view.findViewById(R.id.tv_e);
                holder.tv_number_acceleration = (TextView) view.findViewById(R.id.tv_number_acceleration);
                holder.tv_number_slow_down = (TextView) view.findViewById(R.id.tv_number_slow_down);
                holder.tv_number_turn = (TextView) view.findViewById(R.id.tv_number_turn);
                holder.tv_driven_distance = (TextView) view.findViewById(R.id.tv_driven_distance);
                holder.tv_fuel_consumption = (TextView) view.findViewById(R.id.tv_fuel_consumption);
                holder.tv_average_speed = (TextView) view.findViewById(R.id.tv_average_speed);
                holder.tv_maximum_speed = (TextView) view.findViewById(R.id.tv_maximum_speed);
                holder.tv_number_speeding = (TextView) view.findViewById(R.id.tv_number_speeding);
                holder.tv_number_Idle_speed = (TextView) view.findViewById(R.id.tv_number_Idle_speed);
                holder.ll_group = (LinearLayout) view.findViewById(R.id.ll_group);
                holder.ll_child = (LinearLayout) view.findViewById(R.id.ll_child);
                holder.rl_top = (RelativeLayout) view.findViewById(R.id.rl_top);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // Only the time of day comes from the server; the displayed date is always the
            // screen's current date.
            holder.tv_time.setText(date + " " + getItem(position).startTime);
            // Duration: Differ(end, start) gives milliseconds, /1000 gives seconds for
            // getTimeShortLag. Distance is datas[3] divided by 10 with one decimal, so "125" shows
            // as "12.5KM".
            holder.tv_content.setText(getString(R.string.driving) + ":" + getTimeShortLag((int) (Differ(getItem(position).endTime, getItem(position).startTime) / 1000)) + " " + String.format("%.1f", Double.valueOf(getItem(position).datas[3])/10) + "KM");
            holder.tv_s.setText(date + " " + getItem(position).startTime + "\n" + getItem(position).startAddress);
            holder.tv_e.setText(date + " " + getItem(position).endTime + "\n" + getItem(position).endAddress);
            holder.tv_number_acceleration.setText(getItem(position).datas[0]);
            holder.tv_number_slow_down.setText(getItem(position).datas[1]);
            holder.tv_number_turn.setText(getItem(position).datas[2]);
            holder.tv_driven_distance.setText(String.format("%.1f", Double.valueOf(getItem(position).datas[3])/10));
            // An empty fuel field shows blank. Otherwise Integer.valueOf normalises the number, so
            // "007" shows as "7".
            if(!TextUtils.isEmpty(getItem(position).datas[4])){
                String fuel = String.valueOf(Integer.valueOf(getItem(position).datas[4]));
                holder.tv_fuel_consumption.setText(fuel);
            }else
                holder.tv_fuel_consumption.setText("");
            holder.tv_average_speed.setText(getItem(position).datas[5]);
            holder.tv_maximum_speed.setText(getItem(position).datas[6]);
            holder.tv_number_speeding.setText(getItem(position).datas[7]);
            holder.tv_number_Idle_speed.setText(getItem(position).datas[8]);
            // A recycled view may show another row's state, so visibility and arrow are reset from
            // the model each time.
            if(getItem(position).isOpen){
                holder.ll_child.setVisibility(View.VISIBLE);
                holder.iv_move.setImageResource(R.drawable.more_down);
            }else{
                holder.ll_child.setVisibility(View.GONE);
                holder.iv_move.setImageResource(R.drawable.more_right);
            }
            final ViewHolder mViewHolder = holder;
            // The listener is replaced on every bind, so position always refers to the row
            // currently in this view. It updates the views directly, then flips the model flag.
            holder.ll_group.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getItem(position).isOpen) {
                        mViewHolder.ll_child.setVisibility(View.GONE);
                        mViewHolder.iv_move.setImageResource(R.drawable.more_right);
                    } else {
                        mViewHolder.ll_child.setVisibility(View.VISIBLE);
                        mViewHolder.iv_move.setImageResource(R.drawable.more_down);
                    }
                    getItem(position).isOpen = !getItem(position).isOpen;
                }
            });
            holder.rl_top.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebService web = new WebService(TravelReport.this, 0, true, "GetDevicesHistory");
                    HashMap<String, Object> args = new HashMap<String, Object>();
                    args.put("DeviceID", AppData.GetInstance(TravelReport.this).getSelectedDevice());
                    args.put("StartTime", date + " " + getItem(position).startTime + ":00");
                    // Zero-padded "HH:mm" strings sort like times, so an end before the start
                    // means the trip crossed midnight and ends on the next day: start 23:40 and
                    // end 00:15 give an end of the next date at "00:15:59". Seconds :00 and :59
                    // cover whole minutes.
                    args.put("EndTime", (getItem(position).endTime.compareTo(getItem(position).startTime) < 0 ? getDate(date, 1) : date) + " " + getItem(position).endTime + ":59");
                    args.put("TimeZones", AppData.GetInstance(TravelReport.this).getTimeZone());
                    args.put("ShowLBS", "1");
                    // The history request also sends the time zone, LBS flag, map coordinate type
                    // and a 10000 cap on returned records.
                    args.put("MapType", FMapView.getYWCoorType());
                    args.put("SelectCount", 10000);
                    web.addWebServiceListener(new WebService.WebServiceListener() {
                        @Override
                        public void onWebServiceReceive(String WebServiceMethodName, int Taskid, String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                //get result
                                int state = json.getInt("state");
                                // get state
                                Message msg = new Message();
                                // State 0 counts the "devices" array; any other state counts as
                                // zero, so both empty and failed replies end in the same toast.
                                if (state == 0) {// success get message!

                                    JSONArray jsonArr = null;
                                    jsonArr = json.getJSONArray("devices");
                                    // get device
                                    msg.arg1 = jsonArr.length();// number of devices

                                } else {// error
                                    msg.arg1 = 0;
                                }
                                if (msg.arg1 == 0) {
                                    Toast.makeText(TravelReport.this,R.string.no_result,Toast.LENGTH_LONG).show();
                                } else {
                                    Intent it = new Intent();
                                    it.setClass(TravelReport.this, DeviceHistoryView.class);
                                    // The raw response goes to the next screen through AppData's
                                    // Histroy field, not through the Intent.
                                    AppData.GetInstance(TravelReport.this).Histroy = result;
                                    startActivity(it);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    web.SyncGet(args);
                }
            });
            return view;
        }
    }

    /**
     * Returns the first time minus the second in milliseconds; callers pass the end time first. A
     * negative difference gets one day added, so first 00:15 and second 23:40 give -1405 minutes +
     * 1440 = 35 minutes (2,100,000 ms). Returns 0 if either string fails to parse.
     */
    public long Differ(String startTime,String endTime) {
        Date start;
        Date end;
        try {
            start = sdfHM.parse(startTime);
            end = sdfHM.parse(endTime);
            long longstart = start.getTime();
            long longend = end.getTime();
            long cha = longstart - longend;
            if (cha < 0)
                cha += 24 * 60 * 60 * 1000;
            return cha;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 秒數格式化（天/時/分）
     */
    public String getTimeShortLag(int second) {
        // Under a minute, the duration is shown in seconds. Otherwise leftover seconds are
        // dropped, and days, hours and minutes are split out. For 3725 s: minute 62, hour 1, day
        // 0, showhour 1, showminute 2, giving "1" hour "2" minute.
        if (second < 60)
            return String.valueOf(second + getString(R.string.second));

        int minute = second / 60;
        int hour = minute / 60;
        int day = hour / 24;
        int showhour = hour- day* 24;
        int showminute =minute - day*24*60 - showhour * 60;
        // 秒數大於一天
        if (day > 0) {
            return String.valueOf(day + getString(R.string.day)) + showhour+ getString(R.string.hour) + showminute+getString(R.string.minute);
        }else if(showhour > 0){
            return String.valueOf(showhour+getString(R.string.hour))+showminute+getString(R.string.minute);
            // 秒數小於小時(mm)
        }else {
            return String.valueOf(showminute +getString(R.string.minute));

        }

    }

    /**
     * Same day/hour/minute split as getTimeShortLag but without the seconds branch, so 45 seconds
     * yields "0" plus the minute label.
     */
    public String SecondToStr(int second) {
        int minute = second / 60;
        int hour = minute / 60;
        int day = hour / 24;
        int showhour = hour- day* 24;
        int showminute =minute - day*24*60 - showhour * 60;
        // 秒數大於一天
        if (day > 0) {
            return String.valueOf(day + getString(R.string.day)) + showhour+ getString(R.string.hour) + showminute+getString(R.string.minute);
        }else if(showhour > 0){
            return String.valueOf(showhour+getString(R.string.hour))+showminute+getString(R.string.minute);
            // 秒數小於小時(mm)
        }else {
            return String.valueOf(showminute+getString(R.string.minute));

        }
    }
}
