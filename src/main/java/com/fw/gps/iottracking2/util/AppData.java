/*
 * Keeps app settings and session values in a private SharedPreferences file named config, reached
 * through a lazily created singleton. Each getter reads one key with a fixed default, and each
 * setter writes it at once with commit, which blocks the calling thread until the file is written.
 * Login type decides whether other code identifies by user id or by selected device, while
 * AlarmAlert, key2018 and the stored credentials steer background polling and re-login.
 */
package com.fw.gps.iottracking2.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppData {
    private SharedPreferences sp;
    /**
     * Single shared instance; the Context from whichever caller creates it opens the file once,
     * and later callers' contexts are ignored.
     */
    private static AppData _object;
    private static Lock lockHelper = new ReentrantLock();

    /**
     * Sent as the LoginAPP parameter with login and push-registration requests.
     */
    public static String LoginApp = "OSK";
    /**
     * Set from the APK's debuggable flag when the application starts.
     */
    public boolean isLog = false;

    public AppData(Context cont) {
        this.sp = cont.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static AppData GetInstance(Context cont) {
        // The lock serializes the null check and creation, so concurrent first calls still share
        // one instance.
        lockHelper.lock();
        if (_object == null) {
            _object = new AppData(cont);
        }
        lockHelper.unlock();
        return _object;
    }

    public static String Histroy;

    public boolean isLogin() {
        return this.sp.getBoolean("Login", false);
    }

    public void setLogin(boolean isLogin) {
        // commit writes synchronously and returns success, which is discarded here; every setter
        // below follows the same pattern.
        this.sp.edit().putBoolean("Login", isLogin).commit();
    }

    /**
     * Sent as AppID when the application registers for push.
     */
    public String getPushId() {
        return this.sp.getString("PushId", "");
    }

    public void setPushId(String id) {
        this.sp.edit().putString("PushId", id).commit();
    }

    public boolean isXG() {
        return this.sp.getBoolean("XG", false);
    }

    public int getMapType() {
        return this.sp.getInt("mapType", 0);
    }

    public void setMapType(int length) {
        this.sp.edit().putInt("mapType", length).commit();
    }

    /**
     * Used as the request ID when login type is 0.
     */
    public int getUserId() {
        return this.sp.getInt("userId", 0);
    }

    public void setUserId(int _userId) {
        this.sp.edit().putInt("userId", _userId).commit();
    }

    public String getServerPath() {
        return this.sp.getString("serverPath", "");
    }

    public void setServerPath(String _serverPath) {
        this.sp.edit().putString("serverPath", _serverPath).commit();
    }

    public String getServer() {
        return this.sp.getString("server", "");
    }

    public void setServer(String _server) {
        this.sp.edit().putString("server", _server).commit();
    }

    public String getUserName() {
        return this.sp.getString("userName", "");
    }

    public void setUserName(String _userName) {
        this.sp.edit().putString("userName", _userName).commit();
    }

    /**
     * Sent unchanged as the TimeZones parameter of each warning poll.
     */
    public String getTimeZone() {
        return this.sp.getString("timeZone", "");
    }

    public void setTimeZone(String _timeZone) {
        this.sp.edit().putString("timeZone", _timeZone).commit();
    }

    /**
     * Used as the request ID for any login type other than 0.
     */
    public int getSelectedDevice() {
        return this.sp.getInt("selectedDevice", 0);
    }

    public void setSelectedDevice(int deviceId) {
        this.sp.edit().putInt("selectedDevice", deviceId).commit();
    }

    public int getSelectedDeviceModel() {
        return this.sp.getInt("SelectedDeviceModel", 0);
    }

    public void setSelectedDeviceModel(int deviceId) {
        this.sp.edit().putInt("SelectedDeviceModel", deviceId).commit();
    }

    public int getSelectedDeviceVoice() {
        return this.sp.getInt("SelectedDeviceVoice", 0);
    }

    public void setSelectedDeviceVoice(int deviceId) {
        this.sp.edit().putInt("SelectedDeviceVoice", deviceId).commit();
    }

    public String getSelectedDeviceName() {
        return this.sp.getString("selectedDeviceName", "");
    }

    public void setSelectedDeviceName(String deviceName) {
        this.sp.edit().putString("selectedDeviceName", deviceName).commit();
    }

    public String getSelectedDeviceSN() {
        return this.sp.getString("selectedDeviceSN", "");
    }

    public void setSelectedDeviceSN(String deviceSN) {
        this.sp.edit().putString("selectedDeviceSN", deviceSN).commit();
    }

    /**
     * Stored with userName so a background re-login can resend both.
     */
    public String getUserPass() {
        return this.sp.getString("userPass", "");
    }

    public void setUserPass(String _userPass) {
        this.sp.edit().putString("userPass", _userPass).commit();
    }

    public String getCommand() {
        return this.sp.getString("command", "");
    }

    public void setCommand(String _command) {
        this.sp.edit().putString("command", _command).commit();
    }

    public boolean getLoginRemember() {
        return this.sp.getBoolean("loginRemember", false);
    }

    public void setLoginRemember(boolean _loginRemember) {
        this.sp.edit().putBoolean("loginRemember", _loginRemember).commit();
    }

    /**
     * Defaults to 1, so the selected device, not the user id, is used until type 0 is stored.
     */
    public int getLoginType() {
        return this.sp.getInt("loginType", 1);
    }

    public void setLoginType(int _loginType) {
        this.sp.edit().putInt("loginType", _loginType).commit();
    }

    public String getAlarmSet() {
        return this.sp.getString("alarmset", "0000");
    }

    public void setAlarmSet(String _alarmset) {
        this.sp.edit().putString("alarmset", _alarmset).commit();
    }

    /**
     * The default "0000" is not a JSON object, so Application.GetDeviceListArray fails to parse it
     * and returns null until a list has been saved.
     */
    public String getDeviceListArray() {
        return this.sp.getString("deviceListArray", "0000");
    }

    public void setDeviceListArray(String _deviceListArray) {
        this.sp.edit().putString("deviceListArray", _deviceListArray).commit();
    }


    /**
     * Off by default; while false the alert service sends no warning polls.
     */
    public boolean getAlarmAlert() {
        return this.sp.getBoolean("AlarmAlert", false);
    }

    public void setAlarmAlert(boolean _AlarmAlert) {
        this.sp.edit().putBoolean("AlarmAlert", _AlarmAlert).commit();
    }

    public boolean getAlertSound() {
        return this.sp.getBoolean("AlertSound", false);
    }

    public void setAlertSound(boolean _getAlertSound) {
        this.sp.edit().putBoolean("AlertSound", _getAlertSound).commit();
    }

    public boolean getAlertVibration() {
        return this.sp.getBoolean("AlertVibration", false);
    }

    public void setAlertVibration(boolean _AlertVibration) {
        this.sp.edit().putBoolean("AlertVibration", _AlertVibration).commit();
    }

    public int getnew201710() {
        return this.sp.getInt("new201710", 0);
    }

    public void setnew201710(int _user) {
        this.sp.edit().putInt("new201710", _user).commit();
    }

    public int getOUserId() {
        return this.sp.getInt("OuserId", 0);
    }

    public void setOUserId(int _user) {
        this.sp.edit().putInt("OuserId", _user).commit();
    }

    /**
     * An empty value, the default, stops the alert service from logging in again when the server
     * answers 3001.
     */
    public String getkey2018() {
        return this.sp.getString("key2018", "");
    }

    public void setkey2018(String key) {
        this.sp.edit().putString("key2018", key).commit();
    }

    public String getRiskUrl() {
        return this.sp.getString("RiskUrl", "");
    }

    public void setRiskUrl(String value) {
        this.sp.edit().putString("RiskUrl", value).commit();
    }

    public void setHasRisk(boolean value) {
        this.sp.edit().putBoolean("HasRisk", value).commit();
    }

    public boolean HasRisk() {
        return this.sp.getBoolean("HasRisk", false);
    }

    public void setCommandState(boolean value) {
        this.sp.edit().putBoolean("commandState", value).commit();
    }

    public boolean getCommandState() {
        return this.sp.getBoolean("commandState", false);
    }

}
