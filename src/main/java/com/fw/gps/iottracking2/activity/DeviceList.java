/*
 * Shows the signed-in user's tracked devices as a tab-filtered list with per-status counts, plus a
 * name and serial search. onCreate wires the views, takes a search snapshot through initList and
 * calls setViewType(0), which filters the shared Application device array into list and recounts
 * every status. If that array is still null, loadData asks the GetDeviceList web service;
 * onWebServiceReceive stores the reply in Application and posts to refreshHandler, which retakes
 * the snapshot and re-runs setViewType for the current tab. Picking a row in either list writes
 * the selection into AppData and broadcasts the "com.fw.gps.device" action.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.service.Alert;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.gps.iottracking2.util.ToastUtils;
import com.fw.gps.iottracking2.util.ToolAll;
import com.fw.gps.iottracking2.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements View.OnClickListener, WebService.WebServiceListener
{
	private Button button_all;
	private Button button_online;
	private Button button_offline;
	private ImageButton button_right;

	ImageButton btn_refresh;
	private int userId;

	private LinearLayout ll_all;
	private LinearLayout ll_online;
	private LinearLayout ll_offline;
	private LinearLayout ll_not_enabled;

	private TextView tv_all;
	private TextView tv_online;
	private TextView tv_offline;
	private TextView tv_not_enabled;

	private TextView tv_number_all;
	private TextView tv_number_online;
	private TextView tv_number_offline;
	private TextView tv_number_not_enabled;

	private ImageView iv_all;
	private ImageView iv_online;
	private ImageView iv_offline;
	private ImageView iv_not_enabled;

	private RelativeLayout rl_search;
	private TextView textView_title;
	private ImageView iv_search;
	private EditText et_search;

	private MyAdapter myAdapter;
	private ListView lv;
	/**
	 * Search snapshot of the device array, filled by initList during onCreate and again whenever
	 * refreshHandler redraws a new array; searchDevice filters it into resultList.
	 */
	private List<device> deviceList;

	int model = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);

		Application app = ((Application) getApplication());
		if (AppData.GetInstance(this).getLoginType() == 0)
		{
			for (int i = 0; Application.GetDeviceListArray() != null && i < Application.GetDeviceListArray().length(); i++)
			{
				try
				{
					JSONObject obj = Application.GetDeviceListArray().getJSONObject(i);

					if (AppData.GetInstance(this).getSelectedDevice() == obj.getInt("id"))
					{
						model = obj.getInt("model");
						break;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}

		ll_all = (LinearLayout) findViewById(R.id.ll_all);
		ll_all.setOnClickListener(this);
		tv_all = (TextView) findViewById(R.id.tv_all);
		tv_number_all = (TextView) findViewById(R.id.tv_number_all);
		iv_all = (ImageView) findViewById(R.id.iv_all);
		ll_online = (LinearLayout) findViewById(R.id.ll_online);
		ll_online.setOnClickListener(this);
		tv_online = (TextView) findViewById(R.id.tv_online);
		tv_number_online = (TextView) findViewById(R.id.tv_number_online);
		iv_online = (ImageView) findViewById(R.id.iv_online);
		ll_offline = (LinearLayout) findViewById(R.id.ll_offline);
		ll_offline.setOnClickListener(this);
		tv_offline = (TextView) findViewById(R.id.tv_offline);
		tv_number_offline = (TextView) findViewById(R.id.tv_number_offline);
		iv_offline = (ImageView) findViewById(R.id.iv_offline);
		ll_not_enabled = (LinearLayout) findViewById(R.id.ll_not_enabled);
		ll_not_enabled.setOnClickListener(this);
		tv_not_enabled = (TextView) findViewById(R.id.tv_not_enabled);
		tv_number_not_enabled = (TextView) findViewById(R.id.tv_number_not_enabled);
		iv_not_enabled = (ImageView) findViewById(R.id.iv_not_enabled);

		textView_title = (TextView) findViewById(R.id.textView_Title);
		rl_search = (RelativeLayout) findViewById(R.id.rl_search);
		et_search = (EditText) findViewById(R.id.et_search);

		// Picks a hint text size of 11 when the locale language ends with "zh", and 7 otherwise.
		if(getResources().getConfiguration().locale.getLanguage().endsWith("zh")){
			ToolAll.setHintTextSize(et_search, getResources().getString(R.string.input_search_ps), 11);
		}else{
			ToolAll.setHintTextSize(et_search, getResources().getString(R.string.input_search_ps), 7);
		}
		lv = (ListView) findViewById(R.id.lv);
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the search box drops the previous results and hides the result list, so
				// the tab list shows through again.
				if(s.length() == 0){
					resultList.clear();
					myAdapter.notifyDataSetChanged();
					ToolAll.hideSoftKeyboard(DeviceList.this);
					lv.setVisibility(View.GONE);
				}
			}
		});

		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The trimmed text is searched only when non-empty, but the result list is shown
				// in either case. Returning false lets the editor's default action still run.
				lv.setVisibility(View.VISIBLE);
				String str = et_search.getText().toString().trim();
				if (!TextUtils.isEmpty(str)) {
					searchDevice(str);
				}

				return false;
			}
		});
		initList();
		myAdapter = new MyAdapter(this);
		lv.setAdapter(myAdapter);
		lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// resultList must be read before et_search.setText("") below, because clearing the
				// text triggers afterTextChanged, which empties resultList. The fromSearch extra
				// marks the broadcast as coming from a search pick.
				AppData.GetInstance(DeviceList.this).setSelectedDevice(resultList.get(position).id);
				AppData.GetInstance(DeviceList.this).setSelectedDeviceName(resultList.get(position).name);
				AppData.GetInstance(DeviceList.this).setCommand(resultList.get(position).sendCommand);

				Intent intent = new Intent();
				intent.setAction("com.fw.gps.device");
				intent.putExtra("deviceId", resultList.get(position).id);
				intent.putExtra("fromSearch", true);
				sendBroadcast(intent);

				et_search.setText("");
				ToolAll.hideSoftKeyboard(DeviceList.this);
				// Redraws the tab list so the orange highlight moves to the newly selected device.
				myListAdapter.notifyDataSetChanged();
			}

		});
		iv_search = (ImageView)findViewById(R.id.iv_search);
		iv_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				lv.setVisibility(View.VISIBLE);
				String str = et_search.getText().toString().trim();
				if (!TextUtils.isEmpty(str)) {
					searchDevice(str);
				}
			}
		});

		button_all = (Button) findViewById(R.id.button_all);
		button_online = (Button) findViewById(R.id.button_online);
		button_offline = (Button) findViewById(R.id.button_offline);

		button_right = (ImageButton) findViewById(R.id.button_right);
		btn_refresh = (ImageButton)findViewById(R.id.btn_refresh);
		// When getnew201710() returns 1, the back button opens UserList. Otherwise it is hidden,
		// and the title replaces the search bar. In both cases button_right forces a reload with a
		// progress indicator.
		if(AppData.GetInstance(this).getnew201710()==1){
			button_right.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					loadData(true);
				}
			});
			View back = findViewById(R.id.btn_left);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(DeviceList.this, UserList.class));
				}
			});

		}else {
			button_right.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					loadData(true);
				}
			});

			View back = findViewById(R.id.btn_left);
			back.setVisibility(View.GONE);

			textView_title.setVisibility(View.VISIBLE);
			rl_search.setVisibility(View.GONE);

		}
		button_all.setOnClickListener(this);
		button_online.setOnClickListener(this);
		button_offline.setOnClickListener(this);

		// list must exist before setViewType(0) below, because setViewType starts by clearing it.
		list = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				et_search.setText("");
				try
				{
					// Each getInt or getString throws JSONException on a missing key. The
					// exception is logged, and the writes, broadcast and redraw after that point
					// are skipped, so only part of the selection may be stored.
					AppData.GetInstance(DeviceList.this).setSelectedDevice(list.get(position).getInt("id"));
					AppData.GetInstance(DeviceList.this).setSelectedDeviceName(list.get(position).getString("name"));
					AppData.GetInstance(DeviceList.this).setSelectedDeviceSN(list.get(position).getString("sn"));
					AppData.GetInstance(DeviceList.this).setCommand(list.get(position).getString("sendCommand"));
					AppData.GetInstance(DeviceList.this).setSelectedDeviceModel(list.get(position).getInt("model"));
					AppData.GetInstance(DeviceList.this).setSelectedDeviceVoice(list.get(position).getInt("voice"));

					Intent intent = new Intent();
					intent.setAction("com.fw.gps.device");
					intent.putExtra("deviceId", list.get(position).getInt("id"));
					sendBroadcast(intent);

					myListAdapter.notifyDataSetChanged();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

		});

		setViewType(0);
	}

	/**
	 * Devices shown by the tab list for the current viewType. It is rebuilt from the shared array
	 * on every setViewType call.
	 */
	private List<JSONObject> list;
	private ListView listView;
	private MyListAdapter myListAdapter;

	/**
	 * Current tab: 0 all, 1 online, 2 offline, 3 not enabled. refreshHandler re-applies it after a
	 * reload so the user stays on the same tab.
	 */
	private int viewType = 0;
	@Override
                public void onClick(View v)
	{
		// The tab buttons and the count panels share these indices. The not-enabled tab has a
		// panel only, with no button.
		if (v == button_all || v == ll_all)
		{
			setViewType(0);
		}
		else if (v == button_online || v == ll_online)
		{
			setViewType(1);
		}
		else if (v == button_offline || v == ll_offline)
		{
			setViewType(2);
		}else if (v == ll_not_enabled)
		{
			setViewType(3);
		}
	}

	/**
	 * Rebuilds list for the given tab and rewrites all four counters. The counters always cover
	 * the whole device array, whatever the tab. The tab buttons are reset to the plain style
	 * first, so exactly one is highlighted; type 3 highlights none.
	 */
	private void setViewType(int type)
	{
		list.clear();
		viewType = type;

		button_all.setBackgroundResource(R.drawable.list_tab);
		button_online.setBackgroundResource(R.drawable.list_tab);
		button_offline.setBackgroundResource(R.drawable.list_tab);
		button_all.setTextColor(Color.rgb(0, 0, 0));
		button_online.setTextColor(Color.rgb(0, 0, 0));
		button_offline.setTextColor(Color.rgb(0, 0, 0));

		switch (viewType)
		{
			case 0:
				button_all.setBackgroundResource(R.drawable.list_tab2);
				button_all.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				ToolAll.setTextBold(tv_all, true);
				ToolAll.setTextBold(tv_online, false);
				ToolAll.setTextBold(tv_offline, false);
				ToolAll.setTextBold(tv_not_enabled, false);
				iv_all.setVisibility(View.VISIBLE);
				iv_online.setVisibility(View.INVISIBLE);
				iv_offline.setVisibility(View.INVISIBLE);
				iv_not_enabled.setVisibility(View.INVISIBLE);
				break;
			case 1:
				button_online.setBackgroundResource(R.drawable.list_tab2);
				button_online.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				ToolAll.setTextBold(tv_all, false);
				ToolAll.setTextBold(tv_online, true);
				ToolAll.setTextBold(tv_offline, false);
				ToolAll.setTextBold(tv_not_enabled, false);
				iv_all.setVisibility(View.INVISIBLE);
				iv_online.setVisibility(View.VISIBLE);
				iv_offline.setVisibility(View.INVISIBLE);
				iv_not_enabled.setVisibility(View.INVISIBLE);
				break;
			case 2:
				button_offline.setBackgroundResource(R.drawable.list_tab2);
				button_offline.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				ToolAll.setTextBold(tv_all, false);
				ToolAll.setTextBold(tv_online, false);
				ToolAll.setTextBold(tv_offline, true);
				ToolAll.setTextBold(tv_not_enabled, false);
				iv_all.setVisibility(View.INVISIBLE);
				iv_online.setVisibility(View.INVISIBLE);
				iv_offline.setVisibility(View.VISIBLE);
				iv_not_enabled.setVisibility(View.INVISIBLE);
				break;
			case 3:

				ToolAll.setTextBold(tv_all, false);
				ToolAll.setTextBold(tv_online, false);
				ToolAll.setTextBold(tv_offline, false);
				ToolAll.setTextBold(tv_not_enabled, true);
				iv_all.setVisibility(View.INVISIBLE);
				iv_online.setVisibility(View.INVISIBLE);
				iv_offline.setVisibility(View.INVISIBLE);
				iv_not_enabled.setVisibility(View.VISIBLE);
				break;
		}
		try
		{
			Application app = ((Application) getApplication());
			if (Application.GetDeviceListArray() != null)
			{
				int ALL = 0, OL = 0, OFL = 0, NOTE = 0;
				int status;
				for (int i = 0; i < Application.GetDeviceListArray().length(); i++)
				{
					JSONObject obj = Application.GetDeviceListArray().getJSONObject(i);
					// A status can be a plain number or "N-text"; only the number before the first
					// dash is used. For example "3-2h" gives 3, which counts as offline and passes
					// the case 2 filter.
					if (obj.getString("status").indexOf("-") >= 0)
					{
						status = Integer.parseInt(obj.getString("status").split("-")[0]);
					}
					else
					{
						status = obj.getInt("status");
					}
					// Statuses 1 and 2 count as online, 3 and 4 as offline, and 0 as not enabled.
					// Any other value counts only toward ALL and appears only on tab 0.
					ALL++;
					if (status == 1 || status == 2)
					{
						OL++;
					} else if (status == 3 || status == 4)
					{
						OFL++;
					}else if(status == 0){
						NOTE++;
					}
					switch (viewType)
					{
						case 0:
							list.add(obj);
							break;
						case 1:
							if (status == 1 || status == 2)
								list.add(obj);
							break;
						case 2:
							if (status == 3 || status == 4)
								list.add(obj);
							break;
						case 3:
							if (status == 0)
								list.add(obj);
							break;
						default:
							break;
					}
				}

				tv_number_all.setText(String.valueOf(ALL));
				tv_number_online.setText(String.valueOf(OL));
				tv_number_offline.setText(String.valueOf(OFL));
				tv_number_not_enabled.setText(String.valueOf(NOTE));

			}
			else
			{
				// With no device array yet, the list stays empty until the reply reaches
				// refreshHandler, which calls this method again.
				loadData(false);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		myListAdapter.notifyDataSetChanged();
	}

	/**
	 * Requests page 1 with a page size of 10000, so one call returns the whole list. progress is
	 * true only for the manual refresh button. The reply arrives in onWebServiceReceive.
	 */
	private void loadData(boolean progress)
	{
		WebService ws = new WebService(DeviceList.this, 1, progress, "GetDeviceList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", AppData.GetInstance(DeviceList.this).getUserId());
		params.put("PageNo", 1);
		params.put("PageCount", 10000);
		params.put("TypeID", 0);
		params.put("IsAll", true);
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(DeviceList.this);
		ws.SyncGetReturnByThread(params);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A first back press opens the exit dialog. Repeated back presses are reported as
		// handled, and every other key goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			dialog();
			return true;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void dialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(DeviceList.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The Alert service is stopped only when isXG() is false. It is stopped before the
				// process is killed, because nothing runs after killProcess.
				if (!AppData.GetInstance(DeviceList.this).isXG())
				{
					Intent intent = new Intent();
					intent.setClass(DeviceList.this, Alert.class);
					stopService(intent);
				}
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public void onWebServiceReceive(String method, int code, String result)
	{
		try
		{
			// state 0 means success. The array under "arr" and the raw reply text are both handed
			// to Application. Any other state shows the data-error toast, and unparseable text is
			// only logged.
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");

			if (state == 0)
			{
				Application app = ((Application) getApplication());
				app.SetDeviceListArray(json.getJSONArray("arr"), result);
				// The redraw goes through refreshHandler instead of calling setViewType here. The
				// handler was created with the activity, so setViewType runs on the handler's
				// thread rather than the callback's.
				refreshHandler.sendEmptyMessage(0);
			}
			else
			{
				ToastUtils.showLongToast(DeviceList.this, getResources().getString(R.string.getdataerror));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private Handler refreshHandler = new Handler()
	{
		@Override
                	public void handleMessage(android.os.Message msg)
		{
			try
			{
				super.handleMessage(msg);
				// Re-applies the current tab so the counters, list and search snapshot pick up the
				// new array. Any exception is logged and dropped.
				initList();
				setViewType(viewType);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// userId starts at 0, so the first resume reloads whenever AppData holds a different id.
		// For example, a stored id of 42 gives 0 != 42, so the list is fetched and userId becomes
		// 42. Later resumes by the same user only redraw, so a selection made elsewhere shows its
		// highlight.
		if (userId != AppData.GetInstance(this).getUserId())
		{
			userId = AppData.GetInstance(this).getUserId();
			loadData(false);
		}
		else
		{
			myListAdapter.notifyDataSetChanged();
		}
	}

	private TextView textView_status;
	/**
	 * Renders list rows. getItem returns the position rather than the JSON object, so callers
	 * index list directly.
	 */
	private class MyListAdapter extends BaseAdapter
	{
		private Context mContext;

		public MyListAdapter(Context context)
		{
			mContext = context;
		}

		public int getCount()
		{
			return list.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup params)
		{

			RelativeLayout layoutItem;
			// Reuses a recycled row when the ListView supplies one, and inflates a new row only
			// when convertView is null.
			if (convertView == null)
			{
				LayoutInflater li = LayoutInflater.from(this.mContext);
				layoutItem = (RelativeLayout) li.inflate(R.layout.devicelist_item, params, false);
			}
			else
			{
				layoutItem = (RelativeLayout) convertView;
			}
			try
			{
				// The selected device's row is filled orange and all others white. This is
				// re-evaluated on every bind, which is why selection changes call
				// notifyDataSetChanged.
				if (list.get(position).getInt("id") == AppData.GetInstance(DeviceList.this).getSelectedDevice())
				{
					layoutItem.setBackgroundColor(Color.rgb(0xff, 0x75, 0x00));
				}
				else
				{
					layoutItem.setBackgroundColor(Color.WHITE);
				}
				TextView textView_name = (TextView)layoutItem.findViewById(R.id.devicelist_item_textView_name);
				textView_name.setText(list.get(position).getString("name"));

				textView_status = (TextView)layoutItem.findViewById(R.id.devicelist_item_textView_status);
				String msg = "";
				int status;
				// For "2-5min", status becomes 2 and msg becomes "5min", so the row reads the
				// stationary text, a space, then "5min". Without a dash, msg stays empty and the
				// text ends in a space.
				if (list.get(position).getString("status").indexOf("-") >= 0)
				{
					msg = list.get(position).getString("status").split("-")[0];
					status = Integer.parseInt(msg);
					msg = "";
					if(list.get(position).getString("status").split("-").length > 1){
						msg = list.get(position).getString("status").split("-")[1];
					}
				}
				else
				{
					status = list.get(position).getInt("status");
				}
				switch (status)
				{
					case 0:
						msg = getResources().getString(R.string.notenabled) + " "+msg;
						break;
					case 1:
						msg = getResources().getString(R.string.movement) + " "+msg;
						break;
					case 2:
						msg = getResources().getString(R.string.stationary) + " "+msg;
						break;
					case 3:
						// For status 3, devices of model 106 or 107 are labelled dormant and
						// others offline. The model is read from this row's own JSON as a string
						// and parsed.
						if(Integer.parseInt(list.get(position).getString("model"))!=106&&Integer.parseInt(list.get(position).getString("model"))!=107){
							msg = getResources().getString(R.string.offline)+ " "+msg;
						}else{
							msg = getResources().getString(R.string.dormant)+" "+msg;
						}
						break;
					case 4:
						msg = getResources().getString(R.string.arrears) + " "+msg;
						break;
				}


				textView_status.setText(msg);

				// Moving or stationary devices are drawn green; every other status, including
				// unknown values, is grey.
				if (status == 1 || status == 2)
				{
					textView_name.setTextColor(Color.GREEN);
					textView_status.setTextColor(Color.GREEN);
				}
				else
				{
					textView_name.setTextColor(Color.GRAY);
					textView_status.setTextColor(Color.GRAY);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return layoutItem;
		}
	}
	/**
	 * Current search hits, shown by MyAdapter. It is emptied by searchDevice before each search
	 * and by clearing the search text.
	 */
	List<device> resultList = new ArrayList<device>();
	/**
	 * Copies id, sn, sendCommand, name and status from each array entry; the model is not copied.
	 * A JSONException stops the copy at that entry, keeping the ones before it. With a null array
	 * the snapshot stays empty, so searches find nothing.
	 */
	private void initList() {

		try {
			deviceList = new ArrayList<device>();

			Application app = ((Application) getApplication());
			if (Application.GetDeviceListArray() != null) {
				for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
					JSONObject obj = Application.GetDeviceListArray().getJSONObject(i);

					device dd = new device();
					dd.id = obj.getInt("id");
					dd.sn = obj.getString("sn");
					dd.sendCommand = obj.getString("sendCommand");
					dd.name = obj.getString("name");
					dd.status = obj.getString("status");
					deviceList.add(dd);
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    }

	/**
	 * Matching ignores case: a name matches on any substring, a serial only on an exact match. For
	 * example "ab" matches the name "CAB-1", but a serial only if it is exactly "ab". An empty
	 * result shows the no-result toast, and the adapter is notified in every case.
	 */
	void searchDevice(String str) {
		str = str.toLowerCase();
		resultList.clear();
		for (int i = 0; i < deviceList.size(); i++) {
			if(deviceList.get(i).name.toLowerCase().contains(str) || deviceList.get(i).sn.toLowerCase().equals(str)){
				resultList.add(deviceList.get(i));
			}
		}
		if(resultList.size() <= 0){
			Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
		}
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Search record built by initList, which fills only id, sn, sendCommand, name and status.
	 */
	class device{
		int id;
		String deviceName;
		String carNum;
		String model;
		String status;
		String name;
		String sn;
		String sendCommand;

	}
	/**
	 * Renders resultList rows. It inflates a fresh row on every call and ignores convertView.
	 */
	private class MyAdapter extends BaseAdapter {
		private Context mContext;

		public MyAdapter(Context context) {
			mContext = context;

		}

		public int getCount() {
			return resultList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup params) {
			ViewHolder holder = new ViewHolder();
			LayoutInflater li = LayoutInflater.from(this.mContext);
			View view = li.inflate(R.layout.search_device_item, params, false);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_status = (TextView) view.findViewById(R.id.tv_status);
			holder.tv_name.setText(resultList.get(position).name);
			String msg = "";
			int status;
			// Splits the status the same way as MyListAdapter: the leading number picks the label,
			// and any text after the first dash is appended.
			if (resultList.get(position).status.indexOf("-") >= 0)
			{
				String[] strs = resultList.get(position).status.split("-");
				status = Integer.parseInt(strs[0]);
				if (strs.length > 1)
				{
					msg = strs[1];
				}
			}
			else
			{
				status = Integer.valueOf(resultList.get(position).status);
			}
			switch (status)
			{
				case 0:
					msg = getResources().getString(R.string.notenabled) + " "+msg;
					break;
				case 1:
					msg = getResources().getString(R.string.movement) + " "+msg;
					break;
				case 2:
					msg = getResources().getString(R.string.stationary) + " "+msg;
					break;
				case 3:
					// For status 3, the dormant or offline choice uses this row's model. It is
					// looked up in the shared array by the row's id when getLoginType() is 0, and
					// read from AppData otherwise, where the selected device is the only one.
					Application app = ((Application) getApplication());
					int model = 0;
					if (AppData.GetInstance(DeviceList.this).getLoginType() == 0)
					{
						for (int i = 0; i < Application.GetDeviceListArray().length(); i++)
						{
							try
							{
								JSONObject obj = Application.GetDeviceListArray().getJSONObject(i);

								if (resultList.get(position).id == obj.getInt("id"))
								{
									model = obj.getInt("model");
									break;
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						model = AppData.GetInstance(DeviceList.this).getSelectedDeviceModel();
					}

					if(model!=106&&model!=107){
						msg = getResources().getString(R.string.offline)+ " "+msg;
					}else{
						msg = getResources().getString(R.string.dormant)+ " "+msg;
					}
					break;
				case 4:
					msg = getResources().getString(R.string.arrears) + " "+msg;
					break;
			}
			holder.tv_status.setText(msg);
			return view;
		}
	}
	/**
	 * Holds one search row's two text views while getView fills them. It is not attached to the
	 * row.
	 */
	class ViewHolder {
		TextView tv_name;
		TextView tv_status;

	}

}
