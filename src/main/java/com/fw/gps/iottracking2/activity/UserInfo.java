/*
 * Loads the logged-in user's profile from the "GetUserInfo" web service as soon as the screen
 * opens and writes the reply's name, loginName, contact, phone, email and address into six text
 * views. The back button just finishes the activity. A non-zero state or a reply that can't be
 * read shows a getdataerror toast instead.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements WebService.WebServiceListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.userinfo);

        this.findViewById(R.id.button_back).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }

                });
        // Task id 1 and a loading text go to WebService. The request sends the stored user id and
        // time zone.
        WebService obdhis = new WebService(this, 1, (String) getResources()
                .getText(R.string.loading), "GetUserInfo");
        HashMap<String, Object> arg = new HashMap<String, Object>();
        arg.put("UserID", AppData.GetInstance(this).getUserId());
        arg.put("TimeZones", AppData.GetInstance(this).getTimeZone());

        obdhis.addWebServiceListener(this);
        obdhis.SyncGet(arg);

    }

    @Override
    public void onWebServiceReceive(String WebServiceMethodName, int Taskid,
                                    String result) {
        try {
            JSONObject json = new JSONObject(result);
            int stsState = json.getInt("state");
            // Each getString throws if its key is missing; the catch below then shows the same
            // error toast, and fields already set keep their new text.
            if (stsState == 0) {
                TextView userid = (TextView) findViewById(R.id.textView_customername);
                userid.setText(json.getString("name"));
                TextView username = (TextView) findViewById(R.id.textView_username);
                username.setText(json.getString("loginName"));
                TextView contact = (TextView) findViewById(R.id.textView_contact);
                contact.setText(json.getString("contact"));
                TextView phone = (TextView) findViewById(R.id.textView_contactphone);
                phone.setText(json.getString("phone"));
                TextView email = (TextView) findViewById(R.id.textView_email);
                email.setText(json.getString("email"));
                TextView address = (TextView) findViewById(R.id.textView_address);
                address.setText(json.getString("address"));

            } else {
                Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

}
