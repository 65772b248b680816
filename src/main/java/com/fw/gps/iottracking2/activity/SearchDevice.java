/*
 * Lets the user search the cached device list by name or serial number and select a device from
 * the results. initList copies the application's device JSON array into deviceList once, and
 * searchDevice filters it into resultList, which the adapter reads directly. Tapping a result
 * stores its id, name and command in AppData, sends a "com.fw.gps.device" broadcast carrying the
 * id and a fromSearch flag, and closes the screen.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDevice extends Activity implements View.OnClickListener {
	private Activity mContext;
	private EditText et_search;
	private ListView lv;
	private MyAdapter myAdapter;

	/**
	 * deviceList holds every cached device; resultList holds the current matches and is what the
	 * list view shows by position.
	 */
	private List<device> deviceList;
	List<device> resultList = new ArrayList<device>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_device);
		mContext = this;
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.button_back).setOnClickListener(this);
		et_search = (EditText) findViewById(R.id.et_search);
		lv = (ListView) findViewById(R.id.lv);

		// Must run before the adapter exists because searchDevice only reads deviceList.
		initList();
		myAdapter = new MyAdapter(mContext);
		lv.setAdapter(myAdapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppData.GetInstance(SearchDevice.this).setSelectedDevice(
						resultList.get(position).id);
				AppData.GetInstance(SearchDevice.this).setSelectedDeviceName(
						resultList.get(position).name);
				AppData.GetInstance(SearchDevice.this).setCommand(resultList.get(position).sendCommand);
				Intent mIntent = new Intent();
				mIntent.setAction("com.fw.gps.device");
				mIntent.putExtra("deviceId", resultList.get(position).id);
				mIntent.putExtra("fromSearch", true);
				sendBroadcast(mIntent);
				finish();
			}
		});
	}

	private void initList() {
		try {
			deviceList = new ArrayList<device>();
			Application application = ((Application) getApplication());
			// When no device array is cached, deviceList stays empty and every search finds
			// nothing.
			if (application.GetDeviceListArray() != null) {
				for (int i = 0; i < application.GetDeviceListArray().length(); i++) {
					JSONObject object = application.GetDeviceListArray()
							.getJSONObject(i);
					device d = new device();
					// A missing key throws and ends the loop, so only the devices read before the
					// bad entry are kept.
					d.id = object.getInt("id");
					d.sn = object.getString("sn");
					d.sendCommand = object.getString("sendCommand");
					d.name = object.getString("name");
					d.status = object.getString("status");
					deviceList.add(d);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			String keyword = et_search.getText().toString().trim();
			// An empty or whitespace-only keyword is ignored and leaves the previous results
			// shown.
			if (!TextUtils.isEmpty(keyword)) {
				searchDevice(keyword);
			}
			break;
		case R.id.button_back:
			finish();
			break;
		}
	}

	void searchDevice(String keyword) {
		keyword = keyword.toLowerCase();
		resultList.clear();
		for (int i = 0; i < deviceList.size(); i++) {
			// Names match on any case-insensitive substring, but serial numbers must match in
			// full: keyword "car" matches name "My Car 1" but not sn "car01".
			if(deviceList.get(i).name.toLowerCase().contains(keyword) || deviceList.get(i).sn.toLowerCase().equals(keyword)) {
				resultList.add(deviceList.get(i));
			}
		}
		// The adapter is notified even when nothing matched, so the old results are cleared.
		if (resultList.size() <= 0)
			Toast.makeText(this, R.string.no_result, 2000).show();

		myAdapter.notifyDataSetChanged();
	}

	/**
	 * initList fills only id, sn, sendCommand, name and status.
	 */
	class device {
		int id;
		String sn;
		String sendCommand;
		String name;
		String deviceName;
		String carNum;
		String model;
		String status;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyAdapter extends BaseAdapter {

		private Context mContext;

		public MyAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return resultList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and ignores convertView.
			ViewHolder holder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(mContext);

			View v = inflater
					.inflate(R.layout.search_device_item, parent, false);

			holder.tv_name = (TextView) v.findViewById(R.id.tv_name);
			holder.tv_status = (TextView) v.findViewById(R.id.tv_status);
			
			holder.tv_name.setText(resultList.get(position).name);
			int tStatus;
			String oPower = "";
			// The status is either a bare code or "code-extra": "2-80" gives code 2 and shows the
			// stationary label followed by " 80", while "3" gives code 3 with no suffix.
			if (resultList.get(position).status.indexOf("-") >= 0) {
				String[] items = resultList.get(position).status.split("-");
				tStatus = Integer.parseInt(items[0]);
				if (items.length > 1) {
					oPower = items[1];
				}
			} else {
				tStatus = Integer.valueOf(resultList.get(position).status);
			}
			String str = oPower;
			switch (tStatus) {
			case 0:
				str = getResources().getString(R.string.notenabled);
				str += " " + oPower;
				break;
			case 1:
				str = getResources().getString(R.string.movement);
				str += " " + oPower;
				break;
			case 2:
				str = getResources().getString(R.string.stationary);
				str += " " + oPower;
				break;
			case 3:
				Application application = ((Application) getApplication());

				int model = 0;

				// With login type 0 the model is found by matching this result's id in the cached
				// device array; otherwise the selected device's model from AppData is used.
				if (AppData.GetInstance(SearchDevice.this).getLoginType() == 0) {
					for (int i = 0; i < application.GetDeviceListArray()
							.length(); i++) {
						try {
							JSONObject object = application.GetDeviceListArray()
									.getJSONObject(i);
							if (resultList.get(position).id == (object
									.getInt("id"))) {
								model = object.getInt("model");
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					model = AppData.GetInstance(SearchDevice.this)
							.getSelectedDeviceModel();
				}
					// Models 106 and 107 show the dormant label for code 3; every other model
					// shows offline.
					if (model == 106 || model == 107) {
						str = getResources().getString(R.string.dormant);
						str += " " + oPower;
					} else {
						str = getResources().getString(R.string.offline);
						str += " " + oPower;
					}
				break;
			case 4:
				str = getResources().getString(R.string.arrears);
				str += " " + oPower;
				break;
			// An unknown code shows only the text after the dash.
			default:
			}
			holder.tv_status.setText(str);
			
			return v;
		}
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_status;
	}
}
