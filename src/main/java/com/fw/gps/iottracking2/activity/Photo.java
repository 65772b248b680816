/*
 * Shows a two-entry menu for the selected tracked device: one entry sends a photo command to the
 * device, the other opens the Pic screen. onCreate works out the device model once, and photo()
 * uses it to choose between a plain PHOTO command and a PIC command carrying a count from 1 to 3.
 * sendCommand posts the command through WebService with type 1. onWebServiceReceive turns negative
 * result codes into messages, or treats the result as a command ID, then shows a blocking wait
 * dialog, starts a 50-second timeout and asks for the response. The fields command, commandId,
 * timer and loadingProgressDialog carry state across these steps and the timer thread.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.gps.iottracking2.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends Activity implements WebService.WebServiceListener {

    private ListView listView;
    private MyListAdapter myListAdapter;
    private List<String> list;
    /**
     * Keys are the localized item titles, so lookups match entries of list only because both are
     * built from the same string resources.
     */
    private Map<String, Integer> iconMap;
    /**
     * Non-null exactly while the wait dialog is showing; the timeout task checks it to decide
     * whether a timeout message is still due.
     */
    private ProgressDialog loadingProgressDialog;
    /**
     * Holds the pending 50-second timeout; its own task cancels it when it fires.
     */
    Timer timer;
    private String command;
    private int getResponseTimes;
    /**
     * ID taken from the SendCommandByAPP result and sent as CommandID when asking GetResponse.
     */
    private int commandId;
    /**
     * Stays 0 when no device in the list matches, so that case takes the PIC branch of photo()
     * like every model other than 94.
     */
    private int model;
    Spinner spinner1;

    LinearLayout inearLayout;

    EditText input1;
    AlertDialog.Builder builder;

    /**
     * These handlers are created with the activity on the main thread, so posting to them lets the
     * timer thread and service callbacks show and dismiss the dialog on the UI thread.
     */
    private Handler loadingDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                loadingProgressDialog = new ProgressDialog(Photo.this);
                loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
                // Not cancelable, so the dialog stays until the dismiss handler removes it.
                loadingProgressDialog.setCancelable(false);
                loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler loadingDialogDismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                // The null check makes a repeated dismiss do nothing, and clearing the field tells
                // the timeout task that the wait has already ended.
                if (loadingProgressDialog != null) {
                    loadingProgressDialog.dismiss();
                    loadingProgressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler getResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);

                // Type 2 keeps this reply apart from the type 1 command reply; onWebServiceReceive
                // ends the wait on it once the device has answered.
                WebService wbs = new WebService(Photo.this, 2, false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();

                params.put("CommandID", commandId);
                params.put("TimeZones", AppData.GetInstance(Photo.this).getTimeZone());

                wbs.addWebServiceListener(Photo.this);

                wbs.SyncGetReturnByThread(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo);

        Application application = (Application) getApplication();

        // Login type 0 finds the model by matching the selected device ID in the cached device
        // list; other login types read a stored model directly.
        if (AppData.GetInstance(this).getLoginType() == 0) {
            for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
                try {
                    JSONObject jsonObject = Application.GetDeviceListArray().getJSONObject(i);
                    if (AppData.GetInstance(this).getSelectedDevice() == jsonObject.getInt("id")) {
                        model = jsonObject.getInt("model");
                        // Stops at the first matching ID, so a duplicate ID later in the array is
                        // never read.
                        break;
                    }
                } catch (JSONException e) {
                    // A malformed entry is skipped and the scan goes on with the next one.
                    e.printStackTrace();
                }
            }
        } else {
            model = AppData.GetInstance(this).getSelectedDeviceModel();
        }


        list = new LinkedList<String>();
        list.add(getResources().getString(R.string.photo));
        list.add(getResources().getString(R.string.picture));
        addIcon();
        listView = (ListView) this.findViewById(R.id.listView);
        myListAdapter = new MyListAdapter(this);
        listView.setAdapter(myListAdapter);
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                showAlertDialog(position);
            }
        });
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.textView_Title)).setText(getResources().getString(R.string.photo));
    }

    @Override
    protected void onDestroy() {
        // A pending timeout would otherwise report on a screen that is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void addIcon() {
        iconMap = new HashMap<String, Integer>();
        iconMap.put(getResources().getString(R.string.photo), R.drawable.ic_photo);
        iconMap.put(getResources().getString(R.string.picture), R.drawable.image_browsing);
    }

    private class MyListAdapter extends BaseAdapter {
        private Context mContext;

        public MyListAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return list.size();
        }

        /**
         * Returns the position, not the title; callers read titles from list directly.
         */
        public Object getItem(int position) {
            return position;
        }


        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            // A recycled row is reused as it is, so only new rows pay for inflation.
            if (convertView == null) {
                layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.setting_item2, parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }
            TextView nameTv = (TextView) layout.findViewById(R.id.textView_name);
            nameTv.setText(list.get(position));

            ImageView iconImg = (ImageView) layout.findViewById(R.id.imageView_icon);
            // A title with no icon entry leaves the image the layout or recycled row already had.
            if (iconMap.containsKey(list.get(position))) {
                iconImg.setImageResource(iconMap.get(list.get(position)));
            }

            return layout;
        }

    }

    private void showAlertDialog(int position) {
        // The action is chosen by comparing the title with the resource strings, so it follows the
        // text rather than the row position.
        if (list.get(position).equals(getResources().getString(R.string.photo))) {
            photo();
        } else if (list.get(position).equals(getResources().getString(R.string.picture))) {
            Intent ip = new Intent();
            ip.setClass(Photo.this, Pic.class);
            startActivity(ip);
        }
    }

    private void photo() {
        // Model 94 sends PHOTO without a parameter; other models send PIC with a chosen count
        if (model == 94) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.photo))
                    .setMessage(R.string.sure_send_command)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendCommand("PHOTO", "", 1);
                }
            });
            builder.create();
            builder.show();
        } else {
            inearLayout = new LinearLayout(this);
            inearLayout.setOrientation(LinearLayout.VERTICAL);

            // Spinner positions 0 to 2 hold "1" to "3"; the confirm handler adds 1 to the
            // position, so picking "2" (position 1) sends "2".
            String[] mItems = {"1", "2", "3"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mItems);

            spinner1 = new Spinner(this);
            spinner1.setAdapter(adapter);
            inearLayout.addView(spinner1);

            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.photo)).setView(inearLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The spinner is read only when confirm is pressed, so the value is whatever
                    // is selected at that moment.
                    sendCommand("PIC", String.valueOf(spinner1.getSelectedItemPosition() + 1), 1);
                }
            });
            builder.create();
            builder.show();
        }
    }

    /**
     * command is stored before the request so the timeout task can tell a PIC wait from a PHOTO
     * wait. SN is always sent empty and Model as 0, whatever the model field holds.
     */
    private void sendCommand(String commandText, String value, int type) {
        command = commandText;
        WebService wbs = new WebService(this, type, true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        params.put("CommandType", commandText);
        params.put("Model", 0);
        params.put("Paramter", value);

        wbs.addWebServiceListener(this);

        wbs.SyncGet(params);
    }

    @Override
    public void onWebServiceReceive(String serviceName, int type, String result) {
        // A result of "-1" to "-5" maps to a fixed message and nothing more; any other string is
        // treated as the ID of the queued command.
        if (type == 1) {
            if (result.equals("-1")) {
                Toast.makeText(this, R.string.device_notexist, 3000).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, R.string.device_offline, 3000).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, R.string.command_send_failed, 3000).show();
            } else if (result.equals("-4")) {
                Toast.makeText(this, R.string.command_invalid, 3000).show();
            } else if (result.equals("-5")) {
                Toast.makeText(this, R.string.commandsave, 3000).show();
            } else {
                // The dialog is posted through the handler so it is created on the UI thread, and
                // it blocks input until the response or the timeout.
                loadingDialogHandler.sendEmptyMessage(0);
                // Cancels a timeout still pending from an earlier command so only one is ever
                // active.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                // Stop waiting for the response after 50 seconds
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread; the message and the dialog
                        // belong to the UI thread, so the rest runs there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The message appears only if the dialog is still up, that is, if
                                // the wait was not ended first.
                                if (loadingProgressDialog != null) {
                                    // A PIC that times out is reported as saved rather than as timed out.
                                    if (command.equals("PIC")) {
                                        Toast.makeText(Photo.this, R.string.commandsave, 3000).show();
                                    } else {
                                        Toast.makeText(Photo.this, R.string.commandsendtimeout, 3000).show();
                                    }
                                    loadingDialogDismissHandler.sendEmptyMessage(0);
                                }
                                // Ends the timer's thread; the field keeps the spent timer, so
                                // cancelling it again later is harmless.
                                timer.cancel();
                            }
                        });
                    }

                }, 50000);

                // getResponseTimes starts at 1 for this command.
                getResponseTimes = 1;
                // Integer.parseInt throws NumberFormatException for a non-numeric result, and
                // nothing in this method catches it.
                commandId = Integer.parseInt(result);
                // The response request goes through the handler, so it starts from the main thread
                // right after commandId is set.
                getResponseHandler.sendEmptyMessage(0);
            }
        } else if (type == 2) {
            // The device's answer: asked again every 5 s while it has not answered, then the wait ends.
            try {
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if (state == 0 && jsonObject.getInt("isResponse") == 0 && getResponseTimes++ < 3) {
                    Thread.sleep(5000);
                    getResponseHandler.sendEmptyMessage(0);
                    return;
                }
                Toast.makeText(this, state == 2002 ? R.string.no_result : state != 0 ? R.string.getdataerror
                        : jsonObject.getInt("isResponse") == 0 ? R.string.commandsendtimeout : R.string.commandsendsuccess, 3000).show();
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                loadingDialogDismissHandler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
