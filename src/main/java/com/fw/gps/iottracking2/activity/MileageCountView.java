/*
 * Shows each entry of the server's mileage report in a list, one row per element of the reports
 * array. onCreate parses the JSON string passed in the list extra and stores the array in list.
 * MyListAdapter reads list for both the row count and each row's text.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.iottracking2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MileageCountView extends Activity {

	private MyListAdapter myListAdapter;

	private ListView listView;

	/**
	 * Stays null if the extra cannot be parsed, because the JSONException is only logged.
	 */
	JSONArray list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mileage_count_view);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			JSONObject json = new JSONObject(getIntent().getStringExtra("list"));
			list = json.getJSONArray("reports");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);

	}

	/**
	 * Holds a row's text views and is stored as the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView tv_name;
		TextView tv_mileage;
		TextView tv_warn_count;
		TextView tv_stop_count;
		TextView tv_speed_limit_count;
		TextView tv_time;
	}

	/** ListView适配器 */
	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return list.length();
		}

		/**
		 * Returns the position itself rather than the JSON entry; row data is read from list
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means a new row must be inflated; otherwise the recycled row's
			// holder is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.mileage_count_item, parent, false);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_mileage = (TextView) convertView.findViewById(R.id.tv_mileage);
				holder.tv_warn_count = (TextView) convertView.findViewById(R.id.tv_warn_count);
				holder.tv_stop_count = (TextView) convertView.findViewById(R.id.tv_stop_count);
				holder.tv_speed_limit_count = (TextView) convertView.findViewById(R.id.tv_speed_limit_count);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// Every field is read with optString, so numeric values are shown in their string
				// form and a missing key shows an empty field.
				JSONObject jsonObject = list.getJSONObject(position);
				holder.tv_name.setText(jsonObject.optString("name"));
				holder.tv_mileage.setText(jsonObject.optString("distance"));
				holder.tv_warn_count.setText(jsonObject.optString("warnCount"));
				holder.tv_stop_count.setText(jsonObject.optString("stopCount"));
				holder.tv_speed_limit_count.setText(jsonObject.optString("speedLimitCount"));
				holder.tv_time.setText(jsonObject.optString("createDate"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

}
