/*
 * Shows the stop report passed in by Parking as a list. onCreate parses the "list" extra into the
 * "reports" array. The inner adapter renders one row per element with start time, end time,
 * parking duration, and either the address or the coordinates.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.iottracking2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingView extends Activity{
	private MyListAdapter myListAdapter;
	private ListView listView;
	/**
	 * Set once in onCreate and read by position in the adapter; it stays null if the extra fails
	 * to parse.
	 */
	JSONArray	list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.parkingview);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ParkingView.this.finish();
					}
				});
	
		try {
			JSONObject ob = new JSONObject(this.getIntent().getStringExtra("list"));
			 list =ob.getJSONArray("reports");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		listView = (ListView) findViewById(R.id.listView);
		 myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		// Transparent cache hint so the list background shows while scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		
	}
	
	
	private class MyListAdapter extends BaseAdapter{
		private Context mContext;

		public MyListAdapter(Context ctx) {
			mContext = ctx;
		}

		@Override
		public int getCount() {
			return list.length();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself, not the JSON entry; rows read list directly in getView.
			return arg0;
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view = null;
			// Reuses a recycled row when one is given; otherwise inflates a fresh one without
			// attaching it to the parent.
			if (convertView == null) {
				view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.parking_list_item, parent, false);
			} else {
				view = (LinearLayout) convertView;
			}
			try {
				JSONObject ob=	list.getJSONObject(position);
				 TextView tv = (TextView) view.findViewById(R.id.list_item_textView_StartTime);
				 tv.setText(ob.getString("startTime"));
				 TextView tv2 = (TextView) view.findViewById(R.id.list_item_textView_EndTime);
				 tv2.setText(ob.getString("endTime"));
				 // Splits total minutes into days, hours and minutes: 1500 gives d = 1, h = (1500
				 // - 1440) / 60 = 1, m = 1500 - 60 - 1440 = 0.
				 int t =Integer.parseInt(ob.getString("timediffMinute"));
				 int d= t/(60*24);
				 int h= (t-d*24*60)/60;
				 int m= t- h*60-d*24*60;
				 TextView tv3 = (TextView) view.findViewById(R.id.list_item_textView_parkingTime);
				 // Leading units are dropped while zero, but hours still show once days are
				 // present: 59 minutes shows only "59" plus the minute label, and 1440 shows 1
				 // day, 0 hour, 0 minute.
				 tv3.setText((d>0?d+getResources().getString(R.string.day):"")+((h>0 ||d>0)?h+getResources().getString(R.string.hour):"")+m+getResources().getString(R.string.minute));
				
				 // An empty address falls back to the latitude and longitude strings with their
				 // labels.
				 if(ob.getString("address").length()>0)
				 {
					 TextView tv4 = (TextView) view.findViewById(R.id.list_item_textView_address);
					 tv4.setText(ob.getString("address"));
				 }else
				 {
					 TextView tv4 = (TextView) view.findViewById(R.id.list_item_textView_address);
					 tv4.setText(getResources().getString(R.string.lat)+":"+ob.getString("latitude")+"  "+getResources().getString(R.string.lng)+":"+ob.getString("longitude"));
				 }
			} catch (JSONException e) {
				// A missing key stops filling at that field; later fields keep whatever the
				// inflated or recycled view already held.
				e.printStackTrace();
			}
		
			return view;
		}

	}
	
}
