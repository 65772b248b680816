/*
 * Runs a login screen with two tabs: index 0 for a plate or device login and index 1 for a
 * username login. onClick checks the inputs and sends a "Login" web service call whose reply
 * reaches onWebServiceReceive with actionID 0. When the typed server differs from the stored one,
 * a worker thread first fetches the service endpoint from that server's getapp.aspx, stores it,
 * and then sends the same login. A username or experience login then asks for the device list
 * (actionID 1), picks a selected device and opens Main. A plate login stores the device from the
 * login reply and opens Home, with session values kept in the AppData singleton.
 */
package com.fw.gps.iottracking2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.gps.iottracking2.util.Noti;
import com.fw.gps.iottracking2.util.ToolAll;
import com.fw.gps.iottracking2.util.WebService;
import com.fw.gps.iottracking2.util.WebService.WebServiceListener;
import com.fw.map.FMapView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the click listener for the login button and the listener for every
 * WebService it creates, so replies are told apart only by the actionID each request was built
 * with.
 */
public class Login extends TabActivity implements OnClickListener, WebServiceListener {

    private Button button_login;
    private EditText editText_Server;
    private EditText editText_UserName;
    private EditText editText_Password;
    private Spinner spinner_mapType;
    private CheckBox checkBox_Remember;
    /**
     * Set to true by the experience button and back to false by each accepted login-button click;
     * onWebServiceReceive reads it to choose the fixed account and the userInfo path whatever tab
     * is showing.
     */
    private boolean isExperience;
    private Button bt_experience;
    /**
     * Tab index 0 is the plate tab and index 1 the username tab, following the addTab order in
     * onCreate; LoginType, the stored login type and the reply parsing all depend on this index.
     */
    private TabHost tabhost;

    //快捷登录
    private TextView tv_id_login;
    /**
     * Each shortcut row pairs a label with an image; the active row has bold text and a visible
     * image, and the other row's image is GONE.
     */
    private ImageView iv_id_login;
    private TextView tv_user_login;
    private ImageView iv_user_login;

    /**
     * A new dialog is built every time loadingDialogHandler runs, and the dismiss handler closes
     * whichever one this field holds last.
     */
    private ProgressDialog loadingProgressDialog;

    /**
     * A click within 1000 ms of the last accepted one is ignored; lastClickTime starts at 0, so
     * the first click, including the automatic one from onCreate, always passes.
     */
    private static final int FAST_CLICK_DELAY_TIME = 1000;
    private long lastClickTime=0;
    //运行登陆
    private Runnable getServerPathRunnable = new Runnable() {
        // getServerPath runs on the worker thread, and the Looper prepared here lets code called
        // from it use a Handler bound to this thread; Looper.loop() then serves that thread's
        // message queue after the call returns.
        @Override
        public void run() {
            // 将获取Web Service结果的操作放到新线程中执行
            Looper.prepare();
            getServerPath();
            Looper.loop();
        }
    };
    //显示正在加载ProgressDialog
    private Handler loadingDialogHandler = new Handler() {
        // The handler is created with the activity, on the main thread, so this runs on the UI
        // thread even when the message is sent from the worker thread; the message content is
        // ignored. The dialog cannot be cancelled, so it stays until the dismiss handler closes
        // it.
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                loadingProgressDialog = new ProgressDialog(Login.this);
                loadingProgressDialog.setMessage(getResources().getString(R.string.loading));
                loadingProgressDialog.setCancelable(false);
                loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                loadingProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //取消加载ProgressDialog
    private Handler loadingDialogDismissHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                // The dialog is null if no show message has been handled yet. Both handlers use
                // the main looper, so a show sent before a dismiss is handled first.
                if (loadingProgressDialog != null) {
                    loadingProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //显示错误信息
    private Handler loadingErrorHandler = new Handler() {
        // Shows the network error toast on the main thread for the worker thread, which cannot
        // build UI itself.
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                Toast.makeText(Login.this, R.string.waring_internet_error, 3000).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        // getTabHost needs the login layout to hold a TabHost with the id TabActivity expects, and
        // the two content ids used below must be inside it.
        tabhost = this.getTabHost();

        // Despite its name, this indicator shows the account icon and username label and is
        // attached to the username tab; the person view below carries the car icon and plate label
        // for the plate tab.
        View plate = LayoutInflater.from(this).inflate(
                R.layout.tab_item_view, null);
        final TextView textview1 = (TextView) plate
                .findViewById(R.id.tab_item_view_textview);
        final ImageView imageview1 = (ImageView) plate
                .findViewById(R.id.tab_item_view_imageview);
        imageview1.setImageResource(R.drawable.login_tab_account);
        textview1.setText(R.string.loginbyUserName);

        View person = LayoutInflater.from(this).inflate(R.layout.tab_item_view,
                null);
        final TextView textview2 = (TextView) person
                .findViewById(R.id.tab_item_view_textview);
        final ImageView imageview2 = (ImageView) person
                .findViewById(R.id.tab_item_view_imageview);
        imageview2.setImageResource(R.drawable.login_tab_car);
        textview2.setText(R.string.loginbyPlate);
        // 添加 tab 每一个页面显示的类
        tabhost.addTab(tabhost.newTabSpec("tab_plate")
                .setIndicator(person).setContent(R.id.login_layout_plate));
        // The plate tab was added first, so it is index 0 and this username tab is index 1.
        tabhost.addTab(tabhost
                .newTabSpec("tab_username").setIndicator(plate)
                .setContent(R.id.login_layout_user));

        // 决定要做什么在当一个选项卡的那个标签被选中
        tabhost.setOnTabChangedListener(new OnTabChangeListener() {
            // Tab changes made through the shortcut rows update hints and markers in their own
            // handlers, so nothing is done here.
            @Override
            public void onTabChanged(String arg0) {
            }
        });

        editText_Server = (EditText) findViewById(R.id.editText_Server);
        editText_UserName = (EditText) findViewById(R.id.editText_UserName);
        editText_Password = (EditText) findViewById(R.id.editText_Password);
        spinner_mapType = (Spinner) findViewById(R.id.spinner_mapType);

        // 将可选内容与ArrayAdapter连接起来
        String[] mapTypeStrings = {getResources().getString(R.string.googleMap), getResources().getString(R.string.baiduMap)};
        // Spinner position 0 is Google and position 1 is Baidu; the selection listener stores
        // position + 1, giving map types 1 and 2.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mapTypeStrings);


        // 将ArrayAdapter添加到spinner中去
        spinner_mapType.setAdapter(adapter);

        // The stored map type is reset on each create from the system language, and the spinner is
        // set to match. For example, "zh" stores type 2 and selects position 1, and any other
        // language stores type 1 at position 0.
        if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
            AppData.GetInstance(this).setMapType(2);
            spinner_mapType.setSelection(1);
        } else {
            AppData.GetInstance(this).setMapType(1);
            spinner_mapType.setSelection(0);
        }

        // 设置spinner_mapType点击事件监听
        spinner_mapType
                .setOnItemSelectedListener(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {
                        // Position 0 becomes type 1 and position 1 becomes type 2, the values the
                        // switch in onClick turns into FMapView modes.
                        AppData.GetInstance(Login.this)
                                .setMapType(arg2 + 1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        // 加载“记住密码”的选中状态
        checkBox_Remember = (CheckBox) findViewById(R.id.checkBox_Remember);
        // Restores the saved remember-password choice; onClick saves the current state on every
        // accepted click.
        checkBox_Remember.setChecked(AppData.GetInstance(this)
                .getLoginRemember());

        // 设置点击监听
        button_login = (Button) findViewById(R.id.button_login);
        button_login.setOnClickListener(this);

        // The stored server is shown only when it is non-null and non-empty; otherwise a default
        // host is filled in.
        if (AppData.GetInstance(this).getServer() != null && AppData.GetInstance(this).getServer().length() > 0) {
            editText_Server.setText(AppData.GetInstance(this).getServer());
        } else {
            editText_Server.setText("www.tracker-server.example");
        }

        // 加载“记住密码”的选中状态，并设置用户名和密码
        if (AppData.GetInstance(this).getLoginRemember()) {
            // Saved credentials are only shown when remember-password is on; the auto-login block
            // below fills them in anyway when a session is flagged.
            editText_UserName.setText(AppData.GetInstance(this).getUserName());
            editText_Password.setText(AppData.GetInstance(this).getUserPass());
        }

        Noti.init(Login.this);
        bt_experience = (Button) findViewById(R.id.bt_experience);
        bt_experience.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The experience path skips onClick, so the click throttle, map-type switch and
                // input checks do not run for it; this flag makes the reply handler use the fixed
                // account.
                isExperience = true;
                // The server and endpoint are stored directly, so getServerPath is not called for
                // this login.
                AppData.GetInstance(Login.this).setServer("www.tracker-server.example");
                AppData.GetInstance(Login.this).setServerPath(
                        "http://app.tracker-server.example:8088/openapiv3.asmx");

                // The same GMT rule as in onClick: zone plus daylight offset in ms, turned into
                // minutes, then into hours and leftover minutes.
                int offsetMin = (Calendar.getInstance().get(
                        Calendar.ZONE_OFFSET) + Calendar.getInstance().get(
                        Calendar.DST_OFFSET))
                        / (1000 * 60);
                int offsetHour = offsetMin / 60;

                WebService login_webService = new WebService(Login.this,
                        0, (String) getResources()
                        .getText(R.string.loging), "Login");
                Map<String, Object> connection = new HashMap<String, Object>();

                connection.put("Name", "888");
                connection.put("Pass", "123456");
                // LoginType 0 is the username-style login, the same value onClick sends from the
                // username tab.
                connection.put("LoginType", 0);
                connection.put("GMT", offsetHour + ":" + String.format("%02d", Math.abs(offsetMin - offsetHour * 60)));
                connection.put("LoginAPP", AppData.LoginApp);

                // The listener is added before the request so the reply reaches
                // onWebServiceReceive with actionID 0.
                login_webService.addWebServiceListener(Login.this);
                login_webService.SyncGet(connection);
            }
        });

        tv_id_login = (TextView) findViewById(R.id.tv_id_login);
        iv_id_login = (ImageView) findViewById(R.id.iv_id_login);
        tv_user_login = (TextView) findViewById(R.id.tv_user_login);
        iv_user_login = (ImageView) findViewById(R.id.iv_user_login);


        // Restores the last successful login type. Type 0 (username or experience) opens the
        // username tab at index 1, and any other value opens the plate tab at index 0, with the
        // hint and markers set to match.
        if (AppData.GetInstance(this).getLoginType() == 0) {
            editText_UserName.setHint(R.string.username_cannot_be_null);
            ToolAll.setTextBold(tv_id_login, false);
            iv_id_login.setVisibility(View.GONE);
            ToolAll.setTextBold(tv_user_login, true);
            iv_user_login.setVisibility(View.VISIBLE);
            tabhost.setCurrentTab(1);
        } else {
            editText_UserName.setHint(R.string.plate_cannot_be_null);
            ToolAll.setTextBold(tv_id_login, true);
            iv_id_login.setVisibility(View.VISIBLE);
            ToolAll.setTextBold(tv_user_login, false);
            iv_user_login.setVisibility(View.GONE);
            tabhost.setCurrentTab(0);
        }


        // Choosing the plate shortcut clears both fields so username credentials are not sent as a
        // plate login, then switches to tab 0.
        findViewById(R.id.ll_id_login).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText_UserName.setHint(R.string.plate_cannot_be_null);

                editText_UserName.setText("");
                editText_Password.setText("");
                ToolAll.setTextBold(tv_id_login, true);
                iv_id_login.setVisibility(View.VISIBLE);
                ToolAll.setTextBold(tv_user_login, false);
                iv_user_login.setVisibility(View.GONE);
                tabhost.setCurrentTab(0);

            }
        });

        // The reverse of the plate shortcut: clears the fields, sets the username hint and
        // markers, and shows tab 1.
        findViewById(R.id.ll_user_login).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText_UserName.setHint(R.string.username_cannot_be_null);
                editText_UserName.setText("");
                editText_Password.setText("");
                ToolAll.setTextBold(tv_id_login, false);
                iv_id_login.setVisibility(View.GONE);
                ToolAll.setTextBold(tv_user_login, true);
                iv_user_login.setVisibility(View.VISIBLE);
                tabhost.setCurrentTab(1);


            }
        });


        // 判断是否已经登录过
        if (AppData.GetInstance(this).isLogin()) {
            // A session flagged as logged in is resumed by filling in the stored credentials and
            // clicking the login button in code. That goes through onClick, so validation, the
            // map-type switch and the server check all apply.
            editText_UserName.setText(AppData.GetInstance(this).getUserName());
            editText_Password.setText(AppData.GetInstance(this).getUserPass());
            button_login.performClick();
        }
    }

    // 点击事件的按钮
    @Override
    public void onClick(View v) {
        // The throttle compares wall-clock times. For example, a click 400 ms after the last
        // accepted one returns here, and one 1200 ms later goes on.
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) < FAST_CLICK_DELAY_TIME) {
            return;
        }

        lastClickTime = currentTime;
        // Any earlier experience press is cancelled so the reply is handled as a normal login.
        isExperience = false;

        // Turns the stored map type into an FMapView mode. Type 1 gives mode 2 unless the locale
        // string contains both "zh" and "cn" (such as "zh_CN") with Application.isLog false, or
        // the Google Maps app is missing; either case gives mode 4. Type 2 gives mode 1, and type
        // 3 gives mode 3.
        switch (AppData.GetInstance(Login.this).getMapType()) {
            case 1:// GoogleMap
                if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn") && !Application.isLog) {
                    FMapView.setYWMapType(4, 1);
                    break;
                }

                if (!isGoogleMapsInstalled()) {
                    FMapView.setYWMapType(4, 1);
                    break;
                }

                FMapView.setYWMapType(2, 1);
                break;
            case 2:
                FMapView.setYWMapType(1, 1);
                break;
            case 3:
                FMapView.setYWMapType(3, 1);
                break;
            default:
                break;
        }

        // 储存是否记住密码
        AppData.GetInstance(this).setLoginRemember(
                checkBox_Remember.isChecked());

        // 获得输入信息
        String server = editText_Server.getText().toString().trim();
        server = server.replaceFirst("^https?://", "");
        server = server.replace("/", "");
        String username = editText_UserName.getText().toString().trim();
        String password = editText_Password.getText().toString().trim();

        // Checks run in order server, then name, then password; the first empty one shows its
        // toast and stops. An empty name gets the username message on the username tab and the
        // plate message otherwise.
        if (server == null || server.length() == 0) {
            Toast.makeText(Login.this, R.string.server_cannot_be_null,
                    3000).show();
            return;
        } else if (username == null || username.length() == 0) {
            // 判断用户名是否为空
            if (tabhost.getCurrentTabTag() == "tab_username") {
                Toast.makeText(Login.this, R.string.username_cannot_be_null,
                        3000).show();
                return;
            } else {
                Toast.makeText(Login.this, R.string.plate_cannot_be_null,
                        3000).show();
                return;
            }

        } else if (password == null || password.length() == 0) {
            // 判断密码是否为空
            Toast.makeText(Login.this, R.string.password_cannot_be_null,
                    3000).show();
            return;
        }

        // 判断输入的服务器是否未改变
        if (server.equals(AppData.GetInstance(this).getServer())) {
            // When the cleaned server equals the stored one, the stored endpoint is reused and the
            // login goes out at once; otherwise the else branch fetches a new endpoint first.
            int offsetMin = (Calendar.getInstance().get(
                    Calendar.ZONE_OFFSET) + Calendar.getInstance().get(
                    Calendar.DST_OFFSET))
                    / (1000 * 60);
            int offsetHour = offsetMin / 60;
            // Integer division truncates toward zero, so the sign stays on the hour. For example,
            // UTC+5:30 gives 330 min, so hour 5 with remainder 30 gives "5:30". UTC-3:30 gives
            // -210, so hour -3 with remainder -30, and abs turns it into "-3:30".
            int offsetCanChu = offsetMin - offsetHour * 60;

            WebService login_webService = new WebService(Login.this,
                    0, (String) getResources()
                    .getText(R.string.loging), "Login");
            Map<String, Object> connection = new HashMap<String, Object>();
            connection.put("Name", username);
            connection.put("Pass", password);
            // Plate tab 0 sends LoginType 1 and username tab 1 sends 0; the same split is stored
            // as the login type on success.
            if (tabhost.getCurrentTab() == 0) {
                connection.put("LoginType", 1);
            } else {
                connection.put("LoginType", 0);
            }

            connection.put("GMT", offsetHour + ":" + String.format("%02d", Math.abs(offsetCanChu)));
            connection.put("LoginAPP", AppData.LoginApp);

            login_webService.addWebServiceListener(this);
            login_webService.SyncGet(connection);
        } else {
            // getServerPath does blocking network I/O, which Android refuses on the main thread,
            // so it runs on a new thread.
            new Thread(getServerPathRunnable).start();
        }
    }

    /**
     * 获取服务器地址
     */
    public void getServerPath() {
        // 显示等待进度条
        loadingDialogHandler.sendEmptyMessage(0);

        try {
            String server = editText_Server.getText().toString().trim();
            server = server.replaceFirst("^https?://", "");
            server = server.replace("/", "");
            // The endpoint is fetched over plain HTTP from a fixed path on the typed host, and the
            // first line of the response body is taken as the endpoint.
            String webURL = "http://" + server + "/getapp.aspx";

            URL url = new URL(webURL);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.connect();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
            String serverPath = in.readLine();
            in.close();
            httpConn.disconnect();

            int offsetMin = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / (1000 * 60);
            int offsetHour = offsetMin / 60;
            int offsetCanChu = offsetMin - offsetHour * 60;

            // The server and endpoint are stored before the login, so later clicks with the same
            // server text take the direct branch in onClick.
            AppData.GetInstance(Login.this).setServer(server);
            AppData.GetInstance(Login.this).setServerPath(serverPath);

            // 隐藏等待进度条
            loadingDialogDismissHandler.sendEmptyMessage(0);

            // The credentials are read again from the fields on this thread, so they reflect the
            // fields at this moment rather than at click time.
            String username = editText_UserName.getText().toString().trim();
            String password = editText_Password.getText().toString().trim();

            // 请求数据
            WebService login_webService = new WebService(Login.this,
                    0, (String) getResources()
                    .getText(R.string.loging), "Login");
            Map<String, Object> connection = new HashMap<String, Object>();
            connection.put("Name", username);
            connection.put("Pass", password);
            // Same LoginType rule as in onClick: tab 0 sends 1, tab 1 sends 0.
            if (tabhost.getCurrentTab() == 0) {
                connection.put("LoginType", 1);
            } else {
                connection.put("LoginType", 0);
            }
            connection.put("GMT", offsetHour + ":" + String.format("%02d", Math.abs(offsetCanChu)));
            connection.put("LoginAPP", AppData.LoginApp);
            login_webService.addWebServiceListener(Login.this);
            login_webService.SyncGet(connection);
        } catch (IOException e) {
            //隐藏等待进度条
            loadingDialogDismissHandler.sendEmptyMessage(0);
            //提示错误消息
            loadingErrorHandler.sendEmptyMessage(0);
            // A MalformedURLException for a bad host is an IOException, as is any connection or
            // read failure, so these all end here. The dialog is closed and the error toast shown
            // on the main thread through the two handlers, and the stored server is left
            // unchanged.
            e.printStackTrace();
        }
    }

    // 监听按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event opens the exit dialog; repeats from a held key are consumed
        // without opening more dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 监听到返回键
            if (event.getRepeatCount() == 0) {
                dialog();
                return true;
            }
        }

        // Back always returns true, so the activity is never closed by the system's default back
        // handling; other keys go to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    // 提示框
    protected void dialog() {
        // Confirm ends the whole process, while cancel only closes the dialog and leaves the login
        // screen up.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Killing the process ends every activity and thread of the app at once,
                        // not just this screen.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    @Override
    public void onWebServiceReceive(String methodname, int actionID,
                                    String Result) {
        try {

            // Every reply is parsed as JSON with "state" 0 meaning success. Malformed JSON or any
            // missing required key throws a JSONException, which is caught at the end and shown as
            // a data error.
            JSONObject readjson = new JSONObject(Result);
            int result = readjson.getInt("state");


            // ActionID 0 is a login reply; any other value is taken as the device-list reply,
            // which is sent with actionID 1.
            if (actionID == 0) {
                // 登陆成功
                if (result == 0) {
                    // 保存账号和密码
                    AppData.GetInstance(this).setUserName(isExperience ? "888" : editText_UserName.getText().toString());
                    AppData.GetInstance(this).setUserPass(isExperience ? "123456" : editText_Password.getText().toString());
                    // Experience and username logins store type 0 and plate logins store 1, which
                    // onCreate uses to pick the starting tab.
                    if (isExperience) {
                        AppData.GetInstance(Login.this).setLoginType(0);
                    } else {
                        if (tabhost.getCurrentTab() == 1) {
                            AppData.GetInstance(Login.this).setLoginType(0);
                        } else {
                            AppData.GetInstance(Login.this).setLoginType(1);
                        }
                    }
                    if (isExperience) {
                        JSONObject jsonTemp = new JSONObject(
                                readjson.getString("userInfo"));

                        // The user details are read from the "userInfo" string, which is itself
                        // parsed as JSON.
                        int new_userId = jsonTemp.getInt("userID");

                        // Logging in as a different user clears the saved device, so the
                        // device-list reply does not keep a device from another account. For
                        // example, stored id 0 after a plate login and new id 12 clear it.
                        if (AppData.GetInstance(this).getUserId() != new_userId) {
                            AppData.GetInstance(this).setSelectedDevice(0);
                            AppData.GetInstance(this).setSelectedDeviceName(null);
                            AppData.GetInstance(this).setSelectedDeviceSN(null);
                        }

                        AppData.GetInstance(this).setUserId(new_userId);
                        AppData.GetInstance(this).setOUserId(new_userId);
                        // Optional keys fall back to defaults: new201710 becomes 0 and key2018 an
                        // empty string when absent. A present fkurl stores the risk URL and sets
                        // the risk flag.
                        if (jsonTemp.has("new201710"))
                            AppData.GetInstance(this).setnew201710(jsonTemp.getInt("new201710"));
                        else
                            AppData.GetInstance(this).setnew201710(0);
                        if (jsonTemp.has("key2018"))
                            AppData.GetInstance(this).setkey2018(jsonTemp.getString("key2018"));
                        else
                            AppData.GetInstance(this).setkey2018("");
                        AppData.GetInstance(this).setTimeZone(jsonTemp.getString("timeZone"));

                        if (jsonTemp.has("fkurl")) {
                            AppData.GetInstance(this).setRiskUrl(jsonTemp.getString("fkurl"));
                            AppData.GetInstance(this).setHasRisk(true);
                        } else {
                            AppData.GetInstance(this).setHasRisk(false);
                        }

                        // A PageCount of 10000 on page 1 asks for the whole list in one reply.
                        // TypeID 0, IsAll and the locale language are sent with it, and actionID 1
                        // routes the reply to the device-list branch below.
                        WebService getDeviceList_ws = new WebService(this,
                                1, (String) getResources()
                                .getText(R.string.loading), "GetDeviceList");

                        Map<String, Object> connection = new HashMap<String, Object>();
                        connection.put("ID", AppData.GetInstance(this).getUserId());
                        connection.put("PageNo", 1);
                        connection.put("PageCount", 10000);
                        connection.put("TypeID", 0);
                        connection.put("IsAll", true);
                        connection.put("Language", getResources().getConfiguration().locale.getLanguage());

                        getDeviceList_ws.addWebServiceListener(this);
                        getDeviceList_ws.SyncGetReturnByThread(connection);
                    } else {
                        // Username login repeats the experience steps above: store the user, reset
                        // the device on a user change, read optional keys, then request the device
                        // list.
                        if (tabhost.getCurrentTab() == 1) {
                            JSONObject jsonTemp = new JSONObject(readjson.getString("userInfo"));

                            int new_userId = jsonTemp.getInt("userID");


                            if (AppData.GetInstance(this).getUserId() != new_userId) {
                                AppData.GetInstance(this).setSelectedDevice(0);
                                AppData.GetInstance(this).setSelectedDeviceName(null);
                                AppData.GetInstance(this).setSelectedDeviceSN(null);
                            }

                            AppData.GetInstance(this).setUserId(new_userId);
                            AppData.GetInstance(this).setOUserId(new_userId);
                            if (jsonTemp.has("new201710"))
                                AppData.GetInstance(this).setnew201710(jsonTemp.getInt("new201710"));
                            else
                                AppData.GetInstance(this).setnew201710(0);
                            if (jsonTemp.has("key2018"))
                                AppData.GetInstance(this).setkey2018(jsonTemp.getString("key2018"));
                            else
                                AppData.GetInstance(this).setkey2018("");
                            AppData.GetInstance(this).setTimeZone(jsonTemp.getString("timeZone"));

                            if (jsonTemp.has("fkurl")) {
                                AppData.GetInstance(this).setRiskUrl(jsonTemp.getString("fkurl"));
                                AppData.GetInstance(this).setHasRisk(true);
                            } else {
                                AppData.GetInstance(this).setHasRisk(false);
                            }

                            WebService getDeviceList_ws = new WebService(this,
                                    1, (String) getResources()
                                    .getText(R.string.loading), "GetDeviceList");

                            Map<String, Object> connection = new HashMap<String, Object>();
                            connection.put("ID", AppData.GetInstance(this).getUserId());
                            connection.put("PageNo", 1);
                            connection.put("PageCount", 10000);
                            connection.put("TypeID", 0);
                            connection.put("IsAll", true);
                            connection.put("Language", getResources().getConfiguration().locale.getLanguage());

                            getDeviceList_ws.addWebServiceListener(this);
                            getDeviceList_ws.SyncGetReturnByThread(connection);
                        } else {
                            // A plate login reply carries a single device in "deviceInfo", so that
                            // device becomes the selection directly and no device list is fetched.
                            JSONObject jsonTemp = new JSONObject(
                                    readjson.getString("deviceInfo"));

                            int new_deviceId = jsonTemp.getInt("deviceID");


                            AppData.GetInstance(this).setSelectedDevice(
                                    new_deviceId);
                            AppData.GetInstance(this)
                                    .setSelectedDeviceName(
                                            jsonTemp.getString("deviceName"));
                            AppData.GetInstance(this).setSelectedDeviceSN(
                                    jsonTemp.getString("sn"));
                            AppData.GetInstance(this).setSelectedDeviceModel(
                                    jsonTemp.getInt("model"));
                            if (jsonTemp.has("new201710"))
                                AppData.GetInstance(this).setnew201710(jsonTemp.getInt("new201710"));
                            else
                                AppData.GetInstance(this).setnew201710(0);
                            if (jsonTemp.has("key2018"))
                                AppData.GetInstance(this).setkey2018(jsonTemp.getString("key2018"));
                            else
                                AppData.GetInstance(this).setkey2018("");
                            if (jsonTemp.has("fkurl")) {
                                AppData.GetInstance(this).setRiskUrl(jsonTemp.getString("fkurl"));
                                AppData.GetInstance(this).setHasRisk(true);
                            } else {
                                AppData.GetInstance(this).setHasRisk(false);
                            }
                            // The voice and sendCommand values are required keys; if either is
                            // missing, the JSONException stops the login before Home opens.
                            AppData.GetInstance(this).setSelectedDeviceVoice(jsonTemp.getInt("voice"));
                            AppData.GetInstance(this).setCommand(jsonTemp.getString("sendCommand"));

                            // The user id is set to 0 for a plate session, so a later username
                            // login with any nonzero id counts as a user change and clears the
                            // selected device.
                            AppData.GetInstance(this).setUserId(0);
                            // 用户及设备的timeZone
                            AppData.GetInstance(this).setTimeZone(jsonTemp.getString("timeZone"));

                            // The plate login goes to Home rather than Main, and finish keeps the
                            // login screen off the back stack.
                            Intent intent = new Intent();
                            intent.setClass(Login.this, Home.class);
                            startActivity(intent);
                            finish();
                        }

                    }

                    // Reached by every successful login branch, including the plate branch after
                    // finish, since finish does not end this method. The flag makes the next
                    // onCreate log in automatically.
                    AppData.GetInstance(Login.this).setLogin(true);

                } else {
                    // On a failed login, experience and username-tab logins get the username error
                    // and plate-tab logins get the plate error; the screen stays open for another
                    // try.
                    if (isExperience) {
                        Toast.makeText(
                                this,
                                R.string.username_or_password_error,
                                3000).show();
                    } else {
                        if (tabhost.getCurrentTab() == 1) {
                            //用户名名或密码错误

                            Toast.makeText(
                                    this,
                                    R.string.username_or_password_error,
                                    3000).show();
                        } else {
                            //车牌失败
                            Toast.makeText(
                                    this,
                                    R.string.plate_or_password_error,
                                    3000).show();
                        }
                    }
                }
            } else {
                //登陆成功,取设备成功
                if (result == 0) {
                    ((Application) getApplication())
                            .SetDeviceListArray(
                                    readjson.getJSONArray("arr"),
                                    Result);
                    {
                        // The previous selection is saved, then cleared to 0 so that 0 afterwards
                        // means it was not found in the new list.
                        int CurrentDeviceid = AppData.GetInstance(this).getSelectedDevice();
                        AppData.GetInstance(this).setSelectedDevice(0);

                        // The list is read back through the static getter after SetDeviceListArray
                        // has stored it just above, and the loop stops at the first id that
                        // matches.
                        for (int i = 0; i < com.fw.gps.iottracking2.util.Application.GetDeviceListArray().length(); i++) {
                            JSONObject device_json = com.fw.gps.iottracking2.util.Application.GetDeviceListArray().getJSONObject(i);

                            // A match restores the name, SN, command and model from the fresh
                            // list, so stale details from the last session are replaced.
                            if (CurrentDeviceid == device_json.getInt("id")) {
                                AppData.GetInstance(this).setSelectedDevice(device_json.getInt("id"));
                                AppData.GetInstance(this).setSelectedDeviceName(device_json.getString("name"));
                                AppData.GetInstance(this).setSelectedDeviceSN(device_json.getString("sn"));
                                AppData.GetInstance(this).setCommand(device_json.getString("sendCommand"));
                                AppData.GetInstance(this).setSelectedDeviceModel(device_json.getInt("model"));

                                break;
                            }
                        }

                        // If the saved device is gone, the first device in the list is chosen. For
                        // example, saved id 57 absent from [12, 30] selects 12. An empty list
                        // leaves 0, and Main still opens.
                        if (AppData.GetInstance(this).getSelectedDevice() == 0 && com.fw.gps.iottracking2.util.Application.GetDeviceListArray().length() > 0) {
                            JSONObject device_json = com.fw.gps.iottracking2.util.Application.GetDeviceListArray().getJSONObject(0);

                            AppData.GetInstance(this).setSelectedDevice(device_json.getInt("id"));
                            AppData.GetInstance(this).setSelectedDeviceName(device_json.getString("name"));
                            AppData.GetInstance(this).setSelectedDeviceSN(device_json.getString("sn"));
                            AppData.GetInstance(this).setCommand(device_json.getString("sendCommand"));
                            AppData.GetInstance(this).setSelectedDeviceModel(device_json.getInt("model"));
                        }
                    }
                    //进入主页
                    Intent mainIntent = new Intent();
                    // User and experience logins land on Main, while plate logins went to Home;
                    // finish drops the login screen from the back stack.
                    mainIntent.setClass(Login.this, Main.class);
                    startActivity(mainIntent);
                    finish();

                } else if (result == 2002) {
                    // State 2002 means the account has no devices; every other failure state shows
                    // the general data error, and Main is not opened in either case.
                    Toast.makeText(this, R.string.nodevice,
                            3000).show();
                } else {//不可预知的错误
                    Toast.makeText(this, R.string.getdataerror,
                            3000).show();
                }
            }
        } catch (JSONException e) {
            // Any missing key or malformed reply in either branch ends here, leaving the user on
            // the login screen with the error toast.
            Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed, so the
     * result is true only if the Google Maps app is present; onClick uses it to fall back to mode
     * 4.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
