/*
 * Shows the user's alarm messages as a paged list fetched from the web service 30 at a time. Each
 * page is appended to list, and the next one loads when the user stops scrolling at the bottom. A
 * long press asks to delete that alarm on the server; the alarm's id is kept in selectItem until
 * the reply arrives, and the row with that id is then removed locally. Both kinds of request
 * report back through onWebServiceReceive, which tells them apart by type, and the load flag
 * stops a page request from starting while another is outstanding. Back offers to exit, stopping the Alert
 * service first unless AppData reports isXG.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.model.Alarm;
import com.fw.gps.iottracking2.service.Alert;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.WebService;
import com.fw.gps.iottracking2.util.WebService.WebServiceListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends Activity implements WebServiceListener {

	/**
	 * Backing store read directly by the adapter; pages are appended in arrival order, and only
	 * the refresh button empties it.
	 */
	private List<Alarm> list;
	private ListView listView;
	private MyListAdapter myListAdapter;
	/**
	 * pageIndex is the 1-based page last requested, pageCount is the total derived from the
	 * server's resSize, lastVisibleIndex is one past the last row on screen, and selectItem is the
	 * id of the alarm waiting for deletion, or -1 when there is none.
	 */
	private int pageIndex = 1,pageCount,lastVisibleIndex,selectItem=-1;
	/**
	 * True from the moment GetData sends a request until any web service reply comes back.
	 */
	private boolean load=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.message);
		list = new LinkedList<Alarm>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// One past the last visible row: with rows 25 to 29 on screen, 25 + 5 = 30, which
				// equals the count after a single full page.
				lastVisibleIndex=firstVisibleItem+visibleItemCount;
			}	
			@Override
			public void onScrollStateChanged(AbsListView view, int stats) {
				switch(stats){   
                case OnScrollListener.SCROLL_STATE_IDLE:   
                	// load the next page once the end of the list is reached
                	if(lastVisibleIndex==myListAdapter.getCount()){  
                		// With 30 rows loaded and pageCount 3, stopping at the bottom raises
                		// pageIndex to 2 and fetches it; once pageIndex reaches pageCount, no
                		// further request is sent.
                		if(pageIndex<pageCount){
                			if(!load){
                				pageIndex++;
                				GetData();
                			}
                		}
                    }   
                    break;   
               }   
			}
		});	
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rows are cleared, and the adapter told so, before the request is sent.
				list.clear();
				myListAdapter.notifyDataSetChanged();
				pageIndex = 1;
				GetData();
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Saved in a field because the delete reply arrives later in onWebServiceReceive,
				// which removes the row with this id wherever it then is; a second delete started
				// before the first reply would overwrite it.
				selectItem=list.get(position).id;
				AlertDialog alertDialog=new AlertDialog.Builder(Message.this).setTitle(R.string.notice)
				.setMessage(R.string.sure_to_delete).setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();}
					}).create();
				alertDialog.setButton(getResources().getString(R.string.confirm), new OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses type 1, unlike the 0 in GetData; onWebServiceReceive handles every
						// non-zero type as a delete reply.
						WebService webService=new WebService(Message.this, 1, true,"ClearExceptionMessageByID");
						HashMap<String, Object> map=new HashMap<String, Object>();
						// Login type 0 identifies the caller by user id and any other login type
						// by the selected device; the login type itself goes along as TypeID.
						if(AppData.GetInstance(Message.this).getLoginType()==0){
							map.put("ID", AppData.GetInstance(Message.this)
								.getUserId());
						}else{
							map.put("ID", AppData.GetInstance(Message.this)
								.getSelectedDevice());
						}
						map.put("TypeID",AppData.GetInstance(Message.this)
						.getLoginType());
						// The server id is the one captured at long-press time.
						map.put("ExceptionID", selectItem);
						webService.addWebServiceListener(Message.this);
						webService.SyncGet(map);	
						dialog.dismiss();
					}
				});
				alertDialog.setButton2(getResources().getString(R.string.cancel), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();	
					}
				});
				alertDialog.show();
				return false;
			}
		});
		GetData();
	}

	private void GetData() {
		// Set before sending so that the scroll listener cannot start a second page request until
		// a reply clears the flag.
		load=true;
		WebService webService = new WebService(this, 0, true, "GetWarnList");
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Like the delete request: login type 0 by user id, any other by the selected device.
		if(AppData.GetInstance(this).getLoginType()==0){
			map.put("ID", AppData.GetInstance(this)
					.getUserId());
		}else{
			map.put("ID", AppData.GetInstance(this)
					.getSelectedDevice());
		}
		map.put("PageNo", pageIndex);
		// The page size of 30 must match the divisor used to derive pageCount in
		// onWebServiceReceive.
		map.put("PageCount", 30);
		map.put("TypeID", AppData.GetInstance(this).getLoginType());
		map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		map.put("Language", getResources().getConfiguration().locale.getLanguage());
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	@Override
	public void onWebServiceReceive(String name, int type, String result) {
		// Cleared for a reply of any type, including delete replies.
		load=false;
		if (type == 0) {
			try {
				Alarm alarm;
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					// Rounds up to whole pages of 30: resSize 61 gives (61 + 29) / 30 = 3, resSize
					// 60 gives 2, and resSize 0 gives 0.
					pageCount=(jsonObject.getInt("resSize")+29)/30;
					for (int i = 0, len = jsonArray.length(); i < len; i++) {
						jsonObject = jsonArray.getJSONObject(i);
						alarm = new Alarm();
						alarm.id = jsonObject.getInt("id");
						alarm.time = jsonObject.getString("createDate");
						alarm.reTime = jsonObject.getString("deviceDate");
						alarm.deviceName = jsonObject.getString("name");
						alarm.alarmType = jsonObject.getString("warn");
						// Appended after any pages already loaded; only the refresh button empties
						// the list first.
						list.add(alarm);
					}
					myListAdapter.notifyDataSetChanged();
				}else if (state == 2002) {
					Toast.makeText(this, R.string.no_result,
					3000).show();
				}else
					Toast.makeText(this, R.string.getdataerror,
							3000).show();
			} catch (JSONException e) {
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}else{
			// The reply body is not read; the row with the id saved at long-press time is removed
			// from the list, if it is still there.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).id == selectItem) {
					list.remove(i);
					break;
				}
			}
			selectItem=-1;
			myListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads list directly from the enclosing activity, so every change to list must be followed by
	 * notifyDataSetChanged before the view reflects it.
	 */
	private class MyListAdapter extends BaseAdapter { // User Defined Adapter
														// class
		private Context mContext;

		public MyListAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the Alarm; rows are looked up in list by
			// index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;
			// Reuses a recycled row when one is offered and otherwise inflates a new one with
			// attachToRoot false, because ListView adds the row itself.
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.message_list_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}
			TextView Name = (TextView) layout
					.findViewById(R.id.list_item_textView_Name);
			Name.setText(list.get(position).deviceName);
			// Both colours are set on every call because a recycled row keeps the colour of its
			// previous alarm: read alarms are grey 96,96,96 and unread ones black.
			if(list.get(position).read){
				Name.setTextColor(Color.rgb(96, 96, 96));
			}else{
				Name.setTextColor(Color.rgb(0, 0, 0));
			}
			TextView Status = (TextView) layout
					.findViewById(R.id.list_item_textView_Status);
			Status.setText(list.get(position).alarmType);
			if(list.get(position).read){
				Status.setTextColor(Color.rgb(96, 96, 96));
			}else{
				Status.setTextColor(Color.rgb(0, 0, 0));
			}
			TextView SendTime = (TextView) layout
					.findViewById(R.id.list_item_textView_SendTime);
			SendTime.setText(list.get(position).time);
			if(list.get(position).read){
				SendTime.setTextColor(Color.rgb(96, 96, 96));
			}else{
				SendTime.setTextColor(Color.rgb(0, 0, 0));
			}
			return layout;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same Back handling as Main: only the first press opens the exit dialog, Back repeats are
		// reported as handled, and every other key goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			dialog();
			return true;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Message.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
						//判断非信鸽时，关闭alert服务
						if(!AppData.GetInstance(Message.this).isXG()){
							Intent intent = new Intent();
							intent.setClass(Message.this, Alert.class);
							stopService(intent);
						}
						// Ends the whole process, taking the Main tab host and its other tabs with
						// it.
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

}
