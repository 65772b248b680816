/*
 * Lists the login account and its sub-accounts from GetUserList and lets the user switch the
 * current account. onCreate sets up the list and sends the request. onWebServiceReceive rebuilds
 * the shared Application.UserList and Application.UserMap and refreshes the adapter, which reads
 * rows straight from Application.UserList. Tapping a row saves that account's userID with
 * setUserId and closes the screen.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.model.UserModel;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.gps.iottracking2.util.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录账号及其下级账号: 选中一个账号后设为当前账号 (AppData.setUserId) 并返回, 设备列表随之重新加载
 */
public class UserList extends Activity implements WebService.WebServiceListener {
    private MyListAdapter myListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.userlist);

        ListView listView = (ListView) findViewById(R.id.listView);
        myListAdapter = new MyListAdapter();
        listView.setAdapter(myListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes Application.UserList because the adapter's count and rows
                // come from that same list.
                AppData.GetInstance(UserList.this).setUserId(Application.UserList.get(position).userID);
                finish();
            }
        });

        WebService ws = new WebService(this, 0, true, "GetUserList");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Uses getOUserId rather than getUserId, so the tree is requested for the stored login
        // account and not for whichever account is currently selected.
        params.put("UserID", AppData.GetInstance(this).getOUserId());
        ws.addWebServiceListener(this);
        ws.SyncGet(params);
    }

    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        try {
            JSONObject json = new JSONObject(result);
            // On a non-zero state, a toast is shown and the existing shared lists are left as they
            // were.
            if (json.getInt("state") != 0) {
                Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_SHORT).show();
                return;
            }
            // Both shared collections are emptied before the refill, so accounts from an earlier
            // load do not remain. UserMap is keyed by userID, so a duplicate userID keeps only the
            // last model in the map while the list keeps both.
            Application.UserList.clear();
            Application.UserMap.clear();
            JSONArray arr = json.getJSONArray("arr");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                UserModel user = new UserModel();
                user.userID = obj.getInt("userID");
                user.loginName = obj.getString("loginName");
                user.userName = obj.getString("userName");
                user.parentID = obj.getInt("parentID");
                user.level = obj.getInt("level");
                Application.UserList.add(user);
                Application.UserMap.put(user.userID, user);
            }
            // If a field is missing, a JSONException leaves the lists partly filled, and this
            // notify is skipped.
            myListAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class MyListAdapter extends BaseAdapter {

        public int getCount() {
            return Application.UserList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            if (convertView == null) {
                layout = (RelativeLayout) LayoutInflater.from(UserList.this).inflate(R.layout.userlist_item, parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }
            UserModel user = Application.UserList.get(position);
            // 当前账号以橙色标出, 下级账号按层级缩进
            layout.setBackgroundColor(user.userID == AppData.GetInstance(UserList.this).getUserId()
                    ? Color.rgb(0xff, 0x75, 0x00) : Color.WHITE);
            TextView userName = (TextView) layout.findViewById(R.id.textView_userName);
            userName.setText(user.userName);
            // Indents by level in pixels: level 2 gives a left padding of 48. Padding is set on
            // every bind, so recycled rows do not keep another level's indent.
            userName.setPadding(user.level * 24, 0, 0, 0);
            ((TextView) layout.findViewById(R.id.textView_loginName)).setText(user.loginName);
            return layout;
        }
    }
}
