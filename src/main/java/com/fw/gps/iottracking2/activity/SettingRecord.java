/*
 * Shows a paged list of the commands sent to the selected device and, when a reply carries a
 * command id, polls for that device's response. GetData asks GetCommandList for one 30-row page.
 * onWebServiceReceive appends the rows to the shared list, which MyListAdapter renders, and
 * scrolling to the end fetches further pages until pageCount is reached. A result code of 1 with a
 * command id shows a spinner, starts a 50-second timeout Timer and sends GetResponse up to three
 * times, 5 seconds apart, through getResponseHandler. The timer, dialog and list are shared across
 * these callbacks.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecord extends Activity implements WebService.WebServiceListener{
    /**
     * Command rows received so far, one JSON object per command, appended page by page; every
     * reload clears it and restarts at page 1.
     */
    private List<JSONObject> list;
    private ListView listView;
    private MyListAdapter myListAdapter;
    /**
     * 1-based page number sent as PageNo; only the scroll listener raises it, and a reload resets
     * it to 1.
     */
    private int pageIndex = 1;
    /**
     * One past the last row on screen, compared with the adapter count to detect that the list is
     * scrolled to its end.
     */
    private int lastVisibleIndex;
    /**
     * Number of 30-row pages, derived from resSize; it stays 0 until the first page arrives, so no
     * scroll load can start before then.
     */
    private int pageCount;
    private int selectItem = -1;
    private int commandId;
    /**
     * Number of GetResponse polls sent for the current command; it starts at 1, and the third
     * unanswered poll ends the wait.
     */
    private int getResponseTimes;
    /**
     * True while a GetCommandList request is outstanding, so the scroll listener never asks for a
     * page twice; every callback clears it, whatever the result code.
     */
    private boolean load = false;
    private ProgressDialog loadingProgressDialog;
    /**
     * Timeout timer for the current command; a new command id replaces it, and any final
     * GetResponse outcome cancels it.
     */
    Timer timer;
    /**
     * Handlers built with the default constructor post to the looper of the thread that creates
     * the activity, so the dialog is built there whichever thread sends the message.
     */
    private Handler loadingDialogHandler = new Handler(){
        public void handleMessage(Message msg){
            try{
                super.handleMessage(msg);
                loadingProgressDialog = new ProgressDialog(SettingRecord.this);
                loadingProgressDialog.setMessage(SettingRecord.this.getResources().getString(R.string.commandsendwaitresponse));
                loadingProgressDialog.setCancelable(false);
                loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingProgressDialog.show();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };
    /**
     * Nulls the field after dismissing, so the timeout task's null check can tell that the wait
     * has already ended.
     */
    private Handler loadingDialogDismissHandler = new Handler(){
        public void handleMessage(Message msg){
            try{
                super.handleMessage(msg);
                if(loadingProgressDialog != null){
                    loadingProgressDialog.dismiss();
                    loadingProgressDialog = null;
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };
    /**
     * Sends one GetResponse request for commandId, built with code 2; its reply is handled by the
     * resultCode 2 branch of onWebServiceReceive.
     */
    private Handler getResponseHandler = new Handler(){
        public void handleMessage(Message msg){
            try{
                super.handleMessage(msg);
                WebService webService = new WebService(SettingRecord.this, 2, false, "GetResponse");
                HashMap<String, Object> properties = new HashMap<String, Object>();
                properties.put("CommandID", commandId);
                properties.put("TimeZones", AppData.GetInstance(SettingRecord.this).getTimeZone());
                webService.addWebServiceListener(SettingRecord.this);
                webService.SyncGetReturnByThread(properties);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };
    /**
     * Reloads from page 1 after a command is answered, so the row's new status and response text
     * appear.
     */
    private Handler getListHandler = new Handler(){
        public void handleMessage(Message msg){
            try{
                super.handleMessage(msg);
                list.clear();
                pageIndex = 1;
                GetData();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_record);
        list = new LinkedList<JSONObject>();
        listView = (ListView)findViewById(R.id.listView);
        myListAdapter = new MyListAdapter(this);
        listView.setAdapter(myListAdapter);
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: first visible row 22 with 8 rows visible gives 30, which equals the
                // adapter count when the 30th of 30 rows is on screen.
                SettingRecord.this.lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView arg0, int scrollState) {
                switch(scrollState){
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:{
                        // Load the next page once scrolled to the end
                        if(SettingRecord.this.lastVisibleIndex == SettingRecord.this.myListAdapter.getCount() && pageIndex < pageCount && !load){
                            pageIndex++;
                            SettingRecord.this.GetData();
                        }
                        break;
                    }
                }
            }

        });
        findViewById(R.id.button_refresh).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Clearing first makes the page 1 rows replace the old ones; otherwise
                        // they would be appended after them.
                        list.clear();
                        pageIndex = 1;
                        GetData();
                    }

                }
        );
        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }

                }
        );
        findViewById(R.id.button_send).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(SettingRecord.this, Setting.class);
                    startActivity(intent);
                }

            }
        );
        GetData();
    }
    /**
     * Requests page pageIndex of 30 commands for the selected device; onWebServiceReceive appends
     * the result, so callers that restart at page 1 must clear list first.
     */
    private void GetData(){
        load = true;
        WebService webService = new WebService(this, 0, true, "GetCommandList");
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("SN", "");
        properties.put("DeviceID", AppData.GetInstance(SettingRecord.this).getSelectedDevice());
        properties.put("PageNo", pageIndex);
        // Page size 30 must match the 29 and 30 used to compute pageCount from resSize.
        properties.put("PageCount", 30);
        properties.put("TimeZones", AppData.GetInstance(this).getTimeZone());
        properties.put("Language",getResources().getConfiguration().locale.getLanguage());
        webService.addWebServiceListener(this);
        webService.SyncGet(properties);
    }
    /**
     * Handles every reply for this activity, dispatched on resultCode: 0 is a list page, 1 is a
     * command-send result, 2 is a poll result.
     */
    @Override
    public void onWebServiceReceive(String operator, int resultCode, String result) {
        load = false;
        if(resultCode == 0){
            try{
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if(state == 0){
                    JSONArray jsonArray = jsonObject.getJSONArray("commandArr");
                    // Rounds up: resSize 61 gives (61+29)/30 = 3 pages, 60 gives 2, and 0 gives 0,
                    // which blocks further scroll loads.
                    pageCount = (jsonObject.getInt("resSize") + 29) / 30;
                    // Rows are appended after those already held, so page 2 follows page 1 in the
                    // list.
                    for(int i = 0, len = jsonArray.length(); i < len; i++){
                        JSONObject jObject = jsonArray.getJSONObject(i);
                        list.add(jObject);
                    }
                    myListAdapter.notifyDataSetChanged();
                }else if(state == 2002){
                    Toast.makeText(this,R.string.no_result, 3000).show();
                }else{
                    Toast.makeText(this,R.string.getdataerror, 3000).show();
                }
            }catch(JSONException ex){
                ex.printStackTrace();
            }
        }else if(resultCode == 1){
            if(result.equals("-1")){
                Toast.makeText(SettingRecord.this,R.string.device_notexist, 3000).show();
            }else if(result.equals("-2")){
                Toast.makeText(SettingRecord.this,R.string.device_offline, 3000).show();
            }else if(result.equals("-3")){
                Toast.makeText(SettingRecord.this,R.string.command_send_failed, 3000).show();
            }else if(result.equals("-4")){
                Toast.makeText(SettingRecord.this,R.string.command_invalid, 3000).show();
            }else{
                // Shows the waiting spinner through its handler, so the dialog is built on the
                // handler's thread.
                loadingDialogHandler.sendEmptyMessage(0);
                // An earlier timeout timer is stopped, so only one is pending, and it belongs to
                // the newest command.
                if(timer != null){
                    timer.cancel();
                    timer.purge();
                }
                timer = new Timer();
                // After 50 s, a dialog that is still showing means no final outcome arrived, so a
                // timeout toast is shown and the dialog dismissed; Looper.prepare lets Toast run
                // on this timer thread.
                timer.schedule(new TimerTask(){
                    @Override
                    public void run() {
                        Looper.prepare();
                        if(loadingProgressDialog != null){
                            Toast.makeText(SettingRecord.this,R.string.commandsendtimeout, 3000).show();
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                        timer = null;
                        Looper.loop();
                    }
                }, 50 * 1000);
                try{
                    // Waits 5 s before the first poll, blocking the thread that delivered this
                    // callback.
                    Thread.sleep(5000);
                }catch(InterruptedException ex){
                    ex.printStackTrace();
                }
                getResponseTimes = 1;
                // Remembered in the field because getResponseHandler reads commandId for each of
                // the polls.
                commandId = Integer.parseInt(result);
                getResponseHandler.sendEmptyMessage(0);
            }
        }else if(resultCode == 2){
            try{
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if(state == 0){
                    // An isResponse of 0 means the device has not answered yet.
                    if(jsonObject.getInt("isResponse") == 0){
                        // Polls are numbered 1 to 3: after polls 1 and 2 another follows 5 s
                        // later, and after poll 3 the wait ends with a timeout, roughly 15 s of
                        // sleeps after the send.
                        if(getResponseTimes < 3){
                            try{
                                Thread.sleep(5000);
                            }catch(InterruptedException ex){
                                ex.printStackTrace();
                            }
                            getResponseTimes++;
                            getResponseHandler.sendEmptyMessage(0);
                        }else{
                            Toast.makeText(SettingRecord.this,R.string.commandsendtimeout, 3000).show();
                            if(timer != null){
                                timer.cancel();
                                timer.purge();
                            }
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                    }else{
                        // The device answered: the timer is stopped before it can show a timeout,
                        // the spinner is dismissed and the list is reloaded.
                        Toast.makeText(SettingRecord.this,R.string.commandsendsuccess, 3000).show();
                        if(timer != null){
                            timer.cancel();
                            timer.purge();
                        }
                        loadingDialogDismissHandler.sendEmptyMessage(0);
                        getListHandler.sendEmptyMessage(0);
                    }
                }else if(state == 2002){
                    // Any non-zero poll state ends the wait the same way, cancelling the timer and
                    // dismissing the spinner, with a matching toast.
                    if(timer != null){
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(this,R.string.no_result, 3000).show();
                }else{
                    if(timer != null){
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(this,R.string.getdataerror, 3000).show();
                }
            }catch(JSONException ex){
                ex.printStackTrace();
            }
        }
    }
    /**
     * Renders rows from the activity's list; getItem and getItemId both return the position rather
     * than the JSON object.
     */
    private class MyListAdapter extends BaseAdapter{
        private Context mContext;
        public MyListAdapter(Context context) {
            mContext = context;
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RelativeLayout loadLayout;
            // Inflates a row only when the ListView has no recycled view to reuse.
            if(convertView == null){
                loadLayout = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.setting_record_list_item, parent, false);
            }else{
                loadLayout = (RelativeLayout)convertView;
            }
            TextView textView_Name = (TextView)loadLayout.findViewById(R.id.list_item_textView_Name);
            TextView textView_Status = (TextView)loadLayout.findViewById(R.id.list_item_textView_Status);
            TextView textView_SendTime = (TextView)loadLayout.findViewById(R.id.list_item_textView_SendTime);
            TextView textView_ReTime = (TextView)loadLayout.findViewById(R.id.list_item_textView_ReTime);
            TextView textView_Command = (TextView)loadLayout.findViewById(R.id.list_item_textView_Command);
            try{
                // A missing key throws JSONException, which is printed; any fields not yet set
                // keep the text of a recycled row.
                textView_Name.setText(list.get(position).getString("commandName"));
                textView_SendTime.setText(getResources().getString(R.string.sendtime) + ":" + list.get(position).getString("sendDate"));
                // Response time is shown only when responseDate is non-empty; otherwise it is
                // blanked, so a reused row does not show a stale time.
                if(list.get(position).getString("responseDate").length() > 0){
                    textView_ReTime.setText(getResources().getString(R.string.responsetime) + ":" + list.get(position).getString("responseDate"));
                }else{
                    textView_ReTime.setText("");
                }
                // Status priority: isResponse 1 wins over isSend 1, and if neither is 1 the
                // command is shown as waiting to be sent.
                if(list.get(position).getInt("isResponse") == 1){
                    textView_Status.setText(R.string.commandsendsuccess);
                }else if(list.get(position).getInt("isSend") == 1){
                    textView_Status.setText(R.string.commandsending);
                }else{
                    textView_Status.setText(R.string.commandwaitsend);
                }
                // Response text is shown only when non-empty; GONE removes its space from the row
                // layout.
                if(list.get(position).getString("responseText").length() > 0){
                    textView_Command.setVisibility(View.VISIBLE);
                    textView_Command.setText(list.get(position).getString("responseText"));
                }else{
                    textView_Command.setVisibility(View.GONE);
                }
            }catch(JSONException ex){
                ex.printStackTrace();
            }
            return loadLayout;
        }
    }
}
