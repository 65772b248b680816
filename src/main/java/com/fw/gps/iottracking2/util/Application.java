/*
 * Process-wide setup and shared state for the app. onCreate records the instance in a static
 * field, builds one Apache HttpClient for reuse, configures Universal Image Loader, initializes
 * the Baidu map SDK and its manager, and copies the debuggable flag into both log switches. The
 * device list is cached in a static JSONArray that loads lazily from AppData and is replaced,
 * along with its saved text, through SetDeviceListArray.
 */
package com.fw.gps.iottracking2.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.MKGeneralListener;
import com.baidu.mapapi.SDKInitializer;
import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.model.UserModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {
    private HttpClient httpClient;

    public boolean m_bKeyRight = true;

    public static Map<Integer, UserModel> UserMap = new HashMap<Integer, UserModel>();
    public static List<UserModel> UserList = new ArrayList<UserModel>();
    private Context context;
    private static Application mInstance;
    public BMapManager mBMapManager = null;
    /**
     * Static cache shared by all callers; null means not yet loaded or the last load failed.
     */
    private static JSONArray _deviceListArray;

    public Application() {
        super();
    }

    /**
     * Parses the saved text as an object and takes its arr array only while the cache is empty; a
     * parse error is logged and null returned, so the next call tries again. Relies on onCreate
     * having set mInstance first.
     */
    public static JSONArray GetDeviceListArray() {
        if (_deviceListArray == null) {
            try {
                JSONObject deviceList = new JSONObject(AppData.GetInstance(mInstance).getDeviceListArray());
                _deviceListArray = deviceList.getJSONArray("arr");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return _deviceListArray;
    }

    /**
     * The string is what survives a restart, so it must be a JSON object holding the same list
     * under arr, or the lazy reload will not find it.
     */
    public void SetDeviceListArray(JSONArray array, String str) {
        _deviceListArray = array;
        AppData.GetInstance(mInstance).setDeviceListArray(str);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so static helpers that use mInstance work for the rest of startup.
        mInstance = this;
        context = getApplicationContext();
        httpClient = createHttpClient();

        // Missing and failed images show the same placeholder; images are cached in memory and on
        // disk, the disk cache capped at 50 MB (52,428,800 bytes) and 100 files.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_no_photo).showImageOnFail(R.drawable.ic_no_photo).cacheInMemory(true).cacheOnDisc(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options).discCacheSize(50 * 1024 * 1024).discCacheFileCount(100).writeDebugLogs().build();
        ImageLoader.getInstance().init(config);
        SDKInitializer.initialize(getApplicationContext());
        this.initEngineManager(this);
        // The AppData flag and the static isLog get the same debuggable result.
        AppData.GetInstance(context).isLog = isApkDebugable(context);
        isLog = isApkDebugable(context);

    }

    public static boolean isLog = false;

    private HttpClient createHttpClient() {
        // Connect and read timeouts are both 20 seconds, buffers 8 KB, and the default text
        // charset ISO-8859-1; the thread-safe connection manager lets the one client run requests
        // from several threads.
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpConnectionParams.setConnectionTimeout(params, 20000); // 连接超时
        HttpConnectionParams.setSoTimeout(params, 20000); // 请求超时
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        SchemeRegistry schReg = new SchemeRegistry();
        // Plain HTTP on port 80 and TLS on 443, using the default socket factories.
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
        return new DefaultHttpClient(conMgr, params);
    }

    /**
     * Closes all pooled connections; the client cannot serve requests afterwards.
     */
    private void shutdownHttpClient() {
        if (httpClient != null && httpClient.getConnectionManager() != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void initXG() {
    }

    private void UpdatePush() {
        // Request id 1 and an empty listener mean the reply is not used.
        WebService ws = new WebService(context, 1, false,
                "UpdateAppIDByAndroid");
        HashMap<String, Object> properties = new HashMap<String, Object>();
        if (AppData.GetInstance(context).getLoginType() == 0) {
            properties.put("ID", AppData.GetInstance(context).getUserId());
        } else {
            properties.put("ID", AppData.GetInstance(context)
                    .getSelectedDevice());
        }
        properties.put("TypeID", AppData.GetInstance(context).getLoginType());
        properties.put("AppID", AppData.GetInstance(context).getPushId());
        properties.put("LoginAPP", AppData.LoginApp);
        ws.addWebServiceListener(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReceive(String message, int id, String result) {
            }
        });
        ws.SyncGetReturnByThread(properties);
    }

    /**
     * True only when this process's pid matches an entry named exactly like the package, so
     * secondary processes, whose names add a suffix, return false.
     */
    public boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) this.getSystemService(android.content.Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public void initEngineManager(Context context) {
        // Reuses an existing manager; a failed init only shows a toast, and startup goes on.
        if (mBMapManager == null) {
            mBMapManager = new BMapManager(context);
        }

        if (!mBMapManager.init(new MyGeneralListener())) {
            Toast.makeText(getApplicationContext(), "BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
        }

        Log.d("ljx", "initEngineManager");
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application info; any exception yields false.
     */
    public static boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Permission results from the map manager are accepted and ignored.
     */
    static class MyGeneralListener implements MKGeneralListener {

        @Override
        public void onGetPermissionState(int iError) {
        }

    }

    public Context getContext() {
        return context;
    }

    public static Application getInstance() {
        return mInstance;
    }

}
